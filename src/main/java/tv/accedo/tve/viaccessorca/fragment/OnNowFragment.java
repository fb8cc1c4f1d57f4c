/*
 * Runs a live-TV screen with a video player above an expandable list of channels, where an
 * expanded row shows the current and next program. onCreateView loads the channel list from the
 * EPG service and picks a start channel from the argument id, falling back to the first channel.
 * It then expands that row, loads its programs and posts a play request to the handler. The
 * handler loops between two messages until the player reports INITIALIZED, then playLiveStream
 * runs a chain of async checks (channel program, playback rights, live playing info) and either
 * plays locally or hands the stream to a cast session. Tapping the player toggles a fullscreen
 * mode that hides the list, action bar and navigation bar. Favorite channel ids are cached in
 * mFavoriteChannels and synced through the user manager's fetcher, and login changes re-trigger
 * favorites loading and playback.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.common.base.Objects;
import com.google.inject.Inject;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.accedo.TimeCal;
import com.telvinex.accedo.VOPlaybackControl;
import com.telvinex.accedo.VOPlayerView;
import com.telvinex.accedo.selector.AudioSelectorButton;

import hu.sydator.commons.logging.L;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.OnAppConnectedEventListener;
import tv.accedo.tve.viaccessorca.activity.AbstractBaseActivity;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.FbManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.RiGHTvUserService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.EPGChannel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DateTools;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Page to display live channels timetable.
 * 
 */
public class OnNowFragment extends RoboFragment implements View.OnTouchListener, PlaybackUtil.BlackoutCheckListener, Observer, SigninDialog.OnEventListener, OnAppConnectedEventListener {
    // used for animation
    private static final int LISTING_ANIMATION_DURATION = 300;

    /**
     * Taken from the hosting activity, not from this fragment's layout; it is locked closed while
     * fullscreen and unlocked again when fullscreen ends.
     */
    private DrawerLayout mDrawerLayout;
    /**
     * Hidden in fullscreen by both a fade-and-slide animation and, on phones, by visibility GONE;
     * isFullScreen reads its visibility.
     */
    private ExpandableListView mChannelListing;
    /**
     * Wraps the player; fullscreenSwitch zeroes its padding for fullscreen and pads its top by the
     * action bar height otherwise.
     */
    private View mVideoViewContainer;

    @Inject
    private PlaybackService playbackService;

    /** the currently playing channel*/
    private Channel mChannel;
    /**
     * Set from the live playing info when playback starts, written to the saved state bundle and
     * read back in onCreateView.
     */
    private String mStreamUrl;

    /**
     * Checked before a sign-in dialog is shown from a favorites button; the sign-in and
     * forgot-password callbacks reset it to false.
     */
    private boolean mIsSignInShown;

    /**
     * External id of the channel to treat as active; it is matched against getExternalChannelId,
     * not getId. It is set from the arguments, from the first fetched channel, or by the watch
     * button. An empty string means no preference and is replaced by the first channel's id once
     * the listing arrives.
     */
    private String mDefaultChannelId;
    /**
     * Full channel list from the last successful fetch, in display order; group positions in the
     * list view are indexes into it.
     */
    private List<Channel> mChannels;

    /**
     * Single-thread executor that re-fetches programs for the opened channel once a minute; a new
     * one is created on every group click after the old one is shut down.
     */
    private ScheduledExecutorService mService;
    /**
     * Handle of the periodic task, cancelled in finishScheduledExecutor before a new one is
     * scheduled and in onDestroy.
     */
    private ScheduledFuture mFuture;
    /**
     * Static, so it is fixed when the class is loaded rather than when a fragment is created.
     */
    private static final Date START_TIME = new Date();
    /**
     * The forward reference to TV_LISTING_TIME_RANGE is legal because it is a compile-time
     * constant int, so END_TIME is 14,400,000 ms after START_TIME.
     */
    private static final Date END_TIME = new Date(START_TIME.getTime() + OnNowFragment.TV_LISTING_TIME_RANGE);

    @Inject
    private EpgService mEpgService;
    /**
     * Rebuilt on each successful channel fetch; null until then, so callers check it before
     * notifying.
     */
    private NowChannelListAdapter mNowChannelListAdapter;
    /**
     * Keeps the index of the expanded group so that opening another row can collapse the previous
     * one.
     */
    private OnChannelListItemClickListener mOnChannelListItemClickListener;
    /**
     * Obtained in onCreateView with no-op triggers; it loads and saves the favorite channel list.
     */
    private UserManager.Fetcher mFetcher;
    /**
     * Ids of favorite channels; null until favorites are first fetched, and set to an empty list
     * on logout so rows show no selection.
     */
    private List<String> mFavoriteChannels;
    /**
     * Application context, used for toasts and the adapter so it does not depend on the activity's
     * lifetime.
     */
    private Context mContext;
    private UserManager mUserManager;

    private ActionBar mActionBar;
    /**
     * Player view from this fragment's layout; it also receives the touch and key events that
     * toggle fullscreen.
     */
    private VOPlayerView mVOPlayerView;
    /**
     * Shown only after the player reports opened media, because it needs a player instance to list
     * audio tracks.
     */
    private AudioSelectorButton mAudioSelectorButton;
    /**
     * Shared cast session helper; this fragment registers itself as its connect listener in
     * onAttach and clears the listener in onDetach.
     */
    private CastSessionManager castSessionManager=CastSessionManager.getInstance();

    @Override
    /**
     * This method is called when the chromecast application is running
     */
    public void onAppConnectedEvent(){
        Log.v("Chromecast","ON NOWWW APPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPPP");
        // Re-sends the current channel to the cast receiver with forceLogin set, so the same
        // channel continues on the receiver.
        this.playLiveStreamCC(mChannel,true);
    }
    @Override
    /**
     * This method is called when the chromecast application is stopped
     */
    public void onAppDisconnectedEvent(){
        Log.v("Chromecast","ON NOWWWW DISSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSSS");

        // playLiveStream re-checks for a cast session and plays on the local player when there is
        // none.
        this.playLiveStream(mChannel,true);

    }


    /**
     * Registers the new fragment as an observer of the user manager so login and logout reach
     * update(). The channel id is stored only when non-null, so a missing id makes onCreateView
     * fall back to an empty default id.
     */
    public static OnNowFragment createInstance(String channelId,String category) {

        final OnNowFragment f = new OnNowFragment();
       // Observer registration happens here, before the fragment is attached, and is undone in
       // onDestroy with deleteObserver.
       UserManager.getInstance(f.getActivity()).addObserver(f);
        final Bundle args = new Bundle();
        if(channelId!=null){
        args.putCharSequence(CHANNEL_ID, channelId);
        }
        // The category title is stored even when null and is only used as a screen-tracking
        // dimension.
        args.putString(CATEGORYTITLE,category);
        f.setArguments(args);
        return f;
        
    }

    /**
     * The action bar has 60% opacity while this fragment is attached and 100% opacity after it is detached.
     */
    private static final int ACTION_BAR_ALPHA_TRANSPARENT = 153;
    private static final int ACTION_BAR_ALPHA_OPAQUE = 255;

    private static String TAG = "VideoPlayerLive";
    /**
     * Drives a readiness loop. MSG_VIDEOPLAYER_NOT_READY simply posts
     * MSG_VIDEOPLAYER_IS_READY_TO_PLAY. That message starts playback only when the player state is
     * INITIALIZED; a PLAYING player is stopped first, and any other state loops back. The
     * forceLogin flag rides along in msg.obj as a Boolean so every hop keeps it. Messages are sent
     * without delay, so the loop keeps cycling on this handler's looper until the state changes or
     * removeCallbacksAndMessages clears it.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_VIDEOPLAYER_NOT_READY:
                    Log.d(TAG, "MSG_VIDEOPLAYER_NOT_READY");
                    // Passes the same Boolean on; buildMessage boxes it again, so the flag is
                    // preserved across hops.
                    handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_IS_READY_TO_PLAY, ((Boolean) msg.obj)));
                    break;
                case MSG_VIDEOPLAYER_IS_READY_TO_PLAY:

                    // With no player view the message is dropped, which ends the loop.
                    if (mVOPlayerView != null) {

                        // INITIALIZED is the only state from which playback is started, for
                        // example after stop() has brought a playing player back to it.
                        if (mVOPlayerView.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED) {
                            playLiveStream(mChannel, ((Boolean) msg.obj));
                        } else if (mVOPlayerView.getPlayerState() == VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_PLAYING) {

                            Log.d(TAG, "Player is playing need to stop it");
                            // Stopping a playing player is how a channel switch proceeds; the next
                            // hop then finds the player no longer PLAYING.
                            mVOPlayerView.stop();
                            handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_NOT_READY, ((Boolean) msg.obj)));
                        } else {

                            Log.d(TAG, "MSG_VIDEOPLAYER_IS_NOT_INITIALIZED INTO HANDLER");
                            handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_NOT_READY, ((Boolean) msg.obj)));
                        }
                    }
                    break;
                default:

            }
        }
    };

    /**
     * Handler message codes; they are only compared with each other in the switch, so just their
     * distinctness matters.
     */
    private static final int MSG_VIDEOPLAYER_NOT_READY = 5;
    private static final int MSG_VIDEOPLAYER_IS_READY_TO_PLAY = 9;

