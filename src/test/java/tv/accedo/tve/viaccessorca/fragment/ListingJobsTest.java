/*
 * Robolectric tests of the sections opened from the drawer: paging a movie category, the empty
 * text, provider and genre filters, a provider background that arrives late, a series category, a
 * channel package and the parental PIN of an adult category. Sections are opened with
 * BrowseUi.openMenu and their grids read with titles(), polling until the expected count is there.
 * The @After hook calls answerRequests(null, 0, null) on StandIn.server(), the call the background
 * test uses to let its held request through, before signing out, so a rule set in one test does
 * not reach the next.
 */
package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.idle;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.openMenu;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.shown;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.titles;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.ParentalDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;

@RunWith(RobolectricTestRunner.class)
public class ListingJobsTest {

    private MainActivity main;

    @After
    public void signOut() {
        StandIn.server().answerRequests(null, 0, null);
        if (main != null) {
            BrowseUi.signOut(main);
        }
    }

    /**
     * Each listing fragment's view holds its grid at R.id.grid_listing.
     */
    private static GridView grid(Fragment listing) {
        return listing.getView().findViewById(R.id.grid_listing);
    }

    /** Waits until the grid holds the given number of items and returns their titles. */
    private static List<String> items(GridView grid, int count) {
        // Polls until the count matches exactly, then reads the titles again because the polled
        // list is not kept; a grid that never reaches count keeps the wait going until its limit.
        StandIn.runUntil(() -> titles(grid, R.id.textViewTitle).size() == count, 30000);
        return titles(grid, R.id.textViewTitle);
    }

    /** The tablet's filter in the action bar, once shown. */
    private static Spinner tabletFilter(MainActivity main) {
        // On a tablet the filter spinner lives in the action bar menu; the wait covers the menu
        // item being added and being made visible.
        Toolbar bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        StandIn.runUntil(() -> bar.getMenu().findItem(R.id.spinner_sorting) != null
                && bar.getMenu().findItem(R.id.spinner_sorting).isVisible(), 30000);
        return bar.getMenu().findItem(R.id.spinner_sorting).getActionView().findViewById(R.id.spinner_sort);
    }

