/*
 * Runs under Robolectric to obtain the application Context that ImageResolver.resolve and
 * ConfigurationsManager need. Each test passes image name/value pairs to resolve, with or without
 * a type or template, and checks four things: which name becomes the thumbnail, that the thumbnail
 * leads the image list, how an image URL is built, and that resolving twice adds no duplicates.
 */
package tv.accedo.tve.viaccessorca.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.Program;

/** Which image of a reply becomes the thumbnail, and the image list the adapters look it up in. */
@RunWith(RobolectricTestRunner.class)
public class ImageResolverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * One image of each preferred kind, with COVER_1 listed first, so the chosen thumbnail shows
     * which preference applied.
     */
    private static final List<NameValue> ALL_KINDS = Arrays.asList(new NameValue("COVER_1", "/c.png"),
            new NameValue("ProgramRecommendationImage", "/p.png"), new NameValue("SeasonHorizontalImage", "/s.png"),
            new NameValue("VODPortraitPoster", "/v.png"));

    /**
     * Ids are kept in list order, so the assertions check order as well as content.
     */
    private static List<String> ids(List<Resource> images) {
        List<String> ids = new ArrayList<>();
        for (Resource image : images) {
            ids.add(image.getId());
        }
        return ids;
    }

    /**
     * A new asset on each call keeps images from an earlier resolve out of the result.
     */
    private String thumbnailOf(String typeOrTemplate) {
        OrcaAsset asset = new OrcaAsset(Asset.AssetType.MOVIE, "1", "t");
        ImageResolver.resolve(context, ALL_KINDS, typeOrTemplate, asset);
        // the thumbnail comes first, for the callers that take the first image
        assertEquals(asset.getThumbnail(), asset.getImages().get(0).getId());
        return asset.getThumbnail();
    }

    @Test
    public void eachKindOfContentPrefersItsOwnImage() {
        assertEquals("VODPortraitPoster", thumbnailOf("Movie"));
        assertEquals("VODPortraitPoster", thumbnailOf("SVOD"));
        assertEquals("SeasonHorizontalImage", thumbnailOf("season"));
        assertEquals("ProgramRecommendationImage", thumbnailOf("program"));
    }

    @Test
    public void withoutAPreferredImageTheFirstImageIsTakenAndTheTrailerIsNone() {
        Program program = new Program();
        // The Trailer comes first yet is neither kept as an image nor taken as the thumbnail.
        ImageResolver.resolve(context, Arrays.asList(new NameValue("Trailer", "/t.mp4"), new NameValue("ProgramImage", "/epg/1.png"),
                new NameValue("Logo", "/l.png")), program);

        assertEquals("ProgramImage", program.getThumbnail());
        // The remaining images keep their input order.
        assertEquals(Arrays.asList("ProgramImage", "Logo"), ids(program.getImages()));
        ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        // URL is base URL + backend schema + "/images" + the value, so "/epg/1.png" gives
        // …/images/epg/1.png.
        assertEquals(cm.getBaseUrl() + cm.getBackendSchema() + "/images/epg/1.png", program.getImages().get(0).getUrl());
    }

    @Test
    public void resolvingAgainOnEveryDisplayAddsNoImageTwice() {
        Program program = new Program();
        ImageResolver.resolve(context, ALL_KINDS, program);
        // Same program resolved again, as happens on each display.
        ImageResolver.resolve(context, ALL_KINDS, program);

        // Each image appears once, the preferred thumbnail is moved to the front, and the rest
        // keep their input order.
        assertEquals(Arrays.asList("ProgramRecommendationImage", "COVER_1", "SeasonHorizontalImage", "VODPortraitPoster"),
                ids(program.getImages()));
    }
}