    // time range of the TV listing in milliseconds (4 hours)
    private static final int TV_LISTING_TIME_RANGE = 14400000;

    /**
     * Adapter states: the adapter starts with SHOW_PROGRESS, and fetchChannelPrograms sets
     * HIDE_PROGRESS after each response or failure, which hides the child row's spinner.
     */
    private static final int HIDE_PROGRESS = 0;
    private static final int SHOW_PROGRESS = 1;




    /**
     * Argument key for the external id of the channel to open first.
     */
    private static final String CHANNEL_ID = "channelId";
    private static final String CATEGORYTITLE = "categoryname";
    String categoryTitle;
    /**
     * Saved-state key for mStreamUrl.
     */
    private static final String KEY_STREAM_URL = "streamUrl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated with attachToRoot false because the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.frag_now, container, false);

        mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mContext = getActivity().getApplicationContext();
        // Gets the fetcher with empty triggers, so login requests and request errors raised
        // through it have no effect here.
        mUserManager=UserManager.getInstance(mContext);
        mFetcher = mUserManager.getFetcher(new UserManager.Triggers() {
            @Override
            public void onRequestUserLogin() {

            }

            @Override
            public void onRequestError(String message) {

            }
        });

        // Favorites are loaded only for a logged-in user; later logins reach fetchFavoriteChannels
        // through update().
        if (mUserManager.isUserLoggedIn()) {
            fetchFavoriteChannels();
        }
        mAudioSelectorButton = (AudioSelectorButton) view.findViewById(R.id.audioSelectorButton);
        mVOPlayerView = (VOPlayerView) view.findViewById(R.id.voPlayerView);
        // Forwards touches to the fragment's onTouch, which ignores its view argument and toggles
        // fullscreen on ACTION_DOWN.
        mVOPlayerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                OnNowFragment.this.onTouch(view, event);
                //The False return is because the event is not consumed, so the player view also gets the event
                return false;
            }
        });

        // Focus in touch mode lets the player view receive the BACK key for the listener below.
        mVOPlayerView.setFocusableInTouchMode(true);
        mVOPlayerView.requestFocus();
        mVOPlayerView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // In fullscreen, BACK calls onTouch with a null event, which onTouch treats as a
                // toggle, so BACK leaves fullscreen and is consumed; otherwise it falls through to
                // the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK  && isFullScreen()) {
                    onTouch(v, null);
                    return true;
                } else {

                    return false;
                }
            }
        });

        mVOPlayerView.setOnMediaOpenedListener(new VOPlayerView.OnMediaOpenedListener() {
            @Override
            public void onMediaOpened(VOCommonPlayer voCommonPlayer) {
                if (voCommonPlayer != null) {
                    // The audio selector gets the concrete player instance only once media has
                    // opened.
                    mAudioSelectorButton.setPlayer(voCommonPlayer);
                    mAudioSelectorButton.setVisibility(View.VISIBLE);
                }
            }
        });


        mVOPlayerView.setCallback(new VOPlaybackControl.Callbacks() {
            @Override
            public void onStart() {

                // Each player start is reported as a Play event tagged with the current channel's
                // external id, or an empty id when no channel is set.
                sendAnalytictsforPlayback("Play", mChannel);
            }

            @Override
            public void onError(String errorMessage) {
                if (mVOPlayerView != null) {

                    // Shows the player's own message, or the generic failed-to-open text when it
                    // is empty.
                    displayErrorMessage(errorMessage);
                }
                if (mChannel != null) {
                    // Reports the raw error with an Error code prefix; reporting is skipped
                    // without a current channel.
                    sendPlaybackErrorToAnalytics(null, mChannel, "Error code:" + errorMessage);
                }
            }

            @Override
            public void onStop() {

            }

            @Override
            public void onSeekBarchanged() {
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onInitialized() {


            }

        });


        mVideoViewContainer = view.findViewById(R.id.video_view_container);
        // setup channel listing
        mChannelListing = (ExpandableListView) view.findViewById(R.id.now_listing);
        // Removes the default group and child indicators and sets different divider colors for
        // groups and children; a group divider height of 0 hides group dividers.
        mChannelListing.setGroupIndicator(null);
        mChannelListing.setDivider(new ColorDrawable(getResources().getColor(R.color.gray)));
        mChannelListing.setDividerHeight(0);
        mChannelListing.setChildDivider(new ColorDrawable(getResources().getColor(R.color.black)));
        mChannelListing.setChildIndicator(null);


        // Restores the last stream URL after recreation; it is not replayed here, since playback
        // is started again by fetchChannelListing.
        if (savedInstanceState != null) {
            mStreamUrl = savedInstanceState.getString(KEY_STREAM_URL);
        }
        // A retained instance keeps its fields across configuration changes while onCreateView
        // runs again, which is why the default channel id below is only set when still null.
        setRetainInstance(true);

        Bundle bundleArguments = getArguments();
        // Keeps an id already chosen, for example by the watch button, across view recreation;
        // otherwise takes the argument id, and with neither uses "" so fetchChannelListing picks
        // the first channel.
        if (mDefaultChannelId == null && bundleArguments.getString(CHANNEL_ID) != null) {
            mDefaultChannelId = getArguments().getString(CHANNEL_ID);
        } else if (mDefaultChannelId == null) {
            mDefaultChannelId="";

        }
        categoryTitle=getArguments().getString(CATEGORYTITLE);
        // Passing true means the fetched start channel is also played.
        fetchChannelListing(true);
return view;
    }

    /**
     * Non-empty messages are shown as they are; a null or empty message shows the translated
     * failed-to-open text instead.
     */
    private void displayErrorMessage(String errorMessage) {
        if (StringUtils.isEmpty(errorMessage) == false && mVOPlayerView != null) {
            mVOPlayerView.showError(errorMessage);
        } else {
            mVOPlayerView.showError(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.failed_open_content));
        }
    }


    /**
     * Makes the action bar background translucent (alpha 153 of 255) for as long as this fragment
     * is attached and registers for cast connect and disconnect events.
     */
    @Override
    public void onAttach(Context activity) {
        Log.d(TAG, "*********************************************onAttach " + activity.toString());
        AbstractBaseActivity abstractActivity = (AbstractBaseActivity) activity;
        Log.d(TAG, "*********************************************onAttach 1" + abstractActivity.toString());
        if (abstractActivity != null) {
            mActionBar = abstractActivity.getSupportActionBar();
            ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.telekom_lightest));
            background.setAlpha(ACTION_BAR_ALPHA_TRANSPARENT);
            mActionBar.setBackgroundDrawable(background);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(true);
        }

        castSessionManager.registerOnAppConnectedEventListener(this);
        super.onAttach(activity);
    }


    @Override
    public void onDetach() {
        Log.d(TAG, "*********************************************OnDetach");
        // Passing null replaces this fragment as the cast listener, so no events reach a detached
        // fragment.
        castSessionManager.registerOnAppConnectedEventListener(null);

        // Leaves fullscreen, restores a fully opaque action bar and shows it, so other screens do
        // not inherit this fragment's fullscreen state.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.telekom_lightest));
        background.setAlpha(ACTION_BAR_ALPHA_OPAQUE);
        mActionBar.setBackgroundDrawable(background);
        mActionBar.setDisplayShowTitleEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.show();
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onDetach();
    }


    /**
     * Releases in order: the refresh executor, the player, the blackout checker, the live viewing
     * session and pending handler messages, then removes the user manager observer registered in
     * createInstance.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        finishScheduledExecutor();

        if (mVOPlayerView != null) {

            mVOPlayerView.onDestroy();
        }
        if (playbackUtil != null && playbackUtil.getBlackoutChecker() != null) {
            playbackUtil.getBlackoutChecker().stopBlackoutCheck();
        }

        // The viewing session is closed for the channel resolved from mDefaultChannelId, which is
        // the first channel when no id matches, and only for a logged-in user.
        if (mDefaultChannelId != null && mChannels != null && mChannels != null) {
          Channel channel=  getChannelForDefaultChannelId(mChannels);
            if (UserManager.getInstance(getActivity()).isUserLoggedIn() && channel != null && channel.getId() != null) {
                playbackService.markCloseViewingSessionForLive(getActivity(), channel.getId());
            }
        }
        if (handler != null) {
            // A null token removes every pending message, which also stops a running readiness
            // loop.
            handler.removeCallbacksAndMessages(null);
        }
        UserManager.getInstance(getActivity()).deleteObserver(this);

        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        if (mVOPlayerView != null) {

            mVOPlayerView.onPause();


        }
        // On phones, fullscreen is left on pause by toggling through onTouch, which also returns
        // the requested orientation to portrait.
        if (!DeviceIdentifier.isTabletType() && isFullScreen()) {
            onTouch(mVOPlayerView, null);
        }


        // Dropping pending messages stops a readiness loop, so playback is not started while
        // paused; nothing here restarts it on resume.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }


    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // The player's own lifecycle hooks are forwarded from onPause and onResume.
        if (mVOPlayerView != null) {

            mVOPlayerView.onResume();

        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState");
        // Only a non-null URL is saved; on restore a missing key leaves mStreamUrl null.
        if (null != mStreamUrl) {
            outState.putString(KEY_STREAM_URL, mStreamUrl);
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the navigation bar with sticky immersive flags. It also installs a listener that posts
     * this same runnable again 1500 ms after the system bars become visible, so the bar is hidden
     * again after the user reveals it. Leaving fullscreen in onTouch removes both the listener and
     * any pending post.
     */
    private Runnable hideNavigationBarRunnable = new Runnable() {
        @Override
        public void run() {
            getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Note that system bars will only be "visible" if none of the
                    // LOW_PROFILE,HIDE_NAVIGATION, or FULLSCREEN flags are set.
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                        getActivity().getWindow().getDecorView().postDelayed(hideNavigationBarRunnable, 1500);
                    }
                }
            });

            //hide the navigation bar
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A null event is a synthetic toggle sent by the BACK key and onPause; for real events
        // only ACTION_DOWN toggles, so a single tap switches once.
        if (event == null || event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isFullScreen()) {
                // make activity not fullscreen and show action bar
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Leaving fullscreen: show the action bar, unlock the drawer, slide the list back
                // in and enable it.
                mActionBar.show();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                slideToRight(mChannelListing);
                mChannelListing.setEnabled(true);
                // Only phones change orientation and player height; on tablets only the list and
                // the action bar are hidden and shown.
                if (!DeviceIdentifier.isTabletType()) {
                    fullscreenSwitch(false);
                }

                // Removes the re-hide listener and any pending re-hide post before making the
                // system bars visible, otherwise the bars would be hidden again after 1500 ms.
                getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
                getActivity().getWindow().getDecorView().removeCallbacks(hideNavigationBarRunnable);
                getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            } else {
                // make activity fullscreen
                slideToLeft(mChannelListing);
                // The faded-out list is disabled so it cannot take clicks while invisible.
                mChannelListing.setEnabled(false);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                mActionBar.hide();
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                // Run directly on this thread rather than posted, so the bars hide at once.
                hideNavigationBarRunnable.run();

                if (!DeviceIdentifier.isTabletType()) {
                    fullscreenSwitch(true);
                }
            }
        }

        // Always reports the event as consumed; the player view's wrapping listener returns false
        // regardless.
        return true;
    }

    public boolean isFullScreen() {
        // Either condition counts as fullscreen. On a tablet the list keeps VISIBLE and is only
        // faded out, so the hidden action bar decides; on a phone the list also becomes GONE.
        return mChannelListing.getVisibility() != View.VISIBLE || !mActionBar.isShowing();
    }


    /**
     * Phone-only layout switch. Fullscreen hides the list, requests landscape, makes the player
     * fill its parent, shows the cast button and removes the container padding. Leaving fullscreen
     * restores portrait, the fixed player height from resources, hides the cast button and pads
     * the container top by the action bar height.
     */
    public void fullscreenSwitch(boolean isFullScreen) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int mScreenWidth = metrics.heightPixels;
        int mScreenHeight = metrics.widthPixels;
        if (isFullScreen) {

            mChannelListing.setVisibility(View.GONE);

            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            mVOPlayerView.getLayoutParams().height = LayoutParams.MATCH_PARENT;
            mVOPlayerView.playbackControl.chromecastButton.setVisibility(View.VISIBLE);


            mVideoViewContainer.setPadding(0, 0, 0, 0);

        } else {
            mChannelListing.setVisibility(View.VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The player gets the fixed height from resources again while the container wraps it,
            // so the list takes the remaining space below.
            mVOPlayerView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.listing_now_live_video_height);
            int mPlayerLayoutHeight = (int) getResources().getDimension(R.dimen.listing_now_live_video_height);
            int mPlayerLayoutWidth = getResources().getDisplayMetrics().widthPixels;
            mVOPlayerView.playbackControl.chromecastButton.setVisibility(View.GONE);
            mVideoViewContainer.getLayoutParams().height = LayoutParams.WRAP_CONTENT;

            mVideoViewContainer.setPadding(0, (int) getResources().getDimension(R.dimen.actionbar_height), 0, 0);

        }
    }

    /**
     * Observer callback from the user manager. On login it reloads favorites and, if a channel is
     * already chosen, restarts playback through the readiness loop with forceLogin false. On
     * logout it clears the cached favorites.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (UserManager.getInstance(getActivity()).isUserLoggedIn()) {
            fetchFavoriteChannels();
            if (mChannel != null) {
                handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_NOT_READY, false));
            }
        } else {
            removeFavoriteChannels();
        }
    }

    private void slideToRight(View v) {
        // Undoes slideToLeft: fades back to full alpha and returns to its laid-out position over
        // LISTING_ANIMATION_DURATION ms.
        v.animate().alpha(1f).translationX(0).translationY(0).setDuration(LISTING_ANIMATION_DURATION).start();
    }

    private void slideToLeft(View v) {
        // Moves the view left by its own width while fading it out, so it slides fully off its
        // laid-out position.
        v.animate().alpha(0f).translationX(-v.getWidth()).translationY(0).setDuration(LISTING_ANIMATION_DURATION).start();
    }

    /**
     * Clears cached favorite channels and notifies {@link #mNowChannelListAdapter} for update.
     */
    private void removeFavoriteChannels() {
        // Replaced with an empty list rather than null, so rows are drawn with no favorite
        // selected instead of skipping selection.
        mFavoriteChannels = new ArrayList<String>();
        if (mNowChannelListAdapter != null) {
            mNowChannelListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Merges the fetched channel ids into mFavoriteChannels, skipping ids already present, so
     * repeated fetches do not create duplicates. A null result shows a toast and leaves the cache
     * untouched.
     */
    private void fetchFavoriteChannels() {
        mFetcher.fetchAllFavoriteChannels(getActivity(), new Callback<List<TVChannel>>() {
            @Override
            public void execute(List<TVChannel> result) {
                if (result == null) {
                    Toast.makeText(mContext, "Cannot get favorite channels at this time.", Toast.LENGTH_SHORT).show();
                } else {
                    if (mFavoriteChannels == null) {
                        mFavoriteChannels = new ArrayList<String>();
                    }
                    for (int idx = 0; idx < result.size(); idx++) {
                        if (!mFavoriteChannels.contains(result.get(idx).getId())) {
                            mFavoriteChannels.add(result.get(idx).getId());
                        }
                    }
                    if (mNowChannelListAdapter != null) {
                        mNowChannelListAdapter.notifyDataSetChanged();
                    }

                }
            }
        });
    }

    /**
     * Resolves mDefaultChannelId to a channel by external id. The first channel is the default
     * answer and the loop starts at index 1, so a match on index 0 also yields index 0. Example:
     * external ids [A, B, C] with default "B" give B, and "Z" gives A. Null is returned only for a
     * null or empty list or a null id.
     */
    private Channel getChannelForDefaultChannelId(List<Channel> channels) {
        Channel returnChannel = null;
        if (channels != null && mDefaultChannelId != null && !channels.isEmpty()) {
            returnChannel = channels.get(0);
            for (int i = 1; i < channels.size(); i++) {
                if (Objects.equal(mDefaultChannelId, channels.get(i).getExternalChannelId())) {
                    returnChannel = channels.get(i);
                    break;
                }
            }
        }
        return returnChannel;
    }

    /**
     * Loads all channels, fixes the default channel, builds the adapter and click listener, and
     * expands and scrolls to the chosen row. It then loads that channel's programs and, when
     * mFirstLaunch is true, starts its playback. Both an empty result and a failure show the
     * translated cannot-get-listing message on the player.
     */
    private void fetchChannelListing(final boolean mFirstLaunch) {
        mEpgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {
            @Override
            public void execute(List<Channel> channels) {
                if (channels != null && !channels.isEmpty()) {

                    mChannels = channels;

                    // An absent or empty default id is replaced by the first channel's external
                    // id, so the adapter below always gets a concrete active id.
                    if(mDefaultChannelId==null || mDefaultChannelId.isEmpty()){
                        mDefaultChannelId= channels.get(0).getExternalChannelId();
                    }
                    Channel channel=getChannelForDefaultChannelId(mChannels);
                    if(channel==null){
                        channel=channels.get(0);

                    }
                    // A fresh adapter is built on each fetch, so the single cached program listing
                    // of any previous adapter is dropped.
                    mNowChannelListAdapter = new NowChannelListAdapter(mContext, mChannels, mDefaultChannelId);
                    mChannelListing.setAdapter(mNowChannelListAdapter);

                    mOnChannelListItemClickListener = new OnChannelListItemClickListener(mNowChannelListAdapter);
                    mChannelListing.setOnGroupClickListener(mOnChannelListItemClickListener);
                    if (mChannelListing.getExpandableListAdapter()!=null && mChannelListing.getExpandableListAdapter().getGroupCount() > 0) {
                        // The chosen channel's index is its group position; the expanded group is
                        // also recorded in the click listener so a later click elsewhere collapses
                        // it.
                        int group = mChannels.indexOf(channel);
                        if (!mChannelListing.isGroupExpanded(group)) {
                            mChannelListing.expandGroup(group, true);
                            mOnChannelListItemClickListener.mOpenedGroup = group;
                        }
                    }
                    // Programs are fetched once here; the once-a-minute refresh only starts after
                    // a group click.
                    fetchChannelPrograms(channel,mNowChannelListAdapter);

                    // Scrolls so the row above the chosen channel is at the top, keeping one row
                    // of context: index 5 selects 4, index 0 selects 0.
                    mChannelListing.setSelection(mChannels.indexOf(channel) > 0 ? mChannels.indexOf(channel) - 1 : 0);

                    if (mFirstLaunch) {
                        if (channel != null) {
                            // Sets the channel that the handler loop will play; the message
                            // carries forceLogin false.
                            mChannel = channel;
                        }
                        Log.d(TAG, "FetchAllListing should play Stream MSG_VIDEOPLAYER_IS_READY_TO_PLAY");
                        handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_IS_READY_TO_PLAY, false));
                    }
                } else {
                    displayErrorMessage(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.cannot_get_channel_listing_at_this_time));


                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception e) {
                displayErrorMessage(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.cannot_get_channel_listing_at_this_time));

            }
        });
    }

    /**
     * Packs the message code into what and the forceLogin flag into obj; the handler casts obj
     * back to Boolean.
     */
    private Message buildMessage(int msgType, boolean force) {
        Message toSend = new Message();
        toSend.obj = force;
        toSend.what = msgType;
        return toSend;
    }

    /**
     * Replaced on every playback start; the previous instance's blackout checker is stopped first
     * so only one checker is active.
     */
    private PlaybackUtil playbackUtil;

    /**
     * Reacts only when a program is known and is blacked out or adult; a blackout takes precedence
     * for the message when both apply. With a cast session the message is shown on the receiver
     * screen; otherwise it is shown on the player and local playback stops.
     */
    @Override
    public void onBlackoutChecked(boolean hasBlackout, Program program) {
        if (program != null && (hasBlackout || program.isAdult())) {
            if (hasBlackout) {
                displayErrorMessage(PlaybackUtil.getBlackoutErrorMessage(getActivity(), program));
            } else {
                displayErrorMessage(PlaybackUtil.getAdultErrorMessage(getActivity(), program));

            }
            if(castSessionManager.getCastSession()!=null){
                String message= hasBlackout?PlaybackUtil.getBlackoutErrorMessage(getActivity(),program):PlaybackUtil.getAdultErrorMessage(getActivity(),program);
                castSessionManager.setOnScreenMessage(message);
            }
            else{
                mVOPlayerView.stop();
            }

        }
    }

    /**
     * Local playback pipeline, handed to playLiveStreamCC while a cast session exists. Each step
     * runs only if the previous callback succeeded: checkChannelProgram, then playbackChannel
     * (with the forceLogin flag), then getLivePlayingInfo, which yields the stream URL. Each
     * failure callback reports to analytics and shows the error code on the player.
     */
    private void playLiveStream(final Channel channel, final boolean forceLogin) {
        if(castSessionManager.getCastSession()!=null){
            playLiveStreamCC(channel,forceLogin);
        }else {

            // A player not in INITIALIZED starts the readiness loop, which calls this method again
            // once the player reaches INITIALIZED; the rest of this call still runs.
            if (mVOPlayerView != null && mVOPlayerView.getPlayerState() != VOOSMPType.VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED) {
                Log.d(TAG, "playLiveStream  " + "MSG_VIDEOPLAYER_NOT_READY");
                handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_NOT_READY, forceLogin));
            }
            // mChannel is updated before the async checks, so the player callbacks and later
            // retries refer to this channel.
            mChannel = channel;
            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.BLACKOUT_CHECKER);
            if (playbackUtil != null && playbackUtil.getBlackoutChecker() != null) {
                playbackUtil.getBlackoutChecker().stopBlackoutCheck();
                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.BLACKOUT_CHECKER_COMPLETE);
            }

            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.CHECK_CHANNEL);
            playbackUtil = new PlaybackUtil(getActivity());
            playbackUtil.checkChannelProgram(channel, new Callback<Boolean>() {
                @Override
                public void execute(Boolean isSuccess) {
                    // A failed channel-program check ends the pipeline without any message.
                    if (!isSuccess) {
                        return;
                    }
                    TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.CHECK_CHANNEL_COMPLETE);

                    TimeCal.printStartTime(TimeCal.API_TIME_TYPE.PARENTAL_CHECK);
                    playbackUtil.playbackChannel(channel, forceLogin, new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean tmpIsSuccess) {
                            final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                            if (tmpIsSuccess) {
                                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.PARENTAL_CHECK_COMPLETE);
                                TimeCal.printStartTime(TimeCal.API_TIME_TYPE.PLAYING_INFO);
                                playbackService.getLivePlayingInfo(getActivity(), channel.getExternalChannelId(), Constants.LivePlaybackType.LIVE, new Callback<LivePlayingInfo>() {
                                    @Override
                                    public void execute(LivePlayingInfo result) {
                                        TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.PLAYING_INFO_COMPLETE);
                                        // Branch order matters: a server error message wins, then
                                        // an unregistered terminal, then a missing result, then a
                                        // non-FAILURE status plays, then the FAILURE with
                                        // INVALID_TERMINAL code unregisters the terminal, and
                                        // anything else shows the helper's message.
                                        if (result != null && result.getErrorMessage() != "") {
                                            displayErrorMessage(result.getErrorMessage());
                                        } else if (!mUserManager.isTerminalRegistered()) {
                                            displayErrorMessage(cm.getTranslation(R.string.this_device_is_not_registered));
                                        } else if (result == null) {
                                            displayErrorMessage(cm.getTranslation(R.string.failed_open_content));
                                            sendPlaybackErrorToAnalytics(result, channel, getActivity().getString(R.string.failed_open_content));
                                        } else if (!"FAILURE".equalsIgnoreCase(result.getStatus())) {
                                            mVOPlayerView.hideError();
                                            mStreamUrl = result.getPlayingUrl();

                                            // The blackout checker is started before playVideo, so
                                            // a blackout found during playback calls
                                            // onBlackoutChecked.
                                            if (playbackUtil.getBlackoutChecker() != null) {
                                                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.BLACKOUT_CHECKER);
                                                playbackUtil.getBlackoutChecker().startBlackoutCheck(OnNowFragment.this);
                                                TimeCal.printUsingTime(TimeCal.API_TIME_TYPE.BLACKOUT_CHECKER_COMPLETE);
                                            }
                                            // Starts at position 0 of the live stream URL just
                                            // stored.
                                            mVOPlayerView.playVideo(mStreamUrl, 0);

                                        } else if (result != null && result.getStatus().equals("FAILURE") && result.getCode().equals("INVALID_TERMINAL")) {
                                            // Drops the app's terminal registration on the
                                            // server's INVALID_TERMINAL code and tells the user
                                            // the device is not registered.
                                            SigninService.getInstance().unRegisterTerminalForApp();
                                            displayErrorMessage(cm.getTranslation(R.string.this_device_is_not_registered));
                                        } else {
                                            displayErrorMessage(playbackUtil.getErrorMessage(getActivity(), result));
                                            sendPlaybackErrorToAnalytics(result, channel, playbackUtil.getErrorMessageforAnalytics(getActivity(), result));
                                        }
                                    }
                                });
                            }
                        }
                    }, new Callback<String>() {
                        @Override
                        public void execute(String errorCode) {
                            // Analytics get the translated message while the player shows the raw
                            // error code passed to displayErrorMessage.
                            String errorMessage = PlaybackUtil.getChannelPlayBackErrorMessage(getActivity(), errorCode);
                            sendPlaybackErrorToAnalytics(null, channel, errorMessage);
                            displayErrorMessage(errorCode);
                        }
                    });
                }
            }, new Callback<String>() {
                @Override
                public void execute(String errorCode) {
                    String errorMessage = PlaybackUtil.getChannelPlayBackErrorMessage(getActivity(), errorCode);
                    sendPlaybackErrorToAnalytics(null, channel, errorMessage);
                    displayErrorMessage(errorCode);
                }
            });
        }
    }

    /**
     * This method is called when chromecast is running
     * @param channel
     * @param forceLogin
     */
    private void playLiveStreamCC(final Channel channel, final boolean forceLogin){

        // Cast variant of playLiveStream: the same channel-program and live-info checks, but it
        // uses playbackChannelCC, has no readiness loop and no terminal-registration check, and
        // sends the stream to the receiver instead of the local player.
        mChannel = channel;
        if (playbackUtil != null && playbackUtil.getBlackoutChecker() != null) {
            playbackUtil.getBlackoutChecker().stopBlackoutCheck();
        }
        playbackUtil = new PlaybackUtil(getActivity());
        playbackUtil.checkChannelProgram(channel, new Callback<Boolean>() {
            @Override
            public void execute(Boolean isSuccess) {
                if (!isSuccess) {
                    return;
                }
                playbackUtil.playbackChannelCC(channel, forceLogin, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean tmpIsSuccess) {
                        if (tmpIsSuccess) {
                            final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                            playbackService.getLivePlayingInfo(getActivity(), channel.getExternalChannelId(), Constants.LivePlaybackType.LIVE, new Callback<LivePlayingInfo>() {
                                @Override
                                public void execute(LivePlayingInfo result) {
                                    if (result!=null&&result.getErrorMessage()!="") {
                                        displayErrorMessage(result.getErrorMessage());
                                    } else if (result == null) {
                                        displayErrorMessage(cm.getTranslation(R.string.failed_open_content));
                                        sendPlaybackErrorToAnalytics(result, channel, getActivity().getString(R.string.failed_open_content));
                                    } else if (!"FAILURE".equalsIgnoreCase(result.getStatus())) {
                                        mStreamUrl = result.getPlayingUrl();



                                        // Only acts if a cast session still exists when the
                                        // playing info arrives; otherwise the URL is stored and
                                        // nothing is played.
                                        if(castSessionManager.getCastSession()!=null){
                                            // Stops the local player so audio does not play on
                                            // both the device and the receiver.
                                            mVOPlayerView.stop();

                                            UserManager userManager = UserManager.getInstance(getActivity());
                                            // Default parental rating level -1
                                            int parentalRating = -1;
                                            if(userManager != null) {
                                                // The user's parental level is sent with the media;
                                                // -1 is kept only when the user manager is null.
                                                parentalRating = userManager.getParentalRatingLevel();
                                            }

                                            castSessionManager.loadRemoteMedia(channel,mStreamUrl,true,parentalRating);

                                            // This local variable shadows the parameter. It
                                            // resolves the channel from mDefaultChannelId and
                                            // closes that channel's live viewing session for a
                                            // logged-in user.
                                            final Channel channel=getChannelForDefaultChannelId(mChannels);
                                            if(UserManager.getInstance(getActivity()).isUserLoggedIn()&&channel!=null&&channel.getId()!=null) {
                                                Log.v("Chromecast", "Closing session for " + channel.getExternalChannelId());
                                                playbackService.markCloseViewingSessionForLive(getActivity(), channel.getId());
                                            }
                                            // The cast status text is shown through the player's
                                            // error overlay, since the local player is stopped.
                                            displayErrorMessage(cm.getTranslation(R.string.cast_content_playing));
                                        }

                                    } else if (result != null && result.getStatus().equals("FAILURE") && result.getCode().equals("INVALID_TERMINAL")) {
                                        SigninService.getInstance().unRegisterTerminalForApp();
                                        displayErrorMessage(cm.getTranslation(R.string.this_device_is_not_registered));
                                    } else {
                                        displayErrorMessage(playbackUtil.getErrorMessage(getActivity(), result));
                                        sendPlaybackErrorToAnalytics(result, channel, playbackUtil.getErrorMessageforAnalytics(getActivity(), result));
                                    }
                                }
                            });
                        }


                    }
                }, new Callback<String>() {
                    @Override
                    public void execute(String errorCode) {
                        String errorMessage = PlaybackUtil.getChannelPlayBackErrorMessage(getActivity(),errorCode);
                        sendPlaybackErrorToAnalytics(null, channel, errorMessage);
                        displayErrorMessage(errorCode);
                    }
                });
            }
        }, new Callback<String>() {
            @Override
            public void execute(String errorCode) {
                String errorMessage = PlaybackUtil.getChannelPlayBackErrorMessage(getActivity(),errorCode);
                sendPlaybackErrorToAnalytics(null, channel, errorMessage);
                displayErrorMessage(errorCode);
            }
        });

    }
    /**
     * Reports a Play event; the int and string arrays are parallel, pairing each dimension number
     * with the value at the same index.
     */
    private void sendAnalytics(Channel channel, Context context) {
        int[] attrName = new int[]{1, 3};
        String[] attrValue = new String[]{"LIVE", channel.getExternalChannelId()};
        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", "Play", "LIVE", context, attrName, attrValue);

    }

    /**
     * Reports an error event with the channel's external id and the tracker's terminal serial
     * number; nothing is sent when the channel or its external id is missing, and the info
     * argument is not read.
     */
    private void sendPlaybackErrorToAnalytics(LivePlayingInfo info, Channel channel, String errorMessage) {
        if (channel == null || StringUtils.isEmpty(channel.getExternalChannelId())) {
            return;
        }
        int[] attrName = new int[]{1, 3, 7};
        String[] attrValue = new String[]{"LIVE", channel.getExternalChannelId(), GoogleAnalyticsTracker.terminalSerialNumber};

        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", "Error", errorMessage, getActivity(), attrName, attrValue);


    }

    /**
     * Loads the upcoming programs of one channel into the adapter. The adapter holds a single
     * channel's listing, so each call replaces it, and other expanded rows show the placeholder
     * text. Results are stored only when non-empty and when the channel has both ids, while
     * progress is always hidden and the list refreshed. A failure clears the listing. Called from
     * the UI thread and from the refresh executor's thread.
     */
    private void fetchChannelPrograms(final Channel channel, final NowChannelListAdapter adapter) {
        mEpgService.getUpcomingTVListingForChannel(getActivity(), channel.getExternalChannelId(), false, new Callback<List<Program>>() {
            @Override
            public void execute(List<Program> result) {
                if (result != null && !result.isEmpty()) {
                    if (channel != null && !StringUtils.isEmpty(channel.getExternalChannelId()) && !StringUtils.isEmpty(channel.getId())) {
                        adapter.updateTVListing(new EPGChannel(channel.getId(), channel.getExternalChannelId(), result));
                    }
                }
                adapter.updateState(HIDE_PROGRESS);
                adapter.notifyDataSetChanged();
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception e) {
                adapter.updateTVListing(null);
                adapter.updateState(HIDE_PROGRESS);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Expandable list with one group per channel and exactly one child per valid group; the child
     * shows the current and next program. It tracks one active channel id, compared with external
     * ids and shown with the now flag, one cached program listing and one progress state shared by
     * all children.
     */
    private class NowChannelListAdapter extends BaseExpandableListAdapter {

        /**
         * Caches the row's views in the view tag so recycled rows skip findViewById.
         */
        private final class GroupViewHolder {
            private ImageView mChannelLogo;
            private TextView mChannelTitle;
            private Button mWatchChannel;
            private View mFavButton;
            private View mShareButton;
            private TextView mOnNowFlag;
        }

        private final class ChildViewHolder {
            private TextView mCurrentProgramHeader;
            private TextView mCurrentProgramTitle;
            private TextView mCurrentProgramDuration;
            private TextView mNextProgramHeader;
            private TextView mNextProgramTitle;
            private TextView mNextProgramDuration;
            private View mProgress;
        }

        private final Context mContext;
        private final LayoutInflater mInflater;
        private List<Channel> mChannelList;
        private String mActiveChannelId;
        private EPGChannel mTVListing;
        /**
         * Starts with the spinner shown until the first program fetch completes.
         */
        private int mState = SHOW_PROGRESS;

        /**
         * An empty active id is replaced by the first channel's external id, matching the fallback
         * in fetchChannelListing.
         */
        public NowChannelListAdapter(Context context, List<Channel> channelList, String activeChannelId) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mChannelList = channelList;
            if (activeChannelId.isEmpty() && mChannelList!=null && !mChannelList.isEmpty()) {
                setActiveChannelId(mChannelList.get(0).getExternalChannelId());
            } else {
                setActiveChannelId(activeChannelId);
            }
        }


        @Override
        public int getGroupCount() {
            return mChannelList.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the list yield no child, so a stale position never binds a program
            // row.
            if (mChannelList.size() <= groupPosition) {
                return 0;
            }
            return 1;
        }

        @Override
        public Channel getGroup(int groupPosition) {
            if (mChannelList.size() <= groupPosition) {
                return null;
            }
            return mChannelList.get(groupPosition);
        }

        @Override
        public Channel getChild(int groupPosition, int childPosition) {
            // The child is the group's channel itself; the child view reads programs from the
            // adapter's listing.
            if (mChannelList.size() <= groupPosition) {
                return null;
            }
            return mChannelList.get(groupPosition);

        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Packs group and child positions into one id, matching the stable-id promise below
            // together with getGroupId.
            return ExpandableListView.getPackedPositionForChild(groupPosition, childPosition);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.now_item_parent, parent, false);
                holder = new GroupViewHolder();
                holder.mChannelTitle = (TextView) convertView.findViewById(R.id.now_channel_title);
                holder.mChannelLogo = (ImageView) convertView.findViewById(R.id.now_channel_logo);
                holder.mWatchChannel = (Button) convertView.findViewById(R.id.btn_watch_channel);
                holder.mFavButton = convertView.findViewById(R.id.now_btn_favorite);
                holder.mShareButton = convertView.findViewById(R.id.now_btn_share);
                holder.mOnNowFlag = (TextView) convertView.findViewById(R.id.on_now_flag);
                // Tablet-only button text and color are set once at inflate time, since recycled
                // rows keep them.
                if (DeviceIdentifier.isTabletType()) {
                    ConfigurationsManager cm = ConfigurationsManager.getInstance(mContext);
                    holder.mWatchChannel.setText(cm.getTranslation(R.string.text_watch_channel));
                    holder.mWatchChannel.setTextColor(Color.WHITE);
                }
                convertView.setTag(holder);
            } else {
                holder = (GroupViewHolder) convertView.getTag();
            }


            Channel channel = getGroup(groupPosition);
            if (channel == null) {
                // A position beyond the list hides the row instead of binding it.
                convertView.setVisibility(View.GONE);
            } else {
                // set placeholder first
                holder.mChannelLogo.setImageResource(R.drawable.placeholder_channel);
                String url = null;
                url = channel.getLogo(getActivity());
                L.d("ALEX", "logourl: " + url);
                if (url != null) {
                    ImageLoader.load(getActivity(), Tools.encodeUrl(url), holder.mChannelLogo);
                }
                // A channel counts as active only for a logged-in user, so logged-out users never
                // see the now flag or the active title mode.
                boolean isActiveChannel = getActiveChannelId().equals(channel.getExternalChannelId()) && mUserManager.isUserLoggedIn();

                // Expanded rows get the dark background and favorites; the active channel shows
                // its title while others show the watch button. Collapsed rows always show the
                // title and hide favorites and share.
                if (isExpanded) {
                    ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.black));
                    if (isActiveChannel) {
                        Tools.setBackgroundDrawable(convertView, drawable);
                        setDisplayMode(holder, channel.getName());
                    } else {
                        Tools.setBackgroundDrawable(convertView, drawable);
                        setWatchChannelMode(holder, groupPosition);
                    }
                    setFavorites(groupPosition, holder.mFavButton);
                    String logoUrl=Tools.encodeUrl(channel.getFbLogo(getActivity()));
                    // A new share listener is created on every bind with the current position and
                    // the encoded share logo URL.
                    ShareButtonListener listener = new ShareButtonListener(groupPosition,this, holder.mChannelLogo,logoUrl);
                    holder.mShareButton.setOnClickListener(listener);
                    holder.mShareButton.setVisibility(View.VISIBLE);
                    adjustGroupView(holder.mChannelLogo, true);
                } else {
                    ColorDrawable drawable = new ColorDrawable(mContext.getResources().getColor(R.color.telekom_lightest));
                    if (isActiveChannel) {
                        Tools.setBackgroundDrawable(convertView, drawable);
                        setDisplayMode(holder, channel.getName());
                    } else {
                        Tools.setBackgroundDrawable(convertView, drawable);
                        setDisplayMode(holder, channel.getName());
                    }
                    holder.mFavButton.setVisibility(View.GONE);
                    holder.mShareButton.setVisibility(View.GONE);
                    adjustGroupView(holder.mChannelLogo, false);
                }

                if (holder.mOnNowFlag != null) {
                    holder.mOnNowFlag.setText(ConfigurationsManager.getInstance(mContext).getTranslation(R.string.text_now));
                    // INVISIBLE rather than GONE keeps the row layout the same width for active
                    // and inactive channels.
                    holder.mOnNowFlag.setVisibility(isActiveChannel ? View.VISIBLE : View.INVISIBLE);
                }
                holder.mShareButton.setVisibility(View.GONE);

            }
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            ChildViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.now_item_child, parent, false);
                holder = new ChildViewHolder();
                holder.mCurrentProgramHeader = (TextView) convertView.findViewById(R.id.now_channel_list_now_header);
                holder.mCurrentProgramTitle = (TextView) convertView.findViewById(R.id.now_channel_list_current_program_title);
                holder.mCurrentProgramDuration = (TextView) convertView.findViewById(R.id.now_channel_list_current_program_duration);
                holder.mNextProgramHeader = (TextView) convertView.findViewById(R.id.now_channel_list_next_header);
                holder.mNextProgramTitle = (TextView) convertView.findViewById(R.id.now_channel_list_next_program_title);
                holder.mNextProgramDuration = (TextView) convertView.findViewById(R.id.now_channel_list_next_program_duration);
                holder.mProgress = convertView.findViewById(R.id.now_channel_list_details_progress);

                // Header texts are set once when the child view is inflated, since recycled
                // children keep them.
                ConfigurationsManager cm = ConfigurationsManager.getInstance(mContext);
                holder.mCurrentProgramHeader.setText(cm.getTranslation(R.string.text_current_program_header));
                holder.mNextProgramHeader.setText(cm.getTranslation(R.string.text_next_program_header));

                convertView.setTag(holder);
            } else {
                holder = (ChildViewHolder) convertView.getTag();
            }

            Channel channel = getGroup(groupPosition);
            // Every child shares the adapter-wide progress state and the single cached listing.
            updateChildView(mState, channel, holder);
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        private String getActiveChannelId() {
            return mActiveChannelId;
        }

        private void setActiveChannelId(String activeChannelId) {
            mActiveChannelId = activeChannelId;
        }

        private void updateTVListing(EPGChannel tvListing) {
            mTVListing = tvListing;
        }

        private void updateState(int state) {
            mState = state;
        }

        /**
         * Shows the spinner per the shared state, then fills the current and next program fields.
         * Without a listing, or with one for another channel (compared by getId), both slots show
         * the empty-program text. Program 0 is the current one and program 1 the next. A program
         * whose rating exceeds the user's level shows the empty text and no time range; for
         * example, rating 16 against level 12 hides it, while 12 against 12 shows it.
         */
        private void updateChildView(int displayTypeProperty, Channel channel, final ChildViewHolder holder) {
            if (displayTypeProperty == HIDE_PROGRESS) {
                holder.mProgress.setVisibility(View.GONE);
            } else {
                holder.mProgress.setVisibility(View.VISIBLE);
            }

            if (mTVListing == null || !mTVListing.getChannelId().equals(channel.getId())) {
                holder.mCurrentProgramDuration.setVisibility(View.GONE);
                holder.mCurrentProgramTitle.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_program));
                holder.mNextProgramDuration.setVisibility(View.GONE);
                holder.mNextProgramTitle.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_program));
            } else {
                if (!mTVListing.getPrograms().isEmpty()) {
                    Program currentProgram = mTVListing.getPrograms().get(0);
                    boolean isParentalControl = PlaybackUtil.getParentalRatableForProgram(channel, currentProgram).getParentalRatingLevel() > SigninService.getInstance().getParentalRatingLevel();


                    if (isParentalControl) {
                        holder.mCurrentProgramDuration.setVisibility(View.GONE);
                        holder.mCurrentProgramTitle.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_program));
                    } else {
                        holder.mCurrentProgramDuration.setVisibility(View.VISIBLE);
                        holder.mCurrentProgramDuration.setText(
                                DateTools.onNowTimestampFormatter(currentProgram.getStartTime())
                                        + " - "
                                        + DateTools.onNowTimestampFormatter(currentProgram.getEndTime())
                        );
                        holder.mCurrentProgramTitle.setText(currentProgram.getTitle());
                    }

                }

                // With fewer than two programs the next slot falls back to the empty-program text.
                if (mTVListing.getPrograms().size() > 1) {
                    Program nextProgram = mTVListing.getPrograms().get(1);

                    boolean isParentalControl = PlaybackUtil.getParentalRatableForProgram(channel, nextProgram).getParentalRatingLevel() > SigninService.getInstance().getParentalRatingLevel();
                    if (isParentalControl) {
                        holder.mNextProgramDuration.setVisibility(View.GONE);
                        holder.mNextProgramTitle.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_program));
                    } else {
                        holder.mNextProgramDuration.setVisibility(View.VISIBLE);
                        holder.mNextProgramDuration.setText(
                                DateTools.onNowTimestampFormatter(nextProgram.getStartTime())
                                        + " - "
                                        + DateTools.onNowTimestampFormatter(nextProgram.getEndTime())
                        );
                        holder.mNextProgramTitle.setText(nextProgram.getTitle());
                    }
                } else {
                    holder.mNextProgramDuration.setVisibility(View.GONE);
                    holder.mNextProgramTitle.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_program));
                }
            }
        }

        private void setDisplayMode(GroupViewHolder holder, String channelName) {
            holder.mWatchChannel.setVisibility(View.GONE);
            holder.mChannelTitle.setVisibility(View.VISIBLE);
            holder.mChannelTitle.setText(channelName);
        }

        /**
         * A new click listener is created on every bind so it carries this row's current position.
         */
        private void setWatchChannelMode(GroupViewHolder holder, int groupPosition) {
            holder.mWatchChannel.setVisibility(View.VISIBLE);
            holder.mChannelTitle.setVisibility(View.GONE);
            WatchButtonListener listener = new WatchButtonListener(groupPosition);
            holder.mWatchChannel.setOnClickListener(listener);
        }

        /**
         * The listener is attached and the button shown even before favorites are loaded;
         * selection state is only set once mFavoriteChannels exists, by external id.
         */
        private void setFavorites(int groupPosition, View favButton) {
            FavoritesButtonListener onFavorisListener = new FavoritesButtonListener(groupPosition, this, favButton);
            favButton.setOnClickListener(onFavorisListener);
            favButton.setVisibility(View.VISIBLE);
            if (mFavoriteChannels == null) {
                return;
            }
            if (mFavoriteChannels.indexOf(getGroup(groupPosition).getExternalChannelId()) >= 0) {
                favButton.setSelected(true);
            } else {
                favButton.setSelected(false);
            }
        }

        private void adjustGroupView(View v, boolean selected) {
        }

    }

    /**
     * Plays the channel at the bound position: marks it as current and active, records analytics,
     * redraws the list so the active row shows its title, then starts the readiness loop with
     * forceLogin true.
     */
    private class WatchButtonListener implements View.OnClickListener {
        private final int mPosition;

        public WatchButtonListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            // Clicks before the adapter or player exist are ignored.
            if (mNowChannelListAdapter == null || mVOPlayerView == null) {
                return;
            }
            Channel channel = mNowChannelListAdapter.getGroup(mPosition);
            if (channel == null) {
                return;
            }

            mChannel = channel;
            // Storing the external id as the default keeps this choice when the view is recreated
            // and decides which session onDestroy closes.
            mDefaultChannelId = channel.getExternalChannelId();
            mNowChannelListAdapter.setActiveChannelId(mDefaultChannelId);
            sendAnalytics(channel);
            mNowChannelListAdapter.notifyDataSetChanged();
            TimeCal.printStartTime(TimeCal.API_TIME_TYPE.ONCLICK);
            Log.d(TAG, "OnWatch  MSG_VIDEOPLAYER_IS_READY_TO_PLAY");
            handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_IS_READY_TO_PLAY, true));


        }
    }

    /**
     * Shares the channel at the bound position using the logo URL captured at bind time.
     */
    private class ShareButtonListener implements View.OnClickListener {
        private final int mPosition;
        private final NowChannelListAdapter mAdapter;
        private final ImageView mImageView;
        private String logoUrl;

        public ShareButtonListener(int position, NowChannelListAdapter adapter, ImageView imageView,String mLogoUrl) {
            mPosition = position;
            mAdapter = adapter;
            mImageView = imageView;
            logoUrl=mLogoUrl;
        }

        @Override
        public void onClick(View v) {
            if (mAdapter == null) {
                return;
            }
            Channel channel = mAdapter.getGroup(mPosition);
            if (channel == null || channel.getId() == null) {
                return;
            }

            // use regular link
            ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
            String url = null;
            if (channel.getExternalChannelId() != null) {
                // Builds the share link by replacing the first "%@" in the configured template
                // with the channel id and appending "/".
                url = cm.getShareChannelUrl().replaceFirst("%@", channel.getId()) + "/";

            }
             // With a link but no logo a not-available toast is shown; otherwise the share helper
             // gets the link with all whitespace removed.
             if (StringUtils.isEmpty(logoUrl) && !StringUtils.isEmpty(url)) {
                Toast.makeText(getContext(), ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.not_available), Toast.LENGTH_SHORT).show();
            } else {
                FbManager.shareContent(getActivity(), Constants.assetType.LIVE,channel.getName(), channel.getDescription(), url.replaceAll("\\s", ""), logoUrl);
            }
        }
    }

    /**
     * Keeps at most one group expanded. Clicking the open group collapses it; clicking another
     * collapses the previous one, fetches the new channel's programs, expands it and restarts the
     * once-a-minute refresh for it. Returning true stops the list view from toggling the group
     * itself.
     */
    private final class OnChannelListItemClickListener implements ExpandableListView.OnGroupClickListener {
        private NowChannelListAdapter mAdapter;
        // The group that is currently opened.
        public int mOpenedGroup = -1;

        public OnChannelListItemClickListener(NowChannelListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            if (mAdapter == null) {
                return false;
            }

            if (parent.isGroupExpanded(groupPosition)) {
                parent.collapseGroup(groupPosition);
                mOpenedGroup = -1;
                return true;
            }
            // Bounds check so a recorded index from an older, longer list is not collapsed.
            if (mOpenedGroup > -1 && mOpenedGroup < mAdapter.getGroupCount()) {
                parent.collapseGroup(mOpenedGroup);
            }


            final Channel channel = mAdapter.getGroup(groupPosition);
            if (channel == null) {
                return true;
            }

            fetchChannelPrograms(channel, mAdapter);
            parent.expandGroup(groupPosition);
            mOpenedGroup = groupPosition;
            // The old refresh is stopped before the new channel's refresh starts, so only one
            // channel is polled.
            finishScheduledExecutor();
            launchScheduledExecutor(channel);
            return true;
        }
    }

    /**
     * Creates a fresh single-thread executor and runs fetchChannelPrograms for the channel right
     * away (initial delay 0) and then every 60 seconds, on the executor thread.
     */
    private void launchScheduledExecutor(final Channel channel) {
        mService = Executors.newSingleThreadScheduledExecutor();
        mFuture = mService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                fetchChannelPrograms(channel, mNowChannelListAdapter);
            }
        }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * Cancels the periodic task with interruption and shuts the executor down; the fields keep the
     * old references until launchScheduledExecutor replaces them.
     */
    private void finishScheduledExecutor() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
        if (mService != null) {
            mService.shutdown();
        }
    }


    /**
     * Toggles the favorite state of the channel at the bound position. A logged-out user is first
     * shown a sign-in dialog. After a successful login the favorites are fetched, the toggle is
     * applied and the clicked channel's playback is started.
     */
    private class FavoritesButtonListener implements View.OnClickListener {
        private final int mPosition;
        private final NowChannelListAdapter mAdapter;
        private final View mFavoriteButton;

        public FavoritesButtonListener(int position, NowChannelListAdapter adapter, View favoriteButton) {
            mPosition = position;
            mAdapter = adapter;
            mFavoriteButton = favoriteButton;
        }

        @Override
        public void onClick(View v) {
            if (!mUserManager.isUserLoggedIn()) {
                // Skips opening a second dialog while the flag is set.
                if (mIsSignInShown) {
                    return;
                }
                SigninDialog signinDialog = new SigninDialog();
                signinDialog.setOnEventListener(new SigninDialog.OnEventListener() {
                    @Override
                    public void onSignIn(CharSequence username, CharSequence password) {
                        mIsSignInShown = false;

                        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                                ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_loading));
                        UserManager.getInstance(getActivity()).logIn(getActivity(), username.toString(), password.toString(), new UserManager.LoginCallback() {
                            @Override
                            public void onSuccess() {
                                progressDialog.dismiss();
                                mFetcher.fetchAllFavoriteChannels(getActivity(), new Callback<List<TVChannel>>() {
                                    @Override
                                    public void execute(List<TVChannel> result) {
                                        if (result == null) {
                                            Toast.makeText(mContext, "Cannot get favorite channels at this time.", Toast.LENGTH_SHORT).show();
                                        } else {
                                            if (mFavoriteChannels == null) {
                                                mFavoriteChannels = new ArrayList<String>();
                                            }
                                            for (int idx = 0; idx < result.size(); idx++) {
                                                    // Only channels whose package is enabled are added
                                                    // here, and no duplicate check is made.
                                                    if (RiGHTvUserService.isChannelPackageEnabled(result.get(idx))) {
                                                        mFavoriteChannels.add(result.get(idx).getId());
                                                    }
                                            }
                                            if (mNowChannelListAdapter != null) {
                                                mNowChannelListAdapter.notifyDataSetChanged();
                                            }
                                            if (result != null) {
                                                // The toggle runs only after the favorites are
                                                // loaded, so it sees the server list.
                                                onFavorisSelected();
                                            }
                                        }
                                    }
                                });
                                GoogleAnalyticsTracker.getInstance().registerSignIn(getActivity(), "live.channel");
                                if (mChannelListing != null && mChannelListing.getExpandableListAdapter() != null && mChannelListing.getExpandableListAdapter().getGroupCount() > 0 &&
                                        mChannelListing.getExpandableListAdapter().getGroup(mPosition) != null) {
                                    // The channel is read on a new thread, then handed to the
                                    // handler, which processes the message on its own looper
                                    // thread.
                                    new Thread() {

                                        @Override
                                        public void run() {

                                            mChannel = (Channel) mChannelListing.getExpandableListAdapter().getGroup(mPosition);
                                            Log.d(TAG, "OnFavorisClick  MSG_VIDEOPLAYER_IS_READY_TO_PLAY");

                                            handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_IS_READY_TO_PLAY, false));
                                        }

                                    }.start();
                                }
                            }

                            @Override
                            public void onError(SignInResult result) {
                                progressDialog.dismiss();
                                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();

                            }
                        });
                    }

                    @Override
                    public void onForgotPassword() {
                        mIsSignInShown = false;
                    }
                });
                signinDialog.show(getFragmentManager(), null);


            } else {
                onFavorisSelected();


            }
        }

        /**
         * Applies the toggle locally first, then saves the whole list and reverts the change on
         * failure. It requires the user manager's compass login and loaded favorites. isRemoved is
         * true when the channel is already a favorite, so the click removes it. Example: with [A],
         * clicking A sends []; on failure A is added back and the remove-failed message is shown.
         */
        public void onFavorisSelected() {
            if (!mUserManager.isUserCompassLoggedIn()) {
                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                Toast.makeText(getActivity(), cm.getTranslation(R.string.text_no_compass_profile), Toast.LENGTH_LONG).show();
                return;
            }
            if (mAdapter == null || mFavoriteButton == null || mFavoriteChannels == null) {
                return;
            }
            Channel channel = mAdapter.getGroup(mPosition);
            if (channel == null) {
                return;
            }
            if (mFavoriteChannels == null) {
                mFavoriteChannels = new ArrayList<String>();
            }

            boolean isRemoved = mFavoriteChannels.indexOf(channel.getExternalChannelId()) >= 0;

            if (isRemoved) {
                if (mFavoriteChannels.contains(channel.getExternalChannelId())) {
                    mFavoriteChannels.remove(channel.getExternalChannelId());
                }
            } else {
                if (!mFavoriteChannels.contains(channel.getExternalChannelId())) {
                    mFavoriteChannels.add(channel.getExternalChannelId());
                }
            }

            if (getActivity() == null) {
                return;
            }
            final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

            // The server receives the full current list built from mFavoriteChannels, not just the
            // changed channel.
            mFetcher.updateFavouriteChannels(getActivity(), createCurrentTVChannelList(), new Callback<Boolean>() {
                @Override
                public void execute(Boolean success) {
                    L.e("On Now", "updateFavouriteChannels success: " + success);
                    if (success) {
                        // On success the button shows the new state: selected after an add,
                        // unselected after a remove.
                        mFavoriteButton.setSelected(!isRemoved);
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showPopupMessage(String.format(ConfigurationsManager.getInstance(activity).getTranslation(isRemoved ? R.string.removed_from_favourites : R.string.added_to_favourites), channel.getName()), Toast.LENGTH_SHORT);
                    } else {
                        if (isRemoved) {
                            mFavoriteChannels.add(channel.getExternalChannelId());
                        } else if (mFavoriteChannels.contains(channel.getExternalChannelId())) {
                            mFavoriteChannels.remove(channel.getExternalChannelId());
                        }
                        // On failure the button's selected state is left as it was, matching the
                        // reverted list.
                        mFavoriteButton.setSelected(mFavoriteButton.isSelected());
                        ((MainActivity) getActivity()).showPopupMessage(
                                String.format(cm.getTranslation(isRemoved ? R.string.favourite_remove_fail : R.string.favourite_add_fail), channel.getName()),
                                Toast.LENGTH_SHORT);
                    }
                }
            });
        }

    }

    /**
     * Converts cached ids into TVChannel objects, using the id for all three constructor
     * arguments, and keeps only channels whose package is enabled; null favorites yield an empty
     * list.
     */
    private List<TVChannel> createCurrentTVChannelList() {
        List<TVChannel> currentTVChannels = new ArrayList<TVChannel>();
        if (mFavoriteChannels == null) {
            return currentTVChannels;
        }
        for (int idx = 0; idx < mFavoriteChannels.size(); idx++) {
            String channelId = mFavoriteChannels.get(idx);
            TVChannel channel = new TVChannel(channelId, channelId, channelId);
            boolean addToFaferites = RiGHTvUserService.isChannelPackageEnabled(channel);
            if (addToFaferites) {
                currentTVChannels.add(channel);
            }
        }
        return currentTVChannels;
    }

    /**
     * Sign-in handler of this fragment: logs in and, on success, restarts playback of the current
     * channel through the readiness loop with forceLogin false, then records the sign-in.
     */
    @Override
    public void onSignIn(CharSequence username, CharSequence password) {
        mIsSignInShown = false;

        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null,
                ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_loading));
        mUserManager.logIn(getActivity(), username.toString(), password.toString(), new UserManager.LoginCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                Log.d(TAG, "onSignIn  MSG_VIDEOPLAYER_IS_READY_TO_PLAY");
                handler.sendMessage(buildMessage(MSG_VIDEOPLAYER_IS_READY_TO_PLAY, false));

                GoogleAnalyticsTracker.getInstance().registerSignIn(getActivity(), "live.channel");
            }

            @Override
            public void onError(SignInResult result) {
                progressDialog.dismiss();
                Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();

            }
        });

    }

    @Override
    public void onForgotPassword() {
        mIsSignInShown = false;
    }

    private void sendAnalytictsforPlayback(String name, Channel channel) {
        int[] attrName = new int[]{1, 3};
        // A null channel is reported with an empty channel id instead of failing.
        String channelName = channel != null ? channel.getExternalChannelId() : "";
        String[] attrValue = new String[]{"LIVE", channelName};
        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", name, "LIVE", getActivity(), attrName, attrValue);


    }

    /**
     * Reports a screen view with the channel's external id and the category title taken from the
     * arguments; a null channel sends an empty id.
     */
    private void sendAnalytics(Channel channel) {
        int attrName[] = {1, 3,12};
        String attrValue[] = {"LIVE", channel != null ? channel.getExternalChannelId() : "",categoryTitle};
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "live.channel",attrName,attrValue);
    }


}
