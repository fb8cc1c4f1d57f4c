package tv.accedo.tve.blocks.android.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Follows Asset's rules for description and dates but has no type. episodes holds Asset objects in
 * a live list.
 */
public class TVShow {

    protected final String id;
    protected final String title;
    private String description;
    private Date publishedDate;
    private Date availableDate;

    protected final List<Asset> episodes = new ArrayList<Asset>();
    protected final List<MediaCategory> categories = new ArrayList<MediaCategory>();
    protected final List<Resource> images = new ArrayList<Resource>();
    protected final List<Resource> videos = new ArrayList<Resource>();

    public TVShow(String id, String title) {
        this.id = id;
        this.title = title;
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
     * @return Description about media.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            of the media to set
     */
    public void setDescription(String description) {
        // Write-once: the first non-null description wins, and null leaves the field open.
        if (this.description == null) {
            this.description = description;
        }
    }

    /**
     * @return A copy of the date when the media was published (or null if not defined).
     */
    public Date getPublishedDate() {
        // Returns a copy so the stored date cannot be changed from outside.
        return publishedDate == null ? null : (Date) publishedDate.clone();
    }

    /**
     * Set the published date by taking a copy of the input (if not set already).
     *
     * @param publishedDate
     *            The date when the media was published.
     */
    public void setPublishedDate(Date publishedDate) {
        // Only the first date is kept, cloned from the argument. The argument must be non-null
        // while unset, or clone() throws NullPointerException.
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
        // Same write-once and copy rule as setPublishedDate.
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
     * @return Videos associated with media.
     */
    public List<Resource> getVideos() {
        return videos;
    }

    /**
     * @return Episodes of the tv show.
     */
    public List<Asset> getEpisodes() {
        return episodes;
    }

}
