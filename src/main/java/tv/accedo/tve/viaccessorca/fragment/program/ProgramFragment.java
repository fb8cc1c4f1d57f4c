/*
 * Shows the details of one TV program. On tablets it appears as a dialog; on phones the open
 * methods start ProgramDetailsActivity instead. Each onResume calls fetchDetails, which loads the
 * program from the EPG service and then loads recording tickets from the NPVR service. For series
 * episodes it also loads series tickets and the recording tickets of every episode. Each response
 * ends in responseLoaded, which rebuilds the screen and creates a schedule or series controller.
 * The watch button resolves NPVR or catch-up playback through the playback service. Static fields
 * keep the newest instance, its activity, a timer and the NPVR service so that scheduleUpdate and
 * generateTimes can run without an instance.
 */
package tv.accedo.tve.viaccessorca.fragment.program;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastSession;
import com.google.inject.Inject;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.tools.Parser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboDialogFragment;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Series;
import tv.accedo.tve.viaccessorca.service.model.SeriesTicket;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Handles program details view.
 * 
 */
public class ProgramFragment extends RoboDialogFragment {

	/**
	 * Argument keys written by createInstance and read back in onCreateView; both sides must use
	 * the same constants.
	 */
	private static final String BUNDLE_CHANNEL = "bundle_channel";

	private static final String BUNDLE_PROGRAM = "bundle_program";

	private static final String BUNDLE_PROGRAM_ID = "bundle_program_id";
	private static final String BUNDLE_FROM_EPG = "bundle_from_epg";
	/**
	 * Same key string as the phone-path intent extra in both open methods.
	 */
	private static final String BUNDLE_VIDEOTYPE = "videotype";

	private ProgressBar progressBar;

	private ImageView channelLogo;

	private TextView contentRating;

	private TextView contentDefinition;

	private TextView descriptionView;

	private TextView title;

	private TextView programTimes;
	
	private TextView seriesView;

	private ImageView image;

	private ImageView imageViewScheduled;

	private ImageView imageViewRecording;

	private ImageView imageViewNPVR;

	private ImageView imageViewCatchup;

	private ImageView imageViewSeries;
	
	private Button buttonReminder;

	private Button buttonSchedule;

	private Button buttonDelete;

	private TextView textViewRecordingExpires;

	private ScrollView scrollView;
	private Button buttonEpisode;
	private Button buttonSeason;
	private LinearLayout linSeries;
	private LinearLayout linSeasons;

	@Inject
	private EpgService mEpgService;

	@Inject
	private NpvrService mNpvrService;

	@Inject
	private PlaybackService mPlaybackService;

	private Channel channel;

	/**
	 * Null when the fragment is opened by id only; fetchDetails fills it once the EPG service
	 * answers.
	 */
	private Program program;
	/**
	 * Id sent to the EPG detail request; the program-based open passes program.getId(), so both
	 * open paths end up with an id here.
	 */
	private String programId;

	/**
	 * Name taken from the program passed in; it is restored onto a fetched program whose name is
	 * empty and is shown as the title.
	 */
	private String programName;

	private View buttonContainer;

	/**
	 * Held only in this field, not in the argument bundle; onDismiss forwards to it when it is
	 * set.
	 */
	private DialogInterface.OnDismissListener onDismissListener;

	/**
	 * The most recently created instance. The static scheduleUpdate refreshes it; the controllers
	 * call their own fragment.
	 */
	static ProgramFragment programDetailsFragment;

	/**
	 * Only one of the two controllers is rebuilt on each responseLoaded: this one for single
	 * programs, seriesController for series episodes.
	 */
	private ScheduleProgramController scheduleController;

	private SeriesProgramController seriesController;

	/**
	 * Static; reassigned on every onCreateView and read at run time by the scheduleUpdate timer
	 * task and by the reminder click handler.
	 */
	static Activity activityContext;

	/**
	 * Shared by all instances; scheduleUpdate replaces it and onPause cancels it, so pausing any
	 * instance stops the pending update.
	 */
	public static Timer timer;
	private ConfigurationsManager cm;

	// NPVR
	private static NpvrService mpvrService;
	/**
	 * Tickets fetched with no series filter; stays null until the first fetch succeeds, and
	 * lookups by Tools.getRecordingTicketForProgram run against whatever is held.
	 */
	public List<RecordingTicket> recordingTickets;

	/**
	 * Only when true can a program count as finished in responseLoaded and setWatchButton.
	 */
	private boolean isFromEpg;

	/**
	 * Holds only the most recently started request; each nested request overwrites it, so onPause
	 * cancels just that one.
	 */
	AsyncTask asynctask;
	// It is the seriesTickets data received from NPVRService
	public List<SeriesTicket> seriesTickets;
	// It is the recordingTickets of series by seriesId
	public List<RecordingTicket> recordingTicketsOfSeries;

	/**
	 * May be null; onCreateView reports "TVOD" to analytics in that case, while playback and
	 * analytics error calls receive the raw value.
	 */
	String videoType;

	/**
	 * Filled by getSeriesName from the current program.
	 */
	Series series;

	/**
	 * Process-wide cast helper whose session, isFromPlayer flag and position drive cast playback
	 * here.
	 */
	private CastSessionManager castSessionManager = CastSessionManager.getInstance();

