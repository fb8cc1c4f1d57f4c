/*
 * Shows a non-cancellable confirmation dialog for recording one program, or a whole season, on the
 * network recorder, and checks storage quota before allowing it. onCreate reads the channel,
 * program and season flag from the arguments, and onCreateDialog builds the text from them.
 * onStart wires the positive button and starts fetchQuota, whose callback sets isQuotaSufficient
 * and rewrites the labels and progress bar. That flag then decides whether a positive tap calls
 * doSchedule, which orders the recording, or opens the recordings screen. Quota figures are
 * handled in bytes and shown as percentages of the subscriber's maximum quota.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;

import java.lang.ref.WeakReference;
import java.util.Calendar;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramUtils;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.NPVRUsedQuota;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

public class ScheduleDialog extends AbstractDialog {

	private AlertDialog alertDialog;
	private TextView textViewTitle;
	private TextView textViewDescription;
	private ScheduleView scheduleView;

	private OnEventListener mListener;

	private Channel channel;
	private Program program;
	boolean isSeason;

	@Inject
	private NpvrService npvrService;

	private Button buttonPositive;
	private Button buttonCancel;

	/**
	 * Starts with an empty referent, so get() returns null until onAttach stores the host;
	 * onCreateDialog and the failure toast read it.
	 */
	private WeakReference<Activity> activity = new WeakReference<Activity>(null);

	/**
	 * Stays false until the quota callback sets it, and the positive button is disabled until
	 * then, so a tap never acts on an unchecked quota.
	 */
	private boolean isQuotaSufficient = false;

	/**
	 * The values live in the arguments bundle, which the system keeps for an instance that it
	 * recreates; onCreate reads them. The listener is not kept.
	 */
	public static ScheduleDialog createInstance(Channel channel, Program program, boolean isSeason) {

		ScheduleDialog dialog = new ScheduleDialog();

		Bundle arguments = new Bundle();
		arguments.putSerializable("channel", channel);
		arguments.putSerializable("program", program);
		arguments.putBoolean("isSeason", isSeason);
		dialog.setArguments(arguments);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		channel = (Channel) getArguments().getSerializable("channel");
		program = (Program) getArguments().getSerializable("program");
		isSeason = getArguments().getBoolean("isSeason");
	}

	public ScheduleDialog setOnEventListener(OnEventListener listener) {
		mListener = listener;
		return this;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = new WeakReference<Activity>(activity);
	}

	
	@Override
	public void onStart() {
		super.onStart();
		// The buttons can only be fetched once the dialog is shown, which super.onStart does.
		// Replacing the listener here keeps the dialog open on a positive tap, which a builder
		// listener would not.
		buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		buttonPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		buttonPositive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isQuotaSufficient) {
					doSchedule();
				} else {
					// open My Recordings
					Intent intent = new Intent(getActivity(), MainActivity.class);
					intent.putExtra("itemId", "My Recordings");
					intent.putExtra("itemTitle", "My Recordings");
					startActivity(intent);
				}
			}
		});

		// Runs on every start, so the quota is checked again each time the dialog becomes visible.
		fetchQuota();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_schedule, null);

		textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
		textViewDescription = (TextView) view.findViewById(R.id.textViewDescription);
		scheduleView = (ScheduleView) view.findViewById(R.id.scheduleView);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder.setCancelable(false);
		builder.setView(view);

		String description = "";

		ConfigurationsManager configurationsManagerInstance = ConfigurationsManager
				.getInstance(getActivity());
		// A single program gets a size estimate and a quota bar; season mode only fills its text
		// when the program has series data and hides the bar.
		if (!isSeason) {

			textViewTitle.setText(configurationsManagerInstance.getTranslation(R.string.btn_scedule));

			long programSizeInBytes = (long) (1024f * 1024f * 1024f * ScheduleDialog
					.this.calculateProgramSizeInGigaByte(channel, program));

			long quotaSizeInBytes = (long) (1024.0 * 1024.0 * 1024.0 * SigninService.getInstance().getNpvrService(
					getActivity()).getQuotaSizeGB());

			// Bytes per one percent of quota: with a 100 GB quota and a 2 GB program, dif is 1 GB
			// in bytes and the percent is 2.0.
			float dif = quotaSizeInBytes / 100f;

			float programSizePercent = programSizeInBytes / dif;

		
			// The arguments are the program and channel text plus a newline, the length in minutes
			// (a 5,400,000 ms program gives 90) and the percent with one decimal.
			description = String.format(configurationsManagerInstance
					.getTranslation(this.activity.get().getString(R.string.scheduledialog_schedule_confirmation)),
					Tools.getProgramAndChannelDescriptionText(getActivity(), program, channel) + "\n", (program.getEndTime() - program.getStartTime())
									/ 60000L, String.format("%.1f", programSizePercent));

			textViewDescription.setText(description);

			builder.setPositiveButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.schedule), null);
			builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity())
					.getTranslation(R.string.dialog_btn_cancel), null);
			
			scheduleView.getTwoTextProgressBar().setVisibility(View.VISIBLE);
			
		}else {
			
			if(program.getSeries() != null) {
			
				textViewTitle.setText(configurationsManagerInstance.getTranslation(R.string.record_season2));
				
				String seriesTitle = program.getSeries().getName();
				String description2 = configurationsManagerInstance.getTranslation(R.string.season) + " "
						+ program.getSeries().getSeasonName();
				seriesTitle = seriesTitle.concat("-").concat(description2);
				
				description = "\n\n"
						+ configurationsManagerInstance
								.getTranslation(this.activity.get().getString(R.string.quota_series));
				
				textViewDescription.setText(description);
				
				builder.setPositiveButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.record), null);
				builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity())
						.getTranslation(R.string.dialog_btn_cancel), null);	
				
				scheduleView.getTwoTextProgressBar().setVisibility(View.GONE);
			}
			
		}
		
		hideTitleBar();

		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);
		return alertDialog;

	}

	/**
	 * Disables the positive button and shows a loading label, then asks for used quota
	 * asynchronously. The callback counts recorded plus scheduled bytes and adds this program's
	 * estimated size. The result decides the labels, the flag and both progress values.
	 */
	private void fetchQuota() {
		final ConfigurationsManager configurationsManagerInstance = ConfigurationsManager
				.getInstance(getActivity());
		buttonPositive.setEnabled(false);
		buttonPositive.setText(configurationsManagerInstance.getTranslation(R.string.text_loading));

		final RightsTVService rightsTVService = SigninService.getInstance().getNpvrService(getActivity());
		if (rightsTVService != null) {
			final long programSizeBytes = (long) (1024f * 1024f * 1024f * calculateProgramSizeInGigaByte(channel,
					program));
			final long maxQuotaBytes = (long) (1024.0 * 1024.0 * 1024.0 * rightsTVService.getQuotaSizeGB());
			npvrService.fetchNPVRUsedQuota(getActivity(), new Callback<NPVRUsedQuota>() {

				@Override
				public void execute(NPVRUsedQuota data) {

					long usedQuotaBytes = data.getRecordedUsedQuotaBytes()
							+ data.getScheduledUsedQuotaBytes();
					long totalQuotaBytes = programSizeBytes + usedQuotaBytes;

					// The check is strict, so a total exactly equal to the maximum counts as not
					// enough.
					isQuotaSufficient = totalQuotaBytes < maxQuotaBytes;

					if (isQuotaSufficient) {
						if (isSeason == false) {
							buttonPositive.setText(configurationsManagerInstance
									.getTranslation(R.string.schedule));
						} else {
							buttonPositive.setText(configurationsManagerInstance
									.getTranslation(R.string.record));
						}

					} else {
						StringBuilder title = null;
						float programsizePercentage = 0.0f;
						String descriptionStr = null;
						String description2 = null;

						if (isSeason == false) {
							StringBuilder strBuilder = new StringBuilder(program.getTitle());
							if (channel != null) {
								strBuilder.append(" - ");
								strBuilder.append(channel.getName());
							}
							strBuilder.append("\n");
							strBuilder.append(ProgramUtils.generateProgramTimes(program, false));

							buttonPositive.setText(configurationsManagerInstance
									.getTranslation(R.string.delete_now));

							// Same percent as in onCreateDialog, but passed truncated to an int,
							// so 2.9 shows as 2.
							float dif = maxQuotaBytes / 100f;

							programsizePercentage = programSizeBytes / dif;

							descriptionStr = strBuilder.toString();
							long duration = (program.getEndTime() - program.getStartTime())
									/ 60000L;

							description2 = String
									.format(configurationsManagerInstance
											.getTranslation(R.string.scheduledialog_schedule_confirmation_notenough_quota),
											descriptionStr, duration, (int)programsizePercentage);

							title = new StringBuilder(
									configurationsManagerInstance.getTranslation(R.string.schedule_overflow));

							textViewTitle.setText(title.toString());
							textViewDescription.setText(description2);

						} else {

							float dif = maxQuotaBytes / 100f;

							programsizePercentage = programSizeBytes / dif;
						
							// This translation uses %@ placeholders, which String.format does not
							// know, so they become %s before formatting.
							String message1 = configurationsManagerInstance
											.getTranslation(R.string.series_overflow).replace("%@",
													"%s");

							Calendar durationCalendar = Calendar.getInstance();
							durationCalendar.setTimeInMillis(program.getEndTime()
									- program.getStartTime());

							// Fills series name, length in whole minutes and rounded quota
							// percent, all passed as strings because every placeholder is now %s.
							description2 = String.format(message1,
									program.getSeries().getName(),
									String.valueOf(Math.round((program.getEndTime() - program.getStartTime())
											/ 60000L)),
									String.valueOf(Math.round(programsizePercentage)));

							textViewTitle.setText(configurationsManagerInstance
									.getTranslation(R.string.record_season2));

							textViewDescription.setText(description2);

							// In overflow the positive button leads to managing recordings,
							// matching the branch in onStart that opens the recordings screen.
							buttonPositive
									.setText(configurationsManagerInstance
											.getTranslation(R.string.scheduledialog_schedule_confirmation_manage_button));
							buttonCancel.setText(configurationsManagerInstance
									.getTranslation(R.string.dialog_btn_cancel));
						}

					}

					buttonPositive.setEnabled(true);

					// On a 0–100 scale the primary bar is quota already used and the secondary bar
					// is usage after this recording: 40 GB used, a 2 GB program and 100 GB max
					// give 40 and 42.
					scheduleView.getTwoTextProgressBar().setMax(100);

					scheduleView
							.getTwoTextProgressBar()
							.setProgress(
									(int) Math.round(usedQuotaBytes
											/ (double) maxQuotaBytes * 100.0));

					scheduleView
							.getTwoTextProgressBar()
							.setSecondaryProgress(
									(int) Math.round(totalQuotaBytes
											/ (double) maxQuotaBytes * 100.0));

				}

			}, new Callback<Exception>() {
				@Override
				public void execute(Exception data) {
					ToastUtil.makeText(getActivity(), configurationsManagerInstance
							.getTranslation(R.string.programdetails_no_quota));
				}
			});
		}
	}

	/**
	 * Disables the positive button during the request to block repeat orders. Success notifies the
	 * listener, logs an analytics event and dismisses; failure re-enables the button, shows a
	 * toast, logs the exception text and also dismisses.
	 */
	private void doSchedule() {
		final ConfigurationsManager configurationsManagerInstance = ConfigurationsManager
				.getInstance(getActivity());
		buttonPositive.setEnabled(false);
		buttonPositive.setText(configurationsManagerInstance.getTranslation(R.string.text_loading));

		// The same call covers both modes; isSeason tells the service whether to record the season
		// rather than the single program.
		npvrService.orderRecording(getActivity(), program.getId(), isSeason,new Callback<Result>() {
			@Override
			public void execute(Result data) {
				if (mListener != null) {
					mListener.onScheduled();
				}
				
				int[] keys = {2, 3};
				// Values pair with the keys above by position: title with 2, channel external id
				// with 3.
				String[] values = {program.getTitle(), program.getChannelExternalId()};
 				GoogleAnalyticsTracker.getInstance().trackEvents("Record", "Schedule", "NPVR", getActivity(), keys, values);

				
				dismiss();
			}
		}, new Callback<Exception>() {
			@Override
			public void execute(Exception data) {

				buttonPositive.setEnabled(true);
				buttonPositive.setText(configurationsManagerInstance
						.getTranslation(R.string.text_ok));
				String message = "";

				// The overflow case is recognised only by this phrase in the exception text; any
				// other failure gets the generic message.
				if (data != null && data.toString().contains("Scheduled quota causes quota overflow")) {
					message = configurationsManagerInstance.getTranslation(
							R.string.schedule_overflow);
				} else {
					message = configurationsManagerInstance.getTranslation(
							R.string.programdetail_schedule_fail);
				}
				ToastUtil.makeText(activity.get(), message);
				
				// GA tracking
				int[] keys = {2, 3, 7};
				String[] values = {program.getTitle(), program.getChannelExternalId(), GoogleAnalyticsTracker.terminalSerialNumber};
				GoogleAnalyticsTracker.getInstance().trackEvents("Record", "Schedule", data.toString(), getActivity(), keys, values);
				dismiss();
			}
		});

	}

	/**
	 * Adds lead and lag padding to the airtime before converting, so a 60-minute program with 5
	 * minutes lead and 10 lag counts as 75 minutes, 4,500,000 ms. The divisor depends on the
	 * channel's content definition.
	 */
	public float calculateProgramSizeInGigaByte(Channel channel, Program program) {
		RightsTVService serviceConf = SigninService.getInstance().getNpvrService(getActivity());
		float divisionFactor = serviceConf.getHoursDivisor(channel.getContentDefinition());
		TimeShiftingServicesConfig timeShiftingServicesConfig = npvrService.getTimeShiftingServicesConfig(getActivity());
		long leadTime = timeShiftingServicesConfig.getLeadTimeInMinutes() * 60 * 1000;
		long lagTime = timeShiftingServicesConfig.getLagTimeInMinutes() * 60 * 1000;
		return Tools.durationMillisToGigaByte(program.getEndTime() - program.getStartTime() + leadTime + lagTime,
				divisionFactor);
	}

	/**
	 * Returns two entries: subscription type ("Postpaid", "Prepaid", or empty when there is no
	 * profile or neither applies) and login state as "YES" or "NO".
	 */
	public String[] getStatus() {

		UserManager userManager = UserManager.getInstance(getActivity());

		String subscriptionType = "";

		if (SigninService.getInstance().getRightsTVProfile() != null) {
			// Postpaid is tested first, so a profile that reports both is labelled Postpaid.
			if (SigninService.getInstance().getRightsTVProfile().isPostPaid()) {

				subscriptionType = "Postpaid";
			} else if (SigninService.getInstance().getRightsTVProfile().isPrepaid()) {

				subscriptionType = "Prepaid";
			}
		}

		String[] status = new String[2];

		status[0] = subscriptionType;
		status[1] = userManager.isUserLoggedIn() ? "YES" : "NO";

		return status;

	}

	/**
	 * onScheduled fires only after orderRecording reports success, before the dialog dismisses.
	 */
	public interface OnEventListener {

		public void onScheduled();
	}
}
