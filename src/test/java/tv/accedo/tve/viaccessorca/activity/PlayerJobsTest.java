package tv.accedo.tve.viaccessorca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.accedo.VOPlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeMovieDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridViewTVE;

/**
 * The full-screen player: a trailer with its controls, a player error, the position reported
 * on leaving a movie or a recording and offered again, the player's analytics, and the hand-over
 * to a Cast device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    private static final String HOUSEHOLD = "HH-1001";

    private MainActivity main;
    /** Requests the server had received before the test. */
    private int before;

    @Before
    public void mark() {
        before = StandIn.server().received().size();
    }

    @After
    public void leave() {
        castSessions().endCurrentSession(true);
        StandIn.server().answerRequests(null, 0, null);
        SignInJobsTest.signOut(main);
    }

    /** Opens the trailer of MOV_0010 from its details. */
    private SimpleVideoActivity playTrailer() {
        main = StandIn.launch();
        ActivityController<MovieDetailsActivity> details = openMovie(main, "MOV_0010");
        details.get().findViewById(R.id.btn_trailer).performClick();
        return play(details).get();
    }

    @Test
    public void aTrailerPlaysWithItsControlsUntilTheThanksPanel() {
        SimpleVideoActivity player = playTrailer();
        VOPlayerView viewer = player.findViewById(R.id.voPlayerView);
        assertEquals(View.GONE, player.findViewById(R.id.pbBuffer).getVisibility());

        // a tap shows the controls, with the length of the source
        tap(viewer);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerControlsBottom).getVisibility());
        assertEquals("30:00", text(player, R.id.Duration));
        // pause and play again reach the player
        player.findViewById(R.id.pause).performClick();
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_PAUSED, viewer.getPlayerState());
        player.findViewById(R.id.pause).performClick();
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_PLAYING, viewer.getPlayerState());
        // fast-forward seeks 30 s on once the taps stop
        player.findViewById(R.id.ff).performClick();
        StandIn.runUntil(() -> viewer.getCurrentPosition() >= 30000, 5000);

        // the end shows the thanks-for-watching panel
        assertEquals(View.GONE, player.findViewById(R.id.relShare).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(View.VISIBLE, player.findViewById(R.id.relShare).getVisibility());
        assertEquals(translation(R.string.thanks_for_watching), text(player, R.id.share));

        // dragging the seek bar back to the middle seeks there and hides the panel
        tap(viewer);
        drag(player.findViewById(R.id.SeekBar01), 0.5f);
        assertEquals(15 * 60000, viewer.getCurrentPosition(), 60000);
        assertEquals(View.GONE, player.findViewById(R.id.relShare).getVisibility());
    }

    /** The user taps the trailer again just as its controls begin to hide, and the controls stay. */
    @Test
    public void aTapWhileTheControlsHideShowsThemAgain() {
        SimpleVideoActivity player = playTrailer();
        VOPlayerView viewer = player.findViewById(R.id.voPlayerView);
        tap(viewer);

        // the controls begin to hide (frames wait for the clock, so the 300 ms are still to come),
        // and within them the user taps again
        ShadowChoreographer.setPaused(true);
        viewer.getPlaybackControl().hideController();
        shadowOf(Looper.getMainLooper()).idle();
        tap(viewer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowChoreographer.setPaused(false);
        assertEquals(View.VISIBLE, player.findViewById(R.id.playerControlsBottom).getVisibility());
    }

    @Test
    public void aPlayerErrorShowsItsDialogAndCloses() {
        main = StandIn.launch();
        ActivityController<MovieDetailsActivity> details = openMovie(main, "MOV_0010");
        // the server hands out a trailer address the player cannot open
        StandIn.server().answerRequests("GetAttachmentPlayingInfo", 200, "{\"response\":{\"url\":\"\"}}");
        details.get().findViewById(R.id.btn_trailer).performClick();
        SimpleVideoActivity player = open(details).get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(translation(R.string.failed_open_content), shadowOf(dialog).getMessage().toString());
        assertEquals(translation(R.string.text_ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.isFinishing());
    }

    @Test
    public void leavingAMovieReportsThePositionWhichTheNextWatchOffers() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // signing in set up the player's DRM with the verification server of the configuration
        String vcas = Uri.parse(StandIn.server().getBaseUrl()).getHost() + ":12686";
        assertTrue(ShadowLog.getLogsForTag("VideoPlayer").stream().anyMatch(log -> log.msg.equals("VMX ServerInfo : " + vcas)));
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0001");
        ActivityController<MovieDetailsActivity> details = openRelated(openMovie(main, "MOV_0010"), "MOV_0001");
        ShadowLog.clear();

        // two minutes in, the user leaves: the position closes the viewing session
        ActivityController<SimpleVideoActivity> player = watch(details, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        long position = viewer(player).getCurrentPosition();
        assertTrue(position >= 120000);
        // pausing and playing on report Stop and Play
        player.get().findViewById(R.id.pause).performClick();
        player.get().findViewById(R.id.pause).performClick();
        leave(player, details);
        assertEquals(String.valueOf(position), request("CloseViewingSessions", "video_external_id", "MOV_0001").get("position"));
        // the player told the analytics that playback stopped
        assertTrue(analytics().stream().anyMatch(hit -> hit.contains("category=PlayerCtrl action=Stop label=SVOD")
                && hit.contains("cd2=Ultimul tren spre Varna") && hit.contains("cd8=Postpaid cd4=YES cd6=N/A")));
        assertTrue(analytics().stream().anyMatch(hit -> hit.contains("action=Play label=SVOD cd1=SVOD cd11=105001 cd2=Ultimul tren spre Varna")));

        // the next watch offers that position: "watch from" starts there ...
        details.get().findViewById(R.id.btn_watch).performClick();
        ResumeMovieDialog resume = dialog(details.get(), ResumeMovieDialog.class);
        String from = String.format(translation(R.string.watch_from), String.format("%02d:%02d", position / 60000, position / 1000 % 60));
        AlertDialog prompt = (AlertDialog) resume.getDialog();
        assertEquals(from, prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        player = play(details);
        assertTrue(viewer(player).getCurrentPosition() >= position);
        leave(player, details);

        // ... and "start" from the beginning
        player = watch(details, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(viewer(player).getCurrentPosition() < 1000);
        leave(player, details);
    }

    @Test
    public void leavingARecordingMarksItsPositionWhichTheNextWatchOffers() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // The details screen is kept resumed under the player: resuming it makes its fragment anew,
        // and the old one's late ticket reply reaches the new one through ProgramFragment's static
        // instance before it has its programme (a fault of the details screen, not of the player).
        ActivityController<ProgramDetailsActivity> details = openRecording(main);

        ActivityController<SimpleVideoActivity> player = watchRecording(details, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        long position = viewer(player).getCurrentPosition();
        // a pause reports the recording's stop with its channel
        player.get().findViewById(R.id.pause).performClick();
        assertTrue(analytics().stream().anyMatch(hit -> hit.contains("action=Stop label=NPVR cd1=NPVR cd3=CH_SPORT cd2=Studioul de sport")));
        leave(player, null);
        Map<String, String> marked = request("MarkRecordingPosition", null, null);
        assertNotNull(marked.get("recording_id"));
        assertEquals(String.valueOf(position), marked.get("position"));

        // "watch from" starts at that position
        player = watchRecording(details, AlertDialog.BUTTON_POSITIVE);
        assertTrue(viewer(player).getCurrentPosition() >= position);
        leave(player, null);

        // "start" opens it at the beginning; leaving before the video shows marks 0 again
        details.get().findViewById(R.id.buttonReminder).performClick();
        player = answer(details, ResumeDialog.class, AlertDialog.BUTTON_NEGATIVE, null);
        assertEquals(0, player.getIntent().getLongExtra("videoStartPosition", -1));
        leave(player, null);
        assertEquals(marked.get("recording_id"), request("MarkRecordingPosition", "position", "0").get("recording_id"));
    }

    /** The screen turns while the resume prompt of a movie is up, and the user picks "watch from": it plays from there. */
    @Test
    public void theMovieResumePromptAnsweredAfterTheScreenTurnsPlaysFromThePosition() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0001");
        ActivityController<MovieDetailsActivity> details = openRelated(openMovie(main, "MOV_0010"), "MOV_0001");
        ActivityController<SimpleVideoActivity> player = watch(details, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        long position = viewer(player).getCurrentPosition();
        leave(player, details);

        details.get().findViewById(R.id.btn_watch).performClick();
        dialog(details.get(), ResumeMovieDialog.class);
        details.recreate();
        ((AlertDialog) dialog(details.get(), ResumeMovieDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        player = play(details);
        assertTrue(viewer(player).getCurrentPosition() >= position);
    }

    @Test
    public void aCastSessionTakesThePlaybackOverAtItsPosition() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0001");
        ActivityController<MovieDetailsActivity> details = openRelated(openMovie(main, "MOV_0010"), "MOV_0001");
        // the movie was cast before, in a session that has ended since
        castSessions().startSession(new CastSession(new CastDevice("id", "model")));
        shadowOf(Looper.getMainLooper()).idle();
        castFromTheStart(details);
        castSessions().endCurrentSession(true);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        ActivityController<SimpleVideoActivity> player = watch(details, AlertDialog.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        long position = viewer(player).getCurrentPosition();

        // the user picks a Cast device: the player closes and the details screen comes back
        CastSession session = new CastSession(new CastDevice("id", "model"));
        castSessions().startSession(session);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        details.resume();

        // the movie is asked for as the Cast device, a terminal of the household (the server checks
        // it), and loads on it where it was; the expanded controls open
        ExpandedControlsActivity controls = open(details, ExpandedControlsActivity.class).get();
        assertEquals("ChromeCast", request("GetVideoPlayingInfo", "serial_number", "id").get("model_external_id"));
        RemoteMediaClient remote = session.getRemoteMediaClient();
        assertEquals(StandIn.server().getBaseUrl() + "stream/vod/MOV_0001.m3u8", remote.getMediaInfo().getContentId());
        assertTrue(remote.isPlaying());
        assertTrue(remote.getMediaStatus().getStreamPosition() >= position);
        assertEquals("Ultimul tren spre Varna", firstText(controls));
    }

    /** With a Cast device connected, the user casts the movie a second time and its controls open once. */
    @Test
    public void castingTheMovieAgainOpensTheCastControlsOnce() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0001");
        ActivityController<MovieDetailsActivity> details = openRelated(openMovie(main, "MOV_0010"), "MOV_0001");
        castSessions().startSession(new CastSession(new CastDevice("id", "model")));
        shadowOf(Looper.getMainLooper()).idle();

        castFromTheStart(details);
        castFromTheStart(details);
        // the second load opens the controls once
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int opened = 0;
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
            opened += ExpandedControlsActivity.class.getName().equals(next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, opened);
    }

    /** The user pauses the cast movie in its controls and leaves them; when it plays again they stay closed. */
    @Test
    public void leftCastControlsStayClosedWhenTheMoviePlaysAgain() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0001");
        ActivityController<MovieDetailsActivity> details = openRelated(openMovie(main, "MOV_0010"), "MOV_0001");
        CastSession session = new CastSession(new CastDevice("id", "model"));
        castSessions().startSession(session);
        shadowOf(Looper.getMainLooper()).idle();
        castFromTheStart(details);
        ActivityController<ExpandedControlsActivity> controls = open(details, ExpandedControlsActivity.class);

        // pause in the controls, then back to the details
        StandIn.views(controls.get().getWindow().getDecorView(), ImageButton.class, new ArrayList<>()).get(0).performClick();
        assertFalse(session.getRemoteMediaClient().isPlaying());
        controls.get().onBackPressed();
        controls.pause().stop().destroy();
        details.resume();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();

        // the movie plays again on the Cast device (from its own remote, say)
        session.getRemoteMediaClient().togglePlayback();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(session.getRemoteMediaClient().isPlaying());
        for (Intent next; (next = app.getNextStartedActivity()) != null; ) {
            assertNotEquals("the controls opened again", ExpandedControlsActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    // ------------------------------------------------------------------ helpers

    public static SessionManager castSessions() {
        return CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager();
    }

    private static String translation(int key) {
        return ConfigurationsManager.getInstance(RuntimeEnvironment.getApplication()).getTranslation(key);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String firstText(Activity activity) {
        List<TextView> texts = StandIn.views(activity.getWindow().getDecorView(), TextView.class, new ArrayList<>());
        return texts.isEmpty() ? null : texts.get(0).getText().toString();
    }

    private static VOPlayerView viewer(ActivityController<SimpleVideoActivity> player) {
        return player.get().findViewById(R.id.voPlayerView);
    }

    private static List<String> analytics() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            hits.add(item.msg);
        }
        return hits;
    }

    /**
     * The query of the last request the server received during the test to a path ending with the
     * name, with the parameter's value (any when null), once there is one.
     */
    private Map<String, String> request(String name, String param, String value) {
        List<Map<String, String>> found = new ArrayList<>();
        StandIn.runUntil(() -> {
            List<StandInServer.Received> received = StandIn.server().received();
            for (int i = received.size() - 1; i >= before && found.isEmpty(); i--) {
                StandInServer.Received r = received.get(i);
                if (r.path.endsWith(name) && (param == null || value.equals(r.query.get(param)))) {
                    found.add(r.query);
                }
            }
            return !found.isEmpty();
        }, 10000);
        return found.get(0);
    }

    /** The next activity of that type the app started (others are skipped), created and resumed. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> type) {
        Intent[] found = new Intent[1];
        StandIn.runUntil(() -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (type.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        }, 30000);
        if (from != null) {
            // the screen under it goes to the background
            from.pause();
        }
        return Robolectric.buildActivity(type, found[0]).setup();
    }

    private static ActivityController<SimpleVideoActivity> open(ActivityController<?> from) {
        return surfaceCreated(open(from, SimpleVideoActivity.class));
    }

    /** The player that opened, once its source plays. */
    private static ActivityController<SimpleVideoActivity> play(ActivityController<?> from) {
        return playing(open(from, SimpleVideoActivity.class));
    }

    private static ActivityController<SimpleVideoActivity> playing(ActivityController<SimpleVideoActivity> opened) {
        ActivityController<SimpleVideoActivity> player = surfaceCreated(opened);
        StandIn.runUntil(() -> viewer(player).getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING, 10000);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The system gives the player its video surface, as it does once the window shows. */
    private static ActivityController<SimpleVideoActivity> surfaceCreated(ActivityController<SimpleVideoActivity> player) {
        SurfaceView surface = (SurfaceView) viewer(player).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /** The user presses back: the player closes and the screen under it, if given, comes back. */
    private static void leave(ActivityController<SimpleVideoActivity> player, ActivityController<?> under) {
        player.get().onBackPressed();
        assertTrue(player.get().isFinishing());
        player.pause().stop().destroy();
        if (under != null) {
            under.resume();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags the thumb from the start to the fraction of the bar. */
    private static void drag(SeekBar bar, float fraction) {
        float y = bar.getHeight() / 2f;
        float left = bar.getPaddingLeft();
        float to = left + (bar.getWidth() - left - bar.getPaddingRight()) * fraction;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, left, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, to, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Watch, answers a resume prompt if one comes; returns the player once it plays. */
    private static ActivityController<SimpleVideoActivity> watch(ActivityController<MovieDetailsActivity> details, int button) {
        details.get().findViewById(R.id.btn_watch).performClick();
        return playing(answer(details, ResumeMovieDialog.class, button, details));
    }

    private static ActivityController<SimpleVideoActivity> watchRecording(ActivityController<ProgramDetailsActivity> details, int button) {
        details.get().findViewById(R.id.buttonReminder).performClick();
        return playing(answer(details, ResumeDialog.class, button, null));
    }

    /**
     * Answers a resume prompt, if one comes, with the button; returns the player that opens over
     * the screen, pausing the one given as under.
     */
    private static ActivityController<SimpleVideoActivity> answer(ActivityController<? extends FragmentActivity> screen,
            Class<? extends DialogFragment> prompt, int button, ActivityController<?> under) {
        StandIn.runUntil(() -> dialogOrNull(screen.get(), prompt) != null || playerStarted(), 30000);
        DialogFragment dialog = dialogOrNull(screen.get(), prompt);
        if (dialog != null) {
            ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        }
        return open(under, SimpleVideoActivity.class);
    }

    /**
     * With a Cast device connected, taps Watch and answers a resume prompt, if one comes, from the
     * start; returns once the app has started a screen since the tap (the movie's cast controls),
     * which stays in the list of started activities.
     */
    private static void castFromTheStart(ActivityController<MovieDetailsActivity> details) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        details.get().findViewById(R.id.btn_watch).performClick();
        StandIn.runUntil(() -> dialogOrNull(details.get(), ResumeMovieDialog.class) != null || app.peekNextStartedActivity() != null, 30000);
        ResumeMovieDialog resume = dialogOrNull(details.get(), ResumeMovieDialog.class);
        if (resume != null) {
            ((AlertDialog) resume.getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        StandIn.runUntil(() -> app.peekNextStartedActivity() != null, 30000);
    }

    /** Whether the next activity started is the player; activities started before it are passed over. */
    private static boolean playerStarted() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent next;
        while ((next = app.peekNextStartedActivity()) != null
                && !SimpleVideoActivity.class.getName().equals(next.getComponent().getClassName())) {
            app.getNextStartedActivity();
        }
        return next != null;
    }

    private static <T extends DialogFragment> T dialog(FragmentActivity screen, Class<T> type) {
        StandIn.runUntil(() -> dialogOrNull(screen, type) != null, 30000);
        return dialogOrNull(screen, type);
    }

    private static <T extends DialogFragment> T dialogOrNull(FragmentActivity screen, Class<T> type) {
        List<Fragment> all = new ArrayList<>(screen.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (type.isInstance(f) && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing()) {
                return type.cast(f);
            }
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    /** Taps the movie in a Home panel; returns its details screen once filled in. */
    private static ActivityController<MovieDetailsActivity> openMovie(MainActivity home, String id) {
        ListView[] list = {null};
        StandIn.runUntil(() -> (list[0] = find(home.getWindow().getDecorView(), ListView.class,
                l -> indexOf(l, id) >= 0)) != null, 30000);
        list[0].performItemClick(null, indexOf(list[0], id), 0);
        return loaded(open(null, MovieDetailsActivity.class));
    }

    /** Taps a movie of the details screen's related grid. */
    private static ActivityController<MovieDetailsActivity> openRelated(ActivityController<MovieDetailsActivity> details, String id) {
        HeaderFooterGridViewTVE grid = details.get().findViewById(R.id.details_grid);
        StandIn.runUntil(() -> indexOf(grid, id) >= 0, 10000);
        grid.performItemClick(null, indexOf(grid, id), 0);
        return loaded(open(details, MovieDetailsActivity.class));
    }

    private static ActivityController<MovieDetailsActivity> loaded(ActivityController<MovieDetailsActivity> details) {
        StandIn.runUntil(() -> details.get().findViewById(R.id.details_progress_indicator).getVisibility() == View.GONE, 10000);
        return details;
    }

    /** My Recordings in the drawer, then the first recording's details. */
    private static ActivityController<ProgramDetailsActivity> openRecording(MainActivity home) {
        ExpandableListView menu = home.findViewById(R.id.nav_list);
        String title = translation(R.string.menu_recordings);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            View item = menu.getExpandableListAdapter().getGroupView(i, false, null, menu);
            if (title.equals(((TextView) item.findViewById(R.id.navitem_text)).getText().toString())) {
                menu.performItemClick(item, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
            }
        }
        AdapterView<?>[] list = {null};
        StandIn.runUntil(() -> (list[0] = home.findViewById(R.id.absListView)) != null && list[0].getAdapter() != null
                && list[0].getAdapter().getCount() > 0, 30000);
        list[0].performItemClick(null, 0, 0);
        ActivityController<ProgramDetailsActivity> details = open(null, ProgramDetailsActivity.class);
        StandIn.runUntil(() -> details.get().findViewById(R.id.buttonReminder) != null
                && details.get().findViewById(R.id.buttonReminder).getVisibility() == View.VISIBLE
                && details.get().findViewById(R.id.progress).getVisibility() != View.VISIBLE, 30000);
        return details;
    }

    private static int indexOf(AdapterView<?> list, String id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof OrcaAsset && id.equals(((OrcaAsset) item).getExternalId())) {
                return i;
            }
        }
        return -1;
    }

    private static <T extends View> T find(View view, Class<T> type, Predicate<T> which) {
        for (T found : StandIn.views(view, type, new ArrayList<>())) {
            if (which.test(found)) {
                return found;
            }
        }
        return null;
    }

}
