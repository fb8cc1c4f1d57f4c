/*
 * Overlays playback controls on a video player: it inflates the control layout, drives a
 * VOCommonPlayer from the pause, rewind, fast-forward and seek bar controls, and reacts to the
 * player's events. setPlayer must be called first, since the handler drops every message and the
 * buttons do nothing while no player is set. showMediaController posts to the handler, which
 * slides the controls in and starts a Timer that posts an update every 200 ms. Each update
 * refreshes the position and seek bar, and hides the controls after 3 s without a new show call
 * unless playback is paused. Player events arrive in onVOEvent, are first forwarded to the
 * optional listener, then toggle the buffering spinner, start playback, or report completion and
 * errors through Callbacks.
 */
package com.telvinex.accedo;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerListener;
import com.telvinex.OSMPPlayer.VOOSMPType;
import com.telvinex.accedo.selector.AudioSelectorButton;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ro.meldalio.pm.TELEKOMRO.R;

public class VOPlaybackControl extends LinearLayout implements SeekBar.OnSeekBarChangeListener, VOCommonPlayerListener {
	private static final String TAG = "VideoPlayerViewControl";

	private final static int MSG_SHOW_CONTROLLER 	= 1;
	private final static int MSG_HIDE_CONTROLLER 	= 2;
	private final static int MSG_UPDATE_UI 			= 3;
	private final static int MSG_PLAYCOMPLETE 		= 5;

	/**
	 * Idle time, in ms, after the last rewind or fast-forward click before the collected clicks
	 * turn into one seek.
	 */
	private final static int REWIND_TIMEOUT = 1000;
	/**
	 * Each collected click moves the position by 30 000 ms, in the same units the player reports.
	 */
	private final static long REWIND_DURATION = 30 * 1000;

	private LinearLayout mLayoutControls;
	private RelativeLayout mLayoutControlsRight;
	private RelativeLayout mLayoutTime;
	private ImageButton mBtnPause;
	private ImageButton mBtnSubtitle;
	private ImageButton mBtnRewind;
	private ImageButton mBtnFastforward;
	private AudioSelectorButton mBtnAudio;
	private SeekBar mSeekBar;
	private TextView mPositionText;
	private TextView mDurationText;
	private TextView playerError;

	/**
	 * Last polled player position; it is reset to 0 whenever the controls are shown afresh.
	 */
	public long mPos = 0;
    /**
     * Duration in milliseconds, read from the player each time the controls are shown afresh.
     */
    private long mDuration;
    private ProgressBar mWaitIcon = null;
    private Timer mTimer = null;
    private TimerTask tmTask = null;
	public MediaRouteButton chromecastButton;

    private VOCommonPlayer mPlayer = null;
    /**
     * True while the user drags the seek bar, so the periodic update does not move the thumb under
     * the finger.
     */
    private boolean mTrackProgressing = false;
    private boolean mIsPaused = false;
	private boolean mIsStop = false;
	private long startOffset = 0;

	/**
	 * Time of the last show request, which the update tick uses for the 3 second auto-hide.
	 */
	private Date mLastUpdateTime;
	
	private VOCommonPlayerListener voCommonPlayerListener;

	/**
	 * Bound to the looper of the thread that builds the view, so Timer ticks and player events
	 * posted here touch the views on that thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mPlayer == null) {
				return;
			}

			if (msg.what == MSG_SHOW_CONTROLLER) {
				showMediaControllerImpl();
			}
			else if(msg.what == MSG_HIDE_CONTROLLER){
				hideControllerImpl();
			}
			else if(msg.what == MSG_UPDATE_UI) {
				// Ticks can still arrive after hiding has started, so they are ignored once the
				// controls are invisible.
				if (mLayoutControls.getVisibility() == INVISIBLE)
					return;
				
				if(mIsStop)
					return;

				if(mTrackProgressing)
					return;

				// Whole seconds since the last show request; integer division turns 2.9 s into 2,
				// so hiding starts on the first tick at or after 3 s.
				long timeInterval = (new Date(System.currentTimeMillis()).getTime() - mLastUpdateTime.getTime()) / 1000;
				if (timeInterval >= 3 && !mIsPaused ) {
					hideController();
				} else {
					mPos = mPlayer.getPosition();
					// The guard keeps mDuration / 100 from being zero; the bar assumes 100 steps,
					// e.g. position 150000 of 600000 ms gives 150000 / 6000 = 25.
					if (mDuration > 100) {
						mSeekBar.setProgress((int) (mPos / (mDuration / 100 )));

						String position = DateUtils
								.formatElapsedTime(mPlayer.getPosition() / 1000);
						mPositionText.setText(position);
					}
				}
			}
			else if (msg.what == MSG_PLAYCOMPLETE) {
                if (null != mPlayer) {
                    // Pausing and setting mIsPaused makes the next pause-button click call start,
                    // and also stops the auto-hide.
                    mPlayer.pause();
                    mBtnPause.setImageResource(R.drawable.selector_button_play);
                    mIsPaused = true;
                }
				if (callbacks != null)
					callbacks.onComplete();
			}
		}
	};

	public interface Callbacks {

		void onSeekBarchanged();

		void onError(String reason);

		void onComplete();

		void onStart();

		void onStop();

		void onInitialized();
	}

	/**
	 * Only the Callbacks constructor sets this, so every use checks for null.
	 */
	Callbacks callbacks;

