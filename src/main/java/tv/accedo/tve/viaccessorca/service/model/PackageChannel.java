package tv.accedo.tve.viaccessorca.service.model;

/**
 * A channel of a package, as listed by GetPackageChannelList.
 */
public class PackageChannel {

    private String id;
    private String externalId;
    private String name;
    private int number;

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }
}
