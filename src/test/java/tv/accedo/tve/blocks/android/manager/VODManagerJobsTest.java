package tv.accedo.tve.blocks.android.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer.Received;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.service.appgrid.AppGridJobsTest;
import tv.accedo.tve.blocks.android.util.ModelCacheManager;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class VODManagerJobsTest {


    /**
     * Runs every task queued on the main looper, so work posted by clicks and fragment
     * transactions is finished before anything is checked.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View v) {
        // A drawer row is either a TextView itself or holds one under navitem_text; rows with
        // neither give null and never match.
        TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.navitem_text);
        return t == null ? null : t.getText().toString();
    }

    /** Taps a drawer entry and its child; returns the section shown. */
    private static Fragment openMenu(MainActivity main, String group, String child) {
        ExpandableListView nav = main.findViewById(R.id.nav_list);
        ExpandableListAdapter menu = nav.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // A fresh view is built with a null convertView only to read its label.
            if (group.equals(text(menu.getGroupView(g, false, null, nav)))) {
                // Clicking an expanded group would collapse it, so only a collapsed group is
                // clicked.
                if (!nav.isGroupExpanded(g)) {
                    nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                }
                for (int c = 0; c < menu.getChildrenCount(g); c++) {
                    if (child.equals(text(menu.getChildView(g, c, false, null, nav)))) {
                        // The flat-list position of a child exists only while its group is
                        // expanded, which is why the group is opened first; the loop keeps going
                        // after a match.
                        nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    }
                }
                // If no child matched, nothing was clicked and the section already shown is
                // returned.
                idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
            }
        }
        throw new AssertionError("no menu entry " + group);
    }

    /** Waits for the listing's movies and returns the grid. */
    private static GridView movies(Fragment listing) {
        GridView grid = listing.getView().findViewById(R.id.grid_listing);
        // Grid items can be null while the listing loads, so this waits up to 30 s for the first
        // non-null one.
        StandIn.runUntil(() -> firstItem(grid) >= 0, 30000);
        return grid;
    }

    private static int firstItem(GridView grid) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                return i;
            }
        }
        return -1;
    }

    private List<Received> received(int from, String pathEnd, String query, String value) {
        List<Received> found = new ArrayList<>();
        List<Received> all = new ArrayList<>(StandIn.server().received());
        for (Received r : all.subList(from, all.size())) {
            // The query value has to match exactly, so requests without that parameter are
            // skipped.
            if (r.path.endsWith(pathEnd) && value.equals(r.query.get(query))) {
                found.add(r);
            }
        }
        return found;
    }

    /** Taps the grid's first movie and waits for its details. */
    private static MovieDetailsActivity openFirst(MainActivity main, GridView grid) {
        int first = firstItem(grid);
        // Passes the item's view, position and id as a tap would; the view is built fresh from the
        // adapter.
        grid.performItemClick(grid.getAdapter().getView(first, null, grid), first, grid.getAdapter().getItemId(first));
        idle();
        MovieDetailsActivity details = StandIn.next(main, MovieDetailsActivity.class, 5000);
        StandIn.runUntil(() -> details.findViewById(R.id.title) != null
                && ((TextView) details.findViewById(R.id.title)).getText().length() > 0, 30000);
        return details;
    }

    /** VODManager's response cache: a category listing opened again is not fetched again. */
    @Test
    public void aListingOpenedAgainIsServedFromTheCache() {
        MainActivity main = StandIn.next(AppGridJobsTest.started(), MainActivity.class, 30000);
        Fragment listing = openMenu(main, "Filme", "Clasice");
        String category = listing.getArguments().getString("categoryId");
        movies(listing);
        movies(openMenu(main, "Filme", "Acțiune"));
        // The mark is taken after both listings have loaded, so only requests made by the reopen
        // are counted.
        int from = StandIn.server().received().size();

        Fragment again = openMenu(main, "Filme", "Clasice");
        // A new fragment instance rules out a reused view, so the saved request can only come from
        // VODManager's cache.
        assertTrue(again != listing);
        movies(again);
        assertEquals(0, received(from, "/GetUnifiedList", "external_category_id", category).size());
    }

    /**
     * The model cache: a movie's details opened a second time are not fetched again; once the
     * entry is older than its lifetime they are.
     */
    @Test
    public void detailsOpenedAgainAreServedFromTheModelCache() {
        MainActivity main = StandIn.next(AppGridJobsTest.started(), MainActivity.class, 30000);
        GridView grid = movies(openMenu(main, "Filme", "Clasice"));
        MovieDetailsActivity details = openFirst(main, grid);
        String title = ((TextView) details.findViewById(R.id.title)).getText().toString();
        String assetId = details.getIntent().getStringExtra("assetId");
        int from = StandIn.server().received().size();

        MovieDetailsActivity again = openFirst(main, grid);
        assertEquals(assetId, again.getIntent().getStringExtra("assetId"));
        assertEquals(title, ((TextView) again.findViewById(R.id.title)).getText().toString());
        // No GetVideo for this asset since the mark, so the second open was served from the model
        // cache.
        assertEquals(0, received(from, "/GetVideo", "external_id", assetId).size());

        ModelCacheManager models = ModelCacheManager.getInstance();
        // Stores the entry again stamped 31 minutes (1,860,000 ms) in the past; the test expects
        // exactly one new fetch, so the entry's lifetime must be shorter than that.
        models.put(ModelCacheManager.generateCacheKey(Asset.class.getName(), assetId, null), models.getAsset(assetId),
                System.currentTimeMillis() - 31 * 60 * 1000L);
        openFirst(main, grid);
        // from is still the mark taken before the second open, so a count of 1 means the second
        // open fetched nothing and the third fetched once.
        assertEquals(1, received(from, "/GetVideo", "external_id", assetId).size());
    }

    /**
     * RestClient failures reach the details screen's error path: no answer, an error status, a
     * body that is not JSON each close the screen with the error toast.
     */
    @Test
    public void aMovieThatCannotBeFetchedClosesItsDetails() {
        MainActivity main = StandIn.next(AppGridJobsTest.started(), MainActivity.class, 30000);
        GridView grid = movies(openMenu(main, "Filme", "Clasice"));
        try {
            // Status 0, 500 and 200 each pair with the same HTML body, covering no answer, an
            // error status and a non-JSON success in turn.
            for (int status : new int[] {0, 500, 200}) {
                ModelCacheManager.getInstance().clear();
                StandIn.server().answerRequests("/GetVideo", status, "<html>unavailable</html>");
                int first = firstItem(grid);
                grid.performItemClick(grid.getAdapter().getView(first, null, grid), first, grid.getAdapter().getItemId(first));
                idle();
                MovieDetailsActivity details = StandIn.next(main, MovieDetailsActivity.class, 5000);
                // The details screen has to close itself; the wait allows up to 30 s for each
                // round.
                StandIn.runUntil(details::isFinishing, 30000);
                assertEquals(details.getString(R.string.moviedetails_error), ShadowToast.getTextOfLatestToast());
                // Reset so the next round's check sees only its own toast.
                ShadowToast.reset();
            }
        } finally {
            StandIn.server().answerRequests(null, 0, null);
        }
    }
}
