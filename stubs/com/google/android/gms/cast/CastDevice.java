// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast;

/**
 * A Cast device a session is connected to.
 */
public final class CastDevice {
    private final String deviceId;
    private final String modelName;

    /**
     * Only a test makes one: this host has no Cast devices to discover.
     */
    public CastDevice(String deviceId, String modelName) {
        this.deviceId = deviceId;
        this.modelName = modelName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getModelName() {
        return modelName;
    }
}
