package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.idle;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.openMenu;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.titles;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import hu.sydator.commons.net.RestClient;
import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.UserManager;

@RunWith(RobolectricTestRunner.class)
public class MyListsJobsTest {

    /** The id EditModeAdapter gives the remove button it adds to each item. */
    private static final int REMOVE_BUTTON = 714;

    private MainActivity main;

    @After
    public void signOut() {
        if (main != null) {
            BrowseUi.signOut(main);
        }
    }

    private static boolean showsText(View root, String text) {
        return StandIn.views(root, TextView.class, new ArrayList<>()).stream()
                .anyMatch(view -> text.equals(view.getText().toString()));
    }

    /** Taps an item of a listing; the details screen it opens is returned once it shows the title. */
    private static <T extends Activity> T openFromListing(MainActivity main, String group, String child, String item,
            Class<T> type, String title) {
        GridView grid = openMenu(main, group, child).getView().findViewById(R.id.grid_listing);
        StandIn.runUntil(() -> titles(grid, R.id.textViewTitle).contains(item), 30000);
        BrowseUi.tap(grid, R.id.textViewTitle, item);
        T details = StandIn.next(main, type, 5000);
        StandIn.runUntil(() -> showsText(details.getWindow().getDecorView(), title), 30000);
        return details;
    }

    /** Opens a channel's row in On Now and marks the channel as a favourite with its star. */
    private static void favouriteChannel(MainActivity main, String channel) {
        Fragment onNow = openMenu(main, "Acum la TV", null);
        ExpandableListView channels = onNow.getView().findViewById(R.id.now_listing);
        // the star does nothing until the household's favourites have arrived
        StandIn.runUntil(() -> channels.getExpandableListAdapter() != null && channels.getExpandableListAdapter().getGroupCount() > 0
                && ReflectionHelpers.getField(onNow, "mFavoriteChannels") != null, 30000);
        for (int g = 0; g < channels.getExpandableListAdapter().getGroupCount(); g++) {
            View row = channels.getExpandableListAdapter().getGroupView(g, false, null, channels);
            if (channel.equals(((TextView) row.findViewById(R.id.now_channel_title)).getText().toString())) {
                channels.performItemClick(row, channels.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                idle();
                View star = channels.getExpandableListAdapter().getGroupView(g, true, null, channels).findViewById(R.id.now_btn_favorite);
                star.performClick();
                StandIn.runUntil(star::isSelected, 30000);
                return;
            }
        }
        throw new AssertionError("no channel " + channel);
    }

    /** Marks the item of a details screen as a favourite with its button. */
    private static void favourite(Activity details) {
        View button = details.findViewById(R.id.btn_favorite);
        button.performClick();
        StandIn.runUntil(button::isSelected, 30000);
    }

    /** The grid of a favourites section, found by its header's title. */
    private static GridView section(Fragment favourites, String title) {
        ViewGroup sections = (ViewGroup) favourites.getView();
        for (int i = 0; i + 1 < sections.getChildCount(); i += 2) {
            if (title.equals(((TextView) sections.getChildAt(i).findViewById(R.id.section_header_title)).getText().toString())) {
                return sections.getChildAt(i + 1).findViewById(R.id.section_listing);
            }
        }
        throw new AssertionError("no section " + title);
    }

    private static View header(Fragment favourites, String title) {
        ViewGroup sections = (ViewGroup) favourites.getView();
        return sections.getChildAt(sections.indexOfChild((View) section(favourites, title).getParent()) - 1);
    }

    /** Removes the item with the given text from a section in edit mode, then leaves edit mode. */
    private static void remove(Fragment favourites, String section, int textId, String item) {
        View header = header(favourites, section);
        GridView grid = section(favourites, section);
        StandIn.runUntil(() -> titles(grid, textId).contains(item), 30000);
        header.performClick();
        header.findViewById(R.id.section_header_edit_btn).performClick();
        int position = titles(grid, textId).indexOf(item);
        grid.getAdapter().getView(position, null, grid).findViewById(REMOVE_BUTTON).performClick();
        StandIn.runUntil(() -> !titles(grid, textId).contains(item), 30000);
        header.findViewById(R.id.section_header_done_btn).performClick();
    }

    /** A movie, a show and a channel marked on their screens are listed, open, and go. */
    @Test
    public void favouritesListOpenAndRemoveMoviesShowsAndChannels() {
        main = BrowseUi.signIn(StandIn.launch());
        favourite(openFromListing(main, "Filme", "Clasice", "Clasic 02", MovieDetailsActivity.class, "Clasic 02"));
        favourite(openFromListing(main, "Seriale", "Seriale", "Aventurile lui Pix - Sezonul 1", ShowDetailsActivity.class, "Primul zbor"));
        favouriteChannel(main, "Kido");

        Fragment favourites = openMenu(main, "Favorite", null);
        GridView movies = section(favourites, "Filme");
        GridView shows = section(favourites, "Seriale TV");
        GridView channels = section(favourites, "Canale");
        StandIn.runUntil(() -> titles(movies, R.id.textViewTitle).contains("Clasic 02")
                && titles(shows, R.id.textViewTitle).contains("Aventurile lui Pix Sezonul 1")
                && titles(channels, R.id.title).contains("Kido"), 30000);

        BrowseUi.tap(movies, R.id.textViewTitle, "Clasic 02");
        assertEquals("CLS_02", shadowOf(main).getNextStartedActivity().getStringExtra("assetId"));
        BrowseUi.tap(shows, R.id.textViewTitle, "Aventurile lui Pix Sezonul 1");
        assertEquals(ShowDetailsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        BrowseUi.tap(channels, R.id.title, "Kido");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof OnNowFragment);
        main.onBackPressed();
        idle();
        favourites = BrowseUi.shown(main, FavoritesFragment.class);

        remove(favourites, "Filme", R.id.textViewTitle, "Clasic 02");
        remove(favourites, "Seriale TV", R.id.textViewTitle, "Aventurile lui Pix Sezonul 1");
        remove(favourites, "Canale", R.id.title, "Kido");
    }

    /**
     * Favorites without a Compass session say that favourites are not available. A sign-in
     * whose household has no usable Compass profile ends any Compass session (an earlier sign-out
     * keeps it) and leaves the user signed out; Favorites is then opened the way MainActivity opens
     * a section.
     */
    @Test
    public void favouritesWithoutASessionShowTheirToast() {
        MainActivity home = StandIn.launch();
        home.findViewById(R.id.btn_signin).performClick();
        idle();
        BrowseUi.submit(BrowseUi.shown(home, SigninDialog.class), "elena.marin", "Sud-2024");
        StandIn.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
        main = StandIn.next(home, MainActivity.class, 5000);
        assertFalse(UserManager.getInstance(main).isUserLoggedIn());

        MainActivity.startNewInstance(main, "Favorites", "Favorite", null);
        MainActivity favourites = StandIn.next(main, MainActivity.class, 5000);
        StandIn.runUntil(() -> "Favoritele nu sunt disponibile pentru contul tău.".equals(ShadowToast.getTextOfLatestToast()), 30000);
        assertTrue(favourites.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer) instanceof FavoritesFragment);
    }

