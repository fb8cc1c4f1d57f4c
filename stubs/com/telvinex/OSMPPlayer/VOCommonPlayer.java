// Stand-in for the OSMP player SDK: keeps player state, renders nothing.
package com.telvinex.OSMPPlayer;

import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_RETURN_CODE;

/**
 * The player: init, then open a source, start, pause, seek, stop and close it. Events reach the
 * one listener set with setOnEventListener, on the main thread.
 */
public interface VOCommonPlayer extends VOCommonPlayerAssetSelection {

    // Life cycle

    VO_OSMP_RETURN_CODE init(VOOSMPType.VO_OSMP_PLAYER_ENGINE engine, VOOSMPInitParam param);

    /**
     * Opening finishes later, with a VO_OSMP_SRC_CB_OPEN_FINISHED event whose param1 is the result.
     */
    VO_OSMP_RETURN_CODE open(String url, VOOSMPType.VO_OSMP_SRC_FLAG flag, VOOSMPType.VO_OSMP_SRC_FORMAT format,
            VOOSMPOpenParam param);

    VO_OSMP_RETURN_CODE start();

    VO_OSMP_RETURN_CODE pause();

    boolean canBePaused();

    VO_OSMP_RETURN_CODE stop();

    /**
     * Drops the source; the player is back in the initialized state, ready for another open.
     */
    VO_OSMP_RETURN_CODE close();

    VO_OSMP_RETURN_CODE suspend(boolean keepAudio);

    VO_OSMP_RETURN_CODE resume(Object view);

    VOOSMPType.VO_OSMP_STATE getPlayerState();

    VOOSMPType.VO_OSMP_STATUS getPlayerStatus();

    // Position, in ms

    long getPosition();

    VO_OSMP_RETURN_CODE setPosition(long position);

    long getDuration();

    long getMinPosition();

    long getMaxPosition();

    // View and events

    VO_OSMP_RETURN_CODE setView(Object view);

    VO_OSMP_RETURN_CODE setSurfaceChangeFinished();

    VO_OSMP_RETURN_CODE setOnEventListener(VOCommonPlayerListener listener);

    VO_OSMP_RETURN_CODE setVideoAspectRatio(VOOSMPType.VO_OSMP_ASPECT_RATIO ratio);

    // Configuration

    VO_OSMP_RETURN_CODE setDeviceCapabilityByFile(String path);

    VO_OSMP_RETURN_CODE setRenderType(VOOSMPType.VO_OSMP_RENDER_TYPE type);

    VO_OSMP_RETURN_CODE setLicenseContent(byte[] content);

    VO_OSMP_RETURN_CODE setPreference(VOOSMPType.VO_OSMP_PREFERENCE preference);

    VO_OSMP_RETURN_CODE enableHTTPGzipRequest(boolean enable);

    VO_OSMP_RETURN_CODE enableSubtitle(boolean enable);

    VO_OSMP_RETURN_CODE enableCPUAdaptation(boolean enable);

    VO_OSMP_RETURN_CODE setMaxBufferingTime(int time);

    VO_OSMP_RETURN_CODE enableDeblock(boolean enable);

    VO_OSMP_RETURN_CODE enableVOAdaptivePlayback(boolean enable);

    VO_OSMP_RETURN_CODE setInitialBufferingTime(int time);

    VO_OSMP_RETURN_CODE setPlaybackBufferingTime(int time);

    VO_OSMP_RETURN_CODE enableAntiMirror(boolean enable);

    VO_OSMP_RETURN_CODE enableAudioEffect(boolean enable);

    VO_OSMP_RETURN_CODE enableLowLatencyVideo(boolean enable);

    VO_OSMP_RETURN_CODE enableSphericalVideo(boolean enable);

    VO_OSMP_RETURN_CODE enableCardBoardVideo(boolean enable);

    VO_OSMP_RETURN_CODE enableCubemapVideo(boolean enable);

    VO_OSMP_RETURN_CODE enableSEIPostProcessVideo(boolean enable);

    VO_OSMP_RETURN_CODE setHDCPPolicy(VOOSMPType.VO_OSMP_HDCP_POLICY policy);

    VO_OSMP_RETURN_CODE setSegmentDownloadRetryCount(int count);

    // DRM

    String getDRMUniqueIdentifier();

    VO_OSMP_RETURN_CODE setDRMLibrary(String libName, String apiName);

    VO_OSMP_RETURN_CODE setDRMFilePath(String path);

    VO_OSMP_RETURN_CODE setDRMVerificationInfo(VOOSMPVerificationInfo info);
}
