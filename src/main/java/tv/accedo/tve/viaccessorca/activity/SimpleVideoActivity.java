/*
 * Plays one video full screen in a VOPlayerView that is set up from intent extras, and reports
 * playback events to analytics. Two static launchers build the intent: one for an asset and one
 * for a recording or program. onCreate reads the extras, sets up the share button, player
 * callbacks, immersive mode and the cast button. The shared field mCurrentPosition is seeded from
 * the extra or the saved bundle, refreshed in onPause and saved across recreation. onDestroy uses
 * it to close a viewing session or mark a recording position. When a cast session connects, the
 * position goes to the cast session manager and the activity closes.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.inject.Inject;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.accedo.CommonFunc;
import com.telvinex.accedo.VOPlaybackControl;
import com.telvinex.accedo.VOPlayerView;

import hu.sydator.commons.logging.L;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.OnAppConnectedEventListener;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.FbManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.ModelUtils;

/**
 * Full-screen video player for VOD and recorded content, with Chromecast hand-off
 * and playback analytics.
 */
public class SimpleVideoActivity extends RoboAppCompatActivity implements
        OnAppConnectedEventListener {

    private final static String TAG = "VideoPlayerVOD";
    /**
     * These extra keys pair the two static launchers with the reads in onCreate, so a key changed
     * on one side leaves the other reading null or the default.
     */
    private static final String VIDEO_URL = "videoUrl";
    private static final String VIDEO_RECORDING_ID = "videoRecordingId";
    private static final String PROGRAM_ID = "program_id";
    private static final String VIDEO_EXTERNAL_ID = "videoExternalId";
    private static final String VIDEO_TYPE = "videoType";
    private static final String VIDEO_START_POSITION = "videoStartPosition";
    private static final String VIDEO_ASSET = "videoAsset";
    private static final String PROGRAM = "program";
    /**
     * Bundle key that carries the position across recreation, for example after rotation.
     */
    private static final String KEY_CURRENT_POSITION = "currentPosition";
    /**
     * Last known player position, in whatever unit VOPlayerView.getCurrentPosition returns; 0
     * means none was recorded, which turns off the close-time reporting in onDestroy.
     */
    private long mCurrentPosition;

    public OnAppConnectedEventListener mListener;


    /**
     * Made visible in onCreate and hidden again in onDestroy.
     */
    public MediaRouteButton chromecastButton;
    // Views
    private VOPlayerView mViewer;
    private VOPlaybackControl mMediaController;
    private ActionBar mActionBar;
    private ImageButton mButtonShare;
    private TextView mTextView;
    private String mVideoUrl;
    private String mVideoExternalId;
    private String mRecordingId;
    private String mProgramId;
    private String mVideoType;
    private OrcaAsset mAsset;
    private Program mProgram;

    /**
     * Shared singleton; onCreate registers this activity as its connect listener and onDestroy
     * clears it by registering null.
     */
    private CastSessionManager castSessionManager = CastSessionManager.getInstance();


    /**
     * Injected field, used only in onDestroy to store the resume point of a recording or program.
     */
    @Inject
    private NpvrService mNpvrService;

    @Inject
    private PlaybackService playbackService;


    /**
     * Latches after the first player error so that only one dialog appears; nothing resets it, so
     * later errors in the same activity are ignored.
     */
    private boolean isOnError = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        castSessionManager = CastSessionManager.getInstance();
        // The intent's start position is read only when there is no saved state (see below), so a
        // recreated activity resumes where it was rather than at the original start position.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getLong(KEY_CURRENT_POSITION);
        }
        // Phones are locked to sensor landscape here; tablets get the same request in onResume.
        if (!DeviceIdentifier.isTabletType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        // startActivityNPVR puts no asset extra, so mAsset is null on that path and mProgram
        // identifies the content instead.
        mAsset = (OrcaAsset) getIntent().getSerializableExtra(VIDEO_ASSET);
        mVideoUrl = getIntent().getStringExtra(VIDEO_URL);
        mVideoExternalId = getIntent().getStringExtra(VIDEO_EXTERNAL_ID);
        mRecordingId = getIntent().getStringExtra(VIDEO_RECORDING_ID);
        mVideoType = getIntent().getStringExtra(VIDEO_TYPE);
        mProgramId = getIntent().getStringExtra(PROGRAM_ID);
        if (savedInstanceState == null) {
            mCurrentPosition = getIntent().getLongExtra(VIDEO_START_POSITION, 0);
        }
        mProgram = (Program) getIntent().getSerializableExtra(PROGRAM);


        if (mVideoUrl == null) {
            L.e("Invalid video url. Use the generateInstance() method with a valid url to create the fragment instance.");
            finish();
        }

        setContentView(R.layout.activity_simple_video);


        // Get video viewer by id.
        mViewer = (VOPlayerView) findViewById(R.id.voPlayerView);
        if (mViewer != null) {
            // The viewer is configured before playback starts. The start position comes from the
            // saved state when recreated, otherwise from the intent extra.
            mViewer.isVod = true;
            mViewer.mVideoUrl = mVideoUrl;
            Log.d(TAG, "Position : " + mCurrentPosition);
            mViewer.position = mCurrentPosition;
        }

        mButtonShare = (ImageButton) findViewById(R.id.btn_share);
        // The share button starts hidden; its click handler below shares the asset's title,
        // description, page URL and thumbnail.
        mButtonShare.setVisibility(View.GONE);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mAsset != null && (mAsset instanceof OrcaAsset)) {

                    // The image URL stays null when the asset has no thumbnail name or no image
                    // resource matches that name.
                    String imageUrl = null;
                    String imageName = mAsset.getThumbnail();
                    if (!TextUtils.isEmpty(imageName)) {
                        Resource mResource = ModelUtils.getResource(mAsset.getImages(), imageName);
                        if (mResource != null) {
                            imageUrl = mResource.getUrl();
                        }
                    }

                    ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(SimpleVideoActivity.this);

                    String url = null;
                    // SVOD uses the movie template. Other types use the episode template with
                    // every "c/" removed and the result trimmed, then the first "%@" is replaced
                    // by the external id. For example, "show/c/%@" with id 123 becomes "show/%@"
                    // and then "show/123".
                    if (mVideoType.equalsIgnoreCase("SVOD")) {
                        if (mAsset.getExternalId() != null) {
                            url = configurationsManager.getShareMovieUrl().replaceFirst("%@", mAsset.getExternalId());
                        }
                    } else {
                        if (mAsset.getExternalId() != null) {
                            String shareEpisode = configurationsManager.getShareEpisodeUrl();
                            shareEpisode = shareEpisode.replace("c/", "");
                            shareEpisode = shareEpisode.trim();
                            url = shareEpisode.replaceFirst("%@", mAsset.getExternalId());
                        }
                    }

                    // The URL is null when the asset has no external id, and the content is shared
                    // with the MOVIE type on both branches.
                    FbManager.shareContent(SimpleVideoActivity.this, Constants.assetType.MOVIE, mAsset.getTitle(),
                            mAsset.getDescription(), url, imageUrl);
                }


            }
        });

        mTextView = findViewById(R.id.share);
        mTextView.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.thanks_for_watching));

        mViewer.setCallback(new VOPlaybackControl.Callbacks() {
            @Override
            public void onComplete() {
                // Completion shows the relShare overlay; onSeekBarchanged hides it again, so
                // seeking after the end clears it.
                RelativeLayout mRelShare = (RelativeLayout) findViewById(R.id.relShare);
                mRelShare.setVisibility(View.VISIBLE);
                // Playback events are reported when an asset (films, trailers) or a program
                // (recordings, catch-up) was passed in.
                if (mAsset != null || mProgram != null) {
                    sendAnalyticts(mAsset, mProgram, "Stop", null);
                }
            }

            @Override
            public void onStop() {
                if (mAsset != null || mProgram != null) {
                    sendAnalyticts(mAsset, mProgram, "Stop", null);
                }
            }

            @Override
            public void onStart() {
                if (mAsset != null || mProgram != null) {
                    sendAnalyticts(mAsset, mProgram, "Play", null);
                }
            }

            @Override
            public void onSeekBarchanged() {
                if (((RelativeLayout) findViewById(R.id.relShare)).getVisibility() == View.VISIBLE) {
                    RelativeLayout mRelShare = (RelativeLayout) findViewById(R.id.relShare);
                    mRelShare.setVisibility(View.GONE);
                }
            }


            // Only the Initialized event passes the device UUID; sendAnalyticts uses it only in
            // the asset branch and falls back to "N/A" elsewhere.
            @Override
            public void onInitialized() {
                if (mAsset != null || mProgram != null) {
                    String udid = CommonFunc.getDeviceUUID(SimpleVideoActivity.this);
                    sendAnalyticts(mAsset, mProgram, "Initialized", udid);
                }
            }


            @Override
            public void onError(String message) {
                // The progress bar is hidden only when onResume has already fetched the playback
                // control.
                if (!isOnError) {
                    isOnError = true;
                    if (mMediaController != null) mMediaController.hideProgressBar();

                    showErrorDialog(message);
                }
            }
        });


        mActionBar = getSupportActionBar();

        // execute the runnable to hide the navigation bar
        hideNavigationBarRunnable.run();


        //chromecast
        CastButtonFactory.setUpMediaRouteButton(this, (MediaRouteButton) findViewById(R.id.media_route_button));

        // Same view that CastButtonFactory wired to the cast framework just above, kept so
        // onDestroy can hide it.
        chromecastButton = (MediaRouteButton) findViewById(R.id.media_route_button);
        chromecastButton.setVisibility(View.VISIBLE);


        // Registration is what makes onAppConnectedEvent fire when a cast session starts.
        castSessionManager.registerOnAppConnectedEventListener(this);


    }


    /**
     * Hands playback to the cast device: it stores the local position in the cast session manager,
     * flags that the session came from the player, then finishes after 500 ms through a Handler
     * bound to the calling thread's looper.
     */
    @Override
    public void onAppConnectedEvent() {

        Log.e("Chromecast", "ONAPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP");
        if (mViewer != null) {
            long position = mViewer.getCurrentPosition();
            castSessionManager.updatePlayPosition(position);
            castSessionManager.isFromPlayer = true;
        }
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 500);
    }

    @Override
    public void onAppDisconnectedEvent() {
        Log.e("Chromecast", "ONDISSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");
    }


    // Stores the player's position unless the player reports -1.
    private void setCurrentPosition() {
        if (mViewer != null) {
            long curPos = mViewer.getCurrentPosition();
            if (curPos != -1) mCurrentPosition = curPos;
        }
    }

    // Shows the playback error and closes the player once it is confirmed.
    private void showErrorDialog(final String message) {
        // Not cancelable, so only the OK button dismisses it, and that button always ends in
        // finish().
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK).setCancelable(false)
                .setMessage(message)
                .setPositiveButton(
                        ConfigurationsManager.getInstance(SimpleVideoActivity.this).getTranslation(R.string.text_ok)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The error is sent to analytics only when there is a non-empty
                                // message and the asset or the program is set. The activity
                                // then finishes after 500 ms either way.
                                if ((mAsset != null || mProgram != null) && !StringUtils.isEmpty(message)) {
                                    sendPlaybackErrorToAnalytics(mAsset, mProgram, "Error code:" + message);
                                }
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                            }
                        }).setTitle(null).show();
    }

    /**
     * Toggles the playback controls on each finger lift. It returns true for every event, so the
     * player view consumes all touches, including down and move. onResume installs it, and it does
     * nothing until mMediaController is set there.
     */
    public final View.OnTouchListener mVideoTouchListener = new View.OnTouchListener() {

        @SuppressWarnings("deprecation")
        @Override
        public boolean onTouch(View view, MotionEvent event) {


            if (event.getAction() == MotionEvent.ACTION_UP && mMediaController != null) {

                if (!mMediaController.isMediaControllerVisible()) {
                    mMediaController.showMediaController();
                } else {
                    mMediaController.hideController();
                }

                return true;
            }
            return true;
        }

    };


    /**
     * Hides the navigation bar in sticky immersive mode and re-arms itself through the visibility
     * listener, so a swipe that reveals the bars is undone after the delay.
     */
    private Runnable hideNavigationBarRunnable = new Runnable() {
        @Override
        public void run() {

            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // SYSTEM_UI_FLAG_VISIBLE means the system bars came back. They are
                            // hidden again after 1500 ms. Each run also re-registers this listener
                            // on the decor view.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                                getWindow().getDecorView().postDelayed
                                        (hideNavigationBarRunnable, 1500);
                        }
                    });

            getWindow().getDecorView().setSystemUiVisibility
                    (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    );

        }
    };


    @Override
    public void onDestroy() {
        Log.v(TAG, "OnDestroy");
        // The viewer is destroyed before reporting, so the position used below is the one last
        // stored by onPause.
        if (mViewer != null) {
            mViewer.onDestroy();
        }
        // A viewing session is closed only for asset playback: a non-zero position, an external id
        // and no program id. The NPVR launcher sets no external id, so that path never reaches
        // this call.
        if (mCurrentPosition != 0 && mVideoExternalId != null && TextUtils.isEmpty(mProgramId)) {
            playbackService.markCloseViewingSessionForAsset(this, mVideoExternalId, mCurrentPosition);
        }

        // The recording id wins when present. Otherwise the program id is sent and the boolean
        // argument is true, which is exactly when the program id is used. The position is narrowed
        // to int here.
        if (!TextUtils.isEmpty(mRecordingId) || !TextUtils.isEmpty(mProgramId)) {
            mNpvrService.markRecordingPosition(this, !TextUtils.isEmpty(mRecordingId) ? mRecordingId : mProgramId, TextUtils.isEmpty(mRecordingId), (int) mCurrentPosition,
                    new Callback<Result>() {
                        // Both callbacks only log the outcome; a failure does not stop the
                        // activity from closing.
                        @Override
                        public void execute(Result result) {
                            if (result != null)
                                L.e(result.toString());
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void execute(Exception e) {
                            if (e != null)
                                L.e(e.toString());
                        }
                    });
        }


        // A Stop event is sent on close whenever a non-zero position was recorded and an asset or
        // a program was passed in.
        if (mCurrentPosition != 0 && (mAsset != null || mProgram != null)) {
            sendAnalyticts(mAsset, mProgram, "Stop", null);

        }

        // The listener is cleared by passing null, so a later cast connect does not call back into
        // this finishing activity.
        chromecastButton.setVisibility(View.GONE);
        castSessionManager.registerOnAppConnectedEventListener(null);
        super.onDestroy();


    }

    @Override
    public void onPause() {
        Log.v(TAG, "OnPause");

        // In the INITIALIZED state the position is not read, so the previously stored value, from
        // the extra or the bundle, is kept.
        if (mViewer != null  && mViewer.getPlayerState() != VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED) {
            setCurrentPosition();
            mViewer.suspend();
        }

        super.onPause();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the value captured by onPause, which the framework runs before this on
        // recreation.
        outState.putLong(KEY_CURRENT_POSITION, mCurrentPosition);
    }


    @Override
    public void onResume() {
        Log.v(TAG, "onResume " + mVideoType.toString());
        super.onResume();

        // Init video viewer.
        if (mViewer != null && mViewer.getPlaybackControl() != null) {
            mMediaController = mViewer.getPlaybackControl();
            mViewer.onResume();
        }
        // The listener is a final field set at construction, so this check always passes.
        if (mVideoTouchListener != null) {
            mViewer.setOnTouchListener(mVideoTouchListener);
        }

        if (DeviceIdentifier.isTabletType()) {
            // Enable landscape orientation for tablets only.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

    }

    /**
     * Launcher for asset playback. onCreate casts the asset extra to OrcaAsset, so callers pass
     * that subtype. With no recording or program id, onDestroy takes the viewing-session path.
     */
    public static void startActivity(Context context, Asset asset, String videoUrl, String externalId, long startPosition, String type) {
        Intent mIntent = new Intent(context, SimpleVideoActivity.class);
        mIntent.putExtra(VIDEO_ASSET, asset);
        mIntent.putExtra(VIDEO_URL, videoUrl);
        mIntent.putExtra(VIDEO_EXTERNAL_ID, externalId);
        mIntent.putExtra(VIDEO_START_POSITION, startPosition);
        mIntent.putExtra(VIDEO_TYPE, type);
        context.startActivity(mIntent);
    }


    /**
     * Launcher for recordings and programs. It sets no asset or external id, so playback events
     * are built from the program, which the analytics methods read only when the type is NPVR or
     * CUTV.
     */
    public static void startActivityNPVR(Context context, String videoUrl, String videoRecordingId, String programId,
                                         long startPosition, String type, Program program) {
        Intent mIntent = new Intent(context, SimpleVideoActivity.class);
        mIntent.putExtra(VIDEO_URL, videoUrl);
        mIntent.putExtra(VIDEO_RECORDING_ID, videoRecordingId);
        mIntent.putExtra(PROGRAM_ID, programId);
        mIntent.putExtra(VIDEO_START_POSITION, startPosition);
        mIntent.putExtra(PROGRAM, program);
        mIntent.putExtra(VIDEO_TYPE, type);
        context.startActivity(mIntent);

    }


    /**
     * Builds parallel arrays where mKeys[i] labels mData[i] and sends them as a PlayerCtrl event.
     * The user type is Postpaid, Prepaid or empty when there is no profile or it is neither.
     * Example: a logged-in postpaid user on an NPVR recording sends keys {1,3,2,8,4} with data
     * {"NPVR", channel external id, program name, "Postpaid", "YES"}.
     */
    private void sendAnalyticts(OrcaAsset asset, Program program, String command, String udid) {
        String[] mData = null;
        int[] mKeys = null;
        String mUserType = "";
        UserManager mUserManager = UserManager.getInstance(SimpleVideoActivity.this);

        if (SigninService.getInstance() != null && SigninService.getInstance().getRightsTVProfile() != null) {
            if (SigninService.getInstance().getRightsTVProfile().isPostPaid()) {
                mUserType = "Postpaid";
            } else if (SigninService.getInstance().getRightsTVProfile().isPrepaid()) {
                mUserType = "Prepaid";
            }
        }
        String isLoggedIn = mUserManager.isUserLoggedIn() ? "YES" : "NO";
        // The type is compared case-insensitively. Any type other than NPVR or CUTV takes the
        // asset branch, which reads asset id and title.
        if (mVideoType.equalsIgnoreCase("NPVR") || mVideoType.equalsIgnoreCase("CUTV")) {
            mData = new String[5];
            mKeys = new int[]{1, 3, 2, 8, 4};

            mData[0] = mVideoType;
            mData[1] = program.getChannelExternalId();
            mData[2] = program.getName();
            mData[3] = mUserType;
            mData[4] = isLoggedIn;


        } else {


            mData = new String[6];
            mKeys = new int[]{1, 11, 2, 8, 4, 6};

            mData[0] = mVideoType;
            mData[1] = asset.getId();
            mData[2] = asset.getTitle();
            mData[3] = mUserType;
            mData[4] = isLoggedIn;
            mData[5] = (udid != null) ? udid : "N/A";


        }

        // The command becomes the event action and the video type the label.
        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", command, mVideoType,
                SimpleVideoActivity.this, mKeys, mData);

    }


    /**
     * Error variant of sendAnalyticts. It sends four values whose last is the tracker's terminal
     * serial number. Its asset branch uses the external id where sendAnalyticts uses getId.
     */
    private void sendPlaybackErrorToAnalytics(OrcaAsset asset, Program program, String message) {
        String[] mData = null;
        int[] mKeys = null;

        if (mVideoType.equalsIgnoreCase("NPVR") || mVideoType.equalsIgnoreCase("CUTV")) {
            mData = new String[4];
            mKeys = new int[]{1, 3, 2, 7};

            mData[0] = mVideoType != null ? mVideoType : "TVOD";


            mData[1] = program.getChannelExternalId();
            mData[2] = program.getName();
            mData[3] = GoogleAnalyticsTracker.terminalSerialNumber;

        } else {
            mData = new String[4];
            mKeys = new int[]{1, 11, 2, 7};

            mData[0] = mVideoType;
            mData[1] = asset.getExternalId();
            mData[2] = asset.getTitle();
            mData[3] = GoogleAnalyticsTracker.terminalSerialNumber;


        }
        // The message arrives already prefixed with "Error code:" and is used as the event label
        // under the fixed action "Error".
        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", "Error", message, SimpleVideoActivity.this, mKeys, mData);

    }
}
