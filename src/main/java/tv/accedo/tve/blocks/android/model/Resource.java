package tv.accedo.tve.blocks.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Identity fields are fixed at construction. duration, geoLock, width and height are write-once:
 * the first non-null value wins, and null leaves a field open.
 */
public class Resource implements Serializable {

    protected final String id;
    protected final String url;
    protected final String language;
    protected final String mimeType;
    protected final Map<String, String> metadata = new HashMap<String, String>();

    private Long duration;
    private Boolean geoLock;
    private Integer width;
    private Integer height;

    public Resource(String id, String url, String language, String mimeType) {
        this.id = id;
        this.url = url;
        this.language = language;
        this.mimeType = mimeType;
    }

    /**
     * Returns the id of the resource
     * @return id
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the Url of the resource
     * @return url
     */
    public String getUrl() {
        return url;
    }

    /**
     * Get the language of the resource
     * @return language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Gets the mimeType of the resource
     * @return mimeType
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Gets the duration of the resource
     * @return duration
     */
    public Long getDuration() {
        return duration;
    }

    /**
     * Sets the duration
     * @param duration
     */
    public void setDuration(Long duration) {
        if (this.duration == null) {
            this.duration = duration;
        }
    }

    /**
     * Boxed Boolean that stays null until set, so unboxing it in a condition throws
     * NullPointerException.
     */
    public Boolean isGeoLock() {
        return geoLock;
    }

    public void setGeoLock(Boolean geoLock) {
        if (this.geoLock == null) {
            this.geoLock = geoLock;
        }
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        if (this.width == null) {
            this.width = width;
        }
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        if (this.height == null) {
            this.height = height;
        }
    }

    /**
     * Live map; callers add entries to it directly.
     */
    public Map<String, String> getMetadata() {
        return metadata;
    }
}
