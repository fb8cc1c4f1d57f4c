/*
 * Offers to play a movie from the beginning or from its saved position, then starts it on a
 * connected cast device or in the local video activity. onCreate restores the arguments saved by
 * the factory. onCreateDialog builds the alert with the saved time on its resume button, and
 * onStart wires both buttons to startVideo, which dismisses the dialog after playback starts.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.cast.framework.CastSession;

import hu.sydator.commons.tools.Parser;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.VideoPlayingInfo;

public class ResumeMovieDialog extends AbstractDialog {
    /**
     * Held from onCreateDialog so onStart can fetch its buttons.
     */
    private AlertDialog alertDialog;
    private CastSessionManager castSessionManager;
    private Button buttonNegative, buttonPositive;
    private VideoPlayingInfo info;
    private OrcaAsset asset;
    private String videoType;
    /**
     * Milliseconds passed to the player, set by the clicked button just before startVideo runs.
     */
    private long playPosition;

    public static ResumeMovieDialog createInstance(OrcaAsset asset, VideoPlayingInfo info, String videoType) {
        ResumeMovieDialog dialog = new ResumeMovieDialog();
        // Kept in the arguments, which the system keeps for a dialog that it recreates.
        Bundle arguments = new Bundle();
        arguments.putSerializable("info", info);
        arguments.putSerializable("asset", asset);
        arguments.putString("videoType", videoType);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here because onCreateDialog runs later and needs info for the resume label.
        info = (VideoPlayingInfo) getArguments().getSerializable("info");
        asset = (OrcaAsset) getArguments().getSerializable("asset");
        videoType = getArguments().getString("videoType");
    }

    public ResumeMovieDialog() {
        castSessionManager = CastSessionManager.getInstance();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Replacing the button listeners stops the alert from closing itself on a click;
        // startVideo dismisses it once playback begins.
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
                // Uses the same parse as the button label, with 0 as the fallback argument.
                playPosition = Parser.tryParseLong(info.getPosition(), 0);
                startVideo();
            }
        });

    }

    private void startVideo() {
        CastSession castSession = castSessionManager.getCastSession();
        if (castSession != null) {
            // Every occurrence of the text "null" in the URL is replaced with "iPad" before
            // playing, in both the cast and the local branch.
            castSessionManager.loadRemoteMedia(asset, info.getUrl().replace("null", "iPad"),
                    playPosition, true, null, null, null);
        } else {
            // Local playback passes the asset's external id alongside the asset itself.
            SimpleVideoActivity.startActivity(
                    getActivity(),
                    asset,
                    info.getUrl().replace("null", "iPad"),
                    asset.getExternalId(),
                    playPosition,
                    videoType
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
        builder.setNegativeButton(cm.getTranslation(R.string.watch_start), null);
        // Position is in milliseconds
        long watched = Parser.tryParseLong(info.getPosition(), 0);
        // Example: a position of 95000 ms gives 1 minute and 35 seconds, shown as 01:35; whole
        // hours stay in the minutes.
        long minutes = watched / (60 * 1000);
        long seconds = (watched / 1000) % 60;
        String timeFormatted = String.format("%02d:%02d", minutes, seconds);
        builder.setPositiveButton(String.format(cm.getTranslation(R.string.watch_from), timeFormatted), null);
        builder.setCancelable(true);

        hideTitleBar();
        alertDialog = builder.create();
        // A touch outside or back closes the dialog without starting playback.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }
}
