/*
 * Drives the recording button on the program detail screen and the dialogs behind it.
 * setScheduleProgramUi compares the current time with the play window, which runs from the start
 * minus the lead time to the end plus the lag time. From that it decides which of two buttons
 * records and which watches or reminds, and asks ProgramFragment to refresh when the window opens
 * or closes. setScheduleButton labels the recording button from the program's recording ticket and
 * attaches a schedule or delete listener. Those listeners run login, blackout, subscription and
 * parental checks before opening the schedule, delete or login dialog, and a successful schedule
 * or delete closes the page.
 */
package tv.accedo.tve.viaccessorca.fragment.program;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.fragment.dialog.DeleteRecordingDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleLoginDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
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
 * Utility class to ProgramFragment to manage scheduled programs.
 */
public class ScheduleProgramController {
    Program program;
    Activity activity;
    Channel mChannel;
    /**
     * Tickets handed in at construction. setScheduleButton looks up this program's ticket here,
     * while the login flow uses a freshly fetched list instead.
     */
    List<RecordingTicket> recordingTickets;
    ProgramFragment programFragment;
    private NpvrService mNpvrService;
    ConfigurationsManager cm;

    /**
     * Only stores its collaborators; no view is touched until setScheduleProgramUi is called.
     */
    public ScheduleProgramController(Activity activity, Program program, Channel mChannel, List<RecordingTicket> recordingTickets, ProgramFragment programFragment, NpvrService mNpvrService) {
        this.program = program;
        this.activity = activity;
        this.mChannel = mChannel;
        this.recordingTickets = recordingTickets;
        this.programFragment = programFragment;
        this.mNpvrService = mNpvrService;

        this.cm = ConfigurationsManager.getInstance(activity);
    }

    public void setScheduleProgramUi(Button watchNow, Button watchStartOver){
        long now                 = System.currentTimeMillis();
        long startTime           = program.getStartTime();
        long endTime             = program.getEndTime();
        TimeShiftingServicesConfig tss = mNpvrService.getTimeShiftingServicesConfig(activity);
        // Lead and lag minutes become milliseconds; e.g. a program from 20:00 to 21:00 with a lead
        // of 5 and a lag of 30 gets a play window from 19:55 to 21:30.
        long leadTime            = tss.getLeadTimeInMinutes() * 60 * 1000;
        long lagTime             = tss.getLagTimeInMinutes() * 60 * 1000;
        long playStart           = startTime - leadTime;
        long playEnd             = endTime + lagTime;

        /// left/right buttons (watch now and start over)
        if(now < playStart) {
            // Before the window opens, the left button becomes a reminder and the right one offers
            // scheduling. A refresh is queued for playStart so the layout switches to the present
            // one then.
            programFragment.setReminderButton(watchNow);
            setScheduleButton(watchStartOver, ProgramFragment.Time.FUTURE);
            ProgramFragment.scheduleUpdate(playStart,program);
        }else if( playStart <=now && now <= playEnd){
            // Both bounds are inclusive, so at 19:55 or 21:30 in the example above this branch
            // runs: the left button handles recording and the right one watches.
            setScheduleButton(watchNow, ProgramFragment.Time.PRESENT);
            programFragment.setWatchButton(watchStartOver, ProgramFragment.Time.PRESENT);
            // the buttons switch to the past layout when the window closes
            ProgramFragment.scheduleUpdate(playEnd,program);
        }else {
            // After playEnd no further refresh is queued. The left button watches the past
            // program, and the right one shows only what the recording ticket allows.
            programFragment.setWatchButton(watchNow, ProgramFragment.Time.PAST);
            setScheduleButton(watchStartOver, ProgramFragment.Time.PAST);
        }
    }

