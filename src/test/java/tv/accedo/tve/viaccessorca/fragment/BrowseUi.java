/*
 * Static helpers that drive the app's screens for the Robolectric tests in this package: they tap
 * drawer entries, home panels and listing grids, fill in the sign-in dialog and search the
 * fragment tree for what is shown. Most taps are followed by idle(), which runs the main looper's
 * queued work so that a committed fragment or a started activity can be inspected. Waits go
 * through StandIn.runUntil with a condition re-checked on each poll, so panels(), signIn(),
 * signOut() and awaitOnNow() return only after their condition held. signIn and signOut both act
 * on UserManager.getInstance, and the tests call signOut from their @After hooks.
 */
package tv.accedo.tve.viaccessorca.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;


import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.view.AbstractPanelPhoneView;
import tv.accedo.tve.viaccessorca.view.AbstractPanelView;

/** What the home, listing, rentals and favourites tests do on screen. */
final class BrowseUi {

    /**
     * The account that signIn(main) submits and that tests typing into the dialog themselves
     * reuse; signIn waits for isUserLoggedIn, so the tests' server has to accept it.
     */
    static final String USER = "ana.popescu";
    static final String PASSWORD = "Nord-2024";

    private BrowseUi() {
    }

    /**
     * Runs every task queued on the main looper, so clicks, fragment commits and posted callbacks
     * take effect before the next check; without it they stay pending and a lookup right after a
     * tap still sees the old screen.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A drawer row is either a TextView itself or a layout holding R.id.navitem_text; null comes
     * back when neither is found, and the equals() checks in openMenu then just skip that row.
     */
    private static String text(View v) {
        TextView t = v instanceof TextView ? (TextView) v : v.findViewById(R.id.navitem_text);
        return t == null ? null : t.getText().toString();
    }

    /** Taps a drawer entry, and then its child when one is named; returns the section shown. */
    static Fragment openMenu(MainActivity main, String group, String child) {
        // Each group and child view is built fresh from the adapter rather than read from the
        // list's children, so rows outside the visible area are matched too.
        ExpandableListView nav = main.findViewById(R.id.nav_list);
        ExpandableListAdapter menu = nav.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (!group.equals(text(menu.getGroupView(g, false, null, nav)))) {
                continue;
            }
            // Clicking an expanded group would collapse it, so the group is clicked only while
            // closed; the flat position is derived from the packed group position.
            if (!nav.isGroupExpanded(g)) {
                nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            }
            // A null child means only the group is tapped; the loop does not stop at the first
            // match, so every child with that text is clicked.
            for (int c = 0; child != null && c < menu.getChildrenCount(g); c++) {
                if (child.equals(text(menu.getChildView(g, c, false, null, nav)))) {
                    nav.performItemClick(null, nav.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                }
            }
            // After idle the container holds whatever fragment the click committed; if nothing
            // replaced it, the previous section is returned unchanged.
            idle();
            return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
        }
        // Reached only when no group's text equals group.
        throw new AssertionError("no menu entry " + group);
    }

