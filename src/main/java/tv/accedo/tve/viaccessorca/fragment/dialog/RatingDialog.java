/*
 * Lets the user pick a star rating, starting from a given value, and reports the chosen rating as
 * a whole number to a listener when OK is pressed. onCreateDialog builds the whole dialog from
 * inflated layouts, and cancel closes it without telling anyone.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;

public class RatingDialog extends AbstractDialog {

	public interface OnEventListener {
		void onRateMovie(int rating);
	}

	private OnEventListener mListener;
	/**
	 * The starting star value, set by createInstance and applied to the bar when the dialog is
	 * built.
	 */
	private int mUserRating;

	public static RatingDialog createInstance(int userRating) {
		RatingDialog dialog = new RatingDialog();
		dialog.setRating(userRating);
		return dialog;
	}

	public void setOnEventListener(OnEventListener listener) {
		this.mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.dialog_rating, null);
		View title = inflater.inflate(R.layout.dialog_title, null);

		final RatingBar ratingBar = (RatingBar) layout.findViewById(R.id.popup_ratingBar);
		ratingBar.setRating(mUserRating);

		final TextView titleTextView = (TextView) title.findViewById(R.id.dialog_title);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setCustomTitle(title);
		builder.setView(layout);
		builder.setPositiveButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null) {
					// RatingBar values are floats and can be fractional, so they are rounded: 3.5
					// becomes 4 and 2.4 becomes 2.
					mListener.onRateMovie(Math.round(ratingBar.getRating()));
				}
			}
		});
		// The empty handler still closes the dialog, because AlertDialog buttons dismiss it after
		// their listener runs.
		builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		hideTitleBar();

		return builder.create();
	}

	private void setRating(int userRating) {
		mUserRating = userRating;
	}
}
