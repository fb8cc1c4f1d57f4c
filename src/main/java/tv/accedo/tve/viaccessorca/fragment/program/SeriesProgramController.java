package tv.accedo.tve.viaccessorca.fragment.program;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.fragment.dialog.DeleteRecordingDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleLoginDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.SeriesTicket;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.util.SignInUtil;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Drives the record-episode and record-season buttons on a series program's detail page. It picks
 * their text, icon, visibility and click actions from the program's time window, the channel and
 * program recordability, and the user's recording and series tickets.
 */
public class SeriesProgramController {
    private LinearLayout linSeason;
    ConfigurationsManager cm;
    Program program;
    Channel mChannel;
    Activity activity;
    List<RecordingTicket> recordingTickets, recordingTicketsOfSeries;
    List<SeriesTicket> seriesTickets;
    ProgramFragment programFragment;
    private NpvrService mNpvrService;
    private EpgService mEpgService;
    private ProgramFragment.Time timeInt;
    private boolean isSeason = false;

    /**
     * The ticket lists are kept as passed. Login callbacks may later replace
     * recordingTicketsOfSeries.
     */
    public SeriesProgramController(Activity activity, Program program, Channel mChannel, List<RecordingTicket> recordingTickets, List<SeriesTicket> seriesTickets, List<RecordingTicket> recordingTicketsOfSeries, ProgramFragment programFragment, NpvrService npvrService, EpgService epgService) {
        super();
        this.program = program;
        this.activity = activity;
        this.mChannel = mChannel;
        this.recordingTickets = recordingTickets;
        this.seriesTickets = seriesTickets;
        this.recordingTicketsOfSeries=recordingTicketsOfSeries;
        this.programFragment = programFragment;
        this.mNpvrService = npvrService;
        this.mEpgService = epgService;
        cm = ConfigurationsManager.getInstance(activity);
    }

    /**
     * Sets watch button UI according to the time the program.
     *
     * @param btnReminder reminder button to set {@link ProgramFragment.Time#FUTURE} type program UI.
     * @param watchButton watch button to set UI according to time period of the program.
     * @param btnSeason   season button to set series status.
     * @param btnEpisode  episode button to set episode status.
     * @param linSeason   layout holding the season buttons.
     */
    public void setSeriesProgramUi(Button btnReminder, Button watchButton, Button btnSeason, Button btnEpisode, LinearLayout linSeason) {
        long currentTime = System.currentTimeMillis();
        long programStartTime = program.getStartTime();
        long programEndTime = program.getEndTime();
        TimeShiftingServicesConfig timeShiftingServicesConfig = mNpvrService.getTimeShiftingServicesConfig(activity);
        // Minutes are converted to milliseconds, so 5 minutes of lead gives 300000 ms.
        long leadTime = timeShiftingServicesConfig.getLeadTimeInMinutes() * 60 * 1000;
        long lagTime = timeShiftingServicesConfig.getLagTimeInMinutes() * 60 * 1000;
        // Stored before setSeriesButton runs, because that method reads the field to hide the
        // whole season row.
        this.linSeason = linSeason;
        // Worked example: a 20:00–21:00 program with 5 minutes lead and 10 minutes lag counts as
        // present from 19:55 to 21:10, both ends inclusive. Before 19:55 it is future, and after
        // 21:10 it is past.
        if (currentTime < programStartTime - leadTime) {
            //Programs which are in future time
            programFragment.setReminderButton(btnReminder);
            // For future programs the watch button is passed in the reminder slot. Any cancel or
            // delete action for an existing ticket lands on the watch button. In the present and
            // past branches it lands on btnReminder.
            setSeriesButton(btnEpisode, btnSeason, watchButton, ProgramFragment.Time.FUTURE);
            ProgramFragment.scheduleUpdate(programStartTime - leadTime, program);
        } else if (programStartTime - leadTime <= currentTime && currentTime <= programEndTime + lagTime) {
            //Programs which are in present time
            setSeriesButton(btnEpisode, btnSeason, btnReminder, ProgramFragment.Time.PRESENT);
            programFragment.setWatchButton(watchButton, ProgramFragment.Time.PRESENT);
            ProgramFragment.scheduleUpdate(programEndTime + lagTime, program);
        } else {
            //Programs which are in past time
            programFragment.setWatchButton(watchButton, ProgramFragment.Time.PAST);
            setSeriesButton(btnEpisode, btnSeason, btnReminder, ProgramFragment.Time.PAST);
        }
    }

