package tv.accedo.tve.viaccessorca.model;

import java.io.Serializable;

/**
 * Reply of GetVideoPlayingInfo for a VOD asset.
 */
public class VideoPlayingInfo implements Serializable {

    private String url;
    private String position;
    private String status;
    private String code;
    private String message;

    /**
     * Client-side only, never read from the reply. Callers test {@code getErrorMessage() != ""}
     * by reference, so the default must stay this very literal.
     */
    private transient String errorMessage = "";

    public VideoPlayingInfo() {
    }

    public String getUrl() {
        return url;
    }

    /**
     * @return the resume position in ms, as text
     */
    public String getPosition() {
        return position;
    }

    public String getStatus() {
        return status;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