    private static List<String> entries(Spinner spinner) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // String.valueOf turns each entry, null included, into text.
            entries.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return entries;
    }

    /** A category's movies, 35 a page; scrolling to the end loads the rest. */
    @Test
    public void categoryListingPagesOnScroll() {
        main = StandIn.launch();
        GridView grid = grid(openMenu(main, "Filme", "Clasice"));
        assertEquals("Clasic 01", items(grid, 35).get(0));

        // Selecting the last position makes the listing fetch its next page, so the grid grows
        // from 35 to 40 items.
        grid.setSelection(grid.getCount() - 1);
        idle();
        assertEquals("Clasic 40", items(grid, 40).get(39));

        // Tapping the second movie starts its details with the asset id CLS_02.
        BrowseUi.tap(grid, R.id.textViewTitle, "Clasic 02");
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("CLS_02", details.getStringExtra("assetId"));
    }

    /** A category without movies says so. */
    @Test
    public void emptyCategoryShowsItsText() {
        main = StandIn.launch();
        Fragment listing = openMenu(main, "Filme", "Romantice");
        TextView empty = listing.getView().findViewById(R.id.text_empty_listing);
        StandIn.runUntil(() -> empty.getVisibility() == View.VISIBLE, 30000);
        assertEquals("Nu există conținut în această categorie.", empty.getText().toString());
        assertEquals(0, titles(grid(listing), R.id.textViewTitle).size());
    }

    /** A provider, or "Pay Per View", replaces the grid with the matching movies. */
    @Test
    public void providerFilterReplacesTheGrid() {
        main = StandIn.launch();
        Fragment listing = openMenu(main, "Filme", "Clasice");
        GridView grid = grid(listing);
        items(grid, 35);
        // On a phone the filter spinner sits in the listing's own view.
        Spinner filter = listing.getView().findViewById(R.id.spinner_sort);
        assertEquals(List.of("Toate", "Nordic Pictures", "Balkan Film", "Pay Per View"), entries(filter));

        // Entry 1, the first provider, replaces the grid with its 20 movies and shows the banner
        // image.
        filter.setSelection(1);
        List<String> nordic = items(grid, 20);
        assertEquals(List.of("Clasic 01", "Clasic 03"), nordic.subList(0, 2));
        assertEquals(View.VISIBLE, listing.getView().findViewById(R.id.imageViewBanner).getVisibility());

        // Entry 3, Pay Per View, gives 10 movies.
        filter.setSelection(3);
        assertEquals(List.of("Clasic 04", "Clasic 08"), items(grid, 10).subList(0, 2));
    }

    /** On a tablet the action bar offers the genres of the listed movies. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletGenreFilterNarrowsTheGrid() {
        main = StandIn.launch();
        GridView grid = grid(openMenu(main, "Filme", "Acțiune"));
        assertEquals(3, items(grid, 3).size());
        Spinner genres = tabletFilter(main);
        assertEquals(List.of("Toate", "Acțiune", "Familie", "Thriller"), entries(genres));
        // Entry 2, the second genre, narrows the three movies to one.
        genres.setSelection(2);
        assertEquals(List.of("Căpitanul Bruma"), items(grid, 1));
    }

    /** On a tablet the user picks a provider and leaves at once; its background arriving after that is harmless. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void providerBackgroundArrivingAfterTheListingWasLeft() {
        main = StandIn.launch();
        Fragment listing = openMenu(main, "Filme", "Clasice");
        items(grid(listing), 35);
        Spinner providers = tabletFilter(main);
        // The listing's root view is kept so its background can be checked after the fragment has
        // been replaced.
        View left = listing.getView();

        // the provider's background is asked for, but does not come while the user is on the listing
        int before = StandIn.server().received().size();
        // The request count is taken first, so the wait looks only at requests made after the
        // provider is chosen.
        StandIn.server().answerRequests("nordic_bg.png", 0, null);
        providers.setSelection(1);
        StandIn.runUntil(() -> StandIn.server().received().subList(before, StandIn.server().received().size())
                .stream().anyMatch(r -> r.path.endsWith("nordic_bg.png")), 30000);

        // the user leaves at once; the image loader's next try brings the background afterwards
        GridView action = grid(openMenu(main, "Filme", "Acțiune"));
        // Resetting the rule lets the next request for the background through; each poll moves the
        // looper 250 ms ahead so delayed retries run, and the wait ends when the view that was
        // left has its background, after which the new listing must still show its 3 movies.
        StandIn.server().answerRequests(null, 0, null);
        StandIn.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return left.getBackground() != null;
        }, 30000);
        assertEquals(3, items(action, 3).size());
    }

    /** The seasons of a series category; a tap opens the show. */
    @Test
    public void seasonsOfASeriesCategory() {
        main = StandIn.launch();
        GridView grid = grid(openMenu(main, "Seriale", "Seriale"));
        assertEquals(List.of("Casa de pe deal - Sezonul 1", "Casa de pe deal - Sezonul 2", "Aventurile lui Pix - Sezonul 1"),
                items(grid, 3));
        BrowseUi.tap(grid, R.id.textViewTitle, "Aventurile lui Pix - Sezonul 1");
        // the season's info line names the genre of its episodes
        ShowDetailsActivity show = StandIn.next(main, ShowDetailsActivity.class, 5000);
        // The info line is read only once the progress indicator is gone, after the details have
        // loaded.
        StandIn.runUntil(() -> show.findViewById(R.id.details_progress_indicator).getVisibility() == View.GONE, 10000);
        assertEquals("AG | Familie", ((TextView) show.findViewById(R.id.content_rating)).getText().toString());
    }

    /** The channels of a package; a tap signs in first, then tunes On Now. */
    @Test
    public void channelsOfAPackage() {
        main = StandIn.launch();
        GridView grid = grid(openMenu(main, "Televiziune", "TV în direct"));
        // The package holds four channels, read at R.id.title.
        StandIn.runUntil(() -> titles(grid, R.id.title).size() == 4, 30000);
        assertEquals(List.of("Nord TV", "Știri 24", "Sport Arena", "Kido"), titles(grid, R.id.title));

        // No one is signed in, so the tap shows SigninDialog; once it is submitted, awaitOnNow
        // waits for the main screen started for CH_KIDO.
        BrowseUi.tap(grid, R.id.title, "Kido");
        BrowseUi.submit(shown(main, SigninDialog.class), BrowseUi.USER, BrowseUi.PASSWORD);
        BrowseUi.awaitOnNow(main, "CH_KIDO");
    }

    /** An adult category asks for the parental PIN, refuses a wrong one and asks again. */
    @Test
    public void adultCategoryAsksThePinAgainAfterAWrongOne() {
        // signIn returns the restarted MainActivity, which replaces the one launched.
        main = BrowseUi.signIn(StandIn.launch());
        // The fragment shown before the PIN is entered; the adult listing replaces it only after a
        // correct PIN.
        Fragment before = openMenu(main, "Adulți", "Filme");
        ParentalDialog pin = shown(main, ParentalDialog.class);
        assertNotNull(pin);

        ((EditText) pin.getView().findViewById(R.id.parental_pin)).setText("0000");
        // A wrong PIN shows an alert, keeps the dialog added, clears the field and leaves the
        // section unchanged.
        pin.getView().findViewById(R.id.btn_parental_confirm).performClick();
        idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PIN invalid.", shadowOf(error).getMessage().toString());
        assertTrue(pin.isAdded());
        assertEquals("", ((EditText) pin.getView().findViewById(R.id.parental_pin)).getText().toString());
        assertEquals(before, main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer));

        // The alert is dismissed before the second try; the correct PIN closes the dialog and
        // shows the adult listing with one movie.
        error.dismiss();
        ((EditText) pin.getView().findViewById(R.id.parental_pin)).setText("1234");
        pin.getView().findViewById(R.id.btn_parental_confirm).performClick();
        idle();
        assertNull(shown(main, ParentalDialog.class));
        MovieListingFragment adult = shown(main, MovieListingFragment.class);
        assertEquals(List.of("Noaptea lungă"), items(grid(adult), 1));
    }
}
