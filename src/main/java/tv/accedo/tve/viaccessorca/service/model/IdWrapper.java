package tv.accedo.tve.viaccessorca.service.model;

/**
 * An entry of the household package and service lists: only the ids are sent.
 */
public class IdWrapper {

    private String id;
    private String externalId;

    public String getId() {
        return id;
    }

    public String getExternalId() {
        return externalId;
    }
}
