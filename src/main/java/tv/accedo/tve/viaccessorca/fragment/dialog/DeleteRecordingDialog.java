/*
 * Confirms and carries out the deletion of one recording ticket, or of a whole series season,
 * through the injected NpvrService. createInstance builds the title, message and button text for
 * the chosen time case and stores them with the program and ticket in the fragment arguments.
 * onCreate copies those arguments into fields, onCreateDialog builds the AlertDialog from the
 * fields, and onStart wires the positive button. A season delete first asks in a second question
 * dialog whether earlier episodes should go too, then takes the same doDelete path as a single
 * delete. The dialog object and the program are static and shared by all callers, so a second
 * createInstance before the first dialog is destroyed reconfigures the same object.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.util.ToastUtil;

/**
 * Dialog - deleting a Recording Ticket
 */
@SuppressWarnings("boxing")
public class DeleteRecordingDialog extends AbstractDialog {

    /**
     * One shared instance is reused by createInstance, so its arguments are replaced on each call
     * and read into the fields at onCreate. The later season steps read the static program and
     * this instance.
     */
    private static DeleteRecordingDialog scheduleDialog;
    /**
     * Static, so every onCreate overwrites it; doDeleteOnComplete and deleteAllSeriesPrograms read
     * it later for the season name and for matching series.
     */
    private static Program mProgram;
    /**
     * Built in onCreateDialog; onStart reads its positive button from it.
     */
    private AlertDialog alertDialog;
    /**
     * May be null; on success a null listener means neither onDeleted nor the season cleanup runs,
     * but the dialog is still dismissed.
     */
    private OnEventListener mListener;
    @Inject
    private NpvrService    npvrService;

    /**
     * Captured in onStart. doDelete disables it and shows the loading text while the request runs,
     * and the error callback restores both.
     */
    private Button         buttonPositive;
    private boolean        isSeason;
    /**
     * Reset to false by createInstance and set only by the answer to the season question. It is
     * sent to deleteRecording and, together with isSeason, triggers deleteAllSeriesPrograms.
     */
    private boolean        deletePrevious;
    private String         message;
    private String         title;
    private String         positivebuttonText;

    /**
     * Its id is sent to deleteRecording, and its status is set to deleted on success.
     */
    private RecordingTicket recordingTicket;

    // Activity
    private WeakReference<Activity> activity = new WeakReference<Activity>(null);

    /**
     * Lazily creates the single shared dialog. Later calls return the same object until it is destroyed.
     */
    private static DeleteRecordingDialog getInstance() {
        if (scheduleDialog == null) {
            scheduleDialog = new DeleteRecordingDialog();
        }
        return scheduleDialog;
    }

