/*
 * Robolectric tests that open a programme's details from the EPG guide and drive its reminder,
 * watch, record and cancel buttons against the server recorded by StandIn. The class runs at
 * tablet size, where details appear as a ProgramFragment inside MainActivity; tests marked PHONE
 * run at phone size, where details open in a ProgramDetailsActivity. startAt fills main and guide
 * and open fills program and host, so startAt must come before open, and open before
 * scheduleDialog or confirmDelete, which look up their dialogs in host. Requests are checked by
 * noting the count of received requests first and searching only the ones after it. Each test
 * signs out afterwards through EpgJobsTest.signOut.
 */
package tv.accedo.tve.viaccessorca.fragment.program;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.fragment;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.idle;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.openGuide;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.signIn;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.tapProgramme;
import static tv.accedo.tve.viaccessorca.epg.EpgJobsTest.text;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.Predicate;

import ro.meldalio.pm.TELEKOMRO.R;
import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.epg.EpgJobsTest;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgItemHairline;
import tv.accedo.tve.viaccessorca.fragment.dialog.DeleteRecordingDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleLoginDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

/**
 * Programme details, opened from the guide: a dialog over it on a tablet, a page of their own
 * on a phone. The recordings a test schedules are cancelled when it signs out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class ProgramJobsTest {

    /**
     * One hour in milliseconds, 60 * 60 * 1000 = 3,600,000; the L keeps the product long. Used to
     * pick programmes that ended more than an hour ago.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final String PHONE = "w360dp-h640dp";

    private MainActivity main;
    private RecyclerView guide;
    private Program program;
    /**
     * main on a tablet, ProgramDetailsActivity on a phone; dialogs opened from details are looked
     * up here.
     */
    private FragmentActivity host;

    @After
    public void signOut() {
        EpgJobsTest.signOut();
    }

    /** Opens the guide on the given day, signed in as the given user unless it is null. */
    private void startAt(int dayOffset, String user, String password) {
        // Each call launches MainActivity afresh, so a test may call it a second time to start
        // over signed out.
        main = StandIn.launch();
        if (user != null) {
            main = signIn(main, user, password);
        }
        guide = openGuide(main);
        chooseDay(dayOffset);
    }

    /** Taps the day's tab in the tablet's date bar, or picks it in the phone's day chooser. */
    private void chooseDay(int dayOffset) {
        // On a phone the day is chosen through EpgJobsTest; on a tablet offset 0 needs no tap, as
        // the guide opens on today.
        if (!DeviceIdentifier.isTabletType()) {
            EpgJobsTest.chooseDay(main, dayOffset);
        } else if (dayOffset != 0) {
            // Taps the tab at index 7 + dayOffset: offset 1 taps child 8 and offset -1 taps child
            // 6.
            main.<RadioGroup>findViewById(R.id.radioGroupDates).getChildAt(7 + dayOffset).performClick();
            idle();
            View progress = main.findViewById(R.id.progressBar);
            // Waits for the loading indicator to go, then lets pending work settle, so the new
            // day's listing is in the grid before a programme is tapped.
            StandIn.runUntil(() -> progress.getVisibility() != View.VISIBLE, 30000);
            StandIn.settle(30000);
        }
    }

    /** Taps the programme in the guide and waits for its details: a dialog on tablets, a page on phones. */
    private ProgramFragment open(Predicate<Program> which) {
        // The programme tapped is stored in program, and later assertions compare the details
        // against it.
        program = tapProgramme(guide, which);
        // On a phone the details come as a new activity, waited for with a 5000 limit; on a tablet
        // they stay inside main.
        host = DeviceIdentifier.isTabletType() ? main : StandIn.next(main, ProgramDetailsActivity.class, 5000);
        ProgramFragment details = fragment(host, ProgramFragment.class);
        assertNotNull(details);
        // The scroll view turns visible once the details have loaded; idle then runs whatever the
        // load posted.
        StandIn.runUntil(() -> details.getView().findViewById(R.id.scrollView).getVisibility() == View.VISIBLE, 30000);
        idle();
        return details;
    }

    /**
     * The channel is tested first, so which is only evaluated for programmes on that channel.
     */
    private static Predicate<Program> on(String channel, Predicate<Program> which) {
        return p -> channel.equals(p.getChannelExternalId()) && which.test(p);
    }

    private static Button button(ProgramFragment details, int id) {
        return details.getView().findViewById(id);
    }

    private static String shown(ProgramFragment details, int id) {
        return ((TextView) details.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowTheProgrammeAndTheButtonsOfItsTimeSlot() {
        // Tomorrow's guide, signed out.
        startAt(1, null, null);
        ProgramFragment details = open(on("CH_NORD", EpgJobsTest.future(false)));
        assertEquals(program.getTitle(), shown(details, R.id.title));
        // The shown times only need to start with the trimmed text from ProgramUtils, so text
        // appended after it does not fail the test.
        assertTrue(shown(details, R.id.program_times).startsWith(ProgramUtils.generateProgramTimes(program, false).trim()));
        assertFalse(shown(details, R.id.content_rating).isEmpty());
        assertEquals(program.getShortDescription(), shown(details, R.id.description));
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.imageViewNPVR).getVisibility());
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.imageViewCatchup).getVisibility());
        assertEquals(text(main, R.string.btn_reminder_set), button(details, R.id.buttonReminder).getText().toString());
        assertEquals(text(main, R.string.btn_scedule), button(details, R.id.buttonSchedule).getText().toString());
        assertEquals(View.VISIBLE, button(details, R.id.buttonSchedule).getVisibility());
        assertEquals(View.GONE, button(details, R.id.btnRecordSeason).getVisibility());
        // The dialog is dismissed and the looper idled so the next open finds the new
        // ProgramFragment rather than this one.
        details.dismiss();
        idle();

        // an episode of a series also offers its season and the episode alone
        details = open(on("CH_NORD", EpgJobsTest.future(true)));
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.imageViewSeries).getVisibility());
        assertEquals(text(main, R.string.record_season), button(details, R.id.btnRecordSeason).getText().toString());
        assertTrue(button(details, R.id.btnRecordSeason).isShown());
        assertTrue(button(details, R.id.btnRecordEpisode).isShown());
        // without a recording, no empty button beside the reminder
        assertFalse(button(details, R.id.buttonSchedule).isShown());
        details.dismiss();
        idle();

        // a programme of yesterday can only be watched
        chooseDay(-1);
        // A programme that ended more than an hour before now, e.g. one ending at 10:00 qualifies
        // once the clock is past 11:00.
        details = open(on("CH_NORD", p -> p.getEndTime() < System.currentTimeMillis() - HOUR));
        assertEquals(text(main, R.string.cd_watch), button(details, R.id.buttonReminder).getText().toString());
        assertEquals(View.GONE, button(details, R.id.buttonSchedule).getVisibility());
    }

    @Test
    public void signingInFromTheRecordButtonKeepsTheChosenDayOnTheGrid() {
        startAt(1, null, null);
        // Signed out, the record button opens ScheduleLoginDialog; its positive button leads to
        // the sign-in dialog that EpgJobsTest.signInShownDialog fills.
        button(open(on("CH_NORD", EpgJobsTest.future(false))), R.id.buttonSchedule).performClick();
        idle();
        ((AlertDialog) fragment(main, ScheduleLoginDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EpgJobsTest.signInShownDialog(main, "ana.popescu", "Nord-2024");
        StandIn.settle(30000);
        // tomorrow's listing, which has no now line
        assertEquals(0, EpgJobsTest.count(guide, EpgItemHairline.class));
        // The guide must still hold a programme starting on the chosen day after the sign-in.
        EpgJobsTest.programmeView(guide, EpgJobsTest.startsOn(1));
    }

    @Test
    public void reminderIsSetStoredAndNotifiesAtTheProgrammeStart() {
        startAt(1, null, null);
        // Any channel will do, as long as the programme is in the future.
        ProgramFragment details = open(EpgJobsTest.future(false));
        button(details, R.id.buttonReminder).performClick();
        idle();
        assertEquals(text(main, R.string.reminder_has_been_set), ShadowToast.getTextOfLatestToast());
        // A new EpgService is enough to read the stored reminder, so the reminder is kept outside
        // the fragment.
        assertTrue(new EpgService().isReminderSet(main, program.getId()));
        assertEquals(text(main, R.string.btn_reminder_cancel), button(details, R.id.buttonReminder).getText().toString());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // The reminder's alarm is the next one scheduled and must fire exactly at the programme's
        // start time.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(program.getStartTime(), alarm.getTriggerAtMs());

        // Firing the alarm by hand stands for reaching the start time; the notification is posted
        // on a channel that must already be registered.
        alarms.fireAlarm(alarm);
        idle();
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("ro.meldalio.pm.TELEKOMRO", notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        assertEquals(program.getTitle(), shadowOf(notification).getContentTitle().toString());

        // A second tap on the same button cancels: toast, stored reminder and alarm are all gone.
        button(details, R.id.buttonReminder).performClick();
        idle();
        assertEquals(text(main, R.string.reminder_has_been_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(new EpgService().isReminderSet(main, program.getId()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void watchingAProgrammeOnNowOpensItsChannelOnNow() {
        startAt(0, null, null);
        // now is taken once so the filter and the on-now check use the same instant.
        long now = System.currentTimeMillis();
        ProgramFragment details = open(on("CH_NORD", p -> p.getStartTime() <= now && now < p.getEndTime()));
        // For a programme on now, the schedule button becomes the watch button.
        Button watch = button(details, R.id.buttonSchedule);
        assertEquals(text(main, R.string.cd_watch), watch.getText().toString());
        watch.performClick();
        // Watching reopens MainActivity on the On Now item for the programme's channel, not a
        // player.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("On Now", started.getStringExtra("itemId"));
        assertEquals("CH_NORD", started.getStringExtra("channelId"));
    }

    @Test
    public void watchingAPastProgrammeWithoutRecordingPlaysItsCatchUp() {
        // Yesterday's guide, signed in, since the catch-up stream is expected only for a signed-in
        // user.
        startAt(-1, "ana.popescu", "Nord-2024");
        // Limited to programmes with parental level at most 1 that ended more than an hour ago.
        ProgramFragment details = open(on("CH_NORD", p -> p.getEndTime() < System.currentTimeMillis() - HOUR
                && p.getParentalRatingLevel() <= 1));
        button(details, R.id.buttonReminder).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the first started intent, because
        // getNextStartedActivity removes it from the queue.
        StandIn.runUntil(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null, 30000);
        assertEquals(SimpleVideoActivity.class.getName(), started[0].getComponent().getClassName());
        // The video URL must end with the catch-up path built from the programme's id.
        assertTrue(started[0].getStringExtra("videoUrl").endsWith("/stream/catchup/" + program.getId() + ".m3u8"));
    }

    /** Opening yesterday's programme on a channel without catch-up shows no watch button. */
    @Test
    public void aPastProgrammeWithoutCatchUpOrRecordingCannotBeWatched() {
        startAt(-1, null, null);
        ProgramFragment details = open(on("CH_SPORT", p -> p.getEndTime() < System.currentTimeMillis() - HOUR));
        // On CH_SPORT yesterday's programme shows no watch button at all.
        assertEquals(View.GONE, button(details, R.id.buttonReminder).getVisibility());
    }

    /** Taps the button and waits for the schedule dialog to know the used quota. */
    private AlertDialog scheduleDialog(ProgramFragment details, int buttonId) {
        // Tap, idle so the dialog fragment is added, then wait for it as the no-argument overload
        // does.
        button(details, buttonId).performClick();
        idle();
        return scheduleDialog();
    }

    /** The schedule dialog shown, once it knows the used quota. */
    private AlertDialog scheduleDialog() {
        ScheduleDialog schedule = fragment(host, ScheduleDialog.class);
        assertNotNull(schedule);
        AlertDialog dialog = (AlertDialog) schedule.getDialog();
        // The positive button only turns enabled once the used quota is known, so this wait marks
        // the dialog as ready.
        StandIn.runUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled(), 30000);
        return dialog;
    }

    /**
     * The message of a dialog, read through its Robolectric shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void recordingAProgrammeSchedulesItTheGuideMarksItAndItCanBeCancelled() {
        startAt(1, "ana.popescu", "Nord-2024");
        // Limited to a non-series future programme on CH_NORD with parental level at most 1.
        ProgramFragment details = open(on("CH_NORD", EpgJobsTest.future(false).and(p -> p.getParentalRatingLevel() <= 1)));
        AlertDialog schedule = scheduleDialog(details, R.id.buttonSchedule);
        Button confirm = schedule.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(main, R.string.schedule), confirm.getText().toString());
        // The quota bar must be showing in the schedule view before the confirm.
        assertEquals(View.VISIBLE, ((ScheduleView) schedule.findViewById(R.id.scheduleView)).getTwoTextProgressBar().getVisibility());
        confirm.performClick();
        // Confirming closes the tablet's details, then the guide's cell for the same programme
        // shows its scheduled mark.
        StandIn.runUntil(() -> fragment(main, ProgramFragment.class) == null, 30000);
        Predicate<Program> same = p -> p.getId().equals(program.getId());
        StandIn.runUntil(() -> EpgJobsTest.programmeView(guide, same).findViewById(R.id.imageViewScheduled).getVisibility() == View.VISIBLE, 30000);

        // its page now offers to cancel it
        details = open(same);
        Button cancel = button(details, R.id.buttonSchedule);
        assertEquals(text(main, R.string.btn_scedule_cancel), cancel.getText().toString());
        // Cancelling from the details removes the mark from the guide cell again.
        confirmDelete(cancel);
        StandIn.runUntil(() -> EpgJobsTest.programmeView(guide, same).findViewById(R.id.imageViewScheduled).getVisibility() == View.GONE, 30000);
    }

    /** Signed out, tapping record on a programme the account already records and signing in offers to cancel it. */
    @Test
    public void signingInFromTheRecordButtonOfARecordedProgrammeOffersToCancelIt() {
        // First the account schedules the programme while signed in, then signs out before
        // starting over.
        startAt(1, "ana.popescu", "Nord-2024");
        ProgramFragment details = open(on("CH_NORD", EpgJobsTest.future(false).and(p -> p.getParentalRatingLevel() <= 1)));
        scheduleDialog(details, R.id.buttonSchedule).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(() -> fragment(main, ProgramFragment.class) == null, 30000);
        SignInJobsTest.signOut(main);

        startAt(1, null, null);
        // The id is kept in a local because open stores a new programme in the field.
        String id = program.getId();
        button(open(p -> p.getId().equals(id)), R.id.buttonSchedule).performClick();
        idle();
        ((AlertDialog) fragment(main, ScheduleLoginDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        EpgJobsTest.signInShownDialog(main, "ana.popescu", "Nord-2024");
        StandIn.settle(30000);
        // After sign-in the app finds the programme already recorded, so it shows the delete
        // dialog instead of the schedule dialog.
        assertEquals(null, fragment(main, ScheduleDialog.class));
        AlertDialog dialog = (AlertDialog) fragment(main, DeleteRecordingDialog.class).getDialog();
        assertEquals(text(main, R.string.dialog_delete_recording_title_scheduled), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(() -> fragment(main, ProgramFragment.class) == null, 30000);
    }

    /** The screen turns while the record dialog is up, and the user confirms it: the programme is scheduled. */
    @Test
    public void theRecordDialogConfirmedAfterTheScreenTurnsSchedulesTheProgramme() {
        startAt(1, "ana.popescu", "Nord-2024");
        scheduleDialog(open(on("CH_NORD", EpgJobsTest.future(false).and(p -> p.getParentalRatingLevel() <= 1))), R.id.buttonSchedule);
        // The recreated activity replaces both fields, since the old one is destroyed and the
        // dialog now belongs to the new one.
        host = main = StandIn.recreate(main);
        // Only requests sent after the confirm are searched.
        int had = StandIn.server().received().size();
        scheduleDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The order must name the programme tapped before the screen turned.
        reached(had, "OrderRecording", "program_id", program.getId());
        // the dialog closes once the server has answered
        StandIn.runUntil(() -> fragment(main, ScheduleDialog.class) == null, 30000);
    }

    /** The screen turns while the cancel dialog of a recording is up, and the user confirms it: the recording is cancelled. */
    @Test
    public void theCancelDialogConfirmedAfterTheScreenTurnsCancelsTheRecording() {
        startAt(1, "ana.popescu", "Nord-2024");
        ProgramFragment details = open(on("CH_NORD", EpgJobsTest.future(false).and(p -> p.getParentalRatingLevel() <= 1)));
        scheduleDialog(details, R.id.buttonSchedule).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(() -> fragment(main, ProgramFragment.class) == null, 30000);
        String id = program.getId();
        button(open(p -> p.getId().equals(id)), R.id.buttonSchedule).performClick();
        idle();
        host = main = StandIn.recreate(main);
        int had = StandIn.server().received().size();
        ((AlertDialog) fragment(main, DeleteRecordingDialog.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Any DeleteRecording request counts; no parameter is checked.
        reached(had, "DeleteRecording", null, null);
        // the dialog closes only once the server has deleted the recording
        StandIn.runUntil(() -> fragment(main, DeleteRecordingDialog.class) == null, 30000);
    }

    /** Waits for the server to receive, after the first had requests, one to the path with the parameter's value (any when null). */
    private static void reached(int had, String path, String param, String value) {
        // Scans the requests from index had on, e.g. had 10 and 13 received checks indices 10, 11
        // and 12; with param null the path alone must match.
        StandIn.runUntil(() -> {
            List<StandInServer.Received> received = StandIn.server().received();
            for (int i = had; i < received.size(); i++) {
                if (received.get(i).path.endsWith(path) && (param == null || value.equals(received.get(i).query.get(param)))) {
                    return true;
                }
            }
            return false;
        }, 30000);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void recordingWithoutARecordingServiceShowsItsMessage() {
        // An account without a recording service: the record button shows its message and no
        // schedule dialog is opened.
        startAt(1, "mihai.ionescu", "Prepaid-77");
        ProgramFragment details = open(on("CH_NORD", EpgJobsTest.future(false)));
        button(details, R.id.buttonSchedule).performClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(main, R.string.prepaid_error), message(dialog));
        assertEquals(null, fragment(host, ScheduleDialog.class));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void recordingASeasonTakesItsEpisodesQuotaRunsShortAndTheSeasonCanBeCancelled() {
        startAt(1, "ana.popescu", "Nord-2024");
        // The season filter keeps future series episodes on CH_NORD whose titles start with Casa.
        ProgramFragment details = open(season(EpgJobsTest.future(true)));
        assertEquals(text(main, R.string.record_season), button(details, R.id.btnRecordSeason).getText().toString());
        assertEquals(text(main, R.string.record_episode), button(details, R.id.btnRecordEpisode).getText().toString());
        AlertDialog season = scheduleDialog(details, R.id.btnRecordSeason);
        assertEquals(text(main, R.string.record), season.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        season.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // On a phone confirming closes the details page, so the test waits for the host to finish.
        StandIn.runUntil(host::isFinishing, 30000);

        // the season's episodes go over the quota: another programme cannot be scheduled
        details = open(on("CH_NORD", EpgJobsTest.future(false).and(p -> p.getParentalRatingLevel() <= 1)));
        AlertDialog full = scheduleDialog(details, R.id.buttonSchedule);
        Button deleteNow = full.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(text(main, R.string.delete_now), deleteNow.getText().toString());
        deleteNow.performClick();
        // Delete now starts an activity on the My Recordings item.
        Intent manage = shadowOf(host).getNextStartedActivity();
        assertEquals("My Recordings", manage.getStringExtra("itemId"));

        // the season recording is cancelled from any of its episodes
        host.finish();
        details = open(season(EpgJobsTest.future(true)));
        Button cancel = button(details, R.id.btnRecordSeason);
        // shown once the series' own recordings have arrived
        StandIn.runUntil(() -> text(main, R.string.btn_record_season_cancel).equals(cancel.getText().toString()), 30000);
        // The season delete asks twice: the delete dialog, then a further alert confirmed with its
        // positive button.
        cancel.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) fragment(host, DeleteRecordingDialog.class).getDialog();
        assertEquals(text(main, R.string.dialog_delete_recording_season_title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(host::isFinishing, 30000);
        // After the cancel the season button offers to record the season again.
        details = open(season(EpgJobsTest.future(true)));
        assertEquals(text(main, R.string.record_season), button(details, R.id.btnRecordSeason).getText().toString());
    }

    /**
     * Series episodes on CH_NORD whose titles start with Casa, so every call picks from the same
     * series.
     */
    private static Predicate<Program> season(Predicate<Program> which) {
        return on("CH_NORD", which.and(p -> p.getTitle().startsWith("Casa")));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void anEpisodeRecordingCanBeCancelled() {
        startAt(1, "ana.popescu", "Nord-2024");
        // A future series episode on CH_NORD with parental level at most 1, reused to reopen the
        // same episode.
        Predicate<Program> episode = on("CH_NORD", EpgJobsTest.future(true).and(p -> p.getParentalRatingLevel() <= 1));
        ProgramFragment details = open(episode);
        // Records the single episode, not the season, and waits for the phone's page to close.
        scheduleDialog(details, R.id.btnRecordEpisode).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.runUntil(host::isFinishing, 30000);

        // a recorded future episode offers its cancel in place of the watch button
        details = open(episode);
        Button cancel = button(details, R.id.buttonSchedule);
        // shown once the recordings have arrived, which may come after the series' tickets
        StandIn.runUntil(() -> text(main, R.string.cancel_recording).equals(cancel.getText().toString()), 30000);
        // Once the episode is recorded its record-episode button is gone.
        assertEquals(View.GONE, button(details, R.id.btnRecordEpisode).getVisibility());
        confirmDelete(cancel);
        details = open(episode);
        // After the cancel the episode can be recorded again.
        assertEquals(text(main, R.string.record_episode), button(details, R.id.btnRecordEpisode).getText().toString());
    }

    /** Taps the button and confirms the delete dialog it opens; the page closes. */
    private void confirmDelete(Button button) {
        // Taps, idles so DeleteRecordingDialog is added to host, and checks the
        // scheduled-recording title before confirming.
        button.performClick();
        idle();
        AlertDialog dialog = (AlertDialog) fragment(host, DeleteRecordingDialog.class).getDialog();
        assertEquals(text(main, R.string.dialog_delete_recording_title_scheduled), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The close looks different by size: on a tablet the ProgramFragment leaves main, on a
        // phone the details activity finishes.
        StandIn.runUntil(() -> DeviceIdentifier.isTabletType() ? fragment(main, ProgramFragment.class) == null : host.isFinishing(), 30000);
    }
}
