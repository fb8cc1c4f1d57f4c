/*
 * Warns that the recording quota is nearly used up, showing the percentage left as text and the
 * percentage used as a progress bar. createInstance stores the byte counts in the arguments and
 * onCreate reads them back. onCreateDialog inflates the layout and keeps its views, and onStart
 * wires the positive button and then fills the views through configureView. The positive button
 * opens MainActivity with extras that name the recordings section.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

/**
 * Dialog warning that the remaining recording quota is low, offering to manage the recordings.
 */
public class LowQuotaDialog extends AbstractDialog {

	private AlertDialog alertDialog;
	private Button buttonPositive;
	private Button buttonCancel;
	private OnEventListener mListener;

	private TextView textViewTitle;
	private TextView textViewDescription;
	private ScheduleView scheduleView;

	/**
	 * Both values are byte counts from the arguments; configureView derives both percentages from
	 * them.
	 */
	private long usedQuotaBytes;
	private long maxQuotaBytes;
	
	// Activity
	private WeakReference<Activity> activity = new WeakReference<Activity>(null);

	/**
	 * Create LowQuotaDialog instance
	 * 
	 * @param maxQuotaBytes
	 * @param usedQuotaBytes
	 * @return LowQuotaDialog instance
	 */
	public static LowQuotaDialog createInstance(long maxQuotaBytes, long usedQuotaBytes) {
		LowQuotaDialog dialog = new LowQuotaDialog();
		// Kept in the arguments, which the system keeps for a dialog that it recreates.
		Bundle arguments = new Bundle();
		arguments.putLong("maxQuotaBytes", maxQuotaBytes);
		arguments.putLong("usedQuotaBytes", usedQuotaBytes);
		dialog.setArguments(arguments);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		maxQuotaBytes = getArguments().getLong("maxQuotaBytes");
		usedQuotaBytes = getArguments().getLong("usedQuotaBytes");
	}

	/**
	 * Set Event Listener for this dialog
	 * 
	 * @param listener
	 * @return LowQuotaDialog instance
	 */
	public LowQuotaDialog setOnEventListener(OnEventListener listener) {
		mListener = listener;
		return this;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = new WeakReference<Activity>(activity);
	}

	/**
	 * onStart() of the dialog
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Both buttons exist only after the dialog is created, which is why they are fetched here
		// rather than in onCreateDialog.
		buttonCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		buttonPositive = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This handler replaces the builder's, so this click opens the activity without
				// dismissing the dialog.
				Intent intent = new Intent(getActivity(), MainActivity.class);
				intent.putExtra("itemId", "My Recordings");
				intent.putExtra("itemTitle", "My Recordings");
				startActivity(intent);
			}
		});
		// Runs last because it uses the buttons fetched above.
		configureView();
	}

	/**
	 * onCreateDialog() of the dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_schedule, null);

		textViewTitle = (TextView) messageView.findViewById(R.id.textViewTitle);
		textViewDescription = (TextView) messageView.findViewById(R.id.textViewDescription);
		scheduleView = (ScheduleView) messageView.findViewById(R.id.scheduleView);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		// Not cancelable, so only the buttons close it; the negative button keeps the builder's
		// default dismiss.
		builder.setCancelable(false);
		builder.setView(messageView);
		builder.setPositiveButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.schedule), null);
		builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.dialog_btn_cancel),
				null);
		hideTitleBar();
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;
	}

	private void configureView() {
		ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(getActivity());
		scheduleView.getTwoTextProgressBar().setVisibility(View.VISIBLE);
		buttonPositive.setEnabled(false);
		buttonPositive.setText(configurationsManager.getTranslation(R.string.text_loading));

		float quotaLeft = 0;
		// When used is at or above max, including a max of zero, the quota left stays 0 and no
		// division happens. The division is done in long arithmetic and truncates before
		// conversion to float: max 1000 and used 875 give 125 * 100 / 1000 = 12.
		if (maxQuotaBytes > usedQuotaBytes) {
			quotaLeft = ((maxQuotaBytes - usedQuotaBytes) * 100)/maxQuotaBytes;
		}
		String message = String.format(configurationsManager.getTranslation(R.string.low_quota_message_body), Math.round(quotaLeft));
		
		textViewTitle.setText(configurationsManager.getTranslation(R.string.low_quota_message_title));
		textViewDescription.setText(message);
		buttonPositive.setText(configurationsManager.getTranslation(R.string.scheduledialog_schedule_confirmation_manage_button));
		buttonCancel.setText(configurationsManager.getTranslation(R.string.dialog_btn_cancel));
		buttonPositive.setEnabled(true);

		scheduleView.getTwoTextProgressBar().setMax(100);
		// Unlike the text, this is computed in double and rounded. For max 1000 and used 875 it
		// gives 87.5, which rounds to 88.
		scheduleView.getTwoTextProgressBar().setProgress((int) Math.round((double) usedQuotaBytes / maxQuotaBytes * 100.0));


	}

	/**
	 * Returns the subscription type and the login state. The type is "Postpaid" if the profile is
	 * postpaid, otherwise "Prepaid" if it is prepaid, and empty when there is no profile or
	 * neither flag is set. The login state is "YES" or "NO".
	 */
	public String[] getStatus(){
		UserManager um = UserManager.getInstance(getActivity());
		
		String subscriptionType = "";
		String loggedIn = "";
		
		
		if (SigninService.getInstance().getRightsTVProfile() != null) {
			
			if(SigninService.getInstance().getRightsTVProfile().isPostPaid()){
				
				subscriptionType = "Postpaid";	
			}else if(SigninService.getInstance().getRightsTVProfile().isPrepaid()){
				
				subscriptionType = "Prepaid";
			}
			
		}
		    
			if(um.isUserLoggedIn()){
				loggedIn = "YES";
			}else{
				loggedIn = "NO";
			}	

		
		return new String[]{subscriptionType, loggedIn};
	}
	
	/**
	 * OnEventListener
	 *
	 */
	public interface OnEventListener {

		/**
		 * Listener callback of this dialog.
		 */
		void onScheduled();
	}
}
