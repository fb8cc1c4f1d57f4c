package tv.accedo.tve.blocks.android.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The list and map getters return the live collections. Callers fill them in place, and nothing
 * here copies them.
 */
public class TVChannel {

    protected final String id;
    protected final String title;
    private String description;
    protected final String channelNumber;

    private Boolean geoLock;
    private String language;

    protected final List<TVListing> listings = new ArrayList<TVListing>();
    protected final List<MediaCategory> categories = new ArrayList<MediaCategory>();
    protected final List<Resource> streams = new ArrayList<Resource>();
    protected final List<Resource> videos = new ArrayList<Resource>();
    protected final List<Resource> images = new ArrayList<Resource>();
    protected final Map<String, String> metadata = new HashMap<String, String>();

    /**
     * Minimal constructor for TVChannel objects.
     *
     * @param id
     * @param title
     * @param channelNumber
     */
    public TVChannel(String id, String title, String channelNumber) {
        this.id = id;
        this.title = title;
        this.channelNumber = channelNumber;
    }

    /**
     * @return Id of TVChannel.
     */
    public String getId() {
        return id;
    }

    /**
     * @return Title of TVChannel.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return Description about TVChannel.
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description
     *            of the channel to set
     */
    public void setDescription(String description) {
        // Write-once: the first non-null description wins, and a null argument leaves the field
        // open.
        if (this.description == null) {
            this.description = description;
        }
    }

    public String getChannelNumber() {
        return channelNumber;
    }

    /**
     * @return Whether the content has been geo fenced for the current location.
     */
    public Boolean isGeoLockBlocked() {
        // null until setGeoLock receives a non-null value, so unboxing the result directly throws
        // NullPointerException.
        return geoLock;
    }

    /**
     * @param geoLock
     *            Whether the content has been geo fenced for the current location.
     */
    public void setGeoLock(Boolean geoLock) {
        // Only the first non-null value sticks. Later calls cannot clear or flip it.
        if (this.geoLock == null) {
            this.geoLock = geoLock;
        }
    }

    /**
     * @return The language of this channel.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * @param language
     *            used in this channel.
     */
    public void setLanguage(String language) {
        // Write-once, like description and geoLock.
        if (this.language == null) {
            this.language = language;
        }
    }

    /**
     * @return Categories associated with the TVChannel.
     */
    public List<MediaCategory> getCategories() {
        return categories;
    }

    /**
     * @return Images associated with the TVChannel.
     */
    public List<Resource> getImages() {
        return images;
    }

    /**
     * @return Videos associated with the TVChannel.
     */
    public List<Resource> getVideos() {
        return videos;
    }

    /**
     * @return Streams associated with the TVChannel.
     */
    public List<Resource> getStreams() {
        return streams;
    }

    /**
     * @return Listings associated with the TVChannel (the EPG listings).
     */
    public List<TVListing> getListings() {
        // Each TVListing carries its own channelId. Nothing here checks that it matches this
        // channel's id.
        return listings;
    }

    /**
     * @return Metadata associated with the TVChannel.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }

}
