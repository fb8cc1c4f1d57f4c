// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;

import java.util.UUID;

/**
 * A player that decodes and draws nothing but keeps the state a real one would: init makes it
 * INITIALIZED; open makes it OPENING and, posted on the main Looper, OPENED with a
 * VO_OSMP_SRC_CB_OPEN_FINISHED event (param1 = the open result); start, pause, stop and suspend /
 * resume move it between PLAYING, PAUSED, STOPPED and SUSPENDED; close brings it back to
 * INITIALIZED. While PLAYING the position advances with the clock from where the source was opened
 * (0) or last seeked to, and a VO_OSMP_CB_PLAY_COMPLETE event follows when it reaches the duration.
 * All events reach the listener on the main thread, after the call that caused them has returned.
 * Configuration and DRM calls are accepted and have no effect.
 */
public class VOCommonPlayerImpl implements VOCommonPlayer {

    /**
     * Duration of every source: open is given no length (the app's VOOSMPOpenParam carries none),
     * so each source is taken to last 30 minutes.
     */
    static final long SOURCE_DURATION = 30 * 60 * 1000L;

    /**
     * Audio tracks of every opened source, as {language, description}: the source gives no track
     * list, so each one is taken to carry these two.
     */
    private static final String[][] SOURCE_AUDIO_TRACKS = {
            {"ro", "Audio 1"},
            {"en", "Audio 2"}
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String drmUniqueIdentifier = UUID.randomUUID().toString();

    private VOCommonPlayerListener listener;
    private Object view;

    private VO_OSMP_STATE state = VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED;
    /** State to go back to on resume. */
    private VO_OSMP_STATE stateBeforeSuspend;
    /** True from the end of a successful open until close. */
    private boolean opened = false;

    /** Position when the clock last stopped or was set, in ms. */
    private long basePosition = 0;
    /** SystemClock.elapsedRealtime() when the clock last started, or -1 while it stands. */
    private long clockStart = -1;

    private int selectedAudio = 0;
    private int pendingAudio = 0;

    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            synchronized (VOCommonPlayerImpl.this) {
                basePosition = SOURCE_DURATION;
                clockStart = -1;
            }
            notifyListener(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_PLAY_COMPLETE, 0, 0, null);
        }
    };

    public VOCommonPlayerImpl() {
    }

    // Life cycle

    @Override
    public synchronized VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param) {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            state = VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED;
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Any earlier source is dropped first. An empty url fails: the player goes back to INITIALIZED
     * and the event carries VO_OSMP_SRC_ERR_OPEN_SRC_FAIL.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag,
            VOOSMPType.VO_OSMP_SRC_FORMAT format, VOOSMPOpenParam param) {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        dropSource();
        state = VO_OSMP_STATE.VO_OSMP_STATE_OPENING;
        final boolean valid = url != null && url.trim().length() > 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                VO_OSMP_RETURN_CODE result;
                synchronized (VOCommonPlayerImpl.this) {
                    if (valid) {
                        opened = true;
                        result = VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
                        if (state == VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED) {
                            stateBeforeSuspend = VO_OSMP_STATE.VO_OSMP_STATE_OPENED;
                        } else {
                            state = VO_OSMP_STATE.VO_OSMP_STATE_OPENED;
                        }
                    } else {
                        result = VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_OPEN_SRC_FAIL;
                        state = VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED;
                    }
                }
                notifyListener(VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_OPEN_FINISHED, result.getValue(), 0, null);
            }
        });
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Plays from OPENED, PAUSED or STOPPED (a stop before the open finished leaves nothing to
     * play). The first start after an open also reports the end of buffering
     * (VO_OSMP_CB_VIDEO_STOP_BUFFER), so the app takes its wait indicator down.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE start() {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }
        if (!opened || (state != VO_OSMP_STATE.VO_OSMP_STATE_OPENED && state != VO_OSMP_STATE.VO_OSMP_STATE_PAUSED
                && state != VO_OSMP_STATE.VO_OSMP_STATE_STOPPED)) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
            postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER, 0, 0, null);
        }
        state = VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
        startClock();
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public synchronized VO_OSMP_RETURN_CODE pause() {
        if (state != VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        stopClock();
        state = VO_OSMP_STATE.VO_OSMP_STATE_PAUSED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public synchronized boolean canBePaused() {
        return state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING;
    }

    /**
     * Also cancels an open still in progress. The position goes back to 0.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE stop() {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED || state == VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        handler.removeCallbacksAndMessages(null);
        stopClock();
        basePosition = 0;
        state = VO_OSMP_STATE.VO_OSMP_STATE_STOPPED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public synchronized VO_OSMP_RETURN_CODE close() {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_UNINITIALIZED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        dropSource();
        state = VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * The clock stands while suspended; resume goes back to the state before.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE suspend(boolean keepAudio) {
        switch (state) {
            case VO_OSMP_STATE_OPENING:
            case VO_OSMP_STATE_OPENED:
            case VO_OSMP_STATE_PLAYING:
            case VO_OSMP_STATE_PAUSED:
            case VO_OSMP_STATE_STOPPED:
                stopClock();
                stateBeforeSuspend = state;
                state = VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED;
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
            default:
                return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
    }

    /**
     * Takes the view to show on, as setView does.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE resume(Object view) {
        this.view = view;
        if (state != VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        state = stateBeforeSuspend;
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            startClock();
        }
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public synchronized VO_OSMP_STATE getPlayerState() {
        return state;
    }

    @Override
    public synchronized VOOSMPType.VO_OSMP_STATUS getPlayerStatus() {
        if (state == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {
            return VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING;
        } else if (state == VO_OSMP_STATE.VO_OSMP_STATE_PAUSED) {
            return VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PAUSED;
        }
        return VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_STOPPED;
    }

    // Position

    /**
     * 0 without an opened source; never past the duration.
     */
    @Override
    public synchronized long getPosition() {
        if (!opened) {
            return 0;
        }
        long position = basePosition;
        if (clockStart >= 0) {
            position += SystemClock.elapsedRealtime() - clockStart;
        }
        return Math.min(position, SOURCE_DURATION);
    }

    /**
     * Clamps to 0..duration and reports VO_OSMP_CB_SEEK_COMPLETE (param1 = the new position).
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE setPosition(long position) {
        if (!opened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        boolean running = clockStart >= 0;
        stopClock();
        basePosition = Math.max(0, Math.min(position, SOURCE_DURATION));
        if (running) {
            startClock();
        }
        postEvent(VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_SEEK_COMPLETE, (int) basePosition, 0, null);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * 0 without an opened source.
     */
    @Override
    public synchronized long getDuration() {
        return opened ? SOURCE_DURATION : 0;
    }

    @Override
    public long getMinPosition() {
        return 0;
    }

    @Override
    public synchronized long getMaxPosition() {
        return getDuration();
    }

    // Audio tracks

    @Override
    public synchronized int getAudioCount() {
        return opened ? SOURCE_AUDIO_TRACKS.length : 0;
    }

    @Override
    public synchronized VOOSMPAssetProperty getAudioProperty(int index) {
        if (index < 0 || index >= getAudioCount()) {
            return null;
        }
        return new TrackProperty(SOURCE_AUDIO_TRACKS[index][0], SOURCE_AUDIO_TRACKS[index][1]);
    }

    @Override
    public synchronized VO_OSMP_RETURN_CODE selectAudio(int index) {
        if (index < 0 || index >= getAudioCount()) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        pendingAudio = index;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public synchronized VO_OSMP_RETURN_CODE commitSelection() {
        if (!opened) {
            return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_STATUS;
        }
        selectedAudio = pendingAudio;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // View and events

    @Override
    public synchronized VO_OSMP_RETURN_CODE setView(Object view) {
        this.view = view;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSurfaceChangeFinished() {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * One listener: the last one set gets the events.
     */
    @Override
    public synchronized VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener) {
        this.listener = listener;
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Configuration: nothing is decoded, so each setting is accepted and has no effect.

    @Override
    public VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setRenderType(VOOSMPType.VO_OSMP_RENDER_TYPE type) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setLicenseContent(byte[] content) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPreference(VOOSMPType.VO_OSMP_PREFERENCE preference) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableHTTPGzipRequest(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSubtitle(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setMaxBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableDeblock(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setInitialBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableAntiMirror(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableAudioEffect(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableLowLatencyVideo(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSphericalVideo(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableCardBoardVideo(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableCubemapVideo(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE enableSEIPostProcessVideo(boolean enable) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setHDCPPolicy(VOOSMPType.VO_OSMP_HDCP_POLICY policy) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setSegmentDownloadRetryCount(int count) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // DRM: nothing is protected, so each call is accepted and has no effect.

    /**
     * An id made once per player.
     */
    @Override
    public String getDRMUniqueIdentifier() {
        return drmUniqueIdentifier;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMFilePath(String path) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    @Override
    public VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info) {
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Internals (callers hold the lock)

    /**
     * Cancels pending events and forgets the source, its position and its track choice.
     */
    private void dropSource() {
        handler.removeCallbacksAndMessages(null);
        opened = false;
        clockStart = -1;
        basePosition = 0;
        selectedAudio = 0;
        pendingAudio = 0;
    }

    /**
     * Starts the clock and schedules the end of the source.
     */
    private void startClock() {
        clockStart = SystemClock.elapsedRealtime();
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, Math.max(0, SOURCE_DURATION - basePosition));
    }

    private void stopClock() {
        if (clockStart >= 0) {
            basePosition = Math.min(SOURCE_DURATION, basePosition + SystemClock.elapsedRealtime() - clockStart);
            clockStart = -1;
        }
        handler.removeCallbacks(completion);
    }

    private void postEvent(final VO_OSMP_CB_EVENT_ID id, final int param1, final int param2, final Object obj) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                notifyListener(id, param1, param2, obj);
            }
        });
    }

    /**
     * Runs on the main thread, without the lock, so the listener may call back into the player.
     */
    private void notifyListener(VO_OSMP_CB_EVENT_ID id, int param1, int param2, Object obj) {
        VOCommonPlayerListener current;
        synchronized (this) {
            current = listener;
        }
        if (current != null) {
            current.onVOEvent(id, param1, param2, obj);
        }
    }

    /**
     * One audio track: keys "language" and "description".
     */
    private static final class TrackProperty implements VOOSMPAssetProperty {
        private final String[] keys = {"language", "description"};
        private final Object[] values;

        TrackProperty(String language, String description) {
            values = new Object[] {language, description};
        }

        @Override
        public int getPropertyCount() {
            return keys.length;
        }

        @Override
        public String getKey(int index) {
            return keys[index];
        }

        @Override
        public Object getValue(int index) {
            return values[index];
        }
    }
}
