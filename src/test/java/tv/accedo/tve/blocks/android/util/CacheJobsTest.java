package tv.accedo.tve.blocks.android.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StandInServer.Received;
import tv.accedo.tve.blocks.android.service.appgrid.AppGridJobsTest;
import tv.accedo.tve.viaccessorca.StandIn;

@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {

    /**
     * The resource packs and images (FileCacheManager under AppGridService.getResource) and the
     * root categories (ModelCacheManager under VODManager.getCategoryById) are fetched once; a
     * second start is served from the caches.
     */
    @Test
    public void aSecondStartIsServedFromTheCaches() {
        AppGridJobsTest.started();
        int from = StandIn.server().received().size();

        AppGridJobsTest.started();
        List<Received> all = new ArrayList<>(StandIn.server().received());
        List<String> again = new ArrayList<>();
        for (Received r : all.subList(from, all.size())) {
            if (r.path.contains("/asset_") || r.path.endsWith("/GetUnifiedList")) {
                again.add(r.path + " " + r.query);
            }
        }
        assertEquals(List.of(), again);
    }
}
