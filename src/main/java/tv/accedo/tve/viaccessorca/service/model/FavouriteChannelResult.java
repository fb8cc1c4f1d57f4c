package tv.accedo.tve.viaccessorca.service.model;

/**
 * A channel of the profile's favourite channel list.
 */
public class FavouriteChannelResult {

    private String id;
    private String name;
    private String externalId;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getExternalId() {
        return externalId;
    }
}