    public VOPlaybackControl(Context context) {
        super(context);
		init(context);
    }
    
    public VOPlaybackControl(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
    }

	public VOPlaybackControl(Context context, Callbacks callbacks) {
		super(context);
		this.callbacks = callbacks;
		init(context);
	}
	
	public void setVoCommonPlayerListener(VOCommonPlayerListener voCommonPlayerListener) {
		this.voCommonPlayerListener = voCommonPlayerListener;
	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the 200 ms ticks and drops queued messages, so no update reaches the views after
		// the view leaves the window.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
		super.onDetachedFromWindow();
	}
    
	public void init(final Context context) {
        Log.d(TAG, "onCreate");
 
        // Fills the parent and adds the inflated layout as this view's only child, so every
        // findViewById below searches that layout.
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lp.gravity = Gravity.CENTER;
        setLayoutParams(lp);
        LayoutInflater layoutInflator = LayoutInflater.from(context);
        addView(layoutInflator.inflate(R.layout.playback_controls, null, false), lp);

        mBtnAudio = (AudioSelectorButton)findViewById(R.id.audio);
		mBtnSubtitle = (ImageButton)findViewById(R.id.subtitles);
		mBtnPause = (ImageButton)findViewById(R.id.pause);
        mBtnRewind = (ImageButton)findViewById(R.id.rewind);
        mBtnFastforward = (ImageButton)findViewById(R.id.ff);
        mSeekBar = (SeekBar)findViewById(R.id.SeekBar01);
		mLayoutTime = (RelativeLayout)findViewById(R.id.layout2);
        mPositionText = (TextView)findViewById(R.id.CurrentPosition); 
        mDurationText = (TextView)findViewById(R.id.Duration);
		playerError = (TextView)findViewById(R.id.player_error);
		
        mWaitIcon = (ProgressBar) findViewById(R.id.pbBuffer);
        mLayoutControls = (LinearLayout) findViewById(R.id.playerControlsBottom);
		mLayoutControlsRight = (RelativeLayout) findViewById(R.id.playerControlsRight);
		chromecastButton = (MediaRouteButton) findViewById(R.id.media_route_button);
		CastButtonFactory.setUpMediaRouteButton(context, chromecastButton);

		mSeekBar.setOnSeekBarChangeListener(this);
		mBtnSubtitle.setVisibility(View.GONE);
        showProgressBar();

        // The right-hand group starts transparent and gone; showing fades its alpha to 1.
        mLayoutControlsRight.setAlpha(0f);
        mLayoutControlsRight.setVisibility(View.GONE);

		mLayoutControls.setVisibility(View.INVISIBLE);
		// The height is only known after the first layout, so the listener waits for it, moves the
		// bar down by its own height so the first show slides it up, and then removes itself.
		mLayoutControls.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				mLayoutControls.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mLayoutControls.setTranslationY(mLayoutControls.getHeight());
			}
		});

        mBtnPause.setOnClickListener(new OnClickListener() {
 
			public void onClick(View v) {

				playerPauseRestart();
			}
		});
		
        // Rewind and fast-forward each get their own listener, so their click counts and timers
        // are separate.
        mBtnRewind.setOnClickListener(new SeekOnClickListener(false));

        mBtnFastforward.setOnClickListener(new SeekOnClickListener(true));

	}

	/**
	 * A null player still reaches the audio button, but it neither registers this view for events
	 * nor fires onInitialized.
	 */
	void setPlayer(VOCommonPlayer player) {
		mPlayer = player;
		if (mPlayer != null) {
			mPlayer.setOnEventListener(this);
			if (callbacks != null)
				callbacks.onInitialized();
		}

		if(mBtnAudio != null) {
			mBtnAudio.setPlayer(player);
		}
	}

	 public boolean isMediaControllerVisible() {
		 // Both conditions are needed: while the hide animation runs the timer is already null, so
		 // this returns false and a tap can show the controls again.
		 return mLayoutControls.getVisibility() == View.VISIBLE && mTimer != null;
	 }

    public void showMediaController() {
		if (mPlayer == null)
			return;
		// Goes through the handler so the show runs on the handler's thread, even when called from
		// another thread.
		handler.sendEmptyMessage(MSG_SHOW_CONTROLLER);
	}

    public void hideController(){
		handler.sendEmptyMessage(MSG_HIDE_CONTROLLER);
	}

    public void showError(String message) {
        hideProgressBar();
        // A null message only hides the spinner, leaving the error text hidden and the background
        // as it was.
        if (message != null) {
            setBackgroundColor(Color.BLACK);
            playerError.setText(message);
            playerError.setVisibility(View.VISIBLE);
        }
    }

    public void hideError() {
        playerError.setVisibility(View.GONE);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void showProgressBar() {
        mWaitIcon.setVisibility(View.VISIBLE);
        // Showing the spinner also hides any error text, so a retry starts from a clean overlay.
        playerError.setVisibility(View.GONE);
    }

    public void hideProgressBar() {
        mWaitIcon.setVisibility(View.GONE);
    }

	private void hideControllerImpl() {

		// Dropping the timer stops the update ticks and is the signal that the delayed runnable
		// and isMediaControllerVisible check.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
			tmTask = null;
		}
		
		mLayoutControlsRight.animate().alpha(0f).setDuration(300);
		mLayoutControls.animate().translationY(mLayoutControls.getHeight()).setDuration(250).setStartDelay(50);

		// Visibility flips after 300 ms, when both animations have ended (the 300 ms fade, and 50
		// + 250 ms for the slide), unless the controls were shown again meanwhile. Meanwhile
		// isMediaControllerVisible already returns false, so a tap shows them again.
		mLayoutControls.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mTimer != null)
					return;
				mLayoutControlsRight.setVisibility(View.GONE);
				mLayoutControls.setVisibility(View.INVISIBLE);
			}
		}, 300);
	}

	private void showMediaControllerImpl() {
		Log.i(TAG, "Touch screen, layout status is " + mLayoutControls.getVisibility());
		// Reset on every call, so each show request while the controls are up postpones the
		// auto-hide by another 3 s.
		mLastUpdateTime = new Date(System.currentTimeMillis());
		// The full setup runs only when the controls are hidden or mid-hide; otherwise only the
		// timestamp above changes.
		if(mLayoutControls.getVisibility() != View.VISIBLE || mTimer == null){

			Log.d(TAG, "mIsStop is " + mIsStop);
			if(!mIsStop){
		        mDuration = mPlayer.getDuration();
		        mPos = 0;
		        String duration = DateUtils.formatElapsedTime(mDuration / 1000);
		        mDurationText.setText(duration);
		        Log.d(TAG, String.format("Duration is %s.", duration));
			}

			if (tmTask != null) {
				tmTask = null;
			}

			tmTask = new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(MSG_UPDATE_UI);
				}
			};
		
			if (mTimer == null)
				mTimer = new Timer();
			// First tick at once, then every 200 ms, each posting MSG_UPDATE_UI.
			mTimer.schedule(tmTask, 0, 200);
			
			mLayoutControls.setVisibility(View.VISIBLE);
			mLayoutControls.requestLayout();
			mLayoutControls.animate().translationY(0f).setDuration(300);

			mLayoutControlsRight.setVisibility(View.VISIBLE);
			mLayoutControlsRight.animate().alpha(1f).setDuration(300);
			mBtnAudio.setVisibility(View.VISIBLE);
			
			Log.i(TAG, "mLayoutTime show " + mLayoutTime.getVisibility());
		}
	}


	@Override 
	public boolean dispatchTouchEvent(MotionEvent ev) { 
		
		return super.dispatchTouchEvent(ev);
	}

	@Override 
	public boolean onTouchEvent(MotionEvent event){
		return super.onTouchEvent(event);
	}
	 
	public void onStartTrackingTouch(SeekBar seekBar) {
		mTrackProgressing = true;
	}

	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(mTrackProgressing ){
			// The preview is in whole seconds: progress 25 of max 100 over 600000 ms gives 150000
			// ms, shown as 2:30.
			int playEndSec = (int) (progress * mDuration / mSeekBar.getMax()) /1000;
			String position = DateUtils.formatElapsedTime(playEndSec);
			mPositionText.setText(position);
			// Compares the formatted texts, so no callback fires when the preview matches the
			// duration, i.e. when dragged to the last second.
			if(!mPositionText.getText().toString().equalsIgnoreCase(mDurationText.getText().toString())){
				if (callbacks != null)
					callbacks.onSeekBarchanged();
			}
		}
	}

	public int getProgress() {
		if (mSeekBar != null)
			return mSeekBar.getProgress();
		else
			return 0;
	}

	/**
	 * Clearing the flag lets the periodic update take over the bar again; the target uses the same
	 * scaling as the preview, e.g. 25 of 100 over 600000 ms seeks to 150000.
	 */
	public void onStopTrackingTouch(SeekBar seekBar) {
		int progress = seekBar.getProgress();
		int max = seekBar.getMax();
		int seekTo = (int) (progress * mDuration / max);
 		mTrackProgressing = false;
		if(mPlayer != null){
			Log.d(TAG, "Seek To " + seekTo);
			long newPos = seekTo;
			Log.d(TAG, "Seek to with offset " + (startOffset + newPos));
			mPlayer.setPosition(newPos);
 		}
	}

    /**
     * Pausing also shows the controls, and while mIsPaused stays true the update tick never
     * auto-hides them.
     */
    private void playerPauseRestart() {
		if (mPlayer == null)
			return;

        if (!mIsPaused) {
        	mPlayer.pause();
        	if (callbacks != null)
        		callbacks.onStop();

        	showMediaController();
			mBtnPause.setImageResource(R.drawable.selector_button_play);
            mIsPaused = true;
        } else if (mIsPaused) {
        	mPlayer.start();
			mBtnPause.setImageResource(R.drawable.selector_button_pause);
            mIsPaused = false;
        	if (callbacks != null)
        		callbacks.onStart();
        }
    }
    
    @Override
	public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int param1,
			int param2, Object obj) {
    	// The external listener sees every event first, before this view handles it.
    	if(voCommonPlayerListener != null)
			voCommonPlayerListener.onVOEvent(nID, param1, param2, obj);
    	
		switch (nID) {
		case VO_OSMP_CB_SEEK_COMPLETE: {
			Log.e(TAG, "OnEvent VO_OSMP_CB_SEEK_COMPLETE, param1 is " + param1);
			hideProgressBar();
			break;
		}
		case VO_OSMP_CB_AUDIO_START_BUFFER: {
			showProgressBar();
			break;
		}
		case VO_OSMP_CB_AUDIO_STOP_BUFFER:
		case VO_OSMP_CB_VIDEO_STOP_BUFFER:
			hideProgressBar();
			break;
		case VO_OSMP_CB_PLAY_COMPLETE:
			{
				// Posted to the handler so the pause, icon change and onComplete run on the
				// handler's thread.
				handler.sendEmptyMessage(MSG_PLAYCOMPLETE);
			}
			break;

		case VO_OSMP_SRC_CB_OPEN_FINISHED: {
			Log.d(TAG, "OnEvent VOOSMP_SRC_CB_Open_Finished, param is %d " + param1);
			// Playback starts only when param1 equals the no-error code; any other value reports
			// an error through the callbacks.
			if (param1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                if ( mPlayer != null ) {
                    mPlayer.start();
                }
			}
			else {
				if (callbacks != null)
					callbacks.onError("failed_open_content");
			}
			break;
		}
		case VO_OSMP_SRC_CB_BA_HAPPENED: {
			Log.d(TAG, "OnEvent VOOSMP_SRC_CB_BA_Happened, param is %d " + param1);
			break;
		}
		case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER: {
			Log.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Waiting_Recover, param is %d " + param1);
			break;
		}
		case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS: {
			Log.d(TAG, "OnEvent VOOSMP_SRC_CB_Download_Fail_Recover_Success, param is %d " + param1);
			break;
		}
		case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO: {
			 // param1 selects the kind of adaptive-streaming event and param2 the new track type;
			 // both are only logged.
			 VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT type = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param1);
			 switch (type)
			 {
			 case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:
			 {
				Log.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + param2);
				VO_OSMP_AVAILABLE_TRACK_TYPE availableTrackType = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(param2);
				switch (availableTrackType)
				{
				case VO_OSMP_AVAILABLE_PUREAUDIO: 
				{					 
					Log.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
					 break;
				}																				 
				 case VO_OSMP_AVAILABLE_PUREVIDEO: 
				 {
					Log.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
					 break;
				 }
				 case VO_OSMP_AVAILABLE_AUDIOVIDEO: 
				 {
					 Log.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
					 break;
				 }
				 default:
					 break;
				}						
				 
				break;
			 }	
			case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
			{
				Log.d(TAG, "OnEvent VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + param2);
				break;
			}
			default:
				break;
			}	
			break;
		}
		case VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT: {
			Log.d(TAG, "OnEvent VO_OSMP_CB_OUTPUT_CONTROL_BLOCK_OUTPUT, param1 is "
					+ VOOSMPType.VO_OSMP_OUTPUT_CONTROL_TYPE.valueOf(param1));

			// After stopping, execution continues into the seek-complete branch and the generic
			// log below.
			if ( mPlayer != null ) {
				mPlayer.stop();
			}
			
			if (callbacks != null)
				callbacks.onError("play_external_devices");			
		}
		// falls through
		case VO_OSMP_SRC_CB_SEEK_COMPLETE: {
			Log.d(TAG, "OnEvent VOOSMP_SRC_CB_SEEK_COMPLETE, param1 is " + param1);
			if (mPlayer != null) {
				Log.d(TAG, "Position: " + mPlayer.getPosition());
				// The offset is taken only while the player reports position 0; it appears only in
				// the seek log.
				if (mPlayer.getPosition() == 0) {
					startOffset = param1;
				}
			}
		}
		// falls through
		default:
			Log.d(TAG, nID + " Param1: " + param1 + " Param2: " + param2);
			break;
		}
		
		// Every event is acknowledged with the no-error code, whatever the branch did.
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}
	
	@Override
	public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nID,
			int param1, int param2, Object obj) {
		
		// Sync events are only forwarded; this view does not act on them.
		if(voCommonPlayerListener != null)
			voCommonPlayerListener.onVOSyncEvent(nID, param1, param2, obj);
		
		return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
	}

	// Collects repeated clicks and seeks once no click came for REWIND_TIMEOUT ms
	private class SeekOnClickListener implements View.OnClickListener
    {
        private Timer timer = null;

        private int clicks;
        private boolean isFastForward;

        public SeekOnClickListener(boolean fastForward) {
            isFastForward = fastForward;
        }

        @Override
        public void onClick(View v)
        {
            // Clicks before a player is set are ignored and not counted.
            if (null == mPlayer) {
                return;
            }
            // Each click cancels the pending timer and starts a new 1 s one, so three clicks less
            // than a second apart give one seek of 90000 ms.
            if (timer != null)
                timer.cancel( );
            timer = new Timer( );
            final Timer current = timer;
            timer.schedule(new TimerTask( )
            {
                @Override
                public void run( )
                {
                    // This runs on the Timer's own thread; cancelling lets that thread end after
                    // this task.
                    current.cancel( );
                    if (null != mPlayer)
                    {
                        // The spinner is a view, so showing it is posted to the UI thread rather
                        // than done from the timer thread.
                        mWaitIcon.post(new Runnable() {
                            @Override
                            public void run() {
                                showProgressBar();
                            }
                        });

                        long curPos = mPlayer.getPosition( ) + clicks * REWIND_DURATION * ( isFastForward ? 1 : -1 );
                        // The target is clamped to the range the player reports, so rewinding near
                        // the start lands on the minimum rather than below it.
                        if (curPos < mPlayer.getMinPosition( )) {
                            curPos = mPlayer.getMinPosition( );
                        } else if(curPos > mPlayer.getMaxPosition( )) {
                            curPos = mPlayer.getMaxPosition( );
                        }
                        mPlayer.setPosition(curPos);
                        // Reset after the seek, so the next burst of clicks counts from zero.
                        clicks = 0;
                    }
                }
            }, REWIND_TIMEOUT);

            // Counted after scheduling, which is safe because the task only reads the count a full
            // second later.
            clicks++;
        }
    }
}
