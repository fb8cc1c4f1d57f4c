package tv.accedo.tve.viaccessorca.model;

/**
 * One entry of GetVideoTicketList: a video the household has rented.
 */
public class VideoTicket {

    private String videoExternalId;

    public String getVideoExternalId() {
        return videoExternalId;
    }
}