    /**
     * Create Cancel a recording dialog
     *
     * @param isSeason
     * @param timeType
     * @param recordingTicket
     */
    public static DeleteRecordingDialog createInstance(Context context, boolean isSeason, ProgramFragment.Time timeType, Program program, Channel channel, RecordingTicket recordingTicket) {
        // The channel and the ticket must be non-null, because their names are read before any
        // branch runs; the program's series is read for a season only.
        ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        DeleteRecordingDialog dialog = getInstance();
        String title = "";
        String message = "";
        String positivebuttonText = "";
        String channelName = channel.getName();
        // Each lowercase "m" in the text returned by generateTimes is replaced with the minutes
        // label.
        String periodText = ProgramFragment.generateTimes(context, recordingTicket);
        periodText = periodText.replace("m", cm.getTranslation(R.string.minutes));
        // The result has the form "Name" - "Channel" - period. For example, a ticket named News on
        // channel One gives "News" - "One" - followed by the period text.
        String recordingName = "\"" + recordingTicket.getName() + "\" - \"" + channelName + "\" - " + periodText;
        // Null unless isSeason; only the season branches format it into a message. For a season,
        // the program and its series must be non-null here.
        String seasonName = !isSeason ? null : "\"" + program.getSeries().getName() + " - " + cm.getTranslation(R.string.season) + " " + program.getSeries().getSeasonName() +"\"";

        // FUTURE is a scheduled recording and PRESENT is one that is recording now; any other
        // value is treated as already recorded. The season branches use the same title and message
        // in all three cases, and every branch uses the same positive button key.
        if (timeType.equals(ProgramFragment.Time.FUTURE)) {//canceling a program which has not attend yet
            if (isSeason) {
                title = cm.getTranslation(R.string.dialog_delete_recording_season_title);
                message = String.format(cm.getTranslation(R.string.dialog_delete_recording_season_schedule), seasonName);
            } else {
                title = cm.getTranslation(R.string.dialog_delete_recording_title_scheduled);
                message = String.format(cm.getTranslation(R.string.dialog_delete_recording_message_scheduled), recordingName);
            }
            positivebuttonText = cm.getTranslation(R.string.dialog_delete_recording_season_confirm);

        } else if (timeType.equals(ProgramFragment.Time.PRESENT)) {//stopping a program which is currently recording

            if (isSeason) {
                title = cm.getTranslation(R.string.dialog_delete_recording_season_title);
                message = String.format(cm.getTranslation(R.string.dialog_delete_recording_season_schedule), seasonName);
            } else {
                title = cm.getTranslation(R.string.schedule_stop_q);
                message = String.format(cm.getTranslation(R.string.programdetail_stop_recording), recordingName);
            }
            positivebuttonText = cm.getTranslation(R.string.dialog_delete_recording_season_confirm);
        } else {
            if (isSeason) {
                title = cm.getTranslation(R.string.dialog_delete_recording_season_title);
                message = String.format(cm.getTranslation(R.string.dialog_delete_recording_season_schedule), seasonName);
                positivebuttonText = cm.getTranslation(R.string.dialog_delete_recording_season_confirm);
            } else {
                title = cm.getTranslation(R.string.dialog_delete_recording_title_recorded);
                message = String.format(cm.getTranslation(R.string.dialog_delete_recording_message_recorded), recordingName);
                positivebuttonText = cm.getTranslation(R.string.dialog_delete_recording_season_confirm);
            }

        }

        // The values go in the arguments, which the system keeps for a dialog that it recreates;
        // onCreate reads them.
        Bundle arguments = new Bundle();
        arguments.putBoolean("isSeason", isSeason);
        arguments.putSerializable("program", program);
        arguments.putString("title", title);
        arguments.putString("message", message);
        arguments.putSerializable("recordingTicket", recordingTicket);
        arguments.putString("positivebuttonText", positivebuttonText);
        // setArguments replaces the arguments of the reused instance, so the last createInstance
        // call wins.
        dialog.setArguments(arguments);
        // The instance is reused, so an earlier season answer would otherwise carry over into the
        // next delete.
        dialog.deletePrevious = false;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be present, so the dialog has to come from createInstance.
        Bundle arguments = getArguments();
        isSeason = arguments.getBoolean("isSeason");
        mProgram = (Program) arguments.getSerializable("program");
        title = arguments.getString("title");
        message = arguments.getString("message");
        recordingTicket = (RecordingTicket) arguments.getSerializable("recordingTicket");
        positivebuttonText = arguments.getString("positivebuttonText");
    }

