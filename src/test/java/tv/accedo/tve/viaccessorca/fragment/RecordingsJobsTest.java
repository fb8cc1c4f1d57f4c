/*
 * Drives the My Recordings screen of MainActivity under Robolectric, reusing the sign-in, drawer,
 * fragment-lookup and idle helpers of EpgJobsTest. Each test signs in and may order recordings
 * through schedule, which takes upcoming listings from EpgService and passes the first match to
 * NpvrService. It then calls openRecordings and reads rows through list and title. The fields main
 * and list are set per test and shared by every helper, so openRecordings must run before show,
 * title, swipe or confirmAndWait. The low-quota tests instead relaunch the app and inspect the
 * LowQuotaDialog that appears at start.
 */
package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.fragment;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.idle;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.openMenu;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.signIn;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.text;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.function.Predicate;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.epg.EpgJobsTest;
import tv.accedo.tve.viaccessorca.fragment.dialog.LowQuotaDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeDialog;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Series;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

/**
 * My Recordings on a phone, and the low-quota warning at the start. The household has
 * one recording from yesterday; each test schedules what else it needs.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsJobsTest {

    /**
     * Item positions of the spinnerFilter dropdown, passed to show.
     */
    private static final int RECORDED = 0;
    private static final int SCHEDULED = 2;

    /**
     * Activity under test; signIn, relaunch and recreate replace it, and the helpers read it
     * instead of taking it as a parameter.
     */
    private MainActivity main;
    /**
     * Set by openRecordings to the absListView of My Recordings; title, swipe and confirmAndWait
     * read its children, so they need openRecordings first.
     */
    private ListView list;

    @After
    public void signOut() {
        // JUnit runs @After methods after every test, failing ones included, so each test's
        // sign-in is undone through EpgJobsTest.signOut.
        EpgJobsTest.signOut();
    }

    /** Schedules, as the programme page does, the first coming programme of the channel that matches. */
    private Program schedule(String channel, Predicate<Program> which, boolean season) {
        // One-element arrays let the callback lambdas, which cannot assign captured locals, hand
        // back the chosen programme and the completion flag.
        Program[] chosen = new Program[1];
        boolean[] done = {false};
        // The success and error callbacks both set done, so a failed listing or order ends the
        // wait too; the order is only placed from inside the listing callback.
        new EpgService().getUpcomingTVListingForChannel(main, channel, true, programs -> {
            // A programme must pass both future(season) and which; findFirst().get() throws
            // NoSuchElementException inside the callback when none does.
            chosen[0] = programs.stream().filter(EpgJobsTest.future(season).and(which)).findFirst().get();
            new NpvrService().orderRecording(main, chosen[0].getId(), season, r -> done[0] = true, e -> done[0] = true);
        }, e -> done[0] = true);
        // If the listing's error callback fired, chosen[0] is still null and the method returns
        // null.
        StandIn.runUntil(() -> done[0], 30000);
        return chosen[0];
    }

    /**
     * Waits until the progress bar is no longer visible and the adapter has at least one row, so
     * it relies on the household recording being listed; with an empty list the condition cannot
     * hold.
     */
    private void openRecordings() {
        openMenu(main, "My Recordings");
        list = main.findViewById(R.id.absListView);
        View progress = main.findViewById(R.id.progressBar);
        StandIn.runUntil(() -> progress.getVisibility() != View.VISIBLE && list.getAdapter().getCount() > 0, 30000);
        idle();
    }

    /**
     * Idles after the selection so the adapter reflects the new filter before counts or rows are
     * read.
     */
    private void show(int status) {
        ((Spinner) main.findViewById(R.id.spinnerFilter)).setSelection(status);
        idle();
    }

    /**
     * row is a child index from getChildAt, not an adapter position; the two agree while the
     * list's first visible position is 0.
     */
    private String title(int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.textViewTitle)).getText().toString();
    }

    @Test
    public void myRecordingsListsRecordedAndScheduledWithTheQuotaAndGroupsSeries() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // The first upcoming programme of CH_STIRI24, ordered as a single recording; its title is
        // checked later under the scheduled filter.
        Program single = schedule("CH_STIRI24", p -> true, false);
        // With season true the whole series of the first upcoming Casa programme is ordered, which
        // the scheduled filter shows as a single Series row.
        schedule("CH_NORD", p -> p.getTitle().startsWith("Casa"), true);
        openRecordings();
        assertEquals(View.VISIBLE, main.findViewById(R.id.scheduleView).getVisibility());
        // Under the default filter only the earlier recording is listed; the two orders just
        // placed do not appear.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Studioul de sport", title(0));
        // the programme's own start and length (yesterday 20:00-22:00), though its ticket holds the lead and lag too
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yy");
        day.setTimeZone(TimeZone.getTimeZone("EET"));
        // 24 * 60 * 60 * 1000L is 86400000 ms, one day back from now, formatted as dd/MM/yy in
        // EET.
        String yesterday = day.format(new Date(System.currentTimeMillis() - 24 * 60 * 60 * 1000L));
        String shown = ((TextView) list.getChildAt(0).findViewById(R.id.textViewDate)).getText().toString();
        // The expected prefix is the time, two spaces, the date, four spaces, then hours and
        // minutes followed by the minutes string; shown is the failure message.
        assertTrue(shown, shown.startsWith("8:00 PM  " + yesterday + "    2h 00" + text(main, R.string.minutes)));

        show(SCHEDULED);
        assertEquals(2, list.getAdapter().getCount());
        // The adapter's order of the series and the single programme is not assumed: the series
        // row is found by type, and the other row is 1 - seriesRow.
        int seriesRow = list.getAdapter().getItem(0) instanceof Series ? 0 : 1;
        assertEquals(single.getTitle(), title(1 - seriesRow));
        Series series = (Series) list.getAdapter().getItem(seriesRow);
        assertEquals("Casa de pe deal", series.getName());
        // Clicking the series row replaces the list's content with its episodes, and the activity
        // title then starts with the series name.
        list.performItemClick(list.getChildAt(seriesRow), seriesRow, 0);
        idle();
        assertTrue(list.getAdapter().getCount() > 1);
        assertEquals("Casa de pe deal", title(0));
        assertTrue(main.getTitle().toString().startsWith("Casa de pe deal"));
        // Back leaves the episodes and restores the two scheduled rows.
        main.onBackPressed();
        idle();
        assertEquals(2, list.getAdapter().getCount());

        ((EditText) main.findViewById(R.id.editTextFilter)).setText(single.getTitle());
        // Typing the single programme's title into the filter leaves one of the two scheduled
        // rows.
        idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void aRecordingOpensItsDetailsAndPlays() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        openRecordings();
        // Row 0 is the household recording under the default filter; the click starts
        // ProgramDetailsActivity, which StandIn.next returns.
        list.performItemClick(list.getChildAt(0), 0, 0);
        ProgramDetailsActivity details = StandIn.next(main, ProgramDetailsActivity.class, 30000);
        View page = details.findViewById(R.id.scrollView);
        // The details page stays hidden until its data arrives, so fields are read only once
        // scrollView is visible.
        StandIn.runUntil(() -> page.getVisibility() == View.VISIBLE, 30000);
        idle();
        assertEquals("Studioul de sport", ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, details.findViewById(R.id.recording_expires).getVisibility());
        // On a recording's page buttonReminder carries the cd_watch text and acts as the watch
        // button.
        Button watch = details.findViewById(R.id.buttonReminder);
        assertEquals(text(main, R.string.cd_watch), watch.getText().toString());
        watch.performClick();
        // a position left from an earlier viewing is offered first; the user starts from the beginning
        Intent[] started = new Intent[1];
        // Either a ResumeDialog appears or the player starts at once; the assignment inside the
        // condition keeps the intent, because getNextStartedActivity removes it from the shadow's
        // queue.
        StandIn.runUntil(() -> fragment(details, ResumeDialog.class) != null
                || (started[0] = shadowOf(details).getNextStartedActivity()) != null, 30000);
        if (started[0] == null) {
            ((AlertDialog) fragment(details, ResumeDialog.class).getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            StandIn.runUntil(() -> (started[0] = shadowOf(details).getNextStartedActivity()) != null, 30000);
        }
        assertEquals(SimpleVideoActivity.class.getName(), started[0].getComponent().getClassName());
        // The stream URL must lie on the npvr path, so the recording is what gets played.
        assertTrue(started[0].getStringExtra("videoUrl").contains("/stream/npvr/"));
    }

    /** On a tablet, the screen turns while a recording's resume prompt is up, and the user picks "watch from": it plays from there. */
    @Test
    @Config(qualifiers = "w1024dp-h768dp")
    public void theResumePromptAnsweredAfterTheScreenTurnsPlaysTheRecordingFromThePosition() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        openRecordings();
        // the user has watched 12:34 of it
        RecordingTicket recording = (RecordingTicket) list.getAdapter().getItem(0);
        boolean[] marked = {false};
        // 754000 ms is 12 * 60000 + 34 * 1000, that is 12:34; the position is stored before the
        // page opens so that Watch offers to resume.
        new NpvrService().markRecordingPosition(main, recording.getId(), false, 754000, r -> marked[0] = true, e -> marked[0] = true);
        StandIn.runUntil(() -> marked[0], 30000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // On the tablet qualifiers the programme page is a ProgramFragment inside MainActivity, so
        // the wait needs both the fragment and its visible scrollView.
        StandIn.runUntil(() -> fragment(main, ProgramFragment.class) != null
                && fragment(main, ProgramFragment.class).getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 30000);
        idle();
        fragment(main, ProgramFragment.class).getView().findViewById(R.id.buttonReminder).performClick();
        StandIn.runUntil(() -> fragment(main, ResumeDialog.class) != null, 30000);
        idle();

        // main is replaced by the recreated activity, and the ResumeDialog is looked up again
        // there, so the restored dialog must still hold the recording and the position.
        main = StandIn.recreate(main);
        ((AlertDialog) fragment(main, ResumeDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SimpleVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(recording.getId(), started.getStringExtra("videoRecordingId"));
        // The -1 default makes a missing extra fail instead of matching.
        assertEquals(754000, started.getLongExtra("videoStartPosition", -1));
    }

    /**
     * Builds one horizontal drag across the middle of a row: down at x 10, moves to toX / 2 and
     * then toX 50 ms apart, then up, all sharing downTime t so they form one gesture; with a 1000
     * px list and toX 995 the middle move is at 497.5.
     */
    private void swipe(int row, float toX) {
        View child = list.getChildAt(row);
        // Vertical centre of the row, in the list's coordinates.
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX / 2, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, y, 0));
        idle();
    }

    /**
     * Accepts the most recent AlertDialog, the delete confirmation, then waits until the adapter
     * count equals remaining.
     */
    private void confirmAndWait(int remaining) {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(() -> list.getAdapter().getCount() == remaining, 30000);
        idle();
    }

    @Test
    public void recordingsAreDeletedInEditModeOrBySwipeWithUndo() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        schedule("CH_STIRI24", p -> true, false);
        // A second single order, on CH_NORD, taking the first upcoming programme rated at parental
        // level 1 or lower.
        schedule("CH_NORD", p -> p.getParentalRatingLevel() <= 1, false);
        openRecordings();
        show(SCHEDULED);
        assertEquals(2, list.getAdapter().getCount());

        // Edit mode gives each row a checkbox, and buttonDelete acts on the ticked rows.
        main.findViewById(R.id.imageButtonEdit).performClick();
        idle();
        CheckBox tick = list.getChildAt(0).findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, tick.getVisibility());
        tick.performClick();
        main.findViewById(R.id.buttonDelete).performClick();
        idle();
        // Two scheduled rows, one of them ticked and deleted, leave 1.
        confirmAndWait(1);
        main.findViewById(R.id.buttonDone).performClick();
        idle();

        // swiped away, the row shows its undo view until the next touch commits the delete
        String left = title(0);
        // Drags to 5 px short of the list's right edge, almost its full width.
        swipe(0, list.getWidth() - 5);
        View undo = list.getChildAt(0).findViewById(R.id.textViewUndo);
        assertEquals(View.VISIBLE, undo.getVisibility());
        undo.performClick();
        idle();
        assertEquals(View.GONE, undo.getVisibility());
        assertEquals(left, title(0));
        swipe(0, list.getWidth() - 5);
        long t = SystemClock.uptimeMillis();
        // A touch down at the list's bottom edge, away from row 0's undo view, is the next touch;
        // the confirmation that follows is accepted with 0 rows expected.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, list.getHeight() - 5, 0));
        idle();
        confirmAndWait(0);
        TextView empty = main.findViewById(R.id.textViewEmpty);
        // With no scheduled rows left, the empty text must show the scheduled-specific message.
        StandIn.runUntil(() -> empty.getVisibility() == View.VISIBLE
                && text(main, R.string.myrecordings_no_scheduled).equals(empty.getText().toString()), 30000);
    }

    /** A programme ticked in edit mode, then a series opened: Delete offers none of the series' episodes. */
    @Test
    public void aTickLeftFromTheListIsNotCarriedIntoASeriesEpisodes() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        schedule("CH_STIRI24", p -> true, false);
        schedule("CH_NORD", p -> p.getTitle().startsWith("Casa"), true);
        openRecordings();
        show(SCHEDULED);
        int seriesRow = list.getAdapter().getItem(0) instanceof Series ? 0 : 1;

        main.findViewById(R.id.imageButtonEdit).performClick();
        idle();
        ((CheckBox) list.getChildAt(1 - seriesRow).findViewById(R.id.checkBox)).performClick();
        // The series is opened while that tick is still pending.
        list.performItemClick(list.getChildAt(seriesRow), seriesRow, 0);
        idle();
        int episodes = list.getAdapter().getCount();
        main.findViewById(R.id.buttonDelete).performClick();
        idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Passes if no dialog exists or none is showing; on failure the message gives the dialog's
        // title and message.
        assertTrue(confirm == null ? "" : shadowOf(confirm).getTitle() + ": " + shadowOf(confirm).getMessage(),
                confirm == null || !confirm.isShowing());
        // An unchanged episode count shows that Delete removed nothing.
        assertEquals(episodes, list.getAdapter().getCount());
    }

    @Test
    public void noLowQuotaWarningAtTheStartBelowTheThreshold() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // After relaunch the user is still signed in, and with only yesterday's recording no
        // LowQuotaDialog is attached.
        main = EpgJobsTest.relaunch();
        assertTrue(UserManager.getInstance(main).isUserLoggedIn());
        assertNull(fragment(main, LowQuotaDialog.class));
    }

    @Test
    public void lowQuotaWarningAtTheStartAboveTheThresholdLeadsToMyRecordings() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // a season over the quota
        schedule("CH_NORD", p -> p.getTitle().startsWith("Casa"), true);
        main = EpgJobsTest.relaunch();
        // The warning appears asynchronously after start, so the test waits for the fragment
        // before reading its dialog.
        StandIn.runUntil(() -> fragment(main, LowQuotaDialog.class) != null, 30000);
        idle();
        AlertDialog warning = (AlertDialog) fragment(main, LowQuotaDialog.class).getDialog();
        assertEquals(text(main, R.string.low_quota_message_title),
                ((TextView) warning.findViewById(R.id.textViewTitle)).getText().toString());
        // recreated by the system, the warning shows the same use of the quota
        CharSequence used = ((ScheduleView) warning.findViewById(R.id.scheduleView)).getTwoTextProgressBar().getTextViewProgress().getText();
        main = StandIn.recreate(main);
        warning = (AlertDialog) fragment(main, LowQuotaDialog.class).getDialog();
        assertEquals(used.toString(), ((ScheduleView) warning.findViewById(R.id.scheduleView)).getTwoTextProgressBar().getTextViewProgress().getText().toString());
        Button manage = warning.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(main, R.string.scheduledialog_schedule_confirmation_manage_button), manage.getText().toString());
        // The positive button is the manage action; it starts an activity whose itemId extra names
        // the My Recordings drawer entry.
        manage.performClick();
        Intent recordings = shadowOf(main).getNextStartedActivity();
        assertEquals("My Recordings", recordings.getStringExtra("itemId"));
    }
}
