package hu.sydator.commons.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.accedo.tve.blocks.android.service.appgrid.AppGridJobsTest;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.service.NpvrService;

@RunWith(RobolectricTestRunner.class)
public class ObjectToFileJobsTest {

    @After
    public void restore() {
        StandIn.server().answerRequests(null, 0, null);
    }

    /**
     * The start stores the time-shifting settings in a private file, which the programme screens
     * read; a start whose fetch fails keeps the stored copy.
     */
    @Test
    public void theStoredTimeShiftingSettingsOutliveAFailedFetch() {
        Context context = AppGridJobsTest.started();
        NpvrService npvr = new NpvrService();
        assertEquals(72, npvr.getTimeShiftingServicesConfig(context).getCatchUpAvailabilityPeriodInHours());

        StandIn.server().answerRequests("/GetTimeShiftingServicesConfig", 503, "");
        AppGridJobsTest.started();
        assertEquals(72, npvr.getTimeShiftingServicesConfig(context).getCatchUpAvailabilityPeriodInHours());
    }
}