    /**
     * Set Event Listener for this dialog
     *
     * @param listener
     * @return DeleteRecordingDialog instance
     */
    public DeleteRecordingDialog setOnEventListener(OnEventListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = new WeakReference<Activity>(activity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the shared reference only while it still points to this object, so the next
        // getInstance creates a fresh dialog.
        if (scheduleDialog == this) {
            scheduleDialog = null;
        }
    }

    /**
     * onStart() of the dialog
     */
    @Override
    public void onStart() {
        super.onStart();
        buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Setting the handler on the button itself bypasses the builder's click handling, so a
        // click does not dismiss the dialog. It stays open while the request runs and is dismissed
        // in the success callback.
        buttonPositive.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A season delete asks the earlier-episodes question first; a single delete goes
                // straight to the service.
                if (isSeason) {
                    doDeleteOnComplete();
                } else {
                    doDelete();
                }
            }
        });
    }

    /**
     * onCreateDialog() of the dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);

        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener here; the real handler is attached in onStart. The negative button keeps
        // the default dismiss.
        builder.setPositiveButton(positivebuttonText, null);
        builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.dialog_btn_cancel), null);

        builder.setCancelable(true);

        hideTitleBar();

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;

    }

    private void doDelete() {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        // Disabled so the request cannot be sent twice while it is pending.
        buttonPositive.setEnabled(false);
        final String oldButtonText = buttonPositive.getText().toString();
        buttonPositive.setText(cm.getTranslation(R.string.text_loading));

        npvrService.deleteRecording(getActivity(), recordingTicket.getId(), isSeason, deletePrevious, new Callback<Result>() {

            @Override
            public void execute(Result obj) {
                recordingTicket.setStatus(RecordingTicket.STATUS_DELETED);
                if (mListener != null) {
                    // The season cleanup runs only when the user agreed to delete earlier
                    // episodes. It is asynchronous, and onDeleted fires without waiting for it.
                    if (isSeason && deletePrevious) {
                        deleteAllSeriesPrograms();
                    }
                    mListener.onDeleted();
                }
                dismiss();
            }
        }, new Callback<Exception>() {

            @Override
            public void execute(Exception obj) {
                // On failure the dialog stays open with its button restored, so the user can try
                // again.
                buttonPositive.setEnabled(true);
                buttonPositive.setText(oldButtonText);
                ToastUtil.makeText(activity.get(), cm.getTranslation(R.string.programdetail_schedule_cancel_fail));
            }
        });
    }

    private void doDeleteOnComplete() {
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        // Rebuilds the same quoted season text as createInstance, this time from the static
        // program.
        String seasonName ="\"" + mProgram.getSeries().getName() + " - " + cm.getTranslation(R.string.season) + " " + mProgram.getSeries().getSeasonName() +"\"";

        Dialogs.showTitledQuestionDialog(activity.get(), String.format(cm.getTranslation(R.string.delete_recorded_episodes_message), seasonName), cm.getTranslation(R.string.delete_recorded_episodes_title), cm.getTranslation(R.string.delete), cm.getTranslation(R.string.dialog_btn_cancel), new Callback<Boolean>() {

            @Override
            public void execute(Boolean deletePreviousValue) {
                // Writes to this dialog before the delete is sent.
                deletePrevious = deletePreviousValue;
                // deletePrevious is stored first because doDelete reads it when it sends the
                // request.
                doDelete();
            }

        });
    }

    /**
     * Delete all recordings that belong to the same series season as the program
     */
    private void deleteAllSeriesPrograms() {
        // Fetches tickets with a null filter argument and sends a separate single delete for each
        // match. Neither those results nor a fetch error are acted on.
        npvrService.fetchRecordingTickets(activity.get(),null, new Callback<List<RecordingTicket>>() {
            @Override
            public void execute(List<RecordingTicket> obj) {
                for(RecordingTicket recordingTicket: obj) {
                    if(recordingTicket.isPartOfSeries() && recordingTicket.getSeries()!=null) {
                        // A ticket matches only if both its series name and its season name equal
                        // the program's. Only tickets flagged as part of a series that also have a
                        // series object are compared.
                        if(recordingTicket.getSeries().getName().equals(mProgram.getSeries().getName())&&recordingTicket.getSeries().getSeasonName().equals(mProgram.getSeries().getSeasonName())){
                            npvrService.deleteRecording(activity.get(), recordingTicket.getId(), false, false, new Callback<Result>() {
                                @Override
                                public void execute(Result obj) {

                                }
                            },null);
                        }
                    }
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception obj) {

            }
        });
    }

    public interface OnEventListener {

        /**
         * Will be notified when the recording has been deleted successfully.
         */
        void onDeleted();
    }
}
