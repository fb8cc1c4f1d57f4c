package tv.accedo.tve.viaccessorca.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

/**
 * Cast expanded controls, opened by the media notification and when the Cast device starts
 * playing: shows the title of what the current Cast session has loaded, with a play/pause button.
 * Closes when no session is connected.
 */
public class ExpandedControlsActivity extends AppCompatActivity {
    private TextView mTitleView;
    private ImageButton mPlayPauseButton;
    private RemoteMediaClient mRemoteMediaClient;

    private final RemoteMediaClient.Callback mCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updateViews();
        }
    };

    private final SessionManagerListener<CastSession> mSessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            finish();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            finish();
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        mTitleView = new TextView(this);
        mTitleView.setGravity(Gravity.CENTER);
        layout.addView(mTitleView);

        mPlayPauseButton = new ImageButton(this);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mRemoteMediaClient != null) {
                    mRemoteMediaClient.togglePlayback();
                }
            }
        });
        layout.addView(mPlayPauseButton);

        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        if (session == null || !session.isConnected()) {
            finish();
            return;
        }
        CastContext.getSharedInstance(this).getSessionManager()
                .addSessionManagerListener(mSessionListener, CastSession.class);
        mRemoteMediaClient = session.getRemoteMediaClient();
        mRemoteMediaClient.registerCallback(mCallback);
        updateViews();
    }

    @Override
    protected void onPause() {
        CastContext.getSharedInstance(this).getSessionManager()
                .removeSessionManagerListener(mSessionListener, CastSession.class);
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.unregisterCallback(mCallback);
            mRemoteMediaClient = null;
        }
        super.onPause();
    }

    private void updateViews() {
        if (mRemoteMediaClient == null) {
            return;
        }
        MediaInfo mediaInfo = mRemoteMediaClient.getMediaInfo();
        MediaMetadata metadata = mediaInfo != null ? mediaInfo.getMetadata() : null;
        mTitleView.setText(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null);
        mPlayPauseButton.setImageResource(mRemoteMediaClient.isPlaying()
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
