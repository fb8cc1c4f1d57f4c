package tv.accedo.tve.viaccessorca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.widget.ShareDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.fragment.dialog.ParentalDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridViewTVE;

/**
 * Movie and show details, watching a movie with its checks, favourites and share, each run from
 * the app's start against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsJobsTest {

    /**
     * Household that the watch tests grant a rental or a subscription to before pressing the watch
     * button.
     */
    private static final String HOUSEHOLD = "HH-1001";

    private MainActivity main;

    @Before
    public void launch() {
        // A finger on the screen: lists then select nothing, so the favourite button's selected
        // state is its own.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = StandIn.launch();
        // The home panels fill in asynchronously, and homeItem stays null until some list's
        // adapter holds the id. Waiting for both a season and a movie means the tests' open calls
        // find their items.
        StandIn.runUntil(() -> homeItem("CASA_S1") != null && homeItem("MOV_0010") != null, 30000);
    }

    /**
     * Also called in the middle of a test. It logs out only when a user is signed in, so a second
     * call does nothing. The one-element array lets the callback lambda report completion.
     */
    @After
    public void signOut() {
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        if (users.isUserLoggedIn()) {
            boolean[] done = new boolean[1];
            users.logOut(v -> done[0] = true);
            StandIn.runUntil(() -> done[0], 30000);
        }
    }

    @After
    public void leaveTouchMode() {
        // Undoes the touch mode that launch turned on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    @Test
    public void movieDetailsShowTheMovie() {
        MovieDetailsActivity details = openMovie("MOV_0010");

        assertEquals("Marea liniștită", text(details, R.id.title));
        assertEquals("Dramă despre un far și paznicul lui.", text(details, R.id.description));
        assertEquals("12+ | 109 min | 2024 | Dramă", text(details, R.id.content_rating));
        assertEquals(View.VISIBLE, details.findViewById(R.id.btn_trailer).getVisibility());
        // The related grid's header turns visible only once the related titles have loaded, so the
        // ids are read after that.
        StandIn.runUntil(() -> details.findViewById(R.id.list_header).getVisibility() == View.VISIBLE, 10000);
        assertEquals(List.of("MOV_0001", "MOV_0007"), gridIds(details));
        // rated 8.2 out of 10: four stars and a part
        assertEquals(4.1f, ((RatingBar) openRelated(details, "MOV_0001").findViewById(R.id.rating)).getRating(), 0.01f);
    }

    @Test
    public void failedFetchShowsTheErrorAndCloses() {
        // As a link to a title the server no longer has (a favourite, a rental, a banner) opens it.
        MovieDetailsActivity.startIntent(main, "MOV_0404");
        MovieDetailsActivity details = started(MovieDetailsActivity.class);

        // The fetch fails in the background, and the screen finishes itself and then shows the
        // error toast.
        StandIn.runUntil(details::isFinishing, 10000);
        assertEquals(details.getString(R.string.moviedetails_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void watchingSignedOutAsksForSignInAndUnpaidIsRefused() {
        MovieDetailsActivity details = openMovie("MOV_0008");
        details.findViewById(R.id.btn_watch).performClick();
        // Pressing watch while signed out opens the sign-in dialog; signIn completes it, and the
        // watch check then continues with the server.
        signIn(details);

        // The refusal names the title's security groups.
        String expected = String.format(translation(R.string.not_rented_postpaid_svod), "SG_KIDS");
        // Polls both that an alert exists and that its message matches, since earlier alerts may
        // still be the latest until the reply arrives.
        StandIn.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && expected.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()), 20000);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("Căpitanul Bruma", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // nextStarted idles, then drains the queue; null means no player intent was ever queued.
        assertNull(nextStarted(SimpleVideoActivity.class));
    }

    @Test
    public void aRentalTicketPassesTheParentalCheckAndOpensThePlayer() {
        // The grant has to exist before the screen opens so that the watch check finds the rental.
        StandIn.server().grantRental(HOUSEHOLD, "MOV_0004");
        MovieDetailsActivity details = openMovie("MOV_0004");
        details.findViewById(R.id.btn_watch).performClick();
        signIn(details);

        // Rated 15, above the household's level 12: the parental PIN is asked for first.
        ParentalDialog pin = await(() -> fragment(details, ParentalDialog.class));
        ((EditText) pin.getView().findViewById(R.id.parental_pin)).setText("1234");
        pin.getView().findViewById(R.id.btn_parental_confirm).performClick();

        SimpleVideoActivity player = started(SimpleVideoActivity.class);
        // The expected address joins the base URL directly to "stream/...", so the base URL must
        // end with a slash.
        assertEquals(StandIn.server().getBaseUrl() + "stream/vod/MOV_0004.m3u8", player.getIntent().getStringExtra("videoUrl"));
        assertEquals("MOV_0004", player.getIntent().getStringExtra("videoExternalId"));
    }

    @Test
    public void aSubscriptionOrdersTheVideoAndOpensThePlayer() {
        StandIn.server().grantSubscription(HOUSEHOLD, "SG_CINEMA");
        // MOV_0007 is reached through MOV_0010's related grid rather than from home.
        MovieDetailsActivity details = openRelated(openMovie("MOV_0010"), "MOV_0007");
        details.findViewById(R.id.btn_watch).performClick();
        signIn(details);

        // No parental dialog is handled here; the player intent must follow the sign-in directly.
        SimpleVideoActivity player = started(SimpleVideoActivity.class);
        assertEquals(StandIn.server().getBaseUrl() + "stream/vod/MOV_0007.m3u8", player.getIntent().getStringExtra("videoUrl"));
    }

    @Test
    public void theTrailerPlaysOrIsNotAvailable() {
        MovieDetailsActivity details = openMovie("MOV_0010");
        details.findViewById(R.id.btn_trailer).performClick();

        SimpleVideoActivity player = started(SimpleVideoActivity.class);
        assertEquals(StandIn.server().getBaseUrl() + "stream/trailer/MOV_0010.m3u8", player.getIntent().getStringExtra("videoUrl"));
        assertEquals("Trailer", player.getIntent().getStringExtra("videoType"));

        // Without a trailer the button is hidden; its handler still asks for one.
        MovieDetailsActivity noTrailer = openRelated(details, "MOV_0007");
        // INVISIBLE rather than GONE keeps the button's space, and performClick still runs its
        // handler.
        assertEquals(View.INVISIBLE, noTrailer.findViewById(R.id.btn_trailer).getVisibility());
        noTrailer.findViewById(R.id.btn_trailer).performClick();
        String notAvailable = noTrailer.getString(R.string.trailer_not_available);
        StandIn.runUntil(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void aMovieFavouriteIsAddedAndRemoved() {
        MovieDetailsActivity details = openMovie("MOV_0008");
        View favourite = details.findViewById(R.id.btn_favorite);
        // The first click, made while signed out, only opens the sign-in dialog; addsAndRemoves
        // makes the two clicks that count.
        favourite.performClick();
        signIn(details);

        addsAndRemoves(favourite, details, "Căpitanul Bruma");
    }

    @Test
    public void signingInFromDetailsRefreshesTheFavourite() {
        // The first pass leaves MOV_0004 as a favourite of the account and then signs out. The
        // second screen, opened signed out, shows it unselected. Signing in from that screen must
        // then mark it selected with no further click, and the next click removes it so the
        // account ends without it.
        MovieDetailsActivity first = openMovie("MOV_0004");
        first.findViewById(R.id.btn_favorite).performClick();
        signIn(first);
        first.findViewById(R.id.btn_favorite).performClick();
        StandIn.runUntil(first.findViewById(R.id.btn_favorite)::isSelected, 10000);
        signOut();

        MovieDetailsActivity details = openMovie("MOV_0004");
        View favourite = details.findViewById(R.id.btn_favorite);
        assertFalse(favourite.isSelected());
        favourite.performClick();
        signIn(details);
        StandIn.runUntil(favourite::isSelected, 10000);

        favourite.performClick();
        StandIn.runUntil(() -> !favourite.isSelected(), 10000);
    }

    @Test
    public void theSubscriptionBoxListsTheVisibleServices() {
        MovieDetailsActivity kids = openMovie("MOV_0008");
        ViewGroup box = kids.findViewById(R.id.linSubscriptions);
        assertEquals(View.VISIBLE, kids.findViewById(R.id.relativeSubscriptions).getVisibility());
        // Exactly one visible service is listed for MOV_0008.
        assertEquals(1, box.getChildCount());
        assertEquals("Kids Club", text(box, R.id.txtSubscriptionname));

        // The rental service is not shown on SVOD pages.
        MovieDetailsActivity rental = openMovie("MOV_0010");
        assertEquals(View.GONE, rental.findViewById(R.id.relativeSubscriptions).getVisibility());
    }

    @Test
    public void seasonDetailsListTheEpisodes() {
        ShowDetailsActivity show = openSeason("CASA_S1");

        assertEquals("Casa de pe deal Sezonul 1", text(show, R.id.title));
        // Episodes load after the season itself, so the test waits for all three before comparing
        // titles in order.
        StandIn.runUntil(() -> gridTitles(show).size() == 3, 10000);
        assertEquals(List.of("Mutarea", "Vecinii", "Furtuna"), gridTitles(show));
        assertEquals("12+ | Dramă", text(show, R.id.content_rating));
    }

    @Test
    public void aTapOnAnEpisodesImageOpensItsDetails() {
        ShowDetailsActivity show = openSeason("CASA_S2");
        StandIn.runUntil(() -> gridTitles(show).size() == 3, 10000);
        // Position 1 is the second episode, so the opened details must carry CASA_S2_E2.
        tapGridImage(show, 1);

        MovieDetailsActivity episode = started(MovieDetailsActivity.class);
        assertEquals("CASA_S2_E2", episode.getIntent().getStringExtra("assetId"));
        // The intent carries the id at once, but the title appears only after the episode's fetch.
        StandIn.runUntil(() -> "Scrisoarea".equals(text(episode, R.id.title)), 10000);
    }

    @Test
    public void aShowFavouriteIsAddedAndRemoved() {
        ShowDetailsActivity show = openSeason("PIX_S1");
        View favourite = show.findViewById(R.id.btn_favorite);
        favourite.performClick();
        signIn(show);

        addsAndRemoves(favourite, show, "Aventurile lui Pix Sezonul 1");
    }

    @Test
    public void sharingAMovieOrAnEpisodeFillsTheConfiguredAddress() {
        // The share buttons are hidden; their handlers are what is run here.
        MovieDetailsActivity movie = openMovie("MOV_0010");
        assertEquals(View.GONE, movie.findViewById(R.id.btn_share).getVisibility());
        movie.findViewById(R.id.btn_share).performClick();
        // Movies and episodes both put their object under the key video:movie.
        ShareOpenGraphObject shared = sharedObject("video:movie");
        assertEquals(StandIn.server().getBaseUrl() + "share/movie/MOV_0010", shared.getString("og:url"));
        assertEquals("Marea liniștită", shared.getString("og:title"));
        // No account is signed in to the sharing stand-in: the share fails with its message.
        String notAvailable = translation(R.string.not_available);
        StandIn.runUntil(() -> notAvailable.equals(ShadowToast.getTextOfLatestToast()), 10000);

        ShowDetailsActivity show = openSeason("CASA_S1");
        StandIn.runUntil(() -> gridTitles(show).size() == 3, 10000);
        // Clicking the first episode item as a whole, rather than tapping its image, also opens
        // its details.
        clickGridItem(show, 0);
        MovieDetailsActivity episode = started(MovieDetailsActivity.class);
        StandIn.runUntil(() -> "Mutarea".equals(text(episode, R.id.title)), 10000);
        episode.findViewById(R.id.btn_share).performClick();
        assertEquals(StandIn.server().getBaseUrl() + "share/episode/CASA_S1_E1",
                sharedObject("video:movie").getString("og:url"));
    }

    @Test
    public void sharingAChannelFillsTheConfiguredAddress() {
        // Opens the On Now screen through the main activity's menu action.
        main.triggerMenuAction("On Now", "On Now", null, null);
        // The expanded channel's row, the only one with a favourite button.
        View row = await(() -> StandIn.views(main.getWindow().getDecorView(), View.class, new ArrayList<>()).stream()
                .filter(v -> v.getId() == R.id.now_btn_favorite && v.isShown()).map(v -> (View) v.getParent())
                .findFirst().orElse(null));
        assertEquals(View.GONE, row.findViewById(R.id.now_btn_share).getVisibility());
        row.findViewById(R.id.now_btn_share).performClick();

        // Channels use the key video:other, and their address ends with the channel number and a
        // slash.
        ShareOpenGraphObject shared = sharedObject("video:other");
        assertEquals(StandIn.server().getBaseUrl() + "share/channel/101/", shared.getString("og:url"));
        assertEquals("Nord TV", shared.getString("og:title"));
    }

    // ------------------------------------------------------------------ helpers

    private MovieDetailsActivity openMovie(String id) {
        return open(id, MovieDetailsActivity.class);
    }

    private ShowDetailsActivity openSeason(String id) {
        return open(id, ShowDetailsActivity.class);
    }

    /** Taps the item of a home panel and waits for the details screen it opens to fill in. */
    private <T extends AbstractDetailsActivity> T open(String id, Class<T> type) {
        // Precondition: homeItem found a list holding the id; otherwise list is null and the
        // search fails.
        ListView list = homeItem(id);
        // Linear search for the adapter position whose asset carries the id.
        int position = 0;
        while (!id.equals(((OrcaAsset) list.getAdapter().getItem(position)).getExternalId())) {
            position++;
        }
        // The child index is taken as the adapter position, which holds only while the list is not
        // scrolled.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        T details = started(type);
        // The progress indicator turning GONE marks the details as filled in.
        StandIn.runUntil(() -> details.findViewById(R.id.details_progress_indicator).getVisibility() == View.GONE, 10000);
        return details;
    }

    /** Taps a movie of the details screen's related grid. */
    private MovieDetailsActivity openRelated(MovieDetailsActivity details, String id) {
        // Related titles load after the details, so the test waits for the id before clicking it.
        StandIn.runUntil(() -> gridIds(details).contains(id), 10000);
        clickGridItem(details, gridIds(details).indexOf(id));
        MovieDetailsActivity related = started(MovieDetailsActivity.class);
        StandIn.runUntil(() -> related.findViewById(R.id.details_progress_indicator).getVisibility() == View.GONE, 10000);
        return related;
    }

    /**
     * Returns the first ListView under the window whose adapter holds an OrcaAsset with the id. A
     * null adapter is skipped because panels may still be building.
     */
    private ListView homeItem(String id) {
        for (ListView list : StandIn.views(main.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof OrcaAsset && id.equals(((OrcaAsset) item).getExternalId())) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Item position in the caller's adapter (headers not counted), tapped as a whole. */
    private static void clickGridItem(Activity details, int position) {
        HeaderFooterGridViewTVE grid = details.findViewById(R.id.details_grid);
        // Each header fills a whole row, so headers take headers × columns grid positions. For
        // example, one header in two columns puts item 1 at grid position 3, and the child index
        // then subtracts the first visible position.
        int first = grid.getHeaderViewCount() * grid.getNumColumns();
        grid.performItemClick(grid.getChildAt(first + position - grid.getFirstVisiblePosition()), first + position, 0);
    }

    /** A finger's tap on the image of the item at the caller's adapter position. */
    private static void tapGridImage(Activity details, int position) {
        HeaderFooterGridViewTVE grid = details.findViewById(R.id.details_grid);
        // Uses the same offset as clickGridItem to reach the item's child view.
        View item = grid.getChildAt(grid.getHeaderViewCount() * grid.getNumColumns() + position - grid.getFirstVisiblePosition());
        View image = item.findViewById(R.id.thumbnail);
        // The tap point is the thumbnail's centre in grid coordinates: the item's offset in the
        // grid plus the image's offset within its parent.
        float x = item.getLeft() + image.getLeft() + image.getWidth() / 2f;
        float y = item.getTop() + image.getTop() + image.getHeight() / 2f;
        // DOWN at time 0 and UP at 10 ms form a short tap that the grid reads as a click, not a
        // long press.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // the grid clicks once the item's pressed state has shown
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getPressedStateDuration()));
    }

    /**
     * Items that are not OrcaAssets are skipped, so the ids follow the order of assets in the
     * adapter.
     */
    private static List<String> gridIds(Activity details) {
        List<String> ids = new ArrayList<>();
        AdapterView<?> grid = details.findViewById(R.id.details_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof OrcaAsset) {
                ids.add(((OrcaAsset) grid.getAdapter().getItem(i)).getExternalId());
            }
        }
        return ids;
    }

    private static List<String> gridTitles(Activity details) {
        List<String> titles = new ArrayList<>();
        AdapterView<?> grid = details.findViewById(R.id.details_grid);
        // Unlike gridIds, this tolerates a null adapter, so it can be polled before the grid gets
        // one.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) instanceof OrcaAsset) {
                titles.add(((OrcaAsset) grid.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** Taps the favourite button twice: the title is added, then removed, each with its popup. */
    private static void addsAndRemoves(View favourite, Activity screen, String title) {
        favourite.performClick();
        // The selected state changes only after the server confirms, so each click is followed by
        // a wait before its popup is read.
        StandIn.runUntil(favourite::isSelected, 10000);
        assertEquals(String.format(translation(R.string.added_to_favourites), title), popup(screen));
        favourite.performClick();
        StandIn.runUntil(() -> !favourite.isSelected(), 10000);
        assertEquals(String.format(translation(R.string.removed_from_favourites), title), popup(screen));
    }

    /** Signs in as ana.popescu in the sign-in dialog the screen has opened, and waits for it. */
    private static void signIn(FragmentActivity screen) {
        // Runs the pending work of the click so the sign-in dialog's view exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        SigninDialog dialog = fragment(screen, SigninDialog.class);
        assertNotNull("the sign-in dialog", dialog);
        ((EditText) dialog.getView().findViewById(R.id.input_username)).setText("ana.popescu");
        ((EditText) dialog.getView().findViewById(R.id.input_password)).setText("Nord-2024");
        dialog.getView().findViewById(R.id.btn_signin).performClick();
        UserManager users = UserManager.getInstance(screen);
        // Both sign-in states must turn true; waiting for only one can leave later requests
        // running as signed out.
        StandIn.runUntil(() -> users.isUserLoggedIn() && users.isUserCompassLoggedIn(), 30000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the first fragment of that type whose view exists, or null, so await can poll it.
     */
    private static <T extends Fragment> T fragment(FragmentActivity screen, Class<T> type) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The next activity of that type the app started (others, like Home after sign-in, are skipped), created. */
    private static <T extends Activity> T started(Class<T> type) {
        Intent[] found = new Intent[1];
        // Waits up to 10 s for an intent of that type to be queued, then builds that activity
        // through create and resume.
        StandIn.runUntil(() -> (found[0] = nextIntent(type)) != null, 10000);
        return Robolectric.buildActivity(type, found[0]).setup().get();
    }

    /**
     * Polls the supplier until it yields a non-null value and returns that value; the holder array
     * keeps what the lambda last read.
     */
    private static <T> T await(java.util.function.Supplier<T> value) {
        Object[] found = new Object[1];
        StandIn.runUntil(() -> (found[0] = value.get()) != null, 10000);
        @SuppressWarnings("unchecked")
        T result = (T) found[0];
        return result;
    }

    private static Intent nextStarted(Class<? extends Activity> type) {
        // Runs the click's pending work so that any start it triggers is queued before the check.
        shadowOf(Looper.getMainLooper()).idle();
        return nextIntent(type);
    }

    /**
     * Each intent polled here is removed from the queue, so non-matching ones, such as Home after
     * sign-in, are gone for later calls too.
     */
    private static Intent nextIntent(Class<? extends Activity> type) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    private static ShareOpenGraphObject sharedObject(String key) {
        ShareOpenGraphContent content = ShareDialog.getLastSharedContent();
        // Every share asserts the same action type before the object is read under the given key.
        assertEquals("video.wants_to_watch", content.getAction().getActionType());
        return content.getAction().getObject(key);
    }

    private static String popup(Activity screen) {
        ViewGroup popup = screen.findViewById(R.id.activityPopup);
        // The popup must be showing, and its first child holds the message.
        assertEquals(View.VISIBLE, popup.getVisibility());
        return ((TextView) popup.getChildAt(0)).getText().toString();
    }

    private static String translation(int id) {
        // Texts are compared with the app's configured translations rather than resource strings,
        // since the app formats its dialogs and popups from these.
        return ConfigurationsManager.getInstance(RuntimeEnvironment.getApplication()).getTranslation(id);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

}
