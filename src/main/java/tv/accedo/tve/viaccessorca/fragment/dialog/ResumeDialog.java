/*
 * Asks whether to play a recording from the start or resume it from its saved position, then
 * starts playback on a connected cast device or in the local video activity. The factory stores
 * its inputs in the fragment arguments and onCreate reads them back. onCreateDialog builds the
 * alert, whose resume button shows the saved time, and onStart attaches the real button handlers.
 * Both buttons set playPosition and call startVideo, which dismisses the dialog after playback
 * starts.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastSession;

import hu.sydator.commons.tools.Parser;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;

public class ResumeDialog extends AbstractDialog {
    /**
     * Kept from onCreateDialog so onStart can reach its buttons; the dialog is always created
     * before onStart runs.
     */
    private AlertDialog alertDialog;
    private CastSessionManager castSessionManager;
    private Button buttonNegative, buttonPositive;
    private LivePlayingInfo info;
    private RecordingTicket recordingTicket;
    private Program mProgram;

    private String videoType;
    /**
     * Position passed to the player, in milliseconds: 0 to start over, or the parsed resume
     * position.
     */
    private long playPosition;
    private String programId;

    /**
     * recordingTicket may be null, in which case startVideo passes a null ticket id.
     */
    public static ResumeDialog createInstance(RecordingTicket recordingTicket, String programId, LivePlayingInfo info, String videoType, Program program) {
        ResumeDialog dialog = new ResumeDialog();
        // Kept in the arguments, which the system keeps for a dialog that it recreates.
        Bundle arguments = new Bundle();
        arguments.putSerializable("info", info);
        arguments.putSerializable("recordingTicket", recordingTicket);
        arguments.putString("programId", programId);
        arguments.putString("videoType", videoType);
        arguments.putSerializable("program", program);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog in the fragment lifecycle, so info is ready when the
        // resume time is formatted.
        info = (LivePlayingInfo) getArguments().getSerializable("info");
        recordingTicket = (RecordingTicket) getArguments().getSerializable("recordingTicket");
        programId = getArguments().getString("programId");
        videoType = getArguments().getString("videoType");
        mProgram = (Program) getArguments().getSerializable("program");
    }

    /**
     * Only the manager is fetched here; startVideo looks up the cast session again on each click.
     */
    public ResumeDialog() {
        castSessionManager = CastSessionManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Handlers are set on the buttons here, not through the builder. This replaces
        // AlertDialog's own click handling, so a click no longer closes the dialog; startVideo
        // calls dismiss instead.
        buttonNegative = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playPosition = 0;
                startVideo();
            }
        });

        buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parses the resume position again at click time with 0 as the fallback argument,
                // the same value shown on the button.
                playPosition = Parser.tryParseLong(info.getResumePosition(), 0);
                startVideo();
            }
        });

    }

    private void startVideo() {
        // With a cast session the recording goes to the remote player with autoplay on. Otherwise
        // the local player activity starts with the same URL, ids and position.
        CastSession castSession = castSessionManager.getCastSession();
        if (castSession != null) {
            castSessionManager.loadRemoteMedia(
                    null,
                    info.getPlayingUrl(),
                    playPosition,
                    true,
                    mProgram,
                    (recordingTicket == null ? null : recordingTicket.getId()),
                    programId
            );
        } else {
            FragmentActivity activity = getActivity();
            SimpleVideoActivity.startActivityNPVR(
                    activity,
                    info.getPlayingUrl(),
                    (recordingTicket == null ? null : recordingTicket.getId()),
                    programId,
                    playPosition,
                    videoType,
                    mProgram
            );
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(cm.getTranslation(R.string.watch_title));
        builder.setMessage(cm.getTranslation(R.string.watch_message));
        // The listener is null here because onStart installs the real one.
        builder.setNegativeButton(cm.getTranslation(R.string.watch_start), null);
        // Resume position is in milliseconds
        long watched = Parser.tryParseLong(info.getResumePosition(), 0);
        // Minutes do not wrap at an hour: 125000 ms gives 02:05 and 3725000 ms gives 62:05.
        long minutes = watched / (60 * 1000);
        long seconds = (watched / 1000) % 60;
        String timeFormatted = String.format("%02d:%02d", minutes, seconds);
        // The translated watch_from text is used as a format string and receives the mm:ss value.
        builder.setPositiveButton(String.format(cm.getTranslation(R.string.watch_from), timeFormatted), null);
        builder.setCancelable(true);

        hideTitleBar();
        alertDialog = builder.create();
        // Back and a touch outside both close the dialog without starting playback.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }
}
