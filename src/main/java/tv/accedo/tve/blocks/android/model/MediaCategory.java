package tv.accedo.tve.blocks.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import tv.accedo.tve.viaccessorca.model.ParentalRateable;

/**
 * Only id and title are fixed at construction. Everything else comes through setters, and
 * setDescription keeps only the first value.
 */
public class MediaCategory implements Serializable, ParentalRateable {

    private static final long serialVersionUID = -3513963050449982572L;

    protected final String id;
    protected final String title;
    protected String titleEnglish;

    protected String externalId;
    /**
     * Child categories, handed out live through getCategories() for callers to fill.
     */
    protected final List<MediaCategory> categories = new ArrayList<>();

    protected String tvodFilters;
    protected String svodFilters;
    protected String contentType;
    protected String description;
    protected boolean isAdult;
    protected boolean isSvod;
    protected boolean genreFilterEnabled;
    protected String type;
    protected final List<Resource> images = new ArrayList<>();
    protected String bannerImage;

    public MediaCategory(String id, String title, String titleEnglish) {
        this.id = id;
        this.title = title;
        this.titleEnglish = titleEnglish;
    }

    /**
     * Returns the id
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets the external id
     * @return externalId
     */
    public String getExternalId() {
        return externalId;
    }

    /**
     * Sets the external id
     * @param externalId
     *
     */
    public void setExternalId(String externalId){
        this.externalId = externalId;
    }

    /**
     * @return title, or an empty string if none is set
     */
    @Override
    public String getTitle() {
        return title == null ? "" : title;
    }

    /**
     * Sets the English title of the media category, unless it would replace
     * "HBO GO MOVIES" with "All".
     * @param titleEnglish
     */
    public void setTitleEnglish(final String titleEnglish) {
        // Once the guarded English title is stored, only the replacement "All" is refused and any
        // other value replaces it. While the guarded title is stored, a null argument throws
        // NullPointerException from titleEnglish.equals.
        if (this.titleEnglish == null || !this.titleEnglish.equals("HBO GO MOVIES") || !(titleEnglish.equals("All"))) {
            this.titleEnglish = titleEnglish;
        }
    }

    /**
     * Returns the title
     * @return titleEnglish
     */
    public String getTitleEnglish() {
        return titleEnglish;
    }

    /**
     * Return the description for the media category
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description for the media category
     * @param description
     */
    public void setDescription(String description) {
        // Write-once like the other description setters. A null argument leaves the field open.
        if (this.description == null) {
            this.description = description;
        }
    }

    /**
     * Gets the categories for the media category
     * @return categories
     */
    public List<MediaCategory> getCategories() {
        return categories;
    }

    /**
     * Gets the tvodFilters for the media category
     * @return tvodFilters
     */
    public String getTvodFilters() {
        return tvodFilters;
    }

    public void setTvodFilters(final String tvodFilters) {
        this.tvodFilters = tvodFilters;
    }
    /**
     * Gets the svodFilters for the media category
     * @return svodFilters
     */
    public String getSvodFilters() {
        return svodFilters;
    }

    public void setSvodFilters(final String svodFilters) {
        this.svodFilters = svodFilters;
    }

    @Override
    public boolean isAdult() {
        // false until setAdult is called.
        return isAdult;
    }

    public void setAdult(final boolean isAdult) {
        this.isAdult = isAdult;
    }

    @Override
    public Integer getParentalRatingLevel() {
        // Always null, so ParentalRateable callers must cope with no rating level for a category.
        return null;
    }

    /**
     * Checks whether the media category is a SVOD
     * @return isSvod
     */
    public boolean isSvod() {
        return isSvod;
    }

    public void setSvod(boolean isSvod) {
        this.isSvod = isSvod;
    }

    /**
     * Return the contentType
     * @return contentType
     */
    public String getContentType() {
        return contentType;
    }

    /**
     * Sets the media category content type
     * @param contentType
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Gets the type
     * @return type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Return the images associated with the media category
     * @return images
     */
    @Override
    public List<Resource> getImages() {
        return images;
    }

    @Override
    public String getThumbnail() {
        // Always null. Category images are only available through getImages().
        return null;
    }

    /**
     * Return the banner Image for the media category
     * @return bannerImage
     */
    public String getBannerImageUrl() {
        // Reads the same field that setBannerImage writes. The value is stored as given, with no
        // URL check.
        return bannerImage;
    }

    /**
     * Set the banner image to the media category
     * @param bannerImage
     */
    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    /**
     * @return whether the genre filter is enabled.
     */
    public boolean isGenreFilterEnabled() {
        return genreFilterEnabled;
    }

    public void setGenreFilterEnabled(final boolean genreFilterEnabled) {
        this.genreFilterEnabled = genreFilterEnabled;
    }

    @Override
    public List<String> getParentalRatings() {
        // Always null, not an empty list, so callers must check before iterating.
        return null;
    }
}
