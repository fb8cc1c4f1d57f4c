/*
 * Shared static steps for UI tests, followed by programme-guide tests. The steps cover signing in,
 * restarting the app while signed in, signing out after deleting the test's recordings, opening
 * drawer entries, finding fragments, waiting for the guide grid and finding programmes in it. The
 * static field signedInMain ties these steps together: signIn, signInShownDialog and relaunch set
 * it, and signOut reads it and then clears it. The @After method calls signOut, so each test that
 * signed in leaves no account or scheduled recording behind.
 */
package tv.accedo.tve.viaccessorca.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.InitializationActivity;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgAdapter;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgItemChannel;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgItemHairline;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgItemProgram;
import tv.accedo.tve.viaccessorca.fragment.dialog.EpgPromoMessageDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;

/**
 * The programme guide from the app's start; the static steps are shared with the programme
 * and recordings tests.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgJobsTest {

    /**
     * Runs every task queued on the main looper, so posted UI work and fragment transactions take
     * effect before the next assertion.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks up the translated string for a resource key through the configuration manager bound to
     * the context.
     */
    public static String text(Context context, int key) {
        return ConfigurationsManager.getInstance(context).getTranslation(key);
    }

    /** The main screen the last sign-in led to; sign-out and its broadcast go through it. */
    private static MainActivity signedInMain;

    /** Signs in from the drawer's button; returns the main screen the app opens after it. */
    public static MainActivity signIn(MainActivity main, String user, String password) {
        // The drawer button only opens the sign-in dialog; signInShownDialog fills in and submits
        // it.
        main.findViewById(R.id.btn_signin).performClick();
        signInShownDialog(main, user, password);
        // A finished sign-in starts a new main screen. That screen becomes the one that signOut
        // later uses, replacing the value signInShownDialog stored.
        signedInMain = StandIn.next(main, MainActivity.class, 30000);
        return signedInMain;
    }

    /** Signs in with the sign-in dialog the main screen shows, and waits for the sign-in to end. */
    public static void signInShownDialog(MainActivity main, String user, String password) {
        // Idles first so the dialog fragment has been added before it is looked up; fragment
        // returns null if it is absent.
        idle();
        SigninDialog dialog = fragment(main, SigninDialog.class);
        ((EditText) dialog.getView().findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.input_password)).setText(password);
        dialog.getView().findViewById(R.id.btn_signin).performClick();
        // the sign-in has ended, and told its observers, once its progress dialog has gone
        Dialog progress = ShadowDialog.getLatestDialog();
        StandIn.runUntil(() -> UserManager.getInstance(main).isUserLoggedIn() && !progress.isShowing(), 30000);
        signedInMain = main;
    }

    /** Starts the app again while signed in; it signs in silently with the stored account. */
    public static MainActivity relaunch() {
        // Taken as a baseline, so the wait below ends only on a broadcast sent after this
        // relaunch.
        long broadcasts = StandIn.signInBroadcasts();
        InitializationActivity splash = StandIn.splash();
        StandIn.runUntil(() -> StandIn.signInBroadcasts() > broadcasts, 30000);
        // the silent sign-in also restarts the open main screen on Home; the splash starts a plain one
        Intent[] started = new Intent[1];
        StandIn.runUntil(() -> (started[0] = shadowOf(splash).getNextStartedActivity()) != null
                && started[0].getExtras() == null, 30000);
        // Builds the main screen from that intent and drives it to resumed, as the splash would
        // have done.
        signedInMain = Robolectric.buildActivity(MainActivity.class, started[0]).setup().get();
        idle();
        return signedInMain;
    }

    /** Signs out, if signed in, after cancelling the recordings the test scheduled. */
    public static void signOut() {
        // Cleared before any work, so a later call does nothing even if this one fails partway.
        MainActivity main = signedInMain;
        signedInMain = null;
        if (main != null && UserManager.getInstance(main).isUserLoggedIn()) {
            NpvrService npvr = new NpvrService();
            List<RecordingTicket> scheduled = new ArrayList<>();
            boolean[] listed = {false};
            // Both callbacks set the flag, so the wait also ends when fetching the tickets fails;
            // the list then stays empty.
            npvr.fetchRecordingTickets(main, null, tickets -> {
                // Tickets with status 3 are skipped; every other ticket is queued for deletion.
                tickets.stream().filter(t -> t.getStatus() != 3).forEach(scheduled::add);
                listed[0] = true;
            }, e -> listed[0] = true);
            StandIn.runUntil(() -> listed[0], 30000);
            // Success and error both decrement the counter, so the wait ends once every deletion
            // has answered. For example, two tickets go 2, then 1, then 0; with none, the wait
            // passes at once.
            int[] left = {scheduled.size()};
            for (RecordingTicket ticket : scheduled) {
                npvr.deleteRecording(main, ticket.getId(), true, false, r -> left[0]--, e -> left[0]--);
            }
            StandIn.runUntil(() -> left[0] == 0, 30000);
            boolean[] done = {false};
            // Logs out only after the deletions, then waits for the log-out callback and idles the
            // looper.
            UserManager.getInstance(main).logOut(v -> done[0] = true);
            StandIn.runUntil(() -> done[0], 30000);
            idle();
        }
    }

    /** Opens a drawer entry the way the drawer's list reports a tap. */
    public static void openMenu(MainActivity main, String entry) {
        main.onMenuItemClicked(null, entry, entry, null);
        idle();
    }

    /** The shown fragment of that type, looked for in the activity and in its fragments. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager().getFragments(), type);
    }

    /**
     * Searches depth first in list order. A fragment of the type is returned as is; otherwise its
     * child fragments are searched only if it is added. Returns null if nothing matches.
     */
    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            T found = type.isInstance(f) ? type.cast(f) : f.isAdded() ? find(f.getChildFragmentManager().getFragments(), type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the guide and waits for its grid. */
    public static RecyclerView openGuide(MainActivity main) {
        // Uses the literal entry title, so it relies on the English label being shown.
        openMenu(main, "Program Guide");
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        waitForGrid(main);
        return grid;
    }

    static void waitForGrid(MainActivity main) {
        View progress = main.findViewById(R.id.progressBar);
        // The grid is ready once its progress bar is no longer visible.
        StandIn.runUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);
        // the guide may have asked for its day more than once: the last reply is the one shown
        StandIn.settle(30000);
    }

    /**
     * Index 7 is taken as today, so an offset of 1 selects index 8 and an offset of -7 selects
     * index 0. The spinner holds 14 days, which allows offsets -7 to 6.
     */
    public static void chooseDay(MainActivity main, int offset) {
        ((Spinner) main.findViewById(R.id.spinnerDates)).setSelection(7 + offset);
        idle();
        waitForGrid(main);
    }

    /**
     * Reads the private program field of an EpgItemProgram by reflection; a missing field becomes
     * an AssertionError.
     */
    public static Program programmeOf(Object item) {
        try {
            Field field = EpgItemProgram.class.getDeclaredField("program");
            field.setAccessible(true);
            return (Program) field.get(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The grid's view of the first programme that matches, scrolled into sight. */
    public static View programmeView(RecyclerView grid, Predicate<Program> which) {
        EpgAdapter adapter = (EpgAdapter) grid.getAdapter();
        // Walks adapter items in order and stops at the first programme the predicate accepts.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            EpgLayoutManager.IEPGItem item = adapter.getItem(i);
            if (item instanceof EpgItemProgram && which.test(programmeOf(item))) {
                ((EpgLayoutManager) grid.getLayoutManager()).scrollTo(item.getLeft() - 200, item.getTop() - 100);
                idle();
                for (int c = 0; c < grid.getChildCount(); c++) {
                    // After scrolling, child indexes no longer equal adapter positions, so the
                    // cell is matched by the position tag instead.
                    if (Integer.valueOf(i).equals(grid.getChildAt(c).getTag(R.id.position))) {
                        // Overwrites the cell's tag with its Program; tapProgramme and the tests
                        // read the programme back from it.
                        grid.getChildAt(c).setTag(programmeOf(item));
                        return grid.getChildAt(c);
                    }
                }
            }
        }
        throw new AssertionError("no such programme in the guide");
    }

    public static Program tapProgramme(RecyclerView grid, Predicate<Program> which) {
        View view = programmeView(grid, which);
        view.performClick();
        idle();
        // The tag is the Program that programmeView stored before the click.
        return (Program) view.getTag();
    }

    /** Programmes that start on the day so many days from today. */
    public static Predicate<Program> startsOn(int dayOffset) {
        // Compares calendar days as yyyy/MM/dd strings in the default time zone. For example,
        // offset 1 adds 86,400,000 ms to now and matches programmes that start on that date.
        SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd");
        String wanted = day.format(new Date(System.currentTimeMillis() + dayOffset * 24 * 60 * 60 * 1000L));
        return p -> day.format(new Date(p.getStartTime())).equals(wanted);
    }

    public static Predicate<Program> future(boolean series) {
        // The one-hour margin keeps the chosen programme from starting while the test is still
        // acting on it.
        long soon = System.currentTimeMillis() + 60 * 60 * 1000L;
        return p -> p.getStartTime() > soon && p.isPartOfSeries() == series;
    }

    /**
     * The cast assumes the fragment built an AlertDialog.
     */
    public static AlertDialog shownDialog(DialogFragment fragment) {
        return (AlertDialog) fragment.getDialog();
    }

    @After
    public void signOutAfter() {
        signOut();
    }

    /**
     * Counts adapter items, not laid-out children, so items scrolled out of sight are included.
     */
    public static int count(RecyclerView grid, Class<?> type) {
        EpgAdapter adapter = (EpgAdapter) grid.getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            n += type.isInstance(adapter.getItem(i)) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void guideShowsTodayWithTheNowLineAndTheChosenDay() {
        MainActivity main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        RecyclerView grid = openGuide(main);
        Spinner days = main.findViewById(R.id.spinnerDates);
        assertEquals(14, days.getCount());
        assertTrue(String.valueOf(days.getSelectedItem()).startsWith(text(main, R.string.today)));
        // the household's package holds four of the five channels; today has the now line
        assertEquals(4, count(grid, EpgItemChannel.class));
        // Today's grid has two hairline items; the next day has none.
        assertEquals(2, count(grid, EpgItemHairline.class));
        long now = System.currentTimeMillis();
        // The on-air programme is the one whose start is at or before now and whose end is after
        // now.
        View onAir = programmeView(grid, p -> p.getStartTime() <= now && now < p.getEndTime());
        assertEquals(((Program) onAir.getTag()).getTitle(), ((TextView) onAir.findViewById(R.id.textView)).getText().toString());

        chooseDay(main, 1);
        assertEquals(0, count(grid, EpgItemHairline.class));
        View shown = programmeView(grid, startsOn(1));
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textViewEmpty).getVisibility());
    }

    /** Scrolling along Nord TV's day, only the cells of programmes above the user's level 12 show a lock. */
    @Test
    public void scrolledCellsLockOnlyProgrammesAboveTheUsersLevel() {
        MainActivity main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        RecyclerView grid = openGuide(main);
        EpgAdapter adapter = (EpgAdapter) grid.getAdapter();
        // Every programme is scrolled into view in turn, so recycled cells are checked after
        // rebinding; only a rating above 12 should show the lock.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (adapter.getItem(i) instanceof EpgItemProgram && "CH_NORD".equals(programmeOf(adapter.getItem(i)).getChannelExternalId())) {
                Program nord = programmeOf(adapter.getItem(i));
                // the cells scrolled out of sight are reused for the ones scrolled in
                View cell = programmeView(grid, p -> p == nord);
                assertEquals(nord.getTitle(), nord.getParentalRatingLevel() > 12 ? View.VISIBLE : View.GONE,
                        cell.findViewById(R.id.imageViewLock).getVisibility());
            }
        }
    }

    @Test
    public void dayWithoutGuideShowsTheEmptyListingText() {
        // No sign-in here, so signedInMain stays null and the @After sign-out does nothing.
        MainActivity main = StandIn.launch();
        openGuide(main);
        // Offset -7 selects the first day, a week back, for which the guide has no listing.
        chooseDay(main, -7);
        TextView empty = main.findViewById(R.id.textViewEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(text(main, R.string.text_empty_listing), empty.getText().toString());
    }

    @Test
    public void promoMessageShowsWhileItsCounterLasts() {
        MainActivity main = StandIn.launch();
        openGuide(main);
        EpgPromoMessageDialog promo = fragment(main, EpgPromoMessageDialog.class);
        assertNotNull(promo);
        // The positive button keeps the promo and leaves 4 displays.
        shownDialog(promo).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(4, EpgPromoMessageDialog.getRemainingDisplayCount(main));

        openGuide(main);
        promo = fragment(main, EpgPromoMessageDialog.class);
        // The negative button sets the counter to 0, so the third opening shows no promo.
        shownDialog(promo).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, EpgPromoMessageDialog.getRemainingDisplayCount(main));
        openGuide(main);
        assertNull(fragment(main, EpgPromoMessageDialog.class));
    }

    @Test
    public void tappingAProgrammeOpensItsDetails() {
        MainActivity main = StandIn.launch();
        RecyclerView grid = openGuide(main);
        chooseDay(main, 1);
        // Picks a non-series programme on tomorrow's grid that starts more than an hour from now.
        Program tapped = tapProgramme(grid, future(false));
        ProgramDetailsActivity details = StandIn.next(main, ProgramDetailsActivity.class, 5000);
        View page = details.findViewById(R.id.scrollView);
        // The details page loads asynchronously; its scroll view turns visible once the content
        // has arrived.
        StandIn.runUntil(() -> page.getVisibility() == View.VISIBLE, 30000);
        assertEquals(tapped.getTitle(), ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertFalse(((TextView) details.findViewById(R.id.description)).getText().toString().isEmpty());
    }
}
