// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays media on the session's device. Keeps what was loaded and reports it back as the device
 * would: after load the item plays (or waits paused, without autoplay) from the given position, the
 * position advancing with the clock while playing; togglePlayback pauses and plays it; stop leaves
 * the player idle. Callbacks hear of
 * each status change on the calling thread; progress listeners are called on the main Looper,
 * every period, while an item plays and the session is connected. Call it on the main thread.
 */
public class RemoteMediaClient {

    /**
     * Told when the device's media status changed.
     */
    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    /**
     * Told the playing position (ms). The stand-in knows no item length, so durationMs is 0.
     */
    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    private final CastSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private final Map<ProgressListener, ProgressTick> progressTicks = new LinkedHashMap<>();

    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    /** Position when the clock last stopped or was set, in ms. */
    private long basePosition = 0;
    /** SystemClock.elapsedRealtime() when the clock last started, or -1 while it stands. */
    private long clockStart = -1;

    /**
     * Made by its CastSession.
     */
    public RemoteMediaClient(CastSession session) {
        this.session = session;
    }

    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /**
     * Adding the same listener again only changes its period.
     */
    public void addProgressListener(ProgressListener listener, long periodMs) {
        ProgressTick old = progressTicks.remove(listener);
        if (old != null) {
            handler.removeCallbacks(old);
        }
        ProgressTick tick = new ProgressTick(listener, periodMs);
        progressTicks.put(listener, tick);
        if (isPlaying()) {
            handler.postDelayed(tick, periodMs);
        }
    }

    public void removeProgressListener(ProgressListener listener) {
        ProgressTick old = progressTicks.remove(listener);
        if (old != null) {
            handler.removeCallbacks(old);
        }
    }

    /**
     * Replaces whatever was loaded; plays it at once if the options say autoplay (the default).
     */
    public void load(MediaInfo mediaInfo, MediaLoadOptions options) {
        this.mediaInfo = mediaInfo;
        stopTicks();
        basePosition = options != null ? Math.max(0, options.getPlayPosition()) : 0;
        idleReason = MediaStatus.IDLE_REASON_NONE;
        if (options == null || options.getAutoplay()) {
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            clockStart = SystemClock.elapsedRealtime();
            startTicks();
        } else {
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
            clockStart = -1;
        }
        notifyStatusUpdated();
    }

    /**
     * Stops the loaded item: the player goes idle (cancelled) at the position reached. Does nothing
     * when nothing is loaded or the player is already idle.
     */
    public void stop() {
        if (mediaInfo == null || playerState == MediaStatus.PLAYER_STATE_IDLE) {
            return;
        }
        basePosition = getPosition();
        clockStart = -1;
        stopTicks();
        playerState = MediaStatus.PLAYER_STATE_IDLE;
        idleReason = MediaStatus.IDLE_REASON_CANCELED;
        notifyStatusUpdated();
    }

    /**
     * Pauses a playing item, plays a paused one; does nothing otherwise.
     */
    public void togglePlayback() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) {
            basePosition = getPosition();
            clockStart = -1;
            stopTicks();
            playerState = MediaStatus.PLAYER_STATE_PAUSED;
        } else if (playerState == MediaStatus.PLAYER_STATE_PAUSED) {
            clockStart = SystemClock.elapsedRealtime();
            playerState = MediaStatus.PLAYER_STATE_PLAYING;
            startTicks();
        } else {
            return;
        }
        notifyStatusUpdated();
    }

    /**
     * The last item loaded, or null before the first load.
     */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Null before the first load.
     */
    public MediaStatus getMediaStatus() {
        if (mediaInfo == null) {
            return null;
        }
        return new MediaStatus(playerState, idleReason, getPosition());
    }

    public boolean isPlaying() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING;
    }

    private long getPosition() {
        if (clockStart < 0) {
            return basePosition;
        }
        return basePosition + SystemClock.elapsedRealtime() - clockStart;
    }

    private void notifyStatusUpdated() {
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.onStatusUpdated();
        }
    }

    private void startTicks() {
        for (ProgressTick tick : progressTicks.values()) {
            handler.postDelayed(tick, tick.periodMs);
        }
    }

    private void stopTicks() {
        for (ProgressTick tick : progressTicks.values()) {
            handler.removeCallbacks(tick);
        }
    }

    /**
     * Reports the position to one listener and comes back after its period, while an item plays on
     * a connected session.
     */
    private final class ProgressTick implements Runnable {
        private final ProgressListener listener;
        private final long periodMs;

        ProgressTick(ProgressListener listener, long periodMs) {
            this.listener = listener;
            this.periodMs = periodMs;
        }

        @Override
        public void run() {
            if (!isPlaying() || !session.isConnected()) {
                return;
            }
            listener.onProgressUpdated(getPosition(), 0);
            handler.postDelayed(this, periodMs);
        }
    }
}
