/*
 * A season is a MediaCategory that also carries images, parental ratings and level, and genres, so
 * it can be handled as a ParentalRateable. The list fields start empty rather than null. One
 * static factory copies an OrcaAsset's external ID, title, ratings, level, description, genres and
 * images, and labels each image "thumbnail". The other takes the ID, name and description from a
 * Page. It builds a cover image URL from the configured base URL and backend schema for each
 * attachment named COVER_OTT.
 */
package tv.accedo.tve.viaccessorca.model;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.model.Attachment;

public class Season extends MediaCategory implements Serializable, ParentalRateable {
    private static final long serialVersionUID = 5022308715201879096L;
    /**
     * The %s is replaced by the attachment value after the base URL and schema are put in front.
     * For example, base "B", schema "S" and value "/a.jpg" give "BS/images/a.jpg".
     */
    private static final String IMAGE_URL_TEMPLATE = "/images%s";

    private List<Resource> images = new ArrayList<Resource>();

    private List<String> parentalRatings = new ArrayList<String>();
    private Integer parentalRatingLevel;

    private List<Genre> genres = new ArrayList<Genre>();

    public Season(String id, String title) {
        super(id, title, null);
    }

    public List<Resource> getImages() {
        return images;
    }

    /**
     * Returns null whatever setParentalRatings stored, so the stored list is not exposed through
     * this getter.
     */
    public List<String> getParentalRatings() {
        return null;
    }

    public Integer getParentalRatingLevel() {
        return parentalRatingLevel;
    }

    public void setParentalRatings(List<String> parentalRatings) {
        this.parentalRatings = parentalRatings;
    }

    public void setParentalRatingLevel(Integer parentalRatingLevel) {
        this.parentalRatingLevel = parentalRatingLevel;
    }


    public List<Genre> getGenres() {
        return genres;
    }

    @Override
    public String toString() {
        return this.title;
    }

    /**
     * Returns the fixed text "thumbnail", the same label both factories give each image Resource.
     */
    public String getThumbnail() {
        return "thumbnail";
    }

    /**
     * The season ID is the asset's "externalId" metadata entry, the same value that
     * OrcaAsset.getExternalId returns.
     */
    public static Season populateSeason(OrcaAsset asset) {

        Season season = new Season(asset.getMetadata().get("externalId"), asset.getTitle());
        season.setParentalRatings(asset.getParentalRatings());
        season.setParentalRatingLevel(asset.getParentalRatingLevel());
        season.setDescription(asset.getDescription());

        // Genres are copied only when the asset has some. The image loop below has no such null
        // check.
        if (asset.getGenres() != null) season.getGenres().addAll(asset.getGenres());
        for (Resource image : asset.getImages()) {
            // Makes a new Resource for each image that keeps its URL, language and MIME type and
            // relabels it "thumbnail".
            season.getImages().add(new Resource("thumbnail", image.getUrl(), image.getLanguage(), image.getMimeType()));
        }

        return season;
    }

    public static Season populateSeason(Page page, Context context) {
        // Reads the base URL and backend schema from the same ConfigurationsManager instance call;
        // both are joined in front of the image path.
        String baseUrl = ConfigurationsManager.getInstance(context).getBaseUrl();
        String schema = ConfigurationsManager.getInstance(context).getBackendSchema();
        Season season = new Season(page.getExternalId(), page.getName());
        season.setDescription(page.getDescription());

        for (Attachment attachment : page.getAttachments()) {
            // The name match ignores case, and attachments with any other name add no image.
            if ("COVER_OTT".equalsIgnoreCase(attachment.getName())) {
                // Language and MIME type are fixed to "en" and "jpg" for every cover image.
                season.getImages().add(new Resource("thumbnail", String.format(baseUrl + schema + IMAGE_URL_TEMPLATE, attachment.getValue()), "en", "jpg"));
            }
        }

        return season;
    }
}
