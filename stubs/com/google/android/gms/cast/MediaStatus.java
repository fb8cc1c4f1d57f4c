// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast;

/**
 * What the Cast device's player is doing, at the moment the status was taken.
 */
public final class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;

    public static final int IDLE_REASON_NONE = 0;
    /** The item was stopped by the sender. */
    public static final int IDLE_REASON_CANCELED = 2;

    private final int playerState;
    private final int idleReason;
    private final long streamPosition;

    public MediaStatus(int playerState, int idleReason, long streamPosition) {
        this.playerState = playerState;
        this.idleReason = idleReason;
        this.streamPosition = streamPosition;
    }

    public int getPlayerState() {
        return playerState;
    }

    public int getIdleReason() {
        return idleReason;
    }

    /**
     * In ms.
     */
    public long getStreamPosition() {
        return streamPosition;
    }

    @Override
    public String toString() {
        return "MediaStatus{playerState=" + playerState + ", idleReason=" + idleReason
                + ", streamPosition=" + streamPosition + "}";
    }
}
