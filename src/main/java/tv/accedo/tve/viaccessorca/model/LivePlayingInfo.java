package tv.accedo.tve.viaccessorca.model;

import java.io.Serializable;

/**
 * Reply of GetLivePlayingInfo for a channel, a catch-up programme or a recording.
 */
public class LivePlayingInfo implements Serializable {

    private String playingUrl;
    private String resumePosition;
    private String status;
    private String code;
    private String message;

    /**
     * Client-side only, never read from the reply. Callers test {@code getErrorMessage() != ""}
     * by reference, so the default must stay this very literal.
     */
    private transient String errorMessage = "";

    public LivePlayingInfo() {
    }

    public String getPlayingUrl() {
        return playingUrl;
    }

    /**
     * @return the resume position in ms, as text
     */
    public String getResumePosition() {
        return resumePosition;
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
