package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.Program;

/**
 * Turns the image attachments of a middleware reply into the image list and the thumbnail of a
 * model.
 * <p/>
 * Every attachment with a name and a value, except the trailer, becomes a {@link Resource} whose
 * id is the attachment name and whose address is
 * {@code BackendURL + BackendSchema + "/images" + value}. The thumbnail is set to the id of the
 * image that suits the kind of content best, and that image is put first in the list, so callers
 * that take the first image get the thumbnail too.
 */
public final class ImageResolver {

    private static final String IMAGE_PATH = "/images";

    /**
     * The video attachment of movies; it is not an image.
     */
    private static final String ATTACHMENT_TRAILER = "Trailer";

    /**
     * Preferred thumbnails of movies and episodes, best first.
     */
    private static final String[] MOVIE_THUMBNAILS = {"VODPortraitPoster", "COVER_1", "COVER_OTT"};

    /**
     * Preferred thumbnails of seasons and series, best first.
     */
    private static final String[] SEASON_THUMBNAILS = {"SeasonHorizontalImage", "COVER_OTT", "COVER_1"};

    /**
     * Preferred thumbnails of programs, best first.
     */
    private static final String[] PROGRAM_THUMBNAILS = {"ProgramRecommendationImage", "FullScreenLivePoster", "COVER_1", "COVER_OTT"};

    private ImageResolver() {
    }

    /**
     * Fills the images and the thumbnail of an asset.
     *
     * @param context a context
     * @param attachments the attachments or images of the reply; nothing happens when {@code null}
     * @param typeOrTemplate the content type or template of the reply ("Movie", "Season",
     *            "program", "MOVIE", "SVOD"...); seasons, series and programs prefer their own
     *            image, anything else is treated as a movie
     * @param asset the asset to fill
     */
    public static void resolve(Context context, List<? extends NameValue> attachments, String typeOrTemplate,
            OrcaAsset asset) {
        final String thumbnail = addImages(context, attachments, getPreferredThumbnails(typeOrTemplate), asset.getImages());
        if (thumbnail != null) {
            asset.setThumbnail(thumbnail);
        }
    }

    /**
     * Fills the images and the thumbnail of a program. Images already resolved are not added
     * again, so this may run on every display of the program.
     *
     * @param context a context
     * @param attachments the attachments of the program; nothing happens when {@code null}
     * @param program the program to fill
     */
    public static void resolve(Context context, List<? extends NameValue> attachments, Program program) {
        final String thumbnail = addImages(context, attachments, PROGRAM_THUMBNAILS, program.getImages());
        if (thumbnail != null) {
            program.setThumbnail(thumbnail);
        }
    }

    private static String[] getPreferredThumbnails(String typeOrTemplate) {
        final String type = typeOrTemplate == null ? "" : typeOrTemplate.toLowerCase(Locale.US);
        if (type.contains("season") || type.contains("series")) {
            return SEASON_THUMBNAILS;
        }
        if (type.contains("program")) {
            return PROGRAM_THUMBNAILS;
        }
        return MOVIE_THUMBNAILS;
    }

    /**
     * Adds the images to the list, the chosen thumbnail first, and skips those whose id is
     * already there.
     *
     * @param images the image list of the model; {@code null} for a model restored from
     *            serialization, in which case only the thumbnail is chosen
     * @return the id of the chosen thumbnail, or {@code null} when there is no image
     */
    private static String addImages(Context context, List<? extends NameValue> attachments, String[] preferred,
            List<Resource> images) {
        if (attachments == null) {
            return null;
        }
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        final String imageBaseUrl = configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema() + IMAGE_PATH;

        final List<Resource> resolved = new ArrayList<Resource>();
        for (NameValue attachment : attachments) {
            if (attachment == null || TextUtils.isEmpty(attachment.getName()) || TextUtils.isEmpty(attachment.getValue())
                    || ATTACHMENT_TRAILER.equalsIgnoreCase(attachment.getName())) {
                continue;
            }
            resolved.add(new Resource(attachment.getName(), imageBaseUrl + attachment.getValue(), "en", "jpg"));
        }
        if (resolved.isEmpty()) {
            return null;
        }

        Resource thumbnail = null;
        for (int i = 0; i < preferred.length && thumbnail == null; i++) {
            for (Resource resource : resolved) {
                if (preferred[i].equalsIgnoreCase(resource.getId())) {
                    thumbnail = resource;
                    break;
                }
            }
        }
        if (thumbnail == null) {
            thumbnail = resolved.get(0);
        }
        resolved.remove(thumbnail);
        resolved.add(0, thumbnail);

        if (images != null) {
            for (Resource resource : resolved) {
                if (ModelUtils.getResource(images, resource.getId()) == null) {
                    // The thumbnail goes in front of images added before, the rest after them.
                    images.add(resource == thumbnail ? 0 : images.size(), resource);
                }
            }
        }
        return thumbnail.getId();
    }
}
