package tv.accedo.tve.blocks.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable, so every type held in its fields (MediaCategory, Resource, Date, the lists and
 * maps) must stay serializable too, or writing an Asset fails.
 */
public class Asset implements Serializable {
    private static final long serialVersionUID = -5051425742319282988L;

    public static enum AssetType {

        /**
         * The numeric values start at 1, so getValue() is not ordinal(): EPISODE has ordinal 0 but
         * value 1.
         */
        EPISODE(1), MOVIE(2), PROGRAM(3), SEASON(4);

        private int assetType;

        private AssetType(Integer assetType) {
            this.assetType = assetType;
        }

        /**
         * Get the unique numeric value for this type.
         *
         * @return The unique numeric value.
         */
        public Integer getValue() {
            return assetType;
        }

    }

    protected AssetType type;
    protected String id;
    protected String channelname;
    protected String title;
    protected final List<MediaCategory> categories = new ArrayList<MediaCategory>();
    /**
     * images is the only collection that is not final, because setImages swaps the whole list. The
     * other getters hand out the live lists and maps, which callers fill in place.
     */
    protected List<Resource> images = new ArrayList<Resource>();
    protected final List<Resource> videos = new ArrayList<Resource>();
    protected final List<String> parentalRatings = new ArrayList<String>();
    protected final Map<String, String> credits = new HashMap<String, String>();
    protected final Map<String, String> metadata = new HashMap<String, String>();

    private String description;
    private Date publishedDate;
    private Date availableDate;

    public Asset(AssetType type, String id, String title) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    /**
     * Constructor for Asset objects including a channel name.
     *
     * @param type
     *            Type of media.
     * @param id
     *            Id of media.
     * @param title
     *            Title of media.
     * @param channelname
     *            Channel name of media.
     */
    public Asset(AssetType type, String id, String title, String channelname) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.channelname = channelname;
    }

    /**
     * @return Type of media.
     */
    public AssetType getType() {
        return type;
    }

    /**
     * @return Id of media.
     */
    public String getId() {
        return id;
    }

    /**
     * @return Title of media.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Channel name of media.
     */
    public String getChannelname() {
        return channelname;
    }

    /**
     * @return Description about media.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            to be set for the media
     */
    public void setDescription(String description) {
        // Write-once: once a non-null description is stored, later calls are ignored. A null
        // argument leaves the field open for a later call.
        if(this.description == null){
            this.description = description;
        }
    }

    /**
     * @return A copy of the date when the media was published (or null if not defined).
     */
    public Date getPublishedDate() {
        // Hands out a copy so callers cannot change the stored date through the returned object.
        return publishedDate == null ? null : (Date) publishedDate.clone();
    }

    /**
     * Set the published date by taking a copy of the input (if not set already).
     *
     * @param publishedDate
     *            The date when the media was published.
     */
    public void setPublishedDate(Date publishedDate) {
        // Only the first date is kept. It is cloned so that later changes to the caller's Date do
        // not leak in. The argument must be non-null while unset, or clone() throws
        // NullPointerException.
        if (this.publishedDate == null) {
            this.publishedDate = (Date) publishedDate.clone();
        }
    }

    /**
     * @return A copy of the date when the media is available (or null if not defined).
     */
    public Date getAvailableDate() {
        return availableDate == null ? null : (Date) availableDate.clone();
    }

    /**
     * Set the available date by taking a copy of the input (if not set already).
     *
     * @param availableDate
     *            The date when the media is available.
     */
    public void setAvailableDate(Date availableDate) {
        // Same write-once and copy rule as setPublishedDate, including the non-null argument while
        // unset.
        if (this.availableDate == null) {
            this.availableDate = (Date) availableDate.clone();
        }
    }

    /**
     * @return Categories associated with media.
     */
    public List<MediaCategory> getCategories() {
        return categories;
    }

    /**
     * @return Images associated with media.
     */
    public List<Resource> getImages() {
        return images;
    }

    /**
     * Stores the given list itself, not a copy, so later changes to it show through getImages().
     */
    public void setImages(List<Resource> images) {
        this.images = images;
    }

    /**
     * @return Videos associated with media.
     */
    public List<Resource> getVideos() {
        return videos;
    }

    /**
     * @return Parental ratings associated with media.
     */
    public List<String> getParentalRatings() {
        return parentalRatings;
    }

    /**
     * @return Credits associated with media.
     */
    public Map<String, String> getCredits() {
        return credits;
    }

    /**
     * @return meta data associated with the {@link Asset}
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

    @Override
    public String toString() {
        // type must be non-null here. For example, title "Up" with MOVIE gives "Up (movie)".
        // toLowerCase() uses the default locale.
        return String.format("%s (%s)", title, type.name().toLowerCase());
    }

    /**
     * @param title
     *            sets title for the media
     */
    public void setTitle(String title) {
        // Unlike setDescription, the title is overwritten on every call.
        this.title = title;
    }

}
