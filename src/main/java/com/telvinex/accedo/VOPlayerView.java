/*
 * Hosts a video surface with a playback-control overlay on top and drives one VOCommonPlayer
 * through open, start, suspend, resume, stop and close. Surface callbacks, the host's
 * onPause/onResume/onDestroy calls and player events arriving in onVOEvent all read and write a
 * shared set of boolean flags, which decide when to attach the view, open a URL or resume.
 * Playback opens asynchronously: playVideo requests the open, and the open-finished event starts
 * the player and seeks to the saved start position. Player errors stop playback and pass a
 * translated message to the registered Callbacks. A Handler delivers completion and polls for a
 * surface after a resume.
 */
package com.telvinex.accedo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPOpenParam;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_ASPECT_RATIO;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_OUTPUT_CONTROL_TYPE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FLAG;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_SRC_FORMAT;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.OSMPUtils.voLog;
import com.telvinex.OSMPUtils.voSurfaceView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public class VOPlayerView extends FrameLayout implements VOCommonPlayerListener {
    private static String PlayerViewTAG = "VideoPlayerView";
    /**
     * Surface the player renders into. It is created once in init and handed to setView, resume
     * and setFixedSize.
     */
    private voSurfaceView m_svMain;
    public VOPlaybackControl playbackControl;
    private SurfaceHolder m_shMain;
    /**
     * Non-null while a SurfaceCallBack is registered on m_svMain's holder. The add and remove
     * helpers check it so a callback is never registered twice.
     */
    private SurfaceHolder.Callback m_cbSurfaceHolder = null;
    /**
     * Set when a running player is suspended in onPause or must be resumed after onResume. While
     * it is true, MainViewReady neither reattaches the view nor autostarts, so the resume is left
     * to the surface poll; stop() clears it.
     */
    public boolean m_isResumePlayerNeeded = false;

    private static final int MSG_CHECK_SURFACE_CREATED = 9;
    /**
     * isVod, mVideoUrl and position are filled in by the owner before the surface appears.
     * MainViewReady uses them to start VOD playback on its own.
     */
    public boolean isVod = false;
    public String mVideoUrl = null;
    public long position = 0;
    private boolean m_isSurfaceCreated = false;
    /**
     * Start offset saved by playerStart and applied with seekTo after the async open finishes. A
     * value of 0 or less means no seek.
     */
    private long m_position = 0;
    /**
     * True from the moment playerStart requests an open until pause or stop. It blocks a second
     * open and tells onPause and onResume whether there is anything to suspend and resume.
     */
    private boolean m_isPlayerRun = false;
    private boolean m_isAppStop = false;
    /**
     * Set by stop(). It keeps MainViewReady from restarting playback when a new surface is created
     * afterwards.
     */
    private boolean m_isPlayerStop = false;

    private VOCommonPlayer voCommonPlayer;
    private Context context;

    private static final int MSG_PLAYCOMPLETE = 5;
    private VOPlaybackControl.Callbacks callback;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the view, and both messages are handled on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAYCOMPLETE:
                    if (callback != null) {
                        callback.onComplete();
                    }
                    break;
                // Polls every 200 ms until a surface has been reported. It then resumes the
                // suspended player on m_svMain once and clears the resume flag. While no surface
                // arrives the message keeps rescheduling itself until onDestroy removes pending
                // messages.
                case MSG_CHECK_SURFACE_CREATED:
                    if (m_isSurfaceCreated) {
                        Log.d(PlayerViewTAG, "MSG_CHECK_SURFACE_CREATED 1");
                        if (m_isResumePlayerNeeded) {
                            Log.d(PlayerViewTAG, "MSG_CHECK_SURFACE_CREATED 2 Resume Player");
                            resume(m_svMain);
                            m_isResumePlayerNeeded = false;
                        }
                    } else {
                        Log.d(PlayerViewTAG, "MSG_CHECK_SURFACE_CREATED 3");
                        handler.sendEmptyMessageDelayed(MSG_CHECK_SURFACE_CREATED, 200);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public VOPlayerView(Context context) {
        super(context);
        init(context, null);
    }

    public VOPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public VOPlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Receives the player's asynchronous events. Most cases only log or record timings. Error
     * cases stop playback and hand a translated message to callback.onError, buffering and seek
     * events show or hide the progress bar, and the open-finished event starts playback. The
     * result is VO_OSMP_ERR_NONE except in the open-finished branch that finds no player, which
     * returns VO_OSMP_SRC_ERR_OPEN_SRC_FAIL.
     */
    @Override
    public VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nEventID, int nParam1, int nParam2, Object obj) {
        switch (nEventID) {
            case VO_OSMP_CB_PLAYSTATE_CHANGED:
                // The new state arrives as an integer in nParam1 and is converted with valueOf
                // before the nested switch.
                VO_OSMP_STATE nCurrentState = VO_OSMP_STATE.valueOf(nParam1);
                Log.d(PlayerViewTAG, "VO_OSMP_CB_PLAYSTATE_CHANGED : " + nCurrentState.name());

                switch (nCurrentState) {

                    case VO_OSMP_STATE_DESTROYED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_DESTROYED +++");
                        break;
                    case VO_OSMP_STATE_INITIALIZED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_INITIALIZED +++");
                        break;
                    case VO_OSMP_STATE_OPENED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_OPENED +++");
                        break;
                    case VO_OSMP_STATE_OPENING:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_OPENING +++");
                        //Set retry count here to 0.
                        voCommonPlayer.setSegmentDownloadRetryCount(0);
                        Log.d(PlayerViewTAG, "VO_OSMP_CB_VIDEO_RENDER_START set setSegmentDownloadRetryCount to 1");

                        break;
                    case VO_OSMP_STATE_PAUSED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_PAUSED +++");
                        break;
                    case VO_OSMP_STATE_PLAYING:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_PLAYING +++");
                        break;
                    case VO_OSMP_STATE_SUSPENDED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_SUSPENDED +++");
                        break;
                    case VO_OSMP_STATE_STOPPED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_STOPPED +++");
                        break;
                    case VO_OSMP_STATE_UNINITIALIZED:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_UNINITIALIZED +++");
                        break;
                    case  VO_OSMP_STATE_MAX:
                        Log.v(PlayerViewTAG, "+++  Player VO_OSMP_STATE_MAX +++");
                    break;
                    default:
                        break;
                }
                break;
            case VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT:
                Log.d(PlayerViewTAG, "VO_OSMP_SRC_CB_PD_BUFFERING_PERCENT percentage : " + nParam1);
                break;
            // CONNECTING, CONNECTION_FINISHED, DOWNLOAD_STATUS and DEBLOCK have no body of their
            // own and fall through, so each of them also logs and records the open-to-render time
            // below.
            case VO_OSMP_SRC_CB_CONNECTING:
            case VO_OSMP_SRC_CB_CONNECTION_FINISHED:
            case VO_OSMP_SRC_CB_DOWNLOAD_STATUS:
            case VO_OSMP_CB_DEBLOCK:
            case VO_OSMP_CB_VIDEO_RENDER_START:
                Log.d(PlayerViewTAG, "VO_OSMP_CB_VIDEO_RENDER_START ");
                // measure open and render time API
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.OPEN_RENDER_TIME);
                break;
            // nParam1 and nParam2 are used as width and height of the holder's buffer, so the
            // surface matches the video; for example, an event with 1280 and 720 fixes a 1280x720
            // buffer.
            case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                if (m_svMain != null) {
                    m_svMain.getHolder().setFixedSize(nParam1, nParam2);
                }
                Log.d(PlayerViewTAG, "OnEvent VO_OSMP_CB_VIDEO_SIZE_CHANGED, nParam1 is " + nParam1 + " param2 is " + nParam2);
                break;
            // nParam1 is converted to an aspect-ratio value and handed straight back to the
            // player.
            case VO_OSMP_CB_VIDEO_ASPECT_RATIO:
                if (voCommonPlayer != null) {
                    voCommonPlayer.setVideoAspectRatio(VO_OSMP_ASPECT_RATIO.valueOf(nParam1));
                }
                break;
            case VO_OSMP_SRC_CB_PROGRAM_RESET:
                break;
            case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                break;
            // Stops and reports only when a callback is registered; without one the event is
            // ignored and playback keeps running.
            case VO_OSMP_SRC_CB_DRM_FAIL:
                if (callback != null) {
                    stop();

                    callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.drm_engine));
                }
                break;
            case VO_OSMP_CB_CODEC_NOT_SUPPORT:
            case VO_OSMP_SRC_CB_PD_DOWNLOAD_POSITION:
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAM_WARNING:
                break;
            case VO_OSMP_CB_SEI_INFO:
                break;
            // nParam1 selects the error kind. Unsupported playlist and the two license errors stop
            // playback and report the DRM-engine message. Parse failures, download failures and
            // unsupported streaming are only logged, and codes without a case are ignored.
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR: {
                switch (VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(nParam1)) {
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_PARSEFAIL, param2 is " + nParam2);
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED:
                        stop();
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_PLAYLIST_UNSUPPORTED, param2 is " + nParam2);
                        if (callback != null) {
                            callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.drm_engine));
                        }
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DOWNLOADFAIL, param2 is " + nParam2);
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR:
                        stop();

                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_VOLIBLICENSEERROR, param2 is " + nParam2);
                        if (callback != null) {
                            callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.drm_engine));
                        }
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR:
                        stop();

                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_DRMLICENSEERROR, param2 is " + nParam2);
                        if (callback != null) {
                            callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.drm_engine));
                        }
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT_STREAMING_UNSUPPORTED, param2 is " + nParam2);
                        break;
                }
            }
            break;
            // Only the unsupported chunk file-format warning stops playback and reports, using the
            // failed-to-open message; the other warnings are only logged.
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING: {
                switch (VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(nParam1)) {
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_PLAYLIST_DOWNLOADERROR:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_PLAYLIST_DOWNLOADERROR, VOOSMP_AVAILABLE_AUDIOVIDEO");
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR:

                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DOWNLOADERROR, VOOSMP_AVAILABLE_PUREAUDIO");
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DRMERROR:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_DRMERROR, VOOSMP_AVAILABLE_PUREVIDEO");
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_FILEFORMATUNSUPPORTED:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_CHUNK_FILEFORMATUNSUPPORTED, VOOSMP_AVAILABLE_AUDIOVIDEO");
                        stop();
                        if (callback != null) {
                            callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.failed_open_content));
                        }
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_MAX:
                        Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT_MAX, VOOSMP_AVAILABLE_AUDIOVIDEO");
                        break;
                }
            }
            break;
            // Info events are only logged; a media-type change also decodes nParam2 into the
            // available track type for the log.
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO: {
                switch (VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(nParam1)) {
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:
                        Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + nParam2);
                        switch (VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2)) {
                            case VO_OSMP_AVAILABLE_PUREAUDIO:
                                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                                break;
                            case VO_OSMP_AVAILABLE_PUREVIDEO:
                                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                                break;
                            case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                                break;
                        }
                        break;
                    case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                        Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
                        break;
                }
            }
            break;
            case VO_OSMP_CB_HW_DECODER_STATUS:
                break;
            case VO_OSMP_SRC_CB_NOT_APPLICABLE_MEDIA:
                break;
            // A finished seek hides the progress bar that buffering or playerStart showed.
            case VO_OSMP_CB_SEEK_COMPLETE:
                Log.d(PlayerViewTAG, "OnEvent VO_OSMP_CB_SEEK_COMPLETE, param1 is " + nParam1);
                if (playbackControl != null) {
                    playbackControl.hideProgressBar();
                }
                break;
            // Buffering pairs: the audio start-buffer event shows the bar and starts the buffer
            // timer, the video stop-buffer event reads that timer, and either stop-buffer event
            // hides the bar.
            case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.BUFFER_TIME);
                if (playbackControl != null) {
                    playbackControl.hideProgressBar();
                }
                break;
            case VO_OSMP_CB_AUDIO_START_BUFFER:
                TimeCal.printStartTime(TimeCal.API_TIME_TYPE.BUFFER_TIME);
                if (playbackControl != null) {
                    playbackControl.showProgressBar();
                }
                break;
            case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                if (playbackControl != null) {
                    playbackControl.hideProgressBar();
                }
                break;
            case VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL:
                Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_CB_IO_HTTP_DOWNLOAD_FAIL, param is  " + obj);
                break;
            case VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD:
                Log.d(PlayerViewTAG, "OnEvent VO_OSMP_SRC_CB_IO_HTTP_START_DOWNLOAD, param is " + obj);
                break;
            case VO_OSMP_SRC_CB_BA_HAPPENED:
                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + nParam1);
                break;
            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER:
                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d " + nParam1);
                break;
            case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS:
                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d " + nParam1);
                break;
            case VO_OSMP_SRC_CB_PREFERRED_AUDIO_LANGUAGE:
                voLog.d("@@@AppBehaviorManager", "[APP][EVENT]Received the preferred audio language, language is %s", obj);
                break;
            case VO_OSMP_SRC_CB_PREFERRED_SUBTITLE_LANGUAGE:
                voLog.d("@@@AppBehaviorManager", "[APP][EVENT]Received the preferred subtitle language, language is %s", obj);
                break;
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_SEEK2LASTCHUNK:
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.SEEK_TO_LATEST_TRUNK);
                break;
            // Like the DRM failure case, playback is stopped and the insecure-device message
            // reported only when a callback is registered.
            case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
                if( callback != null)
                {
                    stop();
                    callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.device_insecure));
                }
                break;
            // Completion is posted to the handler rather than calling onComplete here, so the
            // callback runs on the handler's looper thread.
            case VO_OSMP_CB_PLAY_COMPLETE: {
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.PLAY_COMPLETE);
                handler.sendEmptyMessage(MSG_PLAYCOMPLETE);
            }
            break;
            // Ends the async open begun in playerStart, with the open result in nParam1. On
            // success the media-opened listener gets the player, and a player in the OPENED state
            // is started and then moved to m_position if that is above 0; for example,
            // playVideo(url, 30000) leads to open, start, then seekTo(30000). Any other result
            // stops playback and reports the failed-to-open message.
            case VO_OSMP_SRC_CB_OPEN_FINISHED:
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.OPEN_COMPLETE_TIME);
                Log.d(PlayerViewTAG, "Async Open Finished...");
                if (nParam1 == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                    if (onMediaOpenedListener != null && voCommonPlayer != null)
                        onMediaOpenedListener.onMediaOpened(voCommonPlayer);

                    Log.d(PlayerViewTAG, "MediaPlayer is opened (async open).");

                    // start() is issued only from the OPENED state; in any other state this event
                    // ends without starting playback.
                    if (voCommonPlayer.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_OPENED) {
                        // measure run API
                        TimeCal.printStartTime(TimeCal.API_TIME_TYPE.RUN_TIME);
                        if (voCommonPlayer != null) {
                            VO_OSMP_RETURN_CODE ret = voCommonPlayer.start();

                            TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.RUN_TIME);
                            // measure seek time
                            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.SEEK_TIME);
                            if (m_position > 0) {
                                seekTo(m_position);
                            }
                            // measure seek time
                            TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.SEEK_TIME);
                            // A successful start returns its code here. A failed start continues
                            // to the break, and the method still returns VO_OSMP_ERR_NONE.
                            if (ret == VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE)
                                return ret;

                        } else
                            return VO_OSMP_RETURN_CODE.VO_OSMP_SRC_ERR_OPEN_SRC_FAIL;
                    }

                } else {
                    stop();
                    if (callback != null) {
                        callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.failed_open_content));
                    }
                }
                break;
            case VO_OSMP_CB_ANALYTICS_INFO:
                break;
            // Playback is stopped whether or not a callback exists; the external-devices message
            // is reported only when one is registered.
            case VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT:
                stop();
                Log.d(PlayerViewTAG, "OnEvent VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT, param1 is " + VO_OSMP_OUTPUT_CONTROL_TYPE.valueOf(nParam1));
                if (callback != null) {
                    callback.onError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.play_external_devices));
                }
                break;
            case VO_OSMP_SRC_CB_SEEK_COMPLETE:
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.SEEK_COMPLETE_TIME);
                Log.d(PlayerViewTAG, "OnEvent VOOSMP_SRC_CB_SEEK_COMPLETE, param1 is " + nParam1);
                break;
            // Events without a case are logged with both integer parameters and otherwise ignored.
            default:
                Log.d(PlayerViewTAG, nEventID + " Param1: " + nParam1 + " Param2: " + nParam2);
                break;
        }

        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Synchronous events are only logged and acknowledged with VO_OSMP_ERR_NONE.
     */
    @Override
    public VO_OSMP_RETURN_CODE onVOSyncEvent(
            VO_OSMP_CB_SYNC_EVENT_ID nSyncEventID, int param1, int param2,
            Object param3) {
        Log.d(PlayerViewTAG, nSyncEventID + " Param1: " + param1 + " Param2: " + param2);
        return VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    /**
     * Registers a single SurfaceCallBack and asks the holder for an RGBA_8888 pixel format. The
     * null checks keep repeated onResume calls from adding a second callback and do nothing before
     * init has created m_svMain.
     */
    private void addSurfaceHolderCallback() {
        Log.d(PlayerViewTAG, "add callback");
        if (null == m_cbSurfaceHolder && null != m_svMain) {
            m_cbSurfaceHolder = new SurfaceCallBack();
            m_shMain = m_svMain.getHolder();
            m_shMain.addCallback(m_cbSurfaceHolder);
            m_shMain.setFormat(PixelFormat.RGBA_8888);
        }
    }

    /**
     * Unregisters the callback and clears the field so the next onResume can add a fresh one.
     * m_svMain is non-null here because a callback is created only when it exists.
     */
    private void removeSurfaceHolderCallback() {
        if (m_cbSurfaceHolder != null) {
            Log.d(PlayerViewTAG, "remove callback");
            m_shMain = m_svMain.getHolder();
            m_shMain.removeCallback(m_cbSurfaceHolder);
            m_cbSurfaceHolder = null;
        }
    }

    /**
     * Runs from surfaceCreated. It records that a surface exists and gives it to a running player,
     * unless a resume is pending, in which case the handler's resume(m_svMain) does that instead.
     * When nothing has stopped playback, a VOD URL that is not yet running is opened from
     * mVideoUrl and position; live content is not started here.
     */
    private void MainViewReady() {
        Log.d(PlayerViewTAG, "------  MainViewReady ----- ");
        m_isSurfaceCreated = true;

        if (m_isPlayerRun && !m_isResumePlayerNeeded && voCommonPlayer != null) {
            voCommonPlayer.setView(m_svMain);
        }

        if (!m_isPlayerStop && !m_isAppStop && m_isResumePlayerNeeded == false) {
            if (isVod && !m_isResumePlayerNeeded && !m_isPlayerRun) {
                Log.d(PlayerViewTAG, "VOD detected");

                playVideo(mVideoUrl, position);
            } else {

                Log.d(PlayerViewTAG, "LIVE detected");
            }
        }
    }

    public VOPlaybackControl getPlaybackControl() {
        return playbackControl;
    }

    /**
     * Stores the listener for error and completion events and gives the same instance to the
     * control overlay, so both report to one place; passing null clears it in both.
     */
    public void setCallback(VOPlaybackControl.Callbacks callback) {
        this.callback = callback;
        if (playbackControl != null) {
            playbackControl.callbacks = callback;
        }
    }

    /**
     * Drops the surface callback first, then suspends a running player and marks it for resume. A
     * player that is not running, for example after pause(), is left alone and is not resumed
     * later.
     */
    public void onPause() {
        Log.d(PlayerViewTAG, "onPause");
        removeSurfaceHolderCallback();

        if (m_isPlayerRun == true) {
            suspend();
            m_isResumePlayerNeeded = true;
        }
    }

    /**
     * Re-registers the surface callback. For a running player it sets the resume flag and starts
     * the handler's surface poll, which resumes playback once a surface exists.
     */
    public void onResume() {
        Log.d(PlayerViewTAG, "onResume");
        addSurfaceHolderCallback();

        if (m_isPlayerRun == true) {
            Log.d(PlayerViewTAG, "m_isPlayerRun : " + m_isPlayerRun);
            m_isResumePlayerNeeded = true;
            Log.d(PlayerViewTAG, "m_isResumePlayerNeeded : " + m_isResumePlayerNeeded);
            handler.sendEmptyMessage(MSG_CHECK_SURFACE_CREATED);
        }
    }

    /**
     * Shared by all three constructors. In the layout editor it returns right after storing the
     * context, so no player or child views exist there. Otherwise it takes a player from
     * AppCommonPlayerHelper, adds the surface and the control overlay at full size, keeps the
     * screen on for an Activity context, and gives the overlay the player.
     */
    private void init(Context context, AttributeSet attrs) {
        Log.d(PlayerViewTAG, "+++++ init VOPLayerView ++++");

        this.context = context;

        if (isInEditMode()) {
            return;
        }

        if (voCommonPlayer == null) {
            Log.d(PlayerViewTAG, "Get Player from AppCommonPlayerHelper");
            voCommonPlayer = AppCommonPlayerHelper.getInstance(getContext()).createPlayer();
        }

        LayoutParams lpController = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        LayoutParams lpSurface = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        m_svMain = new voSurfaceView(context);
        m_svMain.setBackgroundColor(Color.TRANSPARENT);
        // Controller
        playbackControl = new VOPlaybackControl(context);

        // A FrameLayout draws its children in the order they were added, so adding the surface
        // first keeps the controls above the video.
        addView(m_svMain, lpSurface);
        addView(playbackControl, lpController);

        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        if (playbackControl != null) {
            playbackControl.setPlayer(voCommonPlayer);
        }
    }


    /**
     * Called when the async open succeeds, with the player, before start() is issued.
     */
    public interface OnMediaOpenedListener {
        void onMediaOpened(VOCommonPlayer player);
    }

    private OnMediaOpenedListener onMediaOpenedListener;

    public void setOnMediaOpenedListener(OnMediaOpenedListener onMediaOpenedListener) {
        this.onMediaOpenedListener = onMediaOpenedListener;
    }

    public void playVideo(String videoUrl, long position) {
        playerStart(videoUrl, position);
    }

    /**
     * Saves the start position and shows the loading bar unless a resume is pending. It then opens
     * the URL if the player is not already running. The view is attached here only if a surface
     * already exists; otherwise MainViewReady attaches it when surfaceCreated arrives. The open is
     * asynchronous, so start and the seek happen later in the open-finished event. A null videoUrl
     * throws NullPointerException at trim().
     */
    private void playerStart(String videoUrl, long position) {
        m_position = position;
        Log.d(PlayerViewTAG, "+++ playerStart +++");

        if (playbackControl != null && m_isResumePlayerNeeded == false) {
            playbackControl.showProgressBar();
        }

        if (m_isAppStop == false && m_isPlayerRun == false) {
            if (voCommonPlayer == null)
                return;

            if (m_isSurfaceCreated) {
                voCommonPlayer.setView(m_svMain);
            }

            voCommonPlayer.setOnEventListener(this);

            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.OPEN_TIME);
            VOOSMPOpenParam openParam = new VOOSMPOpenParam();

            VO_OSMP_SRC_FLAG vo_osmp_src_flag = VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
            voCommonPlayer.open(videoUrl.trim(), vo_osmp_src_flag, VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT, openParam);
            TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.OPEN_TIME);

            voLog.d("@@@VOCommonPlayerListener", "The open url is : " + videoUrl.trim());

            // Marked as running as soon as the open is requested, before it has finished, so a
            // second playVideo during the open is ignored.
            m_isPlayerRun = true;
        }

    }

    /**
     * Pauses only when the player reports it can be paused. Clearing m_isPlayerRun means onPause
     * will not suspend it, and a later playVideo opens the URL again.
     */
    public void pause() {
        Log.d(PlayerViewTAG, "+++ Pause +++");

        if (voCommonPlayer != null) {
            if (voCommonPlayer.canBePaused()) {
                voCommonPlayer.pause();
                m_isPlayerRun = false;
            }
        }
    }

    /**
     * Returns null when no player was created, for example in the layout editor.
     */
    public VO_OSMP_STATE getPlayerState() {
        if (null != voCommonPlayer) {
            return voCommonPlayer.getPlayerState();
        } else
            return null;
    }

    /**
     * Clears the run and resume flags and marks playback as stopped, so a new surface does not
     * autostart and a pending surface poll does not resume. A suspended player is resumed on
     * m_svMain first, then stopped and closed. The player field stays assigned afterwards.
     */
    public void stop() {
        Log.d(PlayerViewTAG, "+++ Stop +++");

        m_isPlayerStop = true;
        m_isPlayerRun = false;
        m_isResumePlayerNeeded = false;

        if (voCommonPlayer != null) {
            if (voCommonPlayer.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_SUSPENDED) {
                Log.d(PlayerViewTAG, "stop resume after suspended");
                voCommonPlayer.resume(m_svMain);
            }
            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.STOP_TIME);
            voCommonPlayer.stop();
            TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.STOP_TIME);
            voCommonPlayer.close();
        }
        Log.d(PlayerViewTAG, "+++ VideoPlayer  has been stopped +++");
    }

    /**
     * Stops playback and removes every pending handler message, including a running surface poll.
     * It then calls the superclass onDetachedFromWindow.
     */
    public void onDestroy() {
        Log.d(PlayerViewTAG, "onDestroy");
        stop();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDetachedFromWindow();

    }

    /**
     * The matching resume is made by the handler's surface poll after onResume.
     */
    public void suspend() {
        Log.d(PlayerViewTAG, "voCommonPlayer suspend");
        if (null != voCommonPlayer) {
            voCommonPlayer.suspend(false);
        }
    }

    /**
     * param goes straight to the player; inside this class it is m_svMain.
     */
    public void resume(Object param) {
        Log.d(PlayerViewTAG, "voCommonPlayer resume");
        if (null != voCommonPlayer) {
            voCommonPlayer.resume(param);

        }
    }

    public void showError(String errorMessage) {
        if (playbackControl != null) {
            playbackControl.showError(errorMessage);
        }
    }

    public void hideError() {
        if (playbackControl != null) {
            playbackControl.hideError();
        }
    }

    /**
     * t is passed unchanged to setPosition, in the same units as the position given to playVideo.
     */
    public void seekTo(long t) {
        if (null != voCommonPlayer) {
            voCommonPlayer.setPosition(t);
        }
    }

    /**
     * Returns -1 when no player exists; otherwise it returns the player's current position.
     */
    public long getCurrentPosition() {
        long m_PositionMS = -1;
        if (null != voCommonPlayer) {
            Log.d(PlayerViewTAG, "voCommonPlayer getPosition");
            m_PositionMS = voCommonPlayer.getPosition();
        }
        return m_PositionMS;
    }

    /**
     * Bridges SurfaceHolder events to the player. Creation runs MainViewReady and size changes are
     * acknowledged to the player. Destruction detaches the view and clears m_isSurfaceCreated, so
     * the resume poll waits for the next surface.
     */
    private class SurfaceCallBack implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height) {
            Log.d(PlayerViewTAG, "Surface Changed");
            if (voCommonPlayer != null) {
                voCommonPlayer.setSurfaceChangeFinished();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.d(PlayerViewTAG, "Surface Created");
            voLog.d("@@@VOCommonPlayerListener", "Surface Created: " + m_isPlayerStop + ","
                    + m_isAppStop + "," + m_isResumePlayerNeeded);
            MainViewReady();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            m_isSurfaceCreated = false;

            Log.d(PlayerViewTAG, "Surface Destroyed");
            if (voCommonPlayer != null) {
                voCommonPlayer.setView(null);
            }
        }

    }

    /**
     * Keeps the screen on while attached; init sets the same flag and onDetachedFromWindow clears
     * it.
     */
    @Override
    protected void onAttachedToWindow() {
        Log.d(PlayerViewTAG, "onAttachedToWindow");
        super.onAttachedToWindow();

        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(PlayerViewTAG, "onDetachedFromWindow");
        super.onDetachedFromWindow();

        if (context instanceof Activity) {
            ((Activity) context).getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
