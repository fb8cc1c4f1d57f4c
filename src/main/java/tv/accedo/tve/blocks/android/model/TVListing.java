package tv.accedo.tve.blocks.android.model;

import java.util.ArrayList;
import java.util.List;

/**
 * channelId is fixed. programs is a live list of Asset that callers fill in place.
 */
public class TVListing {

    protected final String channelId;
    protected final List<Asset> programs = new ArrayList<Asset>();

    public TVListing(String channelId) {
        this.channelId = channelId;
    }

    /**
     * @return Id of the TVChannel.
     */
    public String getChannelId() {
        return channelId;
    }

    /**
     * @return Listed programs for the channel.
     */
    public List<Asset> getPrograms() {
        return programs;
    }

}
