/*
 * Describes one backend by display name and application id, plus two switches read through
 * isSsoEnabled and appGridEnabled; all four values are fixed at construction.
 */
package tv.accedo.tve.viaccessorca.service.model;

import java.io.Serializable;

public class Backend implements Serializable {

    private static final long serialVersionUID = -6968043152680659386L;

    public String getName() {
        return name;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isSsoEnabled() { return this.ssoEnabled; }

    public boolean appGridEnabled() {return this.isAppgridEnabled;}

    private String name;
    private String appId;
    private boolean ssoEnabled;
    private boolean isAppgridEnabled;

    public Backend(String name, String appId,boolean ssoEnabled,boolean isAppgridEnabled) {
        this.name = name;
        this.appId = appId;
        this.ssoEnabled = ssoEnabled;
        this.isAppgridEnabled = isAppgridEnabled;
    }

    /**
     * Returns only the name, so any text rendering of a backend shows its display name.
     */
    @Override
    public String toString() {
        return name;
    }
}
