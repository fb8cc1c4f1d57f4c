/*
 * Shows a cancellable prompt asking the user to log in before scheduling, with a log-in button and
 * a cancel button. onCreateDialog sets the title and a linkified message; tapping the message
 * opens a translated address in a browser, or shows a toast when that fails. The builder buttons
 * get null listeners, and onStart replaces them once the dialog is shown. The log-in button then
 * passes true to the callback before dismissing, and cancel only dismisses.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ScheduleLoginDialog extends AbstractDialog {

	private AlertDialog alertDialog;

	/**
	 * A plain field set by createInstance and not saved in arguments, so an instance rebuilt by
	 * the system has none and the log-in button only dismisses.
	 */
	private Callback<Boolean> callback;

	public static ScheduleLoginDialog createInstance(Callback<Boolean> callback) {
		
		ScheduleLoginDialog dialog = new ScheduleLoginDialog();
		
		dialog.callback = callback;
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
				.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dismiss();
						}
					});
		// The callback runs before dismiss, so the receiver reacts while the dialog is still
		// attached.
		alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
				.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (callback != null) {
								callback.execute(true);
							}
							dismiss();
						}
				});
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_schedule_login, null);

		TextView textViewTitle = (TextView) view
				.findViewById(R.id.textViewTitle);
		TextView textViewDescription = (TextView) view
				.findViewById(R.id.textViewDescription);
		

		textViewTitle.setText(ConfigurationsManager.getInstance(getActivity())
				.getTranslation(R.string.btn_scedule));
		
		String message = ConfigurationsManager.getInstance(getActivity())
				.getTranslation(R.string.schedule_login_dialog_not_logged_in2);
		
		
		
		textViewDescription.setText(Tools.linkify(message));
		textViewDescription.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ConfigurationsManager confManager = ConfigurationsManager.getInstance(getActivity());

				// Any exception, such as no activity to handle the view intent, falls back to a
				// long toast instead of crashing.
				try {
			
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(confManager.getTranslation(R.string.not_subscribed_url)));
					getActivity().startActivity(intent);
				}
				catch (Exception ex) {
					Toast toast = Toast.makeText(getActivity(),
							confManager.getTranslation(R.string.error_no_browser),
							Toast.LENGTH_LONG);
					toast.show();
		
				}		
			}
		});
		

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				AlertDialog.THEME_HOLO_DARK);
		builder.setNegativeButton(ConfigurationsManager
				.getInstance(getActivity()).getTranslation(
						R.string.dialog_btn_cancel), null);
		builder.setPositiveButton(ConfigurationsManager
				.getInstance(getActivity()).getTranslation(R.string.log_in),
				null);
		builder.setCancelable(true);
		builder.setView(view);
		
		hideTitleBar();

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(true);
		return alertDialog;
	}
}
