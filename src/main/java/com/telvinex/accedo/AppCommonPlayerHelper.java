/*
 * Builds one shared native media player for the app and attaches a DRM module to it. A static
 * initializer loads a native DRM client library once, and records whether it is present.
 * getInstance creates the single helper, using RoboGuice to inject its members. createPlayer
 * prepares files in the user data path, starts the player engine, loads the license and applies
 * fixed settings. setupDRM then wires the selected DRM library and server verification string into
 * that player, and it creates the player itself if none exists yet.
 */
package com.telvinex.accedo;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.inject.Inject;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPInitParam;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.OSMPPlayer.VOOSMPVerificationInfo;
import com.telvinex.OSMPPlayerImpl.VOCommonPlayerImpl;

import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import roboguice.RoboGuice;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public class AppCommonPlayerHelper {
    /**
     * On API levels below JELLY_BEAN_MR2, the older native names are chosen, both for the library
     * loaded in the static block and for the Verimatrix DRM module name.
     */
    private static final boolean m_bUseOldVersion = (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2);
    static final DRMLibrary DRMTelviNexAES128 = new DRMLibrary("voDRM_TelviNex_AES128", "voGetDRMAPI",
            DRMLibrary.SERVER_FORM.SERVER_FORM_NONE);
    /**
     * Both variants use the same API entry name; only the module name depends on the API level.
     */
    static final DRMLibrary DRMVerimatrix = new DRMLibrary(m_bUseOldVersion ? "voDRM_Verimatrix_AES128_S42"
            : "voDRM_Verimatrix_AES128_S43", "voGetVerimatrixDRMAPI", DRMLibrary.SERVER_FORM.SERVER_FORM_NEEDED);
    private static final String TAG = "VideoPlayer";
    private static volatile AppCommonPlayerHelper sInstance;
    /**
     * Starts true and is cleared only when the static load fails; setupDRM checks it and skips
     * every DRM call, so the player can still be created without DRM.
     */
    private static boolean m_bDRMExist = true;

    static {
        String sDRMLib = m_bUseOldVersion ? "ViewRightWebClient" : "ViewRightVideoMarkClient";

        Log.i(TAG, "Before load " + sDRMLib);

        try {
            System.loadLibrary(sDRMLib);
        } catch (Exception ex) {
            m_bDRMExist = false;
            ex.printStackTrace();
        } catch ( UnsatisfiedLinkError ex ) {
            m_bDRMExist = false;
            ex.printStackTrace();
        }

        Log.i(TAG, "After load " + sDRMLib);
    }

    public VOCommonPlayer player = null;
    private Context mContext = null;
    /**
     * Never reassigned in this class, so getDRMLibraryType always yields DRMVerimatrix.
     */
    private DRMLibrary mDRMLibrarySelected = DRMVerimatrix;

    @Inject
    private AppCommonPlayerHelper(Context context) {
        if (context != null) {
            mContext = context;
        } else {
            throw new IllegalArgumentException("The provided context is invalid");
        }
    }

    /**
     * Double-checked locking; the volatile field lets the unlocked first check see a published
     * instance. After the first call, the context argument is ignored.
     */
    public static AppCommonPlayerHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppCommonPlayerHelper.class) {
                if (sInstance != null) {
                    return sInstance;
                }
                sInstance = new AppCommonPlayerHelper(context);
                RoboGuice.getInjector(context).injectMembersWithoutViews(sInstance);
            }
        }
        return sInstance;
    }

    DRMLibrary getDRMLibraryType() {
        return mDRMLibrarySelected;
    }

    /**
     * Calling this more than once is harmless: once player is set, the same instance is returned
     * and no files are copied again.
     */
    public VOCommonPlayer createPlayer() {
        // Init a new VOCommonPlayer
        if (player == null) {
            // copy cap file to user data path
            CommonFunc.copyfile(mContext, "voVidDec.dat", "voVidDec.dat");
            // cap.xml must be in the user path before setDeviceCapabilityByFile reads it below.
            CommonFunc.copyfile(mContext, "cap.xml", "cap.xml");
            String sUserLibPath = CommonFunc.getUserNativeLibPath(mContext);
            VOOSMPInitParam initParam = new VOOSMPInitParam();
            initParam.setContext(mContext);
            initParam.setLibraryPath(sUserLibPath);
            // Initialize VOCommonPlayer
            player = new VOCommonPlayerImpl();

            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.INIT_TIME);
            // A failed init is only logged; configuration still runs and the player is returned
            // anyway.
            VOOSMPType.VO_OSMP_RETURN_CODE smpInitRet = player
                    .init(VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER, initParam);
            if (smpInitRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                Log.v(TAG, "MediaPlayer is initialized.");
            } else {
                Log.v(TAG, "MediaPlayer is initialized failed! ret : " + smpInitRet);
            }
            player.setDeviceCapabilityByFile(CommonFunc.getUserPath(mContext) + "/cap.xml");
            player.setRenderType(VOOSMPType.VO_OSMP_RENDER_TYPE.VO_OSMP_RENDER_TYPE_NATIVE_WINDOW);

            try {
                // The license bytes are read straight from the assets, not from the copy made
                // above; a read failure is logged and setup continues.
                player.setLicenseContent(IOUtils.toByteArray(mContext.getAssets().open("voVidDec.dat")));
            } catch ( java.io.IOException ie ) {
                Log.v(TAG, "MediaPlayer  setLicenseContent failed! : " + ie  );
            }

            setPlayerConfiguration();
            setPlayerControl();
            setPlayerHTTP();
            setSubtitle();

            // Logged so it can be compared with the identifier logged after setupDRM attaches the
            // DRM module.
            Log.v(TAG, "Player, UUID Before Without DRM is: " + player.getDRMUniqueIdentifier());

            TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.INIT_TIME);

            return player;
        } else {
            Log.d(TAG, "Player already Initialized");
            return player;
        }
    }

    /**
     * Returns null when the configured string is null or empty, which StringUtils.isEmpty treats
     * alike; otherwise it returns verification info carrying that string, with data flag 1.
     */
    private VOOSMPVerificationInfo getServerInfo() {
        VOOSMPVerificationInfo voVerificationInfo = null;
        String vmxInfo = ConfigurationsManager.getInstance(mContext).getVcasString();
        Log.d(TAG, "VMX ServerInfo : " + (StringUtils.isEmpty(vmxInfo) ? "VMX Empty" : vmxInfo));
        if (!StringUtils.isEmpty(vmxInfo)) {
            voVerificationInfo = new VOOSMPVerificationInfo();
            voVerificationInfo.setVerificationString(vmxInfo);
            voVerificationInfo.setDataFlag(1);
            return voVerificationInfo;
        } else {
            return voVerificationInfo;
        }
    }


    /**
     * Without a player, this calls createPlayer and then recurses once; createPlayer always
     * assigns player, so the second call takes the DRM branch.
     */
    public void setupDRM(){
        if (player != null) {
            DRMLibrary drmType = getDRMLibraryType();
            String DrmName = drmType.mDRMLibName;
            String DrmApiName = drmType.mDRMApiName;

            String userPath = CommonFunc.getUserPath(mContext);

            VOOSMPVerificationInfo info = getServerInfo();

            // Every DRM call is skipped if the native client library failed to load in the static
            // block.
            if (m_bDRMExist && player != null) {
                player.setDRMLibrary(DrmName, DrmApiName);
                player.setDRMFilePath(userPath);
                // Verification info is optional; without a configured string, only the library and
                // file path are set.
                if (info != null) {
                    player.setDRMVerificationInfo(info);
                }
                Log.v(TAG, "Player, UUID After DRM is: " + player.getDRMUniqueIdentifier());
            }
        } else {
            createPlayer();
            setupDRM();
        }

    }

    /**
     * @category Player setting functions example
     */

    private void setPlayerControl() {
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_BA_START_FAST);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_IFRAME_ONLY_DEFAULT_FPS);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_SEI_POST_PROCESS_LOW_RES_ENHANCEMENT_ON);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_NO_STOP_KEEP_LAST_FRAME);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_SEEK_PRECISE);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_SELECT_AUDIO_SWITCH_IMMEDIATELY);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_SELECT_SUBTITLE_SWITCH_IMMEDIATELY);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_CONNECTION_IPV4_PRIOR);
        player.setPreference(VOOSMPType.VO_OSMP_PREFERENCE.VO_OSMP_PREF_HTTP_DOWNLOAD_FAILURE_CB_WITHOUT_PAYLOAD);
     }

    private void setPlayerHTTP() {
        player.enableHTTPGzipRequest(false);
    }

    private void setSubtitle() {
        player.enableSubtitle(false);
    }

    /**
     * The buffering values share one unit: initial 4000 and playback 5000, with a cap of 40000,
     * ten times the initial value.
     */
    private void	setPlayerConfiguration() {
        player.enableCPUAdaptation(true);

        player.setMaxBufferingTime(40000);
        player.enableDeblock(true);
        player.enableVOAdaptivePlayback(true);
        player.setInitialBufferingTime(4000);
        player.setPlaybackBufferingTime(5000);
        player.enableAntiMirror(false);
        player.enableAudioEffect(false);

        player.enableLowLatencyVideo(false);

        player.enableSphericalVideo(false);
        player.enableCardBoardVideo(false);
        player.enableCubemapVideo(false);
        player.enableSEIPostProcessVideo(false);

        player.setHDCPPolicy(VOOSMPType.VO_OSMP_HDCP_POLICY.VO_OSMP_HDCP_NO_CHECK);
    }

    /**
     * Immutable description of a DRM module: the native library name and API entry point passed to
     * setDRMLibrary, plus a server-form flag.
     */
    static class DRMLibrary  {
        enum SERVER_FORM {SERVER_FORM_NEEDED, SERVER_FORM_NONE;};
        final String mDRMLibName;
        final String mDRMApiName;
        final SERVER_FORM mDRMServerForm;

        DRMLibrary(String drmLibrary, String drmAPIName, SERVER_FORM serverForm) {
            mDRMLibName = drmLibrary;
            mDRMApiName = drmAPIName;
            mDRMServerForm = serverForm;
        }
    }
}