    /// set schedule with recording
    private void setScheduleButton(final Button startOver, final ProgramFragment.Time time) {

        // Labels and wires one button for recording this program, from the channel and program
        // flags, the device type, the time period and the program's recording ticket.
        final ConfigurationsManager cm  = ConfigurationsManager.getInstance(activity);
        // if the recording ticket exist for the program.
        final RecordingTicket rt        = Tools.getRecordingTicketForProgram(recordingTickets, program);

        // The tag is set even when rt is null, which clears a ticket left by an earlier call.
        startOver.setTag(rt);
        startOver.setEnabled(true);

        final boolean programChannelRecordable = mChannel.isRecordable() && program.isRecordable();
        final boolean programChannelCatchup = mChannel.isCatchupEnabled() && program.isCatchupEnabled();

        // The alpha only reflects recordability; the check at the end of this method also hides
        // any non-recordable button.
        startOver.setAlpha(programChannelRecordable ? 1.0f : 0.5f);

        // Phones hide the button for past programs and tablets keep it; later branches may still
        // hide it on either.
        if (DeviceIdentifier.isTabletType() || !ProgramFragment.Time.PAST.equals(time)) {
            startOver.setVisibility(View.VISIBLE);
        } else {//fit tablet/phone requirements
            startOver.setVisibility(View.GONE);
        }

        // STATUS_DELETED is handled like having no ticket, so the program can be scheduled again.
        if(rt == null || rt.getStatus() == RecordingTicket.STATUS_DELETED){
            if(!DeviceIdentifier.isTabletType()) // fit tablet/phone requirements
                startOver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asset_img_menu_recordings,0,0,0); // default image

            // Without an active ticket only a future program can be scheduled; in the present or
            // past the button is hidden.
            if(time.equals(ProgramFragment.Time.FUTURE)){
                startOver.setText(cm.getTranslation(R.string.btn_scedule));
                startOver.setOnClickListener(getOnClickScheduleRecording(startOver, time));
            }else{
                startOver.setVisibility(View.GONE);
            }
        }else{
            if(!DeviceIdentifier.isTabletType())// fit tablet/phone requirements
                startOver.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete,0,0,0);// delete image
            // A ticket whose status matches none of these branches keeps the delete icon but gets
            // no new text or listener, so whatever label and listener the button had before stay.
            if(rt.getStatus() == RecordingTicket.STATUS_FUTURE_RECORDING){
                startOver.setText(cm.getTranslation(R.string.btn_scedule_cancel));
                startOver.setOnClickListener(getOnClickDeleteRecording(startOver, time,rt));
            }else if(rt.getStatus() == RecordingTicket.STATUS_IN_RECORDING){ // IN_PROGRESS
                startOver.setText(cm.getTranslation(R.string.btn_scedule_stop));
                startOver.setOnClickListener(getOnClickDeleteRecording(startOver, time,rt));
            }else if(rt.getStatus() == RecordingTicket.STATUS_RECORDED && programChannelCatchup ){//Finished && Channel && program is catchup
                startOver.setText(cm.getTranslation(R.string.delete));
                startOver.setOnClickListener(getOnClickDeleteRecording(startOver, time,rt));
            }else if(rt.getStatus() == RecordingTicket.STATUS_RECORDED ){//Finished NOT Catchup
                startOver.setText(cm.getTranslation(R.string.delete));
                startOver.setOnClickListener(getOnClickDeleteRecording(startOver, time,rt));
            }
        }

        // Runs last, so it overrides every visibility set above.
        if (!programChannelRecordable) {
            startOver.setVisibility(View.GONE);
        }
    }

    /**
     * Deleting needs a logged-in user. Otherwise the login flow runs, and after sign-in the ticket
     * is fetched again to choose between scheduling and deleting.
     */
    public View.OnClickListener getOnClickDeleteRecording(final Button button, final ProgramFragment.Time time, final RecordingTicket rt) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(UserManager.getInstance(activity).isUserLoggedIn()) {
                    showDeleteRecordingDialog(time, rt);
                }else{
                    showLoginDialog(button,time);
                }
            }
        };
    }

    /**
     * Checks run in order: channel recordability, then program recordability, then blackout. The
     * first failed recordability check shows a message and stops; a blackout only asks for
     * confirmation, and declining does nothing.
     */
    private View.OnClickListener getOnClickScheduleRecording(final Button startOver, final ProgramFragment.Time time) {
    	return new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // check if NPVR is available on the channel/program
                if (!mChannel.isRecordable()) {
                    Dialogs.showMessageDialog(activity, cm.getTranslation(R.string.programdetail_no_npvr_channel));
                    return;
                } else if (!program.isRecordable()) {
                    Dialogs.showMessageDialog(activity, cm.getTranslation(R.string.programdetail_no_npvr_program));
                    return;
                }

	            // check if blackout is required to notify the user
	            if (ProgramUtils.isBlackoutActive(program)) {
	                Dialogs.showQuestionDialog(
	                		activity,
	                		cm.getTranslation(R.string.text_blackout_error_playback),
	                		cm.getTranslation(R.string.schedule),
	                		cm.getTranslation(R.string.dialog_btn_cancel),
	                		new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean isConfirmed) {
                                    if (isConfirmed) { // schedule anyway
                                        scheduleWithLoginCheck(startOver, time);
                                    }
                                }
                            });
	            } else { // schedule normally
	            	scheduleWithLoginCheck(startOver, time);
	            }
	        }        	
        };
    }

    /** Checks if user is logged in, if so schedules the recording, otherwise shows login dialog */
    private void scheduleWithLoginCheck(final Button button, final ProgramFragment.Time time){
        if(UserManager.getInstance(activity).isUserLoggedIn()) { // schedule normally
            scheduleRecording(button, time);
        }else{
            showLoginDialog(button, time);
        }
    }

    /** Shows dialog to cancel the recording operation */
    private void showDeleteRecordingDialog(final ProgramFragment.Time time, RecordingTicket rt) {
        // After onDeleted the whole page closes, so the buttons are never relabelled in place.
        DeleteRecordingDialog drd = DeleteRecordingDialog.createInstance(activity, false, time, program, mChannel, rt);
        drd.setOnEventListener(new DeleteRecordingDialog.OnEventListener() {
            @Override
            public void onDeleted() {
                ProgramUtils.closePage(programFragment);
            }
        }).show(programFragment.getChildFragmentManager(), "DeleteRecordingDialog");
    }
    /** Shows the Schedule dialog */
    private void scheduleRecording(final Button button, final ProgramFragment.Time time) {
        // The checks stop at the first match: no NPVR service for the user, then a prepaid rights
        // profile, then no subscription to the channel. The schedule dialog opens only when all
        // three pass.
        String title = cm.getTranslation(R.string.btn_scedule);
        if (SigninService.getInstance().getNpvrService(activity) == null) {
            // Without the NPVR service the text depends on the profile: postpaid users get the
            // subscription message, everyone else, including users with no profile, the prepaid
            // one.
            String message = (SigninService.getInstance().getRightsTVProfile() != null && SigninService.getInstance().getRightsTVProfile().isPostPaid()) ?
            		cm.getTranslation(R.string.programdetail_no_npvr_subscription_postpaid) :
            		cm.getTranslation(R.string.prepaid_error);
            Dialogs.showMessageDialog(activity, message, title);
        } else if (SigninService.getInstance().getRightsTVProfile() != null && SigninService.getInstance().getRightsTVProfile().isPrepaid()) {
        	String message = cm.getTranslation(R.string.prepaid_error);
            Dialogs.showMessageDialog(activity, message, title);
        } else if(!SigninService.getInstance().subscriptionCheck(mChannel.getExternalChannelId())){// channel is not subscribed
            Dialogs.showMessageDialog(activity, cm.getTranslation(R.string.schedule_nosubscription), cm.getTranslation(R.string.not_available));
        }else {
        	showScheduleDialog(button);
        }
    }
    /** Shows the login dialog */
    private void showLoginDialog(final Button button, final ProgramFragment.Time time){
        // Once the login dialog calls back, sign-in runs; on success the program details and
        // tickets are fetched again. The fresh ticket decides: none or deleted goes to
        // scheduleRecording directly, skipping the recordability and blackout checks, and any
        // other status opens the delete dialog.
        ScheduleLoginDialog silv = ScheduleLoginDialog.createInstance(new Callback<Boolean>() {
            @Override
            public void execute(Boolean result) {
                SignInUtil.executeActionWithLogin(programFragment.getActivity(), "program", new Callback<SSOProfile>() {
                    @Override
                    public void execute(SSOProfile result) {
                        programFragment.fetchDetails(new Callback<List<RecordingTicket>>() {
                            public void execute(List<RecordingTicket> result) {
                                // Uses the freshly fetched list, not the tickets held in
                                // recordingTickets.
                                RecordingTicket rt = Tools.getRecordingTicketForProgram(result, program);
                                if (rt == null || rt.getStatus() == RecordingTicket.STATUS_DELETED) {
                                    scheduleRecording(button, time);
                                } else {
                                    showDeleteRecordingDialog(time, rt);
                                }
                            }
                        }, null);
                    }
                },new Callback<Exception>() {
                    // A failed sign-in does nothing, so the page stays as it was.
                    @Override
                    public void execute(Exception result) {
                        // no processing
                    }
                });
            }
        });
        silv.show(programFragment.getChildFragmentManager(), "ScheduleLoginDialog");
    }
    /** Shows the dialog that allow to schedule a program */
    private void showScheduleDialog(final Button button){

        // The parental access check runs before anything opens. Granted access opens the schedule
        // dialog, a denial with a reason shows that reason as a toast, and a false grant shows
        // nothing.
        new PlaybackUtil(programFragment.getActivity()).checkPlaybackTimeShift(PlaybackUtil.getParentalRatableForProgram(mChannel, program),new Callback<Boolean>() {
            @Override
            public void execute(Boolean grantAccess) {
                if(grantAccess){
                    ScheduleDialog sld = ScheduleDialog.createInstance(mChannel, program, false);
                    sld.setOnEventListener(new ScheduleDialog.OnEventListener() {
                        @Override
                        public void onScheduled() {
                            // Successful scheduling closes the page through
                            // ProgramUtils.closePage, which dismisses on tablets and finishes the
                            // activity on other devices.
                            ProgramUtils.closePage(programFragment);
                        }
                    }).show(programFragment.getChildFragmentManager(), "ScheduleDialog");
                }
            }
        }, new Callback<String>() {
            @Override
            public void execute(String reason) {
                ToastUtil.makeText(activity, reason);
            }
        });
    }
}