	/**
	 * Also stores the new fragment in the static programDetailsFragment, so later scheduleUpdate
	 * refreshes target this newest instance.
	 */
	public static ProgramFragment createInstance(Channel channel, Program program, String programId,
	        DialogInterface.OnDismissListener onDismissListener, boolean isFromEpg,String videoType) {
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_CHANNEL, channel);
		args.putSerializable(BUNDLE_PROGRAM, program);
		args.putSerializable(BUNDLE_PROGRAM_ID, programId);
		args.putBoolean(BUNDLE_FROM_EPG, isFromEpg);
		args.putString(BUNDLE_VIDEOTYPE, videoType);
		programDetailsFragment = new ProgramFragment();
		programDetailsFragment.setArguments(args);
		programDetailsFragment.onDismissListener = onDismissListener;
		return programDetailsFragment;
	}

	/**
	 * On tablets program must be non-null because its id is read to build the dialog; the phone
	 * path passes the program and flags as intent extras.
	 */
	public static void open(FragmentActivity activity, Channel channel, Program program,
	        DialogInterface.OnDismissListener listener, boolean isFromEpg,String videoType) {
		if (DeviceIdentifier.isTabletType()) {
			createInstance(channel, program, program.getId(), listener, isFromEpg,videoType).show(activity.getSupportFragmentManager(),
			        "ProgramDetails");
		} else {
			Intent intent = new Intent(activity, ProgramDetailsActivity.class);
			intent.putExtra("extra_channel", channel);
			intent.putExtra("extra_program", program);
			intent.putExtra("extra_from_epg", isFromEpg);
			intent.putExtra("videotype", videoType);
			activity.startActivity(intent);
		}
	}

	/**
	 * Opens by id with no program and isFromEpg false, so nothing can be treated as finished and
	 * all data comes from fetchDetails.
	 */
	public static void open(FragmentActivity activity, Channel channel, String programId,
	        DialogInterface.OnDismissListener onDismissListener,String videoType) {
		if (DeviceIdentifier.isTabletType()) {
			createInstance(channel, null, programId, onDismissListener, false,videoType).show(activity.getSupportFragmentManager(),
			        "ProgramDetails");
		} else {
			Intent intent = new Intent(activity, ProgramDetailsActivity.class);
			intent.putExtra("extra_channel", channel);
			intent.putExtra("extra_program_id", programId);
			intent.putExtra("videotype", videoType);
			activity.startActivity(intent);
		}
	}

	/**
	 * Reads the arguments, binds the views and reports the screen view; no data is requested here,
	 * since onResume starts the load.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cm = ConfigurationsManager.getInstance(getActivity());

		// Inflated with no parent; for a dialog the window supplies the container.
		View view = inflater.inflate(R.layout.frag_program_detail, null);

		// getDialog is only called on tablets, where the fragment is shown as a dialog.
		if (DeviceIdentifier.isTabletType()) {
			// Do not show title.
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		// Copies the injected service into a static field, so the static generateTimes works only
		// after some instance has reached this line.
		mpvrService = mNpvrService;

		Bundle args = getArguments();

		if (args != null) {
			channel = (Channel) args.getSerializable(BUNDLE_CHANNEL);
			program = (Program) args.getSerializable(BUNDLE_PROGRAM);
			programId = args.getString(BUNDLE_PROGRAM_ID);
			isFromEpg = args.getBoolean(BUNDLE_FROM_EPG, false);
			videoType = args.getString(BUNDLE_VIDEOTYPE);
			// Keeps the initial name before any fetch can replace the program.
			if(program != null)
			{
				programName = program.getName();
			}
		}

		activityContext = getActivity();

		initializeUi(view);

		// Analytics label used when no video type was passed.
		String videoTyp = "TVOD";
		if(null != videoType)
			videoTyp = videoType;
		// channel must be non-null here because its external id is read; the two int indices pair
		// by position with the two string values.
		GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "program",	new int[]{1,3}, new String[]{
		        videoTyp,channel.getExternalChannelId()});

		return view;
	}

	/**
	 * Instantiate and set UI components.
	 * 
	 * @param view view
	 */
	private void initializeUi(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.progress);
		channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
		scrollView = (ScrollView) view.findViewById(R.id.scrollView);

		descriptionView = (TextView) view.findViewById(R.id.description);

		contentRating = (TextView) view.findViewById(R.id.content_rating);
		contentDefinition = (TextView) view.findViewById(R.id.content_definition);

		image = (ImageView) view.findViewById(R.id.thumbnail);

		programTimes = (TextView) view.findViewById(R.id.program_times);
		title = (TextView) view.findViewById(R.id.title);

		//icons
		imageViewScheduled = (ImageView) view.findViewById(R.id.imageViewScheduled);
		imageViewRecording = (ImageView) view.findViewById(R.id.imageViewRecording);
		imageViewNPVR = (ImageView) view.findViewById(R.id.imageViewNPVR);
		imageViewCatchup = (ImageView) view.findViewById(R.id.imageViewCatchup);
		imageViewSeries = (ImageView) view.findViewById(R.id.imageViewSeries);

		//container
		buttonContainer = view.findViewById(R.id.icon_container);

		// These buttons get their text, visibility and click handlers later from the controllers
		// and from setReminderButton and setWatchButton.
		buttonReminder = (Button)view.findViewById(R.id.buttonReminder);
		buttonSchedule = (Button)view.findViewById(R.id.buttonSchedule);
		buttonDelete = (Button)view.findViewById(R.id.buttonDelete);
		buttonEpisode = (Button)view.findViewById(R.id.btnRecordEpisode);
		buttonSeason = (Button)view.findViewById(R.id.btnRecordSeason);

		textViewRecordingExpires = (TextView)view.findViewById(R.id.recording_expires);
		linSeries = (LinearLayout)view.findViewById(R.id.linSeries);
		linSeasons = (LinearLayout)view.findViewById(R.id.linSeason);
		seriesView=(TextView)view.findViewById(R.id.seriesName);
	}

	/**
	 * The base class handles the dialog first; then the caller's listener, if any, is told.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);

		if (onDismissListener != null) {
			onDismissListener.onDismiss(dialog);
		}
	}

	/**
	 * Stops the shared refresh timer and the latest in-flight request so that no callback rebuilds
	 * the UI while paused.
	 */
	@Override
	public void onPause() {

		if (timer != null) {
			timer.cancel();
			timer.purge();
		}
		if(asynctask != null)
			asynctask.cancel(true);

		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("RestClient", "program on resume!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!"+castSessionManager.isChromecastLoaded());

		// Resumes cast playback when returning from the player with a cast session but nothing
		// loaded; this runs before fetchDetails, so it uses the program and tickets from the
		// previous load, which are null on a first resume.
		if(castSessionManager.getCastSession() != null && !castSessionManager.isChromecastLoaded() && castSessionManager.isFromPlayer) {
			startPlaybackCast();
		}
		super.onResume();
		// Reloads every time the screen resumes, so recording or reminder changes made elsewhere
		// appear on return.
		fetchDetails(null, null);  // It will update the program details
	}

	/**
	 * callback receives the unfiltered recording tickets after the screen is rebuilt;
	 * seriesCallback receives the episode tickets before rebuilding. The recording-ticket and
	 * series requests start in parallel, so responseLoaded can run twice per fetch in either
	 * order.
	 */
	public void fetchDetails(final Callback<List<RecordingTicket>> callback, final Callback<List<RecordingTicket>> seriesCallback) {

		asynctask = mEpgService.getProgramDetail(getActivity(), programId, false,
		        new Callback<Program>() {

			        @Override
			        public void execute(Program program) {

				        // The page closes only if neither a fetched nor an initial program exists;
				        // a null result with an initial program keeps showing the initial data.
				        if (program == null && ProgramFragment.this.program == null) {
					        //In case there is no program data, show empty listings toast
					        ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_empty_listing));
					        ProgramUtils.closePage(ProgramFragment.this);
				        } else {
					        // A fetched program replaces the held one, regaining the initial name
					        // if the server sent an empty name.
					        if (program != null) {
						        ProgramFragment.this.program = program;
						        if (TextUtils.isEmpty(ProgramFragment.this.program.getName())) {
							        ProgramFragment.this.program.setName(programName);
						        }
					        }
					        // Channel data is copied onto the program so that responseLoaded can
					        // show the logo from the program alone.
					        if(channel != null) {
						        ProgramFragment.this.program.setChannelId(channel.getId());
						        ProgramFragment.this.program.setChannelExternalId(channel.getExternalChannelId());
						        ProgramFragment.this.program.setChannelLogo(channel.getLogo(getActivity()));
					        }
					        // A failed ticket request still renders the page, using whatever
					        // recordingTickets holds, possibly null.
					        asynctask = mNpvrService.fetchRecordingTickets(getActivity(),null,
							        new Callback<List<RecordingTicket>>() {

								        @Override
								        public void execute(List<RecordingTicket> recordingTickets) {
									        ProgramFragment.this.recordingTickets = recordingTickets;

									        responseLoaded(ProgramFragment.this.program, false);

									        if (callback != null) {
										        callback.execute(ProgramFragment.this.recordingTickets);
									        }
								        }
							        }, new Callback<Exception>() {
								        @Override
								        public void execute(Exception e) {
									        responseLoaded(ProgramFragment.this.program, false);
								        }
							        });

					        // Get the series tickets if the program is part of the series
					        if (ProgramFragment.this.program != null && ProgramFragment.this.program.isPartOfSeries()) {
						        // Started right after the recording-ticket request and stored over
						        // it in asynctask, so onPause can cancel only this one.
						        asynctask = mNpvrService.fetchSeriesTickets(getActivity(), new Callback<List<SeriesTicket>>() {
							        @Override
							        public void execute(List<SeriesTicket> seriesTickets) {
								        ProgramFragment.this.seriesTickets = seriesTickets;
								        // Get the seriesTicket of this pgm to get the seriesId
								        SeriesTicket seriesTicket = Tools.getSeriesTicket(ProgramFragment.this.seriesTickets, ProgramFragment.this.program);
								        // A null match means this series has no series ticket, so
								        // the page renders without episode tickets.
								        if (seriesTicket != null) {
									        // Get the recording tickets of all episodes of this series
									        mNpvrService.fetchRecordingTickets(getActivity(), seriesTicket.getSeriesId(), new Callback<List<RecordingTicket>>() {
										        @Override
										        public void execute(List<RecordingTicket> recordingTicketsOfSeries) {
											        if (seriesCallback != null) {
												        seriesCallback.execute(recordingTicketsOfSeries);
											        }
											        ProgramFragment.this.recordingTicketsOfSeries = recordingTicketsOfSeries;
											        responseLoaded(ProgramFragment.this.program, false);
										        }
									        }, new Callback<Exception>() {
										        @Override
										        public void execute(Exception e) {
											        responseLoaded(ProgramFragment.this.program, false);
										        }
									        });
								        } else {
									        responseLoaded(ProgramFragment.this.program, false);
								        }
							        }
						        }, new Callback<Exception>() {
							        @Override
							        public void execute(Exception e) {
								        responseLoaded(ProgramFragment.this.program, false);
							        }
						        });
					        }
				        }

			        }
		        },
		        new Callback<Exception>() {

			        // Any EPG failure closes the page, even when an initial program is available.
			        @Override
			        public void execute(Exception e) {
				        L.e(e);

				        ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_empty_listing));
				        ProgramUtils.closePage(ProgramFragment.this);
			        }
		        });
	}

	/**
	 * Rebuilds the whole screen from program, channel and the ticket fields; program and channel
	 * must be non-null since both are dereferenced. readMore true skips the fade-in and is used by
	 * the reminder toggle and scheduled refreshes.
	 */
	public void responseLoaded(Program program, boolean readMore) {

		Activity activity = getActivity();

		// Async callbacks can arrive after the fragment detaches; without an activity the views
		// and resources cannot be used.
		if (activity == null) {
			return;
		}
		// Replaces the held program, including with a program captured earlier by scheduleUpdate.
		this.program = program;
		progressBar.setVisibility(View.GONE);
		// to existing program schedular mode
		if(!this.program.isPartOfSeries()) {
			// Instantiate schedulerController for the existing program
			scheduleController = new ScheduleProgramController(getActivity(), this.program, this.channel, recordingTickets, this, mNpvrService);
		} else{
			// Instantiate seriesController for series program
			seriesController = new SeriesProgramController(getActivity(), this.program, this.channel, recordingTickets,
					seriesTickets, recordingTicketsOfSeries, this, mNpvrService, mEpgService);
		}

		// Resolves image data from the program's attachments; the thumbnail lookup below reads the
		// program's images.
		ImageResolver.resolve(getActivity(), program.getAttachments(), program);

		String thumbnail = this.program.getThumbnail();

		// The image is loaded only when the thumbnail key matches a resource; otherwise the view
		// keeps what it had.
		if (!TextUtils.isEmpty(thumbnail)) {
			Resource resource = ModelUtils.getResource(this.program.getImages(), thumbnail);

			if (resource != null) {
				ImageLoader.load(getActivity(), resource.getUrl(), image, R.drawable.placeholder_show,
				        Constants.assetType.PROGRAM);
			}
		}

		if (channel != null && !TextUtils.isEmpty(channel.getContentDefinition())) {
			contentDefinition.setText(channel.getContentDefinition());
			contentDefinition.setVisibility(View.VISIBLE);
		}else{
			contentDefinition.setVisibility(View.GONE);
		}

		// Uses the program name only when no initial name exists, so the title keeps the name the
		// page was opened with.
		if(TextUtils.isEmpty(programName)){
			programName = this.program.getName();
		}

		if(this.program.isPartOfSeries()) {
			setSeriesDetails();
		}

		//Set title
		if (!DeviceIdentifier.isTabletType() && activity != null) {
			activity.setTitle(programName);
		}

		title.setText(programName);

		// String.replace swaps every letter m in the generated text, not only a unit suffix, for
		// the translated minutes word.
		programTimes.setText(ProgramUtils.generateProgramTimes(this.program, true).replace("m", cm.getTranslation(R.string.minutes)));

		boolean isScheduled = false;
		boolean isRecording = false;
		boolean isRecordable = false;
		boolean isCatchupEnabled = false;
		boolean isRecorded = false;
		boolean isFinished = false;

		imageViewNPVR.setImageResource(R.drawable.ic_npvr);
		imageViewCatchup.setImageResource(R.drawable.ic_catchup);

		// Null when no held ticket matches this program, which leaves all three ticket flags
		// false.
		RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, this.program);

		if ((null != recordingTicket) && (RecordingTicket.STATUS_FUTURE_RECORDING == recordingTicket.getStatus())) {
			isScheduled = true;
		}
		if ((null != recordingTicket) && (RecordingTicket.STATUS_IN_RECORDING == recordingTicket.getStatus())) {
			isRecording = true;
		}
		//show npvr if trying to play future/scheduled content
		if(this.program.isRecordable() && this.channel.isRecordable()) {
			isRecordable = true;
		}

		if(this.program.isCatchupEnabled() && this.channel.isCatchupEnabled()) {
			isCatchupEnabled = true;
		}

		if ((null != recordingTicket) && (RecordingTicket.STATUS_RECORDED == recordingTicket.getStatus())) {
			isRecorded = true;
		}
		// Finished status counts only when the page came from the EPG.
		if(ProgramUtils.isFinished(getActivity(), this.program, mNpvrService) && isFromEpg) {
			isFinished = true;
		}

		imageViewScheduled.setVisibility(isScheduled ? View.VISIBLE : View.GONE);
		imageViewRecording.setVisibility(isRecording ? View.VISIBLE : View.GONE);
		// Example: a recordable program with a future-recording ticket shows the scheduled icon
		// and hides the NPVR icon; with no ticket it shows the NPVR icon instead.
		imageViewNPVR.setVisibility(!isScheduled && !isRecording && isRecordable ? View.VISIBLE : View.GONE);
		imageViewCatchup.setVisibility(!isRecording && isCatchupEnabled ? View.VISIBLE : View.GONE);
		imageViewSeries.setVisibility(this.program.isPartOfSeries() ? View.VISIBLE : View.GONE);

		// Single programs get a delete handler for the past, built from a ticket that may be null.
		if(!this.program.isPartOfSeries()) {
			//Set delete onClick
			buttonDelete.setOnClickListener(scheduleController.getOnClickDeleteRecording(buttonDelete, Time.PAST, recordingTicket));
		}

		//Set delete text
		buttonDelete.setText(cm.getTranslation(R.string.delete));

		// First visibility pass; the block below can override it. A recorded, finished program
		// without catch-up is hidden here, then shown again below if its window end is positive.
		textViewRecordingExpires.setVisibility(isRecorded && !isFinished && !isCatchupEnabled ? View.VISIBLE : View.GONE );

		if(isRecorded && !isCatchupEnabled) {
			// Formats the window end as a 12-hour time with an AM/PM marker, then
			// day/month/two-digit year, in the EET time zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("h:mma  dd/MM/yy");
			dateFormat.setTimeZone(TimeZone.getTimeZone("EET"));
			// A window end of zero or less means no expiry is shown.
			if (recordingTicket.getWindowEnd() > 0) {
				textViewRecordingExpires.setVisibility(View.VISIBLE);
				textViewRecordingExpires
						.setText(cm.getTranslation(R.string.recording_expires) + " " + dateFormat.format(new Date(recordingTicket.getWindowEnd())));
			} else {
				textViewRecordingExpires.setVisibility(View.GONE);
			}
		}

		// The logo comes from the program, which fetchDetails filled from the channel.
		if (TextUtils.isEmpty(this.program.getChannelLogo())) {
			channelLogo.setImageResource(R.drawable.placeholder_channel);
		} else {
			ImageLoader.load(getActivity(), this.program.getChannelLogo(), channelLogo);
		}

		// Falls back to a translated no-data text when there is no short description.
		String description = TextUtils.isEmpty(this.program.getShortDescription()) ? cm
		        .getTranslation(R.string.no_data) : this.program.getShortDescription();

		descriptionView.setText(description);

		List<String> contentRatings = this.program.getParentalRatings();

		// Uses the first program rating, then the channel's rating name, and otherwise hides the
		// view; nothing here sets it visible again on later refreshes.
		if (contentRatings != null && !contentRatings.isEmpty() && !TextUtils.isEmpty(contentRatings.get(0))) {
			contentRating.setText(contentRatings.get(0));
		}else if (channel != null && !TextUtils.isEmpty(channel.getPrName())) {
			contentRating.setText(channel.getPrName());
		}else{
			contentRating.setVisibility(View.GONE);
		}
		//Hide delete button and show the page padding
		if(!this.program.isPartOfSeries()) {
			// Delete is shown only on phones for recorded programs that are not finished
			buttonDelete.setVisibility(!DeviceIdentifier.isTabletType() && isRecorded && !isFinished ? View.VISIBLE : View.GONE);
			// The schedule controller sets up the reminder and schedule buttons for single
			// programs.
			scheduleController.setScheduleProgramUi(buttonReminder, buttonSchedule);
		} else {
			// Phones show the season row before the series controller sets it up.
			if (!DeviceIdentifier.isTabletType()) {
				linSeasons.setVisibility(View.VISIBLE);
			}
			seriesController.setSeriesProgramUi(buttonReminder, buttonSchedule, buttonSeason, buttonEpisode, linSeasons);
			// On phones, bottom padding equal to the button container's height lets the scroll
			// content reach above the visible season buttons.
			if (buttonSeason.getVisibility() == View.VISIBLE && !DeviceIdentifier.isTabletType()) {
				scrollView.setPadding(0, 0, 0, (int) getResources().getDimension(R.dimen.channel_guide_button_container_height));
			}
		}
		scrollView.setVisibility(View.VISIBLE);
		// Fades in only on full loads, so refreshes do not flash.
		if (!readMore) {
			scrollView.setAlpha(0.0f);
			scrollView.animate()
			        .alpha(1.0f)
			        .setDuration(400);
		}

		// Hide button container
		if (buttonReminder.getVisibility() == View.GONE && buttonSchedule.getVisibility() == View.GONE) {
			buttonContainer.setVisibility(View.GONE);
		}

	}

	/**
	 * Schedule update for later data refresh.
	 * @param when when
	 * @param program program
	 */

	public static void scheduleUpdate(long when, final Program program) {

		// Cancelling first leaves at most one pending refresh across all instances.
		if (timer != null) {
			timer.cancel();
			timer.purge();
		}

		// when is epoch milliseconds; Timer runs a task scheduled for a past Date right away.
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				// Reads the static activity at fire time, so the post goes to whichever activity
				// last created a fragment.
				final Activity activityReference = activityContext;
				if (program != null && activityReference != null) {
					activityReference.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Refreshes the newest created instance, not necessarily the one that
							// scheduled it; responseLoaded returns early if that instance is
							// detached.
							programDetailsFragment.responseLoaded(program, true);
						}
					});
				}

			}
		}, new Date(when));
	}

	/**
	 * Shows the button with a label that reflects the current reminder state; program must be
	 * non-null because its id is read.
	 */
	public void setReminderButton(Button button) {

		ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

		button.setVisibility(View.VISIBLE);
		button.setText(cm.getTranslation(mEpgService.isReminderSet(getActivity(), program.getId()) ? R.string.btn_reminder_cancel
				: R.string.btn_reminder_set));

		if (!DeviceIdentifier.isTabletType()) {
			button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm, 0, 0, 0);
		}

		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Uses the static activityContext only to look up translations.
				ConfigurationsManager cm = ConfigurationsManager.getInstance(activityContext);
				if (mEpgService.isReminderSet(getActivity(), program.getId())) {
					mEpgService.cancelReminder(getActivity(), program);
					ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.reminder_has_been_cancelled));
				} else {
					mEpgService.setReminder(getActivity(), program);
					ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.reminder_has_been_set));
				}

				// Rebuilds without fade so the label matches the new reminder state.
				responseLoaded(program, true);

			}
		});
	}

	/**
	 * Play the content
	 *
	 * @param button
	 */
	void setWatchButton(Button button, Time time) {

		// Recomputes the flags from the held tickets at setup; the click handler keeps this ticket
		// and does not look it up again.
		RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);

		boolean isRecorded = false;
		boolean isCatchupEnabled = false;

		if (null != recordingTicket && RecordingTicket.STATUS_RECORDED == recordingTicket.getStatus()) {
			isRecorded = true;
		}

		// Catch-up counts as available here when both channel and program are present and both
		// have catch-up enabled.
		if (null != channel && null != program && program.isCatchupEnabled() && channel.isCatchupEnabled()) {
			isCatchupEnabled = true;
		}

		// Finished only counts when the page came from the EPG.
		boolean isFinished = ProgramUtils.isFinished(getActivity(), program, mNpvrService) && isFromEpg;

		boolean isRecordable = false;
		if (program.isRecordable() && channel.isRecordable()) {
			isRecordable = true;
		}

		//Hide icons for past content
		if(time == Time.PAST) {
			// For past content the NPVR icon is hidden, whatever responseLoaded decided.
			imageViewNPVR.setVisibility(View.GONE);
		}

		//There is no playback for past content
		if ((Time.PAST.equals(time) && !isRecorded && !isCatchupEnabled) || (!isCatchupEnabled && isFinished)) {
			// Example: a past program that is recorded, has no catch-up and counts as finished is
			// hidden by the second clause despite the recording.
			button.setVisibility(View.GONE);
		} else {
			button.setVisibility(View.VISIBLE);
		}

		final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
		button.setText(cm.getTranslation(R.string.cd_watch));

		// Set right icons
		if (!DeviceIdentifier.isTabletType()) {
			// Phones show a channel icon for current programs and a show icon otherwise.
			button.setCompoundDrawablesWithIntrinsicBounds(
			        time.equals(Time.PRESENT) ? R.drawable.ic_play_channel : R.drawable.ic_tvshow, 0, 0, 0);
		}
		// Copies into final locals so the anonymous listener can read them.
		final boolean finalIsRecordable = isRecordable;
		final boolean finalIsRecorded = isRecorded;
		final boolean finalIsCatchupEnabled = isCatchupEnabled;
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				// Current programs open the channel; blackout is checked next; future programs
				// only report missing NPVR; past programs prefer the recording over catch-up, and
				// with neither nothing happens.
				if (Time.PRESENT.equals(time)) {
					//If on now, navigate to channel
					openOnNowForProgram(program);
				} else if (ProgramUtils.isBlackoutActive(program)) {
					Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.text_blackout_error_schedule));
				} else if (Time.FUTURE.equals(time)) {
					//If future program, check for NPVR
					if (!finalIsRecordable) {
						Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.not_npvr_enabled));
					}
				} else {

					String id = null;
					Constants.LivePlaybackType livePlayBackType = null;
					ParentalRateable parentalRateable = null;
					if (finalIsRecorded) {
						livePlayBackType = Constants.LivePlaybackType.NPVR;
						parentalRateable = PlaybackUtil.getParentalRatableForRecording(channel, recordingTicket);
						id = recordingTicket.getId();
					} else if (finalIsCatchupEnabled) {
						livePlayBackType = Constants.LivePlaybackType.CATCHUP;
						parentalRateable = PlaybackUtil.getParentalRatableForProgram(channel, program);
						id = program.getId();
					}
					if (livePlayBackType != null) {
						startPlayback(parentalRateable, livePlayBackType, id);
					}
				}
			}
		});
	}

	/**
	 * Open On Now for program
	 *
	 * @param program
	 */
	private void openOnNowForProgram(Program program) {
		// Opens MainActivity with extras naming the On Now section and this fragment's channel's
		// external id.
		Intent intent = new Intent(getActivity(), MainActivity.class);
		intent.putExtra("itemId", "On Now");
		intent.putExtra("itemTitle", "On Now");
		intent.putExtra("channelId", channel.getExternalChannelId());
		getActivity().startActivity(intent);
	}

	/**
	 * Start playback
	 *
	 * @param parentalRateable
	 */
	private void startPlayback(ParentalRateable parentalRateable, final Constants.LivePlaybackType livePlayBackType, final String npvrId) {
		// Runs the parental and time-shift check first; only an allowed result goes on to the
		// registration check and the playing-info request. Failure messages from the check are
		// shown as toasts.
		PlaybackUtil playbackUtil = new PlaybackUtil(getActivity());
		playbackUtil.checkPlaybackTimeShift(parentalRateable,
				new Callback<Boolean>() {

					@Override
					public void execute(Boolean isParentallyAllowed) {

						if (isParentallyAllowed) {
							final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
							// An unregistered device may still play when a cast session exists.
							if (!UserManager.getInstance(getContext()).isTerminalRegistered() && castSessionManager.getCastSession() == null) {
								Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
							} else {
								mPlaybackService.getLivePlayingInfo(getActivity(), npvrId, livePlayBackType,
										new Callback<LivePlayingInfo>() {
											@Override
											public void execute(LivePlayingInfo livePlayingInfo) {
												// Blackout is checked before the response is
												// examined, so it wins over any error in it.
												if (ProgramUtils.isBlackoutActive(program)) {
                                                    ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_blackout_error_playback));
                                                } else if (livePlayingInfo != null && !TextUtils.isEmpty(livePlayingInfo.getErrorMessage())) {
													Toast.makeText(getActivity(), livePlayingInfo.getErrorMessage(), Toast.LENGTH_LONG).show();
												} else if (livePlayingInfo == null) {
													Toast.makeText(getActivity(), cm.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
													ProgramUtils.sendPlaybackErrorToAnalytics(getActivity(), livePlayingInfo, program, videoType,getActivity().getString(R.string.failed_open_content));
												} else if (!"FAILURE".equalsIgnoreCase(livePlayingInfo.getStatus())) {
													// Without a resume position, playback starts from the beginning
													RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);
													// A missing, zero or unparseable resume position
													// parses to 0 and starts from the beginning on the
													// cast device or the local player; any other value
													// opens the resume dialog.
													if (Parser.tryParseLong(livePlayingInfo.getResumePosition(), 0L) == 0) {
														CastSession session = castSessionManager.getCastSession();
														if (session != null) {
															castSessionManager.loadRemoteMedia(null,
																	livePlayingInfo.getPlayingUrl(), 0, true,
																	program, recordingTicket != null ? recordingTicket.getId() : null, programId);
														} else {
															// startActivityNPVR
															SimpleVideoActivity.startActivityNPVR(getActivity(),
																	livePlayingInfo.getPlayingUrl(),
																	recordingTicket != null ? recordingTicket.getId() : null, programId, 0, videoType, program);
														}

													} else {
														// Shown with the child fragment manager so the
														// dialog belongs to this fragment.
														ResumeDialog.createInstance(recordingTicket, programId, livePlayingInfo, videoType, program)
																.show(getChildFragmentManager(), "ResumeNVPRDialog");
													}
												} else {
													// The earlier status check ignores case but this one
													// is exact, so only an exact FAILURE with code
													// INVALID_TERMINAL unregisters the terminal.
													if (livePlayingInfo != null && livePlayingInfo.getStatus().equals("FAILURE")
															&& livePlayingInfo.getCode().equals("INVALID_TERMINAL")) {
														SigninService.getInstance().unRegisterTerminalForApp();
														Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
													} else {
														// The user sees one message while analytics receives
														// a separate one built from the same response.
														String errorMsg = new PlaybackUtil(getActivity()).getErrorMessage(getActivity(), livePlayingInfo);
														String errorMsgAnalytics = new PlaybackUtil(getActivity()).getErrorMessageforAnalytics(getActivity(), livePlayingInfo);
														ProgramUtils.sendPlaybackErrorToAnalytics(getActivity(), livePlayingInfo, program, videoType,errorMsgAnalytics);
														Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
													}
												}
											}
										}
								);
							}
						} else {
							Toast.makeText(getActivity(),
									cm.getTranslation(R.string.parental_not_allowed), Toast.LENGTH_LONG)
									.show();
						}
					}
				},
				new Callback<String>() {

					@Override
					public void execute(String message) {
						// Messages from the parental or time-shift check are shown as a toast.
						ToastUtil.makeText(getActivity(), message);

					}
				}
		);
	}
	/**
	 * Start playback of the program for the active cast session.
	 */
	private void startPlaybackCast() {
		// Runs from onResume to reload cast playback without the parental check; it resumes at the
		// cast helper's saved position.
		RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);

		boolean isRecorded = false;
		boolean isCatchupEnabled = false;

		if (null != recordingTicket && RecordingTicket.STATUS_RECORDED == recordingTicket.getStatus()) {
			isRecorded = true;
		}

		// Here catch-up is assumed whenever channel and program are present, without reading the
		// catch-up flags that setWatchButton checks.
		if (null != channel && null != program) {
			isCatchupEnabled = true;
		}

		String id = null;
		Constants.LivePlaybackType livePlayBackType = null;
		if (isRecorded) {
			livePlayBackType = Constants.LivePlaybackType.NPVR;
			id = recordingTicket.getId();
		} else if (isCatchupEnabled) {
			livePlayBackType = Constants.LivePlaybackType.CATCHUP;
			id = program.getId();
		}

		final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
		// This check has no cast-session exception; onResume calls this method only while a
		// session exists.
		if (!UserManager.getInstance(getContext()).isTerminalRegistered()) {
			Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
		} else {

			mPlaybackService.getLivePlayingInfo(getActivity(), id, livePlayBackType,
					new Callback<LivePlayingInfo>() {
						@Override
						public void execute(LivePlayingInfo livePlayingInfo) {
							if (ProgramUtils.isBlackoutActive(program)) {
								ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_blackout_error_playback));
							} else if (livePlayingInfo != null
									&& !TextUtils.isEmpty(livePlayingInfo.getErrorMessage())) {
								Toast.makeText(getActivity(), livePlayingInfo.getErrorMessage(), Toast.LENGTH_LONG).show();
							} else if (livePlayingInfo == null) {
								Toast.makeText(getActivity(), cm.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
								ProgramUtils.sendPlaybackErrorToAnalytics(getActivity(), livePlayingInfo, program, videoType,getActivity().getString(R.string.failed_open_content));
							} else if (!"FAILURE".equalsIgnoreCase(livePlayingInfo.getStatus())) {

								// Resume from the last cast position
								RecordingTicket recordingTicket = Tools.getRecordingTicketForProgram(recordingTickets, program);

								CastSession session = castSessionManager.getCastSession();
								if (session != null) {
									// Resumes at the position the cast helper kept from the
									// previous playback.
									castSessionManager.loadRemoteMedia(null,
											livePlayingInfo.getPlayingUrl(), castSessionManager.position, true, program, recordingTicket!=null? recordingTicket.getId() : null,
											programId);
								} else {
									// startActivityNPVR
									SimpleVideoActivity.startActivityNPVR(getActivity(),
											livePlayingInfo.getPlayingUrl(), recordingTicket!=null? recordingTicket.getId() : null,programId, 0, videoType, program);
								}

							} else {
								// The earlier status check ignores case but this one is exact, so
								// only an exact FAILURE with code INVALID_TERMINAL unregisters the
								// terminal.
								if (livePlayingInfo != null && livePlayingInfo.getStatus().equals("FAILURE")
										&& livePlayingInfo.getCode().equals("INVALID_TERMINAL")) {
									SigninService.getInstance().unRegisterTerminalForApp();
									Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
								} else {
									String errorMsg = new PlaybackUtil(getActivity()).getErrorMessage(getActivity(), livePlayingInfo);
									String errorMsgAnalytics = new PlaybackUtil(getActivity()).getErrorMessageforAnalytics(getActivity(), livePlayingInfo);
									ProgramUtils.sendPlaybackErrorToAnalytics(getActivity(), livePlayingInfo, program, videoType,errorMsgAnalytics);
									Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
			);
		}
	}

	/**
	 * Adds the configured lead time to the ticket start. Example: a lead of 5 minutes adds 300000
	 * ms before formatting. It relies on the static service set in onCreateView.
	 */
	public static String generateTimes(final Context context, RecordingTicket recordingTicket) {
		long startTime = recordingTicket.getStartDate();
		SimpleDateFormat dateFormatStartEnd = new SimpleDateFormat("h:mm a  dd/MM/yy");
		dateFormatStartEnd.setTimeZone(TimeZone.getTimeZone("EET"));
		TimeShiftingServicesConfig config = mpvrService.getTimeShiftingServicesConfig(context);
		final long timeBeforeLead = config.getLeadTimeInMinutes() * 60000;
		return dateFormatStartEnd.format(new Date(startTime + timeBeforeLead));
	}

	/**
	 * A program counts as finished once the current time passes its end plus the lag minutes.
	 * Example: a lag of 10 means finished 600000 ms after the end.
	 */
	private boolean isFinished(Program program){
		return System.currentTimeMillis() > program.getEndTime() + mNpvrService.getTimeShiftingServicesConfig(getActivity()).getLagTimeInMinutes()*60000 ;
	}

	/**
	 * Position of the program relative to now; setWatchButton uses it to pick the icon, visibility
	 * and click action.
	 */
	public enum Time {
		PAST, PRESENT, FUTURE
	}

	/**
	 * Sets the series information on the screen.
	 */
	private void setSeriesDetails() {
		// The series row appears only when the program carries a series object; it is never hidden
		// here.
		if(program !=null && program.getSeries() !=null) {
			linSeries.setVisibility(View.VISIBLE);
			seriesView.setText(getSeriesName());
		}
	}

	/**
	 * Gets the series and season name.
	 */
	private String getSeriesName() {
		// Builds "name - season label value". Example: name "X" and season "2" give "X - " plus
		// the translated season word, a space and "2". A season without a name yields an empty
		// string.
		String seriesName="";
		series = program.getSeries();
		if (series.getName() != null && !TextUtils.isEmpty(series.getName())) {
			seriesName=series.getName();
		}
		if (series.getSeasonName() != null && !TextUtils.isEmpty(series.getSeasonName()) && !TextUtils.isEmpty(seriesName)) {
			seriesName = seriesName.concat(" - ").concat(cm.getTranslation(R.string.season) + " " + series.getSeasonName());
		}
		return seriesName;
	}

}
