// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * A connection to one Cast device, with the client that plays media on it. Connected from
 * SessionManager.startSession until the session ends.
 */
public class CastSession {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private boolean connected = false;

    /**
     * Only a test makes one (and hands it to SessionManager.startSession): this host has no Cast
     * devices to connect to.
     */
    public CastSession(CastDevice castDevice) {
        this.castDevice = castDevice;
        this.remoteMediaClient = new RemoteMediaClient(this);
    }

    public boolean isConnected() {
        return connected;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }
}