    /**
     * Sets Record Season and Record Episode button status according to Record program availability.
     *
     * @param btnSeason   season button to set setEpisodeStatus.
     * @param btnEpisode  episode button to setSeasonStatus.
     * @param btnReminder reminder button to set {@link ProgramFragment.Time#FUTURE} type program UI.
     * @param time        time present type of the program.
     */
    private void setSeriesButton(Button btnSeason, Button btnEpisode, Button btnReminder, ProgramFragment.Time time) {
        ConfigurationsManager.getInstance(activity);

        SeriesTicket seriesTicket = Tools.getSeriesTicket(seriesTickets, program);
        RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);
        // Kept so showScheduleDialog can tell whether the page shows a past program and must look
        // for an upcoming episode instead.
        timeInt = time;
        btnEpisode.setTag(seriesTicket);
        btnEpisode.setEnabled(true);
        btnSeason.setTag(recordingTicket);
        btnSeason.setEnabled(true);
        btnSeason.setVisibility(View.VISIBLE);
        btnEpisode.setVisibility(View.VISIBLE);
        setEpisodeStatus(btnSeason, btnReminder, recordingTicket, time);
        setSeriesStatus(btnEpisode, recordingTicket, time);
        // Hide entire season buttons from program detail if no tickets and programing not eligible
        if (!DeviceIdentifier.isTabletType()) {
            // The row is only hidden on phones, and only when both buttons ended up GONE. Nothing
            // in this class makes it visible again.
            if (btnSeason.getVisibility() == View.GONE && btnEpisode.getVisibility() == View.GONE) {
                if (linSeason != null) {
                    linSeason.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets series button ui according to the series program availability and time.
     *
     * @param btnEpisode      episode button to set series program UI.
     * @param btnReminder     reminder button to show reminder options.
     * @param time            program telecast time
     * @param recordingTicket recording ticket to check existance of program going to record later.
     */
    private void setEpisodeStatus(Button btnEpisode, Button btnReminder, RecordingTicket recordingTicket, ProgramFragment.Time time) {
        boolean isRecordable = mChannel.isRecordable() && program.isRecordable();
        // STATUS_DELETED: expired ticket
        if (recordingTicket != null && recordingTicket.getStatus() != RecordingTicket.STATUS_DELETED) {
            float alpha = isRecordable ? 1f : 0.5f;
            btnReminder.setAlpha(alpha);
            //deleteRecording
            btnReminder.setVisibility(View.VISIBLE);
            btnEpisode.setVisibility(View.GONE);
            if (!DeviceIdentifier.isTabletType()) {
                btnReminder.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete, 0, 0, 0);
            }
            if (recordingTicket.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING) {
                btnReminder.setText(cm.getTranslation(R.string.cancel_recording)); //sets Cancel and Remove button text according to options available.
                btnReminder.setOnClickListener(getOnClickDeleteRecording(btnEpisode, time,
                        recordingTicket));
            } else if (recordingTicket.getStatus() == RecordingTicket.STATUS_IN_RECORDING) {
                btnReminder.setText(cm.getTranslation(R.string.btn_scedule_stop));
                btnReminder.setOnClickListener(getOnClickDeleteRecording(btnEpisode, time,
                        recordingTicket));
            } else if (recordingTicket.getStatus() == RecordingTicket.STATUS_RECORDED) {
                btnReminder.setText(cm.getTranslation(R.string.delete));
                btnReminder.setOnClickListener(getOnClickDeleteRecording(btnEpisode, time,
                        recordingTicket));
            }
        } else {

            float alpha = isRecordable ? 1f : 0.5f;
            btnEpisode.setAlpha(alpha);
            if (!DeviceIdentifier.isTabletType()) {
                btnEpisode.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asset_img_menu_recordings, 0, 0, 0);
            }
            // Without a live ticket, only future programs can record an episode. Present and past
            // programs hide the button.
            if (time.equals(ProgramFragment.Time.FUTURE)) {
                btnEpisode.setText(cm.getTranslation(R.string.record_episode));
                btnEpisode.setOnClickListener(getOnClickScheduleRecording(btnEpisode, time));
            } else {
                btnEpisode.setVisibility(View.GONE);
            }
        }
        // Runs last on purpose: if the channel or program cannot be recorded, both buttons are
        // hidden whatever the branches above chose, including an existing ticket's delete button.
        if (!isRecordable) {
            btnEpisode.setVisibility(View.GONE);
            btnReminder.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the record season button UI according to the recording ticket and the program telecast time.
     *
     * @param btnSereis       button to set ui for series.
     * @param recordingTicket recording ticket of the program, if any.
     * @param time            program telecast time.
     */
    private void setSeriesStatus(Button btnSereis, RecordingTicket recordingTicket, ProgramFragment.Time time) {
        boolean isRecordable = mChannel.isRecordable() && program.isRecordable();
        float alpha = isRecordable ? 1f : 0.5f;
        btnSereis.setAlpha(alpha);
        RecordingTicket recordingTickety = Tools.getRecordingTicketForProgram(recordingTicketsOfSeries,program);
        // Cancel season is only offered when the program's ticket is live, marked as part of a
        // series, and also found in the series recordings list. STATUS_FUTURE_RECORDING,
        // STATUS_IN_RECORDING and STATUS_RECORDED all lead to the same cancel text and delete
        // action.
        if (recordingTicket != null && recordingTicket.getStatus() != RecordingTicket.STATUS_DELETED && recordingTicket.isPartOfSeries() && recordingTickety!=null) {//here active record season to cancel
            if (!DeviceIdentifier.isTabletType()) {
                btnSereis.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete, 0, 0, 0);
            }
            if (recordingTicket.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING) {
                btnSereis.setText(cm.getTranslation(R.string.btn_record_season_cancel));
                btnSereis.setOnClickListener(getOnClickDeleteRecording(btnSereis, time,
                        recordingTicket));
            } else if (recordingTicket.getStatus() == RecordingTicket.STATUS_IN_RECORDING) {
                btnSereis.setText(cm.getTranslation(R.string.btn_record_season_cancel));
                btnSereis.setOnClickListener(getOnClickDeleteRecording(btnSereis, time,
                        recordingTicket));
            } else if (recordingTicket.getStatus() == RecordingTicket.STATUS_RECORDED) {
                btnSereis.setText(cm.getTranslation(R.string.btn_record_season_cancel));
                btnSereis.setOnClickListener(getOnClickDeleteRecording(btnSereis, time,
                        recordingTicket));
            }
        } else if (Tools.getSeriesTicket(seriesTickets, program) != null || recordingTickety!=null) {//active record season to display
            btnSereis.setVisibility(View.GONE);
        }else if (program.isPartOfSeries() && program.getSeries()!=null) {//no active record season
            if (!DeviceIdentifier.isTabletType()) {
                btnSereis.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asset_img_menu_recordings, 0, 0, 0);
            }
            if (time.equals(ProgramFragment.Time.FUTURE) || time.equals(ProgramFragment.Time.PRESENT)) {
                btnSereis.setText(cm.getTranslation(R.string.record_season));
                btnSereis.setOnClickListener(getOnClickScheduleRecording(btnSereis, time));
            } else if (time.equals(ProgramFragment.Time.PAST)){
                btnSereis.setVisibility(View.GONE);
            }
        } else {
            btnSereis.setVisibility(View.GONE);
        }
        // Overrides every branch above, in the same way as in setEpisodeStatus.
        if (!isRecordable) {
            btnSereis.setVisibility(View.GONE);
        }
    }

    /**
     * Sets On Click listeners to owned recording button.
     *
     * @param btnReminder     reminder button to show reminder options.
     * @param time            time of the program
     * @param recordingTicket recording ticket to delete the program if available.
     * @return Onclick listener to show dialog for deleting program.
     */
    public View.OnClickListener getOnClickDeleteRecording(final Button btnReminder, final ProgramFragment.Time time, final RecordingTicket recordingTicket) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isSeason is a shared field, set from the clicked view's id on every click. The
                // delete and schedule dialogs read it later, so the most recent click decides
                // whether a season or an episode is handled.
                if (v.getId() == R.id.btnRecordSeason) {
                    isSeason = true;
                } else {
                    isSeason = false;
                }
                if (UserManager.getInstance(activity).isUserLoggedIn()) {
                    // A logged-out user must log in first. The action is then chosen again from
                    // the refreshed tickets.
                    showDeleteRecordingDialog(time, recordingTicket);
                } else {
                    showLoginDialog(btnReminder, time);
                }
            }
        };
    }

    /**
     * Schedules a program if the user is logged in other wise show login pop up.
     *
     * @param btnReminder reminder button to show as enabled for add or remove.
     * @param time        time of the program.
     * @return OnClickListener to perform required actions for scheduling.
     */
    private View.OnClickListener getOnClickScheduleRecording(final Button btnReminder, final ProgramFragment.Time time) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btnRecordSeason) {
                    isSeason = true;
                } else {
                    isSeason = false;
                }
                // Checks run in order: channel recordable, program recordable, blackout. Only the
                // blackout case lets the user go on, and only after confirming.
                if (!mChannel.isRecordable()) {
                    Dialogs.showMessageDialog(activity, cm.getTranslation(R.string.programdetail_no_npvr_channel));
                } else if (!program.isRecordable()) {
                    Dialogs.showMessageDialog(activity, cm.getTranslation(R.string.programdetail_no_npvr_program));
                } else if (ProgramUtils.isBlackoutActive(program)) {
                    Dialogs.showQuestionDialog(activity,
                            cm.getTranslation(R.string.text_blackout_error_playback),
                            cm.getTranslation(R.string.schedule),
                            cm.getTranslation(R.string.dialog_btn_cancel),
                            new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean result) {
                                    // A declined question dialog does nothing.
                                    if (result) {
                                        scheduleWithLoginCheck(btnReminder, time);
                                    }
                                }
                            }
                    );
                } else {
                    scheduleWithLoginCheck(btnReminder, time);
                }
            }
        };
    }

    /**
     * Schedule recording if an user is logged in or shows login dialog to schedule program.
     *
     * @param btnReminder reminder button to show UI accordingly.
     * @param time        time to show in dialog.
     */
    private void scheduleWithLoginCheck(Button btnReminder, ProgramFragment.Time time) {
        if (UserManager.getInstance(activity).isUserLoggedIn()) {
            scheduleRecording(btnReminder, time);
        } else {
            showLoginDialog(btnReminder, time);
        }
    }

    /**
     * Shows delete reminder dialog.
     *
     * @param time            time to show
     * @param recordingTicket recording ticket for program to delete.
     */
    private void showDeleteRecordingDialog(final ProgramFragment.Time time, RecordingTicket recordingTicket) {
        DeleteRecordingDialog.createInstance(
                activity,
                isSeason,
                time,
                program,
                mChannel,
                recordingTicket)
                .setOnEventListener(new DeleteRecordingDialog.OnEventListener() {
                    @Override
                    public void onDeleted() {
                        // The detail page closes after a deletion instead of redrawing the
                        // buttons.
                        ProgramUtils.closePage(programFragment);
                    }
                })
                .show(programFragment.getChildFragmentManager(),
                        "DeleteRecordingDialog");
    }

    /**
     * Attempts to schedule program for recording. Shows appropriate error
     * dialogs in case the request is denied.
     *
     * @param btnReminder reminder button to show the UI accordingly.
     * @param time        time of the program.
     */
    private void scheduleRecording(Button btnReminder, ProgramFragment.Time time) {
        String title = cm.getTranslation(R.string.btn_scedule);

        // A null nPVR service means no recording entitlement. Postpaid profiles get their own
        // message. Prepaid profiles, or a missing profile, get the prepaid message.
        if (SigninService.getInstance().getNpvrService(activity) == null) {
            //check for post paid
            String noSubscriptionMessage = (SigninService.getInstance().getRightsTVProfile() != null &&
                    SigninService.getInstance().getRightsTVProfile().isPostPaid()) ? cm.getTranslation(R.string.programdetail_no_npvr_subscription_postpaid) : cm.getTranslation(R.string.prepaid_error);
            Dialogs.showMessageDialog(activity, noSubscriptionMessage, title);
        } else if (SigninService.getInstance().getRightsTVProfile() != null && SigninService.getInstance().getRightsTVProfile().isPrepaid()) {
            //Prepaid subscription
            String noSubscriptionMessage = cm.getTranslation(R.string.prepaid_error);
            Dialogs.showMessageDialog(activity, noSubscriptionMessage, title);
        } else if (!SigninService.getInstance().subscriptionCheck(mChannel.getExternalChannelId())) {
            //check for user's cservice Id
            Dialogs.showMessageDialog(activity,
                    cm.getTranslation(R.string.schedule_nosubscription),
                    cm.getTranslation(R.string.not_available)
            );
        } else {
            //Valid for recording
            showScheduleDialog(btnReminder);
        }
    }

    /**
     * Shows a dialog to allow user to login and, after logging in, deletes or schedules the recording.
     *
     * @param btnReminder reminder button to show the UI accordingly.
     * @param time        time of the program.
     */
    private void showLoginDialog(final Button btnReminder, final ProgramFragment.Time time) {
        ScheduleLoginDialog.createInstance(
                new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean result) {
                        // After a successful login the details are fetched again. The next action
                        // is chosen from the refreshed ticket state, not from the button that was
                        // clicked.
                        SignInUtil.executeActionWithLogin(programFragment.getActivity(),
                                "program",
                                new Callback<SSOProfile>() {
                                    @Override
                                    public void execute(SSOProfile ssoProfile) {
                                        programFragment.fetchDetails(new Callback<List<RecordingTicket>>() {
                                            @Override
                                            public void execute(List<RecordingTicket> recordingTickets) {
                                                RecordingTicket ticket = Tools.getRecordingTicketForProgram(
                                                        recordingTickets,
                                                        program);
                                                // A live, non-expired ticket leads to the delete
                                                // dialog. Otherwise the program goes through the
                                                // scheduling checks.
                                                if (ticket != null &&
                                                        ticket.getStatus() != RecordingTicket.STATUS_DELETED) {
                                                    showDeleteRecordingDialog(time, ticket);
                                                } else {
                                                    scheduleRecording(btnReminder, time);
                                                }
                                            }
                                        }, new Callback<List<RecordingTicket>>() {
                                            @Override
                                            public void execute(List<RecordingTicket> recordingTickets) {
                                                // Replaces the series recordings list that
                                                // setSeriesStatus looks up.
                                                SeriesProgramController.this.recordingTicketsOfSeries = recordingTickets;
                                            }
                                        });
                                    }
                                }, new Callback<Exception>() {
                                    // A failed login does nothing here.
                                    @Override
                                    public void execute(Exception result) {
                                    }
                                });
                    }
                }).show(programFragment.getChildFragmentManager(),
                "ScheduleLoginDialog");
    }

    /**
     * Checks time shift playback restrictions and opens the schedule dialog. For past
     * programs the next upcoming episode of the same season is scheduled.
     *
     * @param btnReminder reminder button to show the UI accordingly.
     */
    private void showScheduleDialog(final Button btnReminder) {

       new PlaybackUtil(
                this.programFragment.getActivity())
                .checkPlaybackTimeShift(
                        PlaybackUtil.getParentalRatableForProgram(mChannel, program),
                        new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean result) {
                                // A false result means playback restrictions block scheduling. Any
                                // message is delivered through the second callback as a toast.
                                if (result) {
                                    // A past program cannot be scheduled itself, so the upcoming
                                    // listing for the channel is searched instead.
                                    if (ProgramFragment.Time.PAST.equals(timeInt)) {
                                        mEpgService.getUpcomingTVListingForChannel(programFragment.getActivity(), mChannel.getExternalChannelId(), true, new Callback<List<Program>>() {
                                            @Override
                                            public void execute(List<Program> programs) {
                                                Program selectedProgram = null;
                                                for (Program upcommingProgram : programs) {
                                                    // The first program in list order that has the same
                                                    // season name and series name and is classified
                                                    // FUTURE is scheduled.
                                                    if (upcommingProgram.getSeries() != null && upcommingProgram.getSeries().getSeasonName().equals(program.getSeries().getSeasonName()) &&
                                                            upcommingProgram.getSeriesName().equals(program.getSeriesName()) &&
                                                            ProgramFragment.Time.FUTURE.equals(getProgramTime(upcommingProgram))) {
                                                        selectedProgram = upcommingProgram;
                                                        break;
                                                    }
                                                }
                                                if (selectedProgram != null) {
                                                    showScheduleDialog(btnReminder, program, selectedProgram);
                                                } else {
                                                    // The fragment may already be detached when the
                                                    // listing arrives. Without an upcoming episode, the
                                                    // page is only closed while an activity is attached.
                                                    if (programFragment.getActivity() != null) {
                                                        ProgramUtils.closePage(programFragment);
                                                    }
                                                }
                                            }
                                        }, getFailureCallback());
                                    } else {
                                        // Present and future programs schedule the program shown
                                        // on the page.
                                        showScheduleDialog(btnReminder, program, program);
                                    }
                                }
                            }
                        },
                        new Callback<String>() {
                            @Override
                            public void execute(String result) {
                                ToastUtil.makeText(activity, result);
                            }
                        }
                );
    }

    /**
     * Shows the schedule dialog.
     *
     * @param btnReminder      reminder button to show the UI accordingly.
     * @param pastProgram      program shown on the page.
     * @param upcommingProgram program to schedule.
     */
    private void showScheduleDialog(final Button btnReminder, Program pastProgram, Program upcommingProgram) {
        // The dialog gets the program to schedule and the isSeason value left by the last click.
        ScheduleDialog.createInstance(mChannel, upcommingProgram, isSeason)
                .setOnEventListener(new ScheduleDialog.OnEventListener() {
                    @Override
                    public void onScheduled() {
                        // The detail page closes once a recording is scheduled, so stale button
                        // states are never shown.
                        ProgramUtils.closePage(programFragment);
                    }
                }).show(programFragment.getChildFragmentManager(),
                "ScheduleDialog");
    }

    /**
     * Gets the time type of the program.
     *
     * @param upcomingProgram program to check time for.
     * @return program time type present or future or past.
     */
    private ProgramFragment.Time getProgramTime(Program upcomingProgram) {

        long currentTime = System.currentTimeMillis();
        long programStartTime = upcomingProgram.getStartTime();
        long programEndTime = upcomingProgram.getEndTime();
        TimeShiftingServicesConfig timeShiftingServicesConfig = mNpvrService.getTimeShiftingServicesConfig(activity);
        long leadTime = timeShiftingServicesConfig.getLeadTimeInMinutes() * 60 * 1000;
        long lagTime = timeShiftingServicesConfig.getLagTimeInMinutes() * 60 * 1000;

        // These boundaries must match setSeriesProgramUi. The schedule-from-past search relies on
        // this returning FUTURE for the same programs the detail page would treat as future. A
        // start exactly at start minus lead, or an end exactly at end plus lag, counts as PRESENT.
        if (currentTime < programStartTime - leadTime) {
            //Programs which are in future time
            return ProgramFragment.Time.FUTURE;
        } else if (programStartTime - leadTime <= currentTime
                && currentTime <= programEndTime + lagTime) {
            //Programs which are in present time
            return ProgramFragment.Time.PRESENT;
        } else {
            //Programs which are in past time
            return ProgramFragment.Time.PAST;
        }
    }

    /**
     * @return FailureCallback
     */
    private Callback<Exception> getFailureCallback() {
        return new Callback<Exception>() {
            @Override
            public void execute(Exception result) {
                // The page is told loading has finished before the toast. The toast is skipped
                // when the fragment has no activity.
                programFragment.responseLoaded(program, true);
                if (programFragment.getActivity() != null) {
                    ToastUtil.makeText(programFragment.getActivity(), cm.getTranslation(R.string.myrecordings_fetch_error));
                }
            }
        };
    }
}