    /** The household's rentals, without those above its parental level; a tap opens one. */
    @Test
    public void rentalsListTheRentedMoviesWithinTheParentalLevel() {
        StandIn.server().grantRental("HH-1001", "CLS_04");
        StandIn.server().grantRental("HH-1001", "CLS_40");
        main = BrowseUi.signIn(StandIn.launch());
        GridView grid = openMenu(main, "Închirierile mele", null).getView().findViewById(R.id.grid_listing);
        StandIn.runUntil(() -> titles(grid, R.id.textViewTitle).contains("Clasic 04"), 30000);
        assertFalse(titles(grid, R.id.textViewTitle).contains("Clasic 40"));

        BrowseUi.tap(grid, R.id.textViewTitle, "Clasic 04");
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("CLS_04", details.getStringExtra("assetId"));
    }

    /** A household without rentals gets the empty text. */
    @Test
    public void noRentalsShowsTheEmptyText() {
        main = BrowseUi.signIn(StandIn.launch(), "mihai.ionescu", "Prepaid-77");
        TextView empty = openMenu(main, "Închirierile mele", null).getView().findViewById(R.id.text_empty_listing);
        StandIn.runUntil(() -> empty.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Nu ai închirieri.", empty.getText().toString());
    }

    /** Signed out, My Rentals shows its toast and no loading indicator; it is opened the way MainActivity opens a section. */
    @Test
    public void rentalsSignedOutShowTheToastWithoutASpinner() {
        MainActivity home = StandIn.launch();
        MainActivity.startNewInstance(home, "My Rentals", "Închirierile mele", null);
        main = StandIn.next(home, MainActivity.class, 5000);
        StandIn.runUntil(() -> main.getString(R.string.text_no_compass_profile).equals(ShadowToast.getTextOfLatestToast()), 30000);
        idle();
        assertEquals(View.GONE, main.findViewById(R.id.listing_movie_progress_indicator).getVisibility());
    }

    /** In edit mode two favourite channels are removed one right after the other; both leave the list. */
    @Test
    public void twoChannelsRemovedInQuickSuccessionBothLeave() throws InterruptedException {
        main = BrowseUi.signIn(StandIn.launch());
        favouriteChannel(main, "Nord TV");
        favouriteChannel(main, "Știri 24");
        Fragment favourites = openMenu(main, "Favorite", null);
        View header = header(favourites, "Canale");
        GridView channels = section(favourites, "Canale");
        StandIn.runUntil(() -> titles(channels, R.id.title).containsAll(List.of("Nord TV", "Știri 24")), 30000);
        List<String> before = titles(channels, R.id.title);
        header.performClick();
        header.findViewById(R.id.section_header_edit_btn).performClick();

        // the first reply comes back, but the screen has not handled it when the second is tapped
        ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(RestClient.class, "executor");
        long done = requests.getCompletedTaskCount();
        channels.getAdapter().getView(0, null, channels).findViewById(REMOVE_BUTTON).performClick();
        while (requests.getCompletedTaskCount() == done || requests.getActiveCount() > 0) {
            Thread.sleep(10);
        }
        channels.getAdapter().getView(1, null, channels).findViewById(REMOVE_BUTTON).performClick();
        StandIn.settle(30000);
        assertEquals(List.of(), titles(channels, R.id.title));

        // the second request sent the list as it was before the first reply, so the server still has the first one
        header.findViewById(R.id.section_header_done_btn).performClick();
        remove(openMenu(main, "Favorite", null), "Canale", R.id.title, before.get(0));
    }
}