    /** The shown fragment (dialog or section) of the given type, or null. */
    static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        return shown(main.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Depth first over a manager's fragments: an added fragment of the type is returned at once,
     * otherwise the search goes into its child fragments; a fragment that is not added is skipped
     * together with its children, so a dismissed dialog still listed is not returned.
     */
    private static <T extends Fragment> T shown(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f) && f.isAdded()) {
                return type.cast(f);
            }
            T child = f.isAdded() ? shown(f.getChildFragmentManager().getFragments(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Types the account into the sign-in dialog and submits it. */
    static void submit(SigninDialog dialog, String user, String password) {
        ((EditText) dialog.getView().findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.input_password)).setText(password);
        // The dialog's view must already exist; this only starts the submission, and callers wait
        // for its outcome, signIn by polling isUserLoggedIn, the channel tests through awaitOnNow.
        dialog.getView().findViewById(R.id.btn_signin).performClick();
    }

    /**
     * Signs in with the drawer's button; the app then restarts on Home, which is returned.
     */
    static MainActivity signIn(MainActivity main, String user, String password) {
        // The drawer button's dialog is committed only after idle(), which is why shown() is
        // called after it.
        main.findViewById(R.id.btn_signin).performClick();
        idle();
        submit(shown(main, SigninDialog.class), user, password);
        // Polls the shared user manager until it reports a signed-in user, with 30000 as the
        // limit.
        StandIn.runUntil(() -> UserManager.getInstance(main).isUserLoggedIn(), 30000);
        // The activity StandIn.next returns for main is what callers continue with, since main is
        // left behind by the restart.
        MainActivity home = StandIn.next(main, MainActivity.class, 5000);
        return home;
    }

    static MainActivity signIn(MainActivity main) {
        return signIn(main, USER, PASSWORD);
    }

    /** Ends the session a test started and drops the stored sign-in, so the next test starts signed out. */
    static void signOut(Activity activity) {
        // logOut reports through a callback; the one-element array lets the lambda set a flag the
        // polling condition reads, since a captured local must be effectively final.
        boolean[] done = {false};
        UserManager.getInstance(activity).logOut(nothing -> done[0] = true);
        StandIn.runUntil(() -> done[0], 30000);
        // Runs whatever the logout posted to the main thread before the next test starts.
        idle();
    }

    /** Waits for the main screen to start On Now on the channel. */
    static void awaitOnNow(MainActivity main, String channelId) {
        // Each check takes the next intent main started and removes it from the shadow's queue, so
        // intents without the channel are consumed; the wait ends on the first whose
        // KEY_CHANNEL_ID extra equals channelId.
        StandIn.runUntil(() -> {
            Intent next = shadowOf(main).getNextStartedActivity();
            return next != null && channelId.equals(next.getStringExtra(MainActivity.KEY_CHANNEL_ID));
        }, 30000);
    }

    /** The home panels by title, once each has its items. */
    static List<ViewGroup> panels(MainActivity main) {
        List<ViewGroup> panels = new ArrayList<>();
        // The list is rebuilt on every poll because panels appear while Home loads; the wait ends
        // only with exactly three panels and none with an empty list, so two filled panels and one
        // empty one keep it waiting.
        StandIn.runUntil(() -> {
            panels.clear();
            collect(main.findViewById(R.id.frameLayoutContainer), panels);
            for (ViewGroup panel : panels) {
                if (list(panel).getCount() == 0) {
                    return false;
                }
            }
            return panels.size() == 3;
        }, 30000);
        return panels;
    }

    /**
     * A panel view is added without descending into it; other groups are searched child by child,
     * so panels come out in layout order.
     */
    static void collect(View view, List<ViewGroup> into) {
        if (view instanceof AbstractPanelPhoneView || view instanceof AbstractPanelView) {
            into.add((ViewGroup) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }

    /**
     * Calls panels(), so every lookup waits again for the three filled panels; throws when no
     * panel_title text equals title.
     */
    static ViewGroup panel(MainActivity main, String title) {
        for (ViewGroup panel : panels(main)) {
            if (title.equals(((TextView) panel.findViewById(R.id.panel_title)).getText().toString())) {
                return panel;
            }
        }
        throw new AssertionError("no panel " + title);
    }

    /** The panel's list: a column on phones, a grid row on tablets. */
    static AbsListView list(ViewGroup panel) {
        // AbstractPanelView panels hold R.id.panel_grid; any other panel, such as
        // AbstractPanelPhoneView, is searched for R.id.panel_list.
        return panel.findViewById(panel instanceof AbstractPanelView ? R.id.panel_grid : R.id.panel_list);
    }

    static void tapItem(ViewGroup panel, int index) {
        AbsListView list = list(panel);
        // Passes a freshly built row view, the index and the adapter's id, the same arguments the
        // list's item click listener gets from a real tap on that row.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getAdapter().getItemId(index));
        idle();
    }

    /** The texts of the items a grid holds (its adapter's views, header rows left out). */
    static List<String> titles(GridView grid, int id) {
        List<String> titles = new ArrayList<>();
        // Views come from the adapter, not from the grid's children, so rows not laid out yet are
        // included; the count follows the adapter, not the screen.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                TextView title = grid.getAdapter().getView(i, null, grid).findViewById(id);
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /** Taps the grid item with the given text. */
    static void tap(GridView grid, int id, String title) {
        // Same walk as titles(); only the first item whose text equals title is clicked, then
        // idle() lets the started activity or dialog appear; throws when none matches.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                View item = grid.getAdapter().getView(i, null, grid);
                if (title.equals(((TextView) item.findViewById(id)).getText().toString())) {
                    grid.performItemClick(item, i, grid.getAdapter().getItemId(i));
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no item " + title);
    }
}
