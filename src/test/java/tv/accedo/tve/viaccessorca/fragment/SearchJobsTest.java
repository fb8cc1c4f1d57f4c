package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.service.model.Program;

/** The shell's search action, the sections of the results, and opening a hit. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    private MainActivity main;
    private SearchFragment fragment;
    /** Requests the stand-in had received before the first search of the test. */
    private int requestsBefore = -1;

    @After
    public void signOut() {
        StandIn.server().answerRequests(null, 0, null);
        SignInJobsTest.signOut(main);
    }

    /** Types the text into the action bar's search view and submits it, as the keyboard's search key does. */
    private void search(String text) {
        if (requestsBefore < 0) {
            requestsBefore = StandIn.server().received().size();
        }
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getActionView() instanceof SearchView) {
                menu.getItem(i).expandActionView();
                ((SearchView) menu.getItem(i).getActionView()).setQuery(text, true);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        fragment = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("SearchFragment");
        if (fragment != null) {
            // "Searching..." until the results are in; the section chosen then opens, and reaching
            // the end of its grid asks for the next page, with "Searching..." again
            for (int i = 0; i < 2; i++) {
                StandIn.runUntil(() -> !ShadowDialog.getLatestDialog().isShowing(), 30000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            }
        }
    }

    private View child(int index) {
        return ((ViewGroup) fragment.getView()).getChildAt(index);
    }

    /** Each section's header text, in screen order. */
    private List<String> headers() {
        List<String> headers = new ArrayList<>();
        for (int i = 0; child(i) != null; i += 2) {
            headers.add(((TextView) child(i).findViewById(R.id.section_header_title)).getText().toString());
        }
        return headers;
    }

    /** Taps the section's header and returns its grid, once shown. */
    private GridView openSection(int section) {
        child(2 * section).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, child(2 * section + 1).getVisibility());
        return child(2 * section + 1).findViewById(R.id.section_listing);
    }

    /** Opens the section and taps its item with the given title. */
    private void tap(int section, String title) {
        GridView grid = openSection(section);
        for (int i = 0; i < grid.getCount(); i++) {
            Object item = grid.getItemAtPosition(i);
            if (title.equals(item instanceof Program ? ((Program) item).getTitle() : item.toString())) {
                grid.performItemClick(grid.getChildAt(i - grid.getFirstVisiblePosition()), i, grid.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError(title + " not in section " + section);
    }

    /** The search requests of this test, as "text from" pairs. */
    private List<String> searchRequests() {
        List<String> requests = new ArrayList<>();
        List<StandInServer.Received> received = StandIn.server().received();
        for (StandInServer.Received r : received.subList(requestsBefore, received.size())) {
            if (r.path.equals("search/compass/SearchAll")) {
                requests.add(r.query.get("text") + " " + r.query.get("from"));
            }
        }
        return requests;
    }

    @Test
    public void searchShowsFilmsSeriesProgramsAndCatchupWithCountsAndPages() {
        main = StandIn.launch();
        search("casa de pe");

        assertEquals("casa de pe", main.getTitle().toString());
        // the series airs daily on a catch-up channel: its next airing and the last one aired
        assertEquals(List.of("Filme (0)", "Seriale (2)", "Programe (1)", "Reluări (1)"), headers());
        // the first section with hits is open
        assertEquals(View.VISIBLE, child(3).getVisibility());
        assertEquals(View.GONE, child(1).getVisibility());
        // the open grid's end asked for the next page, which was empty: nothing was cleared, no more pages
        assertEquals(List.of("casa de pe 0", "casa de pe 200"), searchRequests());
    }

    @Test
    public void aTextWithNoHitShowsEverySectionEmpty() {
        main = StandIn.launch();
        search("xyzzy");

        assertEquals(List.of("Filme (0)", "Seriale (0)", "Programe (0)", "Reluări (0)"), headers());
        for (int i = 1; child(i) != null; i += 2) {
            assertEquals(View.VISIBLE, child(i).findViewById(R.id.section_empty_msg).getVisibility());
        }
        assertEquals(List.of("xyzzy 0"), searchRequests());
    }

    /** The search server replies without a result list: every section shows no hits. */
    @Test
    public void aReplyWithoutResultsShowsEverySectionEmpty() {
        main = StandIn.launch();
        StandIn.server().answerRequests("search/compass/SearchAll", 200, "{\"response\":null}");
        search("casa de pe");

        assertEquals(List.of("Filme (0)", "Seriale (0)", "Programe (0)", "Reluări (0)"), headers());
    }

    /** The search server replies with a film that lists no availabilities: the film is still shown. */
    @Test
    public void aFilmHitWithoutAvailabilitiesIsListed() {
        main = StandIn.launch();
        StandIn.server().answerRequests("search/compass/SearchAll", 200, "{\"response\":[{\"id\":\"9001\","
                + "\"name\":\"Casa de pe lac\",\"externalId\":\"MOV_9001\",\"contentType\":\"movie\","
                + "\"entityType\":\"video\",\"prLevel\":\"0\",\"genres\":[],\"isCatchup\":0,\"images\":[]}],"
                + "\"metadata\":{\"request\":\"search/compass/SearchAll\",\"fullLength\":1}}");
        search("casa de pe");

        // the films' section is open; the fixed reply answers each further page with the film again
        assertEquals("Casa de pe lac (movie)", ((GridView) child(1).findViewById(R.id.section_listing)).getItemAtPosition(0).toString());
        assertEquals(List.of("Seriale (0)", "Programe (0)", "Reluări (0)"), headers().subList(1, 4));
    }

    @Test
    public void anEmptyTextIsNotSubmitted() {
        main = StandIn.launch();
        search("");
        search("   ");

        assertNull(fragment);
        assertEquals(List.of(), searchRequests());
    }

    @Test
    public void signedInSearchOpensEachKindOfHit() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        search("de");
        // the household's recording of yesterday's "Studioul de sport"
        assertEquals("Înregistrări (1)", headers().get(4));

        tap(0, "Cerul de plumb (movie)");
        assertEquals("MOV_0002", StandIn.next(main, MovieDetailsActivity.class, 5000).getIntent().getStringExtra("assetId"));

        tap(1, "Casa de pe deal: Sezonul 2 (season)");
        StandIn.next(main, ShowDetailsActivity.class, 5000);

        tap(2, "Casa de pe deal (program)");
        Intent programme = StandIn.next(main, ProgramDetailsActivity.class, 30000).getIntent();
        assertEquals("TVOD", programme.getStringExtra("videotype"));

        tap(4, "Studioul de sport");
        Intent recording = StandIn.next(main, ProgramDetailsActivity.class, 30000).getIntent();
        assertEquals("NPVR", recording.getStringExtra("videotype"));
        assertTrue(recording.hasExtra("extra_program"));
    }
}
