package tv.accedo.tve.viaccessorca.model;

/**
 * Reply of GetAttachmentPlayingInfo for a trailer.
 */
public class TrailerPlayingInfo {

    private String url;

    public String getUrl() {
        return url;
    }
}
