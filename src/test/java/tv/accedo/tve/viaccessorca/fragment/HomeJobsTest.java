/*
 * Robolectric tests of the Home section: the banner slideshow, the three recommendation panels on
 * phone and tablet layouts, taps on panel items and the "see all" listings. Each test stores its
 * activity in main, and the @After hook signs out through BrowseUi so that a sign-in made during a
 * test does not carry over. Expected titles and asset ids are those of the data the tests' server
 * serves; noBannersShowsItsToast instead serves an edited copy of that data from a server of its
 * own.
 */
package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.accedo.tve.viaccessorca.fragment.BrowseUi.idle;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.ConfigChooserActivity;
import tv.accedo.tve.viaccessorca.activity.InitializationActivity;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.view.AbstractPanelView;

@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Null until a test assigns it; JUnit makes a new instance for each test, so it never holds an
     * earlier test's activity, and signOut skips the logout while it is null.
     */
    private MainActivity main;

    @After
    public void signOut() {
        if (main != null) {
            BrowseUi.signOut(main);
        }
    }

    /**
     * Builds each adapter view afresh and reads the view with textId, so every adapter entry is
     * listed; unlike BrowseUi.titles, null items are not skipped.
     */
    private static List<String> items(ViewGroup panel, int textId) {
        AbsListView list = BrowseUi.list(panel);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return items;
    }

    /**
     * Only pages the pager has laid out as children are searched, so a banner outside that window
     * is not found; the test moves to the last page before looking for its caption.
     */
    private static View bannerPage(ViewPager pager, String caption) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView text = pager.getChildAt(i).findViewById(R.id.textView);
            if (caption.equals(text.getText().toString())) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner " + caption);
    }

    /** The banners of the Home page, captioned in Romanian; a tap opens the movie or the link. */
    @Test
    public void bannerTapOpensTheMovieOrTheLink() {
        main = StandIn.launch();
        ViewPager pager = main.findViewById(R.id.slideshow);
        // The slideshow is polled until visible, then the pager's adapter must report four banner
        // pages.
        StandIn.runUntil(() -> pager.getVisibility() == View.VISIBLE, 30000);
        assertEquals(4, pager.getAdapter().getCount());

        bannerPage(pager, "Premieră: Marea liniștită").performClick();
        // The first banner points to a movie, so its tap starts MovieDetailsActivity with the
        // asset id in the assetId extra.
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("MOV_0010", details.getStringExtra("assetId"));

        // Page 3 is the last of the four; moving there and idling lays it out so that bannerPage
        // can find its caption.
        pager.setCurrentItem(3);
        idle();
        bannerPage(pager, "Oferta de vară").performClick();
        // A link banner starts an ACTION_VIEW intent whose data string is the banner's address.
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.com/oferta", link.getDataString());
    }

    /** A Home page without banners leaves the slideshow hidden and says so. */
    @Test
    public void noBannersShowsItsToast() throws IOException {
        // Every file of stubs/data is copied into a temp directory, so the shared data is not
        // changed.
        File data = Files.createTempDirectory("no-banners").toFile();
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        JsonObject catalog = JsonParser.parseString(Files.readString(new File(data, "catalog.json").toPath())).getAsJsonObject();
        // Removes each page whose parent is Home_OTT through the iterator, which is the way to
        // remove while iterating; pages without a parent field are kept.
        for (Iterator<JsonElement> pages = catalog.getAsJsonArray("pages").iterator(); pages.hasNext(); ) {
            JsonElement parent = pages.next().getAsJsonObject().get("parent");
            if (parent != null && "Home_OTT".equals(parent.getAsString())) {
                pages.remove();
            }
        }
        Files.writeString(new File(data, "catalog.json").toPath(), catalog.toString());
        // Port 0 lets the system pick a free port; the server's base URL is set in
        // Constants.SERVER_URL_SETTING before the app is started below.
        StandInServer bare = StandInServer.start(data, 0);
        try {
            System.setProperty(Constants.SERVER_URL_SETTING, bare.getBaseUrl());
            // The broadcast count is taken before start-up, so the wait below ends on a new
            // sign-in broadcast and not on one from an earlier test.
            long broadcasts = StandIn.signInBroadcasts();
            // Walks the start-up chain ConfigChooserActivity, then InitializationActivity, then
            // MainActivity, each found with StandIn.next.
            ConfigChooserActivity chooser = Robolectric.buildActivity(ConfigChooserActivity.class).setup().get();
            InitializationActivity splash = StandIn.next(chooser, InitializationActivity.class, 1000);
            StandIn.runUntil(() -> StandIn.signInBroadcasts() > broadcasts, 30000);
            main = StandIn.next(splash, MainActivity.class, 30000);
            // Polls the latest toast until it equals the string for banners that could not be
            // fetched.
            StandIn.runUntil(() -> main.getString(R.string.unable_to_fetch_promotional_banners)
                    .equals(ShadowToast.getTextOfLatestToast()), 30000);
            assertEquals(View.GONE, main.findViewById(R.id.slideshow).getVisibility());
        } finally {
            // Runs even when an assertion fails: stops this server, calls StandIn.server() and
            // deletes the copies; File.delete does not recurse, so files go before the directory.
            bare.stop();
            StandIn.server();
            for (File file : data.listFiles()) {
                file.delete();
            }
            data.delete();
        }
    }

    /** Recommended movies, series and channels rows on a phone. */
    @Test
    public void phonePanelsShowTheRecommendations() {
        main = StandIn.launch();
        // Each panel is found by its title; movie and series rows are read at R.id.textViewTitle,
        // channel rows at R.id.title.
        assertEquals(List.of("Marea liniștită", "Căpitanul Bruma", "Operațiunea Delta"),
                items(BrowseUi.panel(main, "Filme noi"), R.id.textViewTitle));
        assertEquals(List.of("Casa de pe deal Sezonul 1", "Casa de pe deal Sezonul 2", "Aventurile lui Pix Sezonul 1"),
                items(BrowseUi.panel(main, "Seriale populare"), R.id.textViewTitle));
        assertEquals(List.of("Nord TV", "Știri 24", "Kido"), items(BrowseUi.panel(main, "Canale recomandate"), R.id.title));
    }

    /** On a tablet: one row per panel, as many movies as the row has columns. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void tabletPanelsShowOneRowEach() {
        // The 1280dp landscape qualifier gives the tablet layout, where the movie panel is an
        // AbstractPanelView whose row holds six movies while the series row holds three.
        main = StandIn.launch();
        ViewGroup movies = BrowseUi.panel(main, "Filme noi");
        assertTrue(movies.getClass().getSimpleName(), movies instanceof AbstractPanelView);
        assertEquals(List.of("Marea liniștită", "Căpitanul Bruma", "Operațiunea Delta", "Cerul de plumb",
                "Pădurea de argint", "Ultimul tren spre Varna"), items(movies, R.id.textViewTitle));
        assertEquals(3, items(BrowseUi.panel(main, "Seriale populare"), R.id.textViewTitle).size());
    }

    /** A movie opens its details, a season its show; a channel asks to sign in first. */
    @Test
    public void panelTapOpensDetailsOrAsksToSignIn() {
        main = StandIn.launch();
        // Index 0 of the movies panel opens the first movie's details.
        BrowseUi.tapItem(BrowseUi.panel(main, "Filme noi"), 0);
        Intent movie = shadowOf(main).getNextStartedActivity();
        assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals("MOV_0010", movie.getStringExtra("assetId"));

        // Index 1 of the series panel, the second season, starts ShowDetailsActivity.
        BrowseUi.tapItem(BrowseUi.panel(main, "Seriale populare"), 1);
        Intent show = shadowOf(main).getNextStartedActivity();
        assertEquals(ShowDetailsActivity.class.getName(), show.getComponent().getClassName());

        // No one is signed in here, so tapping a channel shows SigninDialog; once it is submitted,
        // awaitOnNow waits for the main screen started for CH_STIRI24.
        BrowseUi.tapItem(BrowseUi.panel(main, "Canale recomandate"), 1);
        SigninDialog signIn = BrowseUi.shown(main, SigninDialog.class);
        assertNotNull(signIn);
        BrowseUi.submit(signIn, BrowseUi.USER, BrowseUi.PASSWORD);
        BrowseUi.awaitOnNow(main, "CH_STIRI24");
    }

    /** "see all" opens the whole recommendation listing of the movies, shows or channels. */
    @Test
    public void seeAllOpensTheRecommendationListing() {
        main = StandIn.launch();
        // Tapping panel_btn_more and idling replaces Home with the listing fragment, and the
        // activity title becomes the panel's title.
        BrowseUi.panel(main, "Filme noi").findViewById(R.id.panel_btn_more).performClick();
        idle();
        MovieListingFragment movies = BrowseUi.shown(main, MovieListingFragment.class);
        assertEquals("Filme noi", main.getTitle().toString());
        GridView grid = movies.getView().findViewById(R.id.grid_listing);
        // Waits until more than five entries have arrived, then expects 35 items headed by the
        // first movie of the panel.
        StandIn.runUntil(() -> grid.getAdapter().getCount() > 5, 30000);
        List<String> titles = BrowseUi.titles(grid, R.id.textViewTitle);
        assertEquals(35, titles.size());
        assertEquals("Marea liniștită", titles.get(0));

        // Back plus idle returns to Home, where panel() waits again for the three filled panels
        // before the next tap.
        main.onBackPressed();
        idle();
        BrowseUi.panel(main, "Seriale populare").findViewById(R.id.panel_btn_more).performClick();
        idle();
        TVShowListingFragment shows = BrowseUi.shown(main, TVShowListingFragment.class);
        GridView seasons = shows.getView().findViewById(R.id.grid_listing);
        StandIn.runUntil(() -> BrowseUi.titles(seasons, R.id.textViewTitle).size() == 3, 30000);

        main.onBackPressed();
        idle();
        BrowseUi.panel(main, "Canale recomandate").findViewById(R.id.panel_btn_more).performClick();
        idle();
        GridView channels = BrowseUi.shown(main, ChannelListingFragment.class).getView().findViewById(R.id.grid_listing);
        // The channel listing holds four channels, one more than the panel showed.
        StandIn.runUntil(() -> BrowseUi.titles(channels, R.id.title).size() == 4, 30000);
        assertEquals(List.of("Nord TV", "Știri 24", "Kido", "Cinema Premium"), BrowseUi.titles(channels, R.id.title));
    }
}
