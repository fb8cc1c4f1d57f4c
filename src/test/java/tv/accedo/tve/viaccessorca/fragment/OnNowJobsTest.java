package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastSession;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.telvinex.OSMPPlayer.VOOSMPType.VO_OSMP_STATE;
import com.telvinex.accedo.VOPlayerView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.PlayerJobsTest;
import tv.accedo.tve.viaccessorca.adapter.ChannelAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.ParentalDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.Channel;

/**
 * Live TV, On Now: the channel list with now and next, playing a channel and each refusal of
 * the checks before it, full screen and the audio track, a favourite channel, the viewing session
 * closed on leaving, and the channel handed to a Cast device.
 */
@RunWith(RobolectricTestRunner.class)
public class OnNowJobsTest {

    private MainActivity main;
    private MainActivity onNow;
    private Integer parentalLevelToRestore;
    /** Requests the server had received before the test. */
    private int before;

    @Before
    public void mark() {
        before = StandIn.server().received().size();
    }

    @After
    public void leave() {
        // Back from On Now, so its screen stops playing and stops listening to the sign-in
        if (onNow != null && onNow.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof OnNowFragment) {
            onNow.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        PlayerJobsTest.castSessions().endCurrentSession(true);
        StandIn.server().failRequests(null);
        StandIn.server().answerRequests(null, 0, null);
        if (parentalLevelToRestore != null) {
            UserManager users = UserManager.getInstance(main);
            users.saveParentalRatingLevel(main, parentalLevelToRestore);
            StandIn.runUntil(() -> parentalLevelToRestore.equals(users.getParentalRatingLevel()), 10000);
        }
        SignInJobsTest.signOut(main);
    }

    @Test
    public void aRequestedChannelOpensExpandedWithNowAndNextAndPlays() throws IOException {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        onNow = watchFromHome(main, "CH_STIRI24");
        VOPlayerView player = playing(onNow);

        // the household's channels, the requested one expanded and flagged as the one on now
        ExpandableListView list = onNow.findViewById(R.id.now_listing);
        assertEquals(List.of("CH_NORD", "CH_STIRI24", "CH_SPORT", "CH_KIDO"), channelIds(list));
        assertFalse(list.isGroupExpanded(0));
        assertTrue(list.isGroupExpanded(1));
        View row = groupView(list, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.on_now_flag).getVisibility());
        // now and next are the first two programmes of the channel's listing
        List<String> listing = programmes(request("GetProgramList", "channel_external_id", "CH_STIRI24"));
        View child = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0))
                - list.getFirstVisiblePosition());
        assertEquals(listing.get(0), text(child, R.id.now_channel_list_current_program_title));
        assertEquals(listing.size() > 1 ? listing.get(1) : translation(R.string.text_empty_program),
                text(child, R.id.now_channel_list_next_program_title));
        // it plays the channel's live stream, with no overlay
        assertNotNull(request("GetLivePlayingInfo", "channel_external_id", "CH_STIRI24"));
        assertEquals(View.GONE, onNow.findViewById(R.id.player_error).getVisibility());

        // opening another channel collapses the first and fetches its listing
        list.performItemClick(groupView(list, 3), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);
        StandIn.runUntil(() -> request("GetProgramList", "channel_external_id", "CH_KIDO") != null, 10000);
        assertTrue(list.isGroupExpanded(3));
        assertFalse(list.isGroupExpanded(1));

        // leaving On Now closes the channel's viewing session
        onNow.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.runUntil(() -> request("CloseViewingSessions", "channel_id", "102") != null, 10000);
    }

    @Test
    public void aFailedChannelFetchShowsItsOverlayText() {
        // from the sign-in on, which drops the channels kept in memory, the server fails the list
        StandIn.server().failRequests("GetChannelList");
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        onNow = main;
        openMenu(main, R.string.menu_onnow);

        assertOverlay(main, translation(R.string.cannot_get_channel_listing_at_this_time));
    }

    @Test
    public void signedOutTheChannelIsRefusedWithTheLoginText() {
        main = StandIn.launch();
        onNow = main;
        ShadowLog.clear();
        openMenu(main, R.string.menu_onnow);

        assertOverlay(main, translation(R.string.login_required));
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED, ((VOPlayerView) main.findViewById(R.id.voPlayerView)).getPlayerState());
        // the refusal reaches the player analytics
        assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").stream()
                .anyMatch(hit -> hit.msg.contains("category=PlayerCtrl action=Error") && hit.msg.contains("cd1=LIVE cd3=CH_NORD")));
    }

    /** The user watches a channel whose listing has no programme left and sees the no-programme-data text. */
    @Test
    public void aChannelWithAnEmptyListingIsRefusedWithTheNoProgrammeText() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        onNow = watchFromHome(main, "CH_STIRI24");
        playing(onNow);

        StandIn.server().answerRequests("GetProgramList", 200, "{\"response\":[]}");
        watch(onNow, "CH_KIDO");
        assertOverlay(onNow, translation(R.string.text_no_program_data_error));
    }

    @Test
    public void aChannelOutsideTheHouseholdPackagesIsRefused() {
        // the prepaid household has TV Online S, without Sport Arena
        main = SignInJobsTest.signIn(StandIn.launch(), "mihai.ionescu", "Prepaid-77");
        onNow = watchFromHome(main, "CH_STIRI24");
        playing(onNow);

        watch(onNow, "CH_SPORT");
        assertOverlay(onNow, translation(R.string.text_not_subscribed));
    }

    @Test
    public void aProgrammeAboveTheParentalLevelIsRefusedWithoutThePin() {
        StandIn.server().grantPackage("HH-2002", "TV_PREMIUM");
        main = SignInJobsTest.signIn(StandIn.launch(), "mihai.ionescu", "Prepaid-77");
        onNow = watchFromHome(main, "CH_STIRI24");
        playing(onNow);
        // the household's level goes down to 8: every film on Cinema Premium is above it
        UserManager users = UserManager.getInstance(main);
        parentalLevelToRestore = users.getParentalRatingLevel();
        users.saveParentalRatingLevel(main, 8);
        StandIn.runUntil(() -> Integer.valueOf(8).equals(users.getParentalRatingLevel()), 10000);

        watch(onNow, "CH_CINEMA");
        ParentalDialog[] pin = {null};
        StandIn.runUntil(() -> (pin[0] = parentalDialog(onNow)) != null, 30000);
        pin[0].getDialog().cancel();
        assertOverlay(onNow, translation(R.string.parental_not_allowed));
    }

    @Test
    public void theVideoGoesFullScreenAndChangesItsAudioTrack() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        onNow = watchFromHome(main, "CH_KIDO");
        VOPlayerView player = playing(onNow);

        // a tap on the video fills the screen, another one brings the list back
        touch(player);
        assertEquals(View.GONE, onNow.findViewById(R.id.now_listing).getVisibility());
        assertFalse(onNow.getSupportActionBar().isShowing());
        touch(player);
        assertEquals(View.VISIBLE, onNow.findViewById(R.id.now_listing).getVisibility());
        assertTrue(onNow.getSupportActionBar().isShowing());

        // the audio button lists the source's tracks; picking one plays on
        View audio = onNow.findViewById(R.id.audioSelectorButton);
        assertEquals(View.VISIBLE, audio.getVisibility());
        audio.performClick();
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_PAUSED, player.getPlayerState());
        assertEquals(2, tracks.getListView().getCount());
        shadowOf(tracks.getListView()).performItemClick(1);
        assertFalse(tracks.isShowing());
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_PLAYING, player.getPlayerState());
        audio.performClick();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(1, again.getListView().getCheckedItemPosition());
        again.cancel();
    }

    @Test
    public void aChannelIsAddedToTheFavouritesAndRemoved() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        before = StandIn.server().received().size();
        onNow = watchFromHome(main, "CH_KIDO");
        ExpandableListView list = onNow.findViewById(R.id.now_listing);
        // the star works once the screen knows the favourites it asked for
        StandIn.runUntil(() -> list.getExpandableListAdapter() != null && list.isGroupExpanded(3)
                && request("GetProfileChannelList", null, null) != null, 10000);
        long answered = System.currentTimeMillis() + 500;
        StandIn.runUntil(() -> System.currentTimeMillis() > answered, 1000);
        View favourite = groupView(list, 3).findViewById(R.id.now_btn_favorite);
        if (favourite.isSelected()) {
            // a favourite already: the user takes it off first
            favourite.performClick();
            StandIn.runUntil(() -> !favourite.isSelected(), 10000);
        }

        favourite.performClick();
        StandIn.runUntil(favourite::isSelected, 10000);
        assertEquals("CH_KIDO", request("UpdateProfileChannelList", null, null).get("channels"));
        assertEquals(String.format(translation(R.string.added_to_favourites), "Kido"), popup(onNow));
        favourite.performClick();
        StandIn.runUntil(() -> !favourite.isSelected(), 10000);
        assertEquals("", request("UpdateProfileChannelList", null, null).get("channels"));
        assertEquals(String.format(translation(R.string.removed_from_favourites), "Kido"), popup(onNow));
    }

    @Test
    public void aCastSessionPlaysTheChannelOnTheDevice() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        onNow = watchFromHome(main, "CH_STIRI24");
        VOPlayerView player = playing(onNow);

        CastSession session = new CastSession(new CastDevice("id", "model"));
        PlayerJobsTest.castSessions().startSession(session);
        assertOverlay(onNow, translation(R.string.cast_content_playing));

        // the device is registered as a terminal and plays the live stream; the phone stops
        assertNotNull(request("GetLivePlayingInfo", "serial_number", "id"));
        assertEquals(StandIn.server().getBaseUrl() + "stream/live/CH_STIRI24.m3u8", session.getRemoteMediaClient().getMediaInfo().getContentId());
        assertTrue(session.getRemoteMediaClient().isPlaying());
        assertEquals(VO_OSMP_STATE.VO_OSMP_STATE_INITIALIZED, player.getPlayerState());

        // when the session ends, the phone plays the channel again
        PlayerJobsTest.castSessions().endCurrentSession(true);
        playing(onNow);
        assertEquals(View.GONE, onNow.findViewById(R.id.player_error).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    private static String translation(int key) {
        return ConfigurationsManager.getInstance(RuntimeEnvironment.getApplication()).getTranslation(key);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Waits for the text over the video. */
    private static void assertOverlay(MainActivity screen, String expected) {
        TextView error = screen.findViewById(R.id.player_error);
        try {
            StandIn.runUntil(() -> error.getVisibility() == View.VISIBLE && expected.equals(error.getText().toString()), 30000);
        } catch (AssertionError timedOut) {
            assertEquals(expected, error.getVisibility() == View.VISIBLE ? error.getText().toString() : null);
        }
    }

    private static String popup(MainActivity screen) {
        ViewGroup popup = screen.findViewById(R.id.activityPopup);
        return ((TextView) popup.getChildAt(0)).getText().toString();
    }

    /**
     * The player, once the first channel's checks are done and it plays. The app has one player for
     * all its screens, and an earlier test's On Now screen, still listening to the sign-in, may have
     * started it first: the test waits for every check to end, lest a late one of this screen play
     * its channel over what the test does next.
     */
    private static VOPlayerView playing(MainActivity screen) {
        VOPlayerView player = screen.findViewById(R.id.voPlayerView);
        StandIn.runUntil(() -> player.getPlayerState() == VO_OSMP_STATE.VO_OSMP_STATE_PLAYING, 30000);
        StandIn.settle(30000);
        return player;
    }

    private static void touch(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The query of the last request the server received during the test to a path ending with the
     * name, with the parameter's value (any when null); null when there is none.
     */
    private Map<String, String> request(String name, String param, String value) {
        List<StandInServer.Received> received = StandIn.server().received();
        for (int i = received.size() - 1; i >= before; i--) {
            StandInServer.Received r = received.get(i);
            if (r.path.endsWith(name) && (param == null || value.equals(r.query.get(param)))) {
                return r.query;
            }
        }
        return null;
    }

    /** The titles the server lists for the same request. */
    private static List<String> programmes(Map<String, String> query) throws IOException {
        StringBuilder url = new StringBuilder(StandIn.server().getBaseUrl()).append("RTEFacade_RIGHTV/GetProgramList?");
        query.forEach((name, value) -> url.append(name).append('=').append(value).append('&'));
        List<String> titles = new ArrayList<>();
        try (InputStream in = new URL(url.toString()).openStream()) {
            JsonArray programmes = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("response");
            long now = System.currentTimeMillis();
            programmes.forEach(p -> {
                if (Long.parseLong(p.getAsJsonObject().get("endDate").getAsString()) >= now) {
                    titles.add(p.getAsJsonObject().get("name").getAsString());
                }
            });
        }
        return titles;
    }

    /** A drawer entry, tapped as the user does. */
    private static void openMenu(MainActivity screen, int title) {
        ExpandableListView menu = screen.findViewById(R.id.nav_list);
        String text = translation(title);
        for (int i = 0; i < menu.getExpandableListAdapter().getGroupCount(); i++) {
            View item = menu.getExpandableListAdapter().getGroupView(i, false, null, menu);
            if (text.equals(text(item, R.id.navitem_text))) {
                menu.performItemClick(item, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(i)), i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the drawer");
    }

    /** On Home, taps the channel in the recommended channels; returns the On Now screen it opens. */
    private static MainActivity watchFromHome(MainActivity home, String channelId) {
        AdapterView<?>[] panel = {null};
        StandIn.runUntil(() -> (panel[0] = channelPanel(home.getWindow().getDecorView())) != null, 30000);
        for (int i = 0; i < panel[0].getAdapter().getCount(); i++) {
            if (channelId.equals(((Channel) panel[0].getAdapter().getItem(i)).getExternalChannelId())) {
                panel[0].performItemClick(null, i, i);
                return StandIn.next(home, MainActivity.class, 5000);
            }
        }
        throw new AssertionError("no " + channelId + " on Home");
    }

    private static AdapterView<?> channelPanel(View view) {
        return StandIn.views(view, AdapterView.class, new ArrayList<>()).stream()
                .filter(list -> list.getAdapter() instanceof ChannelAdapter).findFirst().orElse(null);
    }

    private static List<String> channelIds(ExpandableListView list) {
        List<String> ids = new ArrayList<>();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ids.add(((Channel) adapter.getGroup(i)).getExternalChannelId());
        }
        return ids;
    }

    /** The row of the channel as the list shows it now, scrolled into view. */
    private static View groupView(ExpandableListView list, int group) {
        shadowOf(Looper.getMainLooper()).idle();
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
        if (flat < list.getFirstVisiblePosition() || flat > list.getLastVisiblePosition()) {
            list.setSelectedGroup(group);
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group))
                - list.getFirstVisiblePosition());
    }

    /** Opens the channel's row and taps its Watch button. */
    private static void watch(MainActivity screen, String channelId) {
        ExpandableListView list = screen.findViewById(R.id.now_listing);
        StandIn.runUntil(() -> list.getExpandableListAdapter() != null && channelIds(list).contains(channelId), 10000);
        int group = channelIds(list).indexOf(channelId);
        list.performItemClick(groupView(list, group), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)), group);
        groupView(list, group).findViewById(R.id.btn_watch_channel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ParentalDialog parentalDialog(MainActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof ParentalDialog && ((ParentalDialog) f).getDialog() != null && ((ParentalDialog) f).getDialog().isShowing()) {
                return (ParentalDialog) f;
            }
        }
        return null;
    }
}
