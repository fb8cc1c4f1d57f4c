/*
 * An image button that, when clicked, pauses playback if it is running and lists the player's
 * audio tracks in a dialog built on AudioDialogAdapter. Picking a row calls selectAudio and then
 * commitSelection for that track, and resumes playback if it had been running; cancelling also
 * resumes it. setPlayer must be called first, otherwise showHide and showAudioSelector return
 * without doing anything. The last picked index is kept, so the dialog checks that row the next
 * time it opens.
 */
package com.telvinex.accedo.selector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOOSMPType;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public class AudioSelectorButton extends ImageButton {
	
	private VOCommonPlayer mPlayer;

	public AudioSelectorButton(Context context) {
		super(context);
		init(context, null);
	}

	public AudioSelectorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public AudioSelectorButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	public void setPlayer(VOCommonPlayer mPlayer) {
		this.mPlayer = mPlayer;
	}
	
	private void init(Context context, AttributeSet attrs) {
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAudioSelector();
			}
		});
	}
	
	public void showHide() {
		if (mPlayer == null) return;
		// With fewer than two tracks there is nothing to choose, e.g. a count of 1 gives GONE.
		int visible = mPlayer.getAudioCount() < 2 ? View.GONE : View.VISIBLE;
		setVisibility(visible);
	}
	
	/**
	 * Index of the last chosen track; the dialog uses it as the initially checked row, and
	 * selectDefaultAudio sets it back to 0.
	 */
	private int selected = 0;
	
	public boolean selectDefaultAudio() {
		selected = 0;
		mPlayer.selectAudio(0);
        // As in the dialog handler, commitSelection follows selectAudio, so both paths apply a
        // choice the same way.
        mPlayer.commitSelection();
        return true;
	}
	
	public void showAudioSelector() {
		if (mPlayer == null) return;
        // Captured once and kept final, so both listeners resume playback only if it was running
        // before the dialog opened.
        final boolean wasPlaying = VOOSMPType.VO_OSMP_STATUS.VO_OSMP_STATUS_PLAYING.equals(mPlayer.getPlayerStatus());
        if (wasPlaying) mPlayer.pause();

        AudioDialogAdapter adapter = new AudioDialogAdapter(getContext()).setAudio(mPlayer);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
        builder.setTitle(ConfigurationsManager.getInstance(getContext()).getTranslation(R.string.audio_tracks));
        builder.setAdapter(adapter, null);
        builder.setCancelable(true);
        // The same adapter is passed again here to supply the checked row and the click handling
        // that the earlier setAdapter call left null.
        builder.setSingleChoiceItems(adapter, selected, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Storing the pick makes the next opening of the dialog check this row.
                selected = which;
                mPlayer.selectAudio(which);
                mPlayer.commitSelection();

                if (wasPlaying) {
                    mPlayer.start();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

                if (wasPlaying) {
                    mPlayer.start();
                }
            }
        });
        // A touch outside the dialog cancels it, which goes through the cancel listener and so
        // also resumes playback.
        builder.show().setCanceledOnTouchOutside(true);
	}
}
