/*
 * Groups the programs of one channel under its id and external id, all set once in the
 * constructor; the list is stored by reference, so the caller and this object share it.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;
import java.util.List;

public class EPGChannel implements Serializable {
    private static final long serialVersionUID = 5045542068516206932L;
    String channelId, channelExternalId;
    List<Program> programs;

    public List<Program> getPrograms() {
        return programs;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelExternalId() {
        return channelExternalId;
    }

    public EPGChannel(String channelId, String channelExternalId, List<Program> programs){
        this.channelId = channelId;
        this.channelExternalId = channelExternalId;
        this.programs = programs;
    }
}
