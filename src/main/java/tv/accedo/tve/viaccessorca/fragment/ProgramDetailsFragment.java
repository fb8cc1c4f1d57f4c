/*
 * Shows the details of one EPG program, as a dialog on tablets or inside ProgramDetailsActivity on
 * phones, and lets the user set reminders, schedule or cancel network recordings and start
 * catch-up or recorded playback. Arguments packed by createInstance are read back in onCreateView.
 * Each onResume calls fetchDetails, which loads the program detail and then the recording tickets
 * before responseLoaded renders every view and picks the buttons from where now falls against
 * start minus lead and end plus lag. A one-shot Timer re-renders at the next such boundary, and
 * onPause cancels that timer and the pending request. The static generateTimes reads the static
 * activityContext and mpvrService, so it needs a fragment to have gone through onCreateView first.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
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
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.ProgramDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.SimpleVideoActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.ScheduleLoginDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.util.SignInUtil;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Fragment to show details of a program.
 */
public class ProgramDetailsFragment extends RoboDialogFragment {

    /**
     * Argument keys for the bundle built by createInstance and read in onCreateView;
     * BUNDLE_VIDEOTYPE is also reused as the intent extra key in the phone branch of both open
     * methods.
     */
    private static final String BUNDLE_CHANNEL = "bundle_channel";
    private static final String BUNDLE_PROGRAM = "bundle_program";
    private static final String BUNDLE_PROGRAM_ID = "bundle_program_id";
    private static final String BUNDLE_FROM_EPG = "bundle_from_epg";
    private static final String BUNDLE_VIDEOTYPE = "videotype";

    // Recording ticket status values
    private static final int TICKET_STATUS_SCHEDULED = 1;
    private static final int TICKET_STATUS_ONGOING = 2;
    private static final int TICKET_STATUS_RECORDED = 3;
    /**
     * A ticket in this status is handled like no ticket at all by setScheduleButton and by the
     * post-login check in showLoginDialog, so the user is offered scheduling again.
     */
    private static final int TICKET_STATUS_DELETED = 5;

    /**
     * Static copy of the hosting activity, set in onCreateView, so the static generateTimes can
     * ask the NPVR service for its time-shift config; it holds whichever activity created a
     * fragment last.
     */
    static Activity activityContext;
    /**
     * Holds only the request started most recently (detail fetch, ticket fetch, or the ticket
     * refetch after scheduling); onPause cancels just this one.
     */
    private AsyncTask asynctask;
    private ScrollView scrollView;
    private TextView descriptionView;
    private TextView contentRating;
    private TextView contentDefinition;
    private String programId;
    /**
     * Name taken from the argument program; it replaces an empty name in the fetched detail and
     * becomes the title, and is filled from the loaded program only when still empty.
     */
    private String programName;
    private Channel channel;
    /**
     * Null means no boundary update is pending; responseLoaded arms a new timer only while this is
     * null, and onPause resets it to null.
     */
    private Timer timer = null;
    /**
     * Only matters together with isFinished: when opened from the EPG and past end plus lag, the
     * delete button, expiry text and non-catch-up watch button are hidden.
     */
    private boolean isFromEpg;
    private Program program;
    private ImageView channelLogo, image, imageViewScheduled, imageViewRecording, imageViewNPVR, imageViewCatchup;
    private TextView title, programTimes;
    /**
     * Null until the first ticket fetch succeeds; a failed fetch leaves the previous list in
     * place, and every lookup goes through Tools.getRecordingTicketForProgram with whatever is
     * held.
     */
    private List<RecordingTicket> recordingTickets;
    private View buttonContainer;
    private Button buttonSchedule, buttonReminder, buttonDelete;
    /**
     * Set directly on the instance by createInstance rather than through the bundle, and forwarded
     * from onDismiss when present.
     */
    private DialogInterface.OnDismissListener onDismissListener;
    private TextView textViewRecordingExpires;
    private ConfigurationsManager cm;
    private ProgressBar progressBar;
    /**
     * Static copy of the injected mNpvrService, assigned in onCreateView, for use by the static
     * generateTimes.
     */
    private static NpvrService mpvrService;
    /**
     * Checked in startPlayback: when a cast session exists, playback from the start is sent to the
     * remote device instead of SimpleVideoActivity.
     */
    private CastSessionManager castSessionManager = CastSessionManager.getInstance();

    /**
     * Passed on to the player and resume dialog and used as analytics dimension 1, with "TVOD"
     * substituted when it is null.
     */
    String videoType;
    /**
     * Phase of the program relative to its lead and lag window, as decided in responseLoaded; it
     * chooses button icons, labels and what a click does.
     */
    public enum Time {
        PAST, PRESENT, FUTURE
    }

    @Inject
    private EpgService mEpgService;

    @Inject
    private NpvrService mNpvrService;

    @Inject
    private PlaybackService mPlaybackService;

    /**
     * Packs channel, program, id, EPG flag and video type into the arguments so onCreateView can
     * restore them; the dismiss listener stays only on this instance.
     */
    public static ProgramDetailsFragment createInstance(Channel channel, Program program, String programId,
                                                        DialogInterface.OnDismissListener onDismissListener, boolean isFromEpg, String videoType) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_CHANNEL, channel);
        bundle.putSerializable(BUNDLE_PROGRAM, program);
        bundle.putSerializable(BUNDLE_PROGRAM_ID, programId);
        bundle.putBoolean(BUNDLE_FROM_EPG, isFromEpg);

        bundle.putString(BUNDLE_VIDEOTYPE, videoType);
        ProgramDetailsFragment fragment = new ProgramDetailsFragment();
        fragment.setArguments(bundle);
        fragment.onDismissListener = onDismissListener;

        return fragment;
    }

    /**
     * On tablets shows this fragment as a dialog, otherwise starts ProgramDetailsActivity with the
     * same data as extras; program must be non-null because its id is read for the tablet path.
     */
    public static void open(FragmentActivity parentActivity, Channel channel, Program program,
                            DialogInterface.OnDismissListener onDismissListener, boolean isFromEpg, String videoType) {
        if (DeviceIdentifier.isTabletType()) {
            createInstance(channel, program, program.getId(), onDismissListener, isFromEpg, videoType).show(parentActivity.getSupportFragmentManager(), "ProgramDetails");
        } else {
            Intent intent = new Intent(parentActivity, ProgramDetailsActivity.class);
            intent.putExtra("extra_channel", channel);
            intent.putExtra("extra_program", program);
            intent.putExtra("extra_from_epg", isFromEpg);
            intent.putExtra(BUNDLE_VIDEOTYPE, videoType);

            parentActivity.startActivity(intent);
        }
    }

    /**
     * Opens by program id alone, so the program starts as null and the page closes if fetchDetails
     * brings back no detail; the EPG flag is always false here.
     */
    public static void open(FragmentActivity parentActivity, Channel channel, String programId,
                            DialogInterface.OnDismissListener onDismissListener, String videoType) {
        if (DeviceIdentifier.isTabletType()) {
            createInstance(channel, null, programId, onDismissListener, false, videoType).show(parentActivity.getSupportFragmentManager(), "ProgramDetails");
        } else {
            Intent intent = new Intent(parentActivity, ProgramDetailsActivity.class);
            intent.putExtra("extra_channel", channel);
            intent.putExtra("extra_program_id", programId);
            intent.putExtra(BUNDLE_VIDEOTYPE, videoType);

            parentActivity.startActivity(intent);
        }
    }

    /**
     * Lets the caller react, for example to refresh its list, after the base class has handled the
     * dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }

    /**
     * Stops the boundary timer and cancels the pending request so no callback re-renders after the
     * page leaves the screen; onResume will fetch again.
     */
    @Override
    public void onPause() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }

        if (asynctask != null) {
            asynctask.cancel(true);
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetching on every resume keeps the tickets and the time phase current after returning
        // from the player or a login screen; no follow-up callback is needed here.
        fetchDetails(null);
    }

    /**
     * Two chained requests: program detail first, then recording tickets, then responseLoaded; the
     * optional callback runs only after a successful ticket fetch. A failed detail request, or an
     * empty one with no argument program to fall back on, shows a toast and closes the page.
     */
    private void fetchDetails(final Callback<List<RecordingTicket>> callback) {
        asynctask = mEpgService.getProgramDetail(getActivity(), programId, false, new Callback<Program>() {
            @Override
            public void execute(Program result) {
                // A null result is tolerated when the argument program exists; that program is
                // then rendered as it stands.
                if (result == null && program == null) {
                    ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_empty_listing));
                    closePage();
                } else {
                    if (result != null) {
                        program = result;
                        // The detail service may return a program without a name, so the name from
                        // the arguments is kept.
                        if (TextUtils.isEmpty(program.getName())) {
                            program.setName(programName);
                        }
                    }

                    // Copies channel id, external id and logo onto the program so the logo view
                    // and the analytics events can read them from the program.
                    if (channel != null) {
                        program.setChannelId(channel.getId());
                        program.setChannelExternalId(channel.getExternalChannelId());
                        program.setChannelLogo(channel.getLogo(getActivity()));
                    }

                    // A ticket fetch failure still renders the page, with the previous tickets, so
                    // only the recording state may be stale.
                    asynctask = mNpvrService.fetchRecordingTickets(getActivity(), null, new Callback<List<RecordingTicket>>() {
                        @Override
                        public void execute(List<RecordingTicket> tickets) {
                            recordingTickets = tickets;
                            responseLoaded(program, false);
                            if (callback != null) {
                                callback.execute(recordingTickets);
                            }
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void execute(Exception result) {
                            responseLoaded(program, false);
                        }
                    });

                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception result) {
                L.e(result);
                ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_empty_listing));
                closePage();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed before anything else, since the fetch callbacks and every render read
        // translations from it.
        cm = ConfigurationsManager.getInstance(getActivity());
        View view = inflater.inflate(R.layout.frag_program_detail, null);
        // Only on tablets does the fragment run as a dialog, so only there is the window title
        // removed.
        if (DeviceIdentifier.isTabletType()) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Publishes the injected service for the static generateTimes.
        mpvrService = mNpvrService;
        Bundle bundle = getArguments();
        if (bundle != null) {
            channel = (Channel) bundle.getSerializable(BUNDLE_CHANNEL);
            program = (Program) bundle.getSerializable(BUNDLE_PROGRAM);
            programId = bundle.getString(BUNDLE_PROGRAM_ID);
            isFromEpg = bundle.getBoolean(BUNDLE_FROM_EPG, false);

            videoType = bundle.getString(BUNDLE_VIDEOTYPE);
            // Captured before any fetch so a fetched program with an empty name can fall back to
            // it.
            if (program != null) {
                programName = program.getName();
            }
        }
        activityContext = getActivity();
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        channelLogo = (ImageView) view.findViewById(R.id.channel_logo);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        descriptionView = (TextView) view.findViewById(R.id.description);
        contentRating = (TextView) view.findViewById(R.id.content_rating);
        contentDefinition = (TextView) view.findViewById(R.id.content_definition);
        image = (ImageView) view.findViewById(R.id.thumbnail);
        programTimes = (TextView) view.findViewById(R.id.program_times);

        title = (TextView) view.findViewById(R.id.title);
        imageViewScheduled = (ImageView) view.findViewById(R.id.imageViewScheduled);
        imageViewRecording = (ImageView) view.findViewById(R.id.imageViewRecording);
        imageViewNPVR = (ImageView) view.findViewById(R.id.imageViewNPVR);
        imageViewCatchup = (ImageView) view.findViewById(R.id.imageViewCatchup);
        buttonContainer = view.findViewById(R.id.icon_container);

        buttonReminder = (Button) view.findViewById(R.id.buttonReminder);
        buttonSchedule = (Button) view.findViewById(R.id.buttonSchedule);
        buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
        textViewRecordingExpires = (TextView) view.findViewById(R.id.recording_expires);
        // Screen view with dimension 1 set to the video type, or "TVOD" when none, and dimension 3
        // set to the channel's external id; channel is dereferenced here, so it must be non-null.
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(),"program",new int[]{1,3},new String[]{videoType != null ? videoType : "TVOD",channel.getExternalChannelId()});

        return view;
    }

    /**
     * Renders every view from the program and the held tickets; stopScroll true skips the fade-in
     * and is used for refresh renders from the timer, the reminder toggle and after scheduling.
     */
    private void responseLoaded(Program program, boolean stopScroll) {
        final Activity activity = getActivity();
        // Callbacks can arrive after the fragment is detached; rendering then stops here before
        // touching any view.
        if (activity == null) {
            return;
        }

        this.program = program;
        progressBar.setVisibility(View.GONE);


       // Resolves the attachments into the program's image fields first, since the thumbnail
       // lookup below depends on them.
       ImageResolver.resolve(getActivity(), program.getAttachments(), program);

        String thumbnail = this.program.getThumbnail();
        if (!TextUtils.isEmpty(thumbnail)) {
            Resource resource = ModelUtils.getResource(this.program.getImages(), thumbnail);
            if (resource != null) {
                ImageLoader.load(getActivity(), resource.getUrl(), image, R.drawable.placeholder_show, Constants.assetType.PROGRAM);
            }
        }

        if (channel != null && !TextUtils.isEmpty(channel.getContentDefinition())) {
            contentDefinition.setText(channel.getContentDefinition());
            contentDefinition.setVisibility(View.VISIBLE);
        } else {
            contentDefinition.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(programName)) {
            programName = this.program.getName();
        }
        if (!DeviceIdentifier.isTabletType() && activity != null) {
            activity.setTitle(programName);
        }
        title.setText(programName);
        // Duration text gets its "m" replaced by the translated word for minutes; for a 90-minute
        // program the suffix "(1h 30m)" ends with that word in place of "m".
        programTimes.setText(generateProgramTimes(this.program, true).replace("m", cm.getTranslation(R.string.minutes)));

        imageViewNPVR.setImageResource(R.drawable.ic_npvr);
        imageViewCatchup.setImageResource(R.drawable.ic_catchup);

        RecordingTicket ticket = Tools.getRecordingTicketForProgram(recordingTickets, this.program);

        // Status checks against the program's own ticket: 1 scheduled, 2 ongoing, 3 recorded.
        final boolean isScheduled = ticket != null && ticket.getStatus() == TICKET_STATUS_SCHEDULED;
        final boolean isRecording = ticket != null && ticket.getStatus() == TICKET_STATUS_ONGOING;
        boolean isRecordable = this.program.isRecordable() && channel.isRecordable();
        boolean isCatchupEnabled = this.program.isCatchupEnabled() && channel.isCatchupEnabled();
        boolean isRecorded = ticket != null && ticket.getStatus() == TICKET_STATUS_RECORDED;
        // A finished program only counts as finished for display when opened from the EPG.
        boolean isFinished = isFinished(this.program) && isFromEpg;

        imageViewScheduled.setVisibility(isScheduled ? View.VISIBLE : View.GONE);
        imageViewRecording.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        // The NPVR and catch-up capability icons give way to the scheduled or recording icon
        // whenever one of those shows.
        imageViewNPVR.setVisibility(!isScheduled && !isRecording && isRecordable ? View.VISIBLE : View.GONE);
        imageViewCatchup.setVisibility(!isScheduled && !isRecording && isCatchupEnabled ? View.VISIBLE : View.GONE);

        // The delete button is phone only and needs a recorded ticket that is not
        // finished-from-EPG; its listener is bound even when hidden.
        buttonDelete.setVisibility(DeviceIdentifier.isTabletType() ? View.GONE : isRecorded && !isFinished ? View.VISIBLE : View.GONE);
        buttonDelete.setOnClickListener(getOnClickDeleteRecording(buttonDelete, Time.PAST, ticket));
        buttonDelete.setText(cm.getTranslation(R.string.delete));
        textViewRecordingExpires.setVisibility(isRecorded && !isFinished && !isCatchupEnabled ? View.VISIBLE : View.GONE);
        // Expiry text is shown for a recorded program without catch-up only when the ticket has a
        // positive window end, formatted in the EET zone; a zero or negative end hides it.
        if (isRecorded && !isCatchupEnabled) {
            SimpleDateFormat sdf = new SimpleDateFormat("h:mma  dd/MM/yy");
            sdf.setTimeZone(TimeZone.getTimeZone("EET"));

            if (ticket.getWindowEnd() > 0) {
                textViewRecordingExpires.setVisibility(View.VISIBLE);
                textViewRecordingExpires.setText(cm.getTranslation(R.string.recording_expires) + " " + sdf.format(new Date(ticket.getWindowEnd())));
            } else {
                textViewRecordingExpires.setVisibility(View.GONE);
            }
        }
        if (TextUtils.isEmpty(this.program.getChannelLogo())) {
            channelLogo.setImageResource(R.drawable.placeholder_channel);
        } else {
            ImageLoader.load(getActivity(), this.program.getChannelLogo(), channelLogo);
        }

        // Falls back to the translated "no data" text when there is no short description.
        String description = TextUtils.isEmpty(this.program.getShortDescription()) ? cm.getTranslation(R.string.no_data) : this.program.getShortDescription();
        descriptionView.setText(description);

        // Rating source order: first non-empty program rating, then the channel's rating name,
        // else the view is hidden.
        List<String> parentalRatings = this.program.getParentalRatings();
        if (parentalRatings != null && !parentalRatings.isEmpty() && !TextUtils.isEmpty(parentalRatings.get(0))) {
            contentRating.setText(parentalRatings.get(0));
        } else if (channel != null && !TextUtils.isEmpty(channel.getPrName())) {
            contentRating.setText(channel.getPrName());
        } else {
            contentRating.setVisibility(View.GONE);
        }

        // Lead & Lag
        long now = System.currentTimeMillis();
        long startProgram = this.program.getStartTime();
        long endProgram = this.program.getEndTime();
        TimeShiftingServicesConfig config = mNpvrService.getTimeShiftingServicesConfig(getActivity());
        // Config minutes become milliseconds; a lead of 5 gives 300000.
        long lead = config.getLeadTimeInMinutes() * 60 * 1000;
        long lag = config.getLagTimeInMinutes() * 60 * 1000;
        // Phase from now against the window: with start at minute 60, end at minute 120, lead 5
        // and lag 10, before minute 55 is FUTURE, minutes 55 to 130 are PRESENT, and after 130 is
        // PAST.
        if (now < startProgram - lead) {
            setReminderButton(buttonReminder);
            setScheduleButton(buttonSchedule, Time.FUTURE);

            // A single timer re-renders the page at the moment the phase changes; it is only armed
            // while none is held.
            if (timer == null) {
                scheduleUpdate(startProgram - lead);
            }
        } else if (startProgram - lead <= now) {
            if (now <= endProgram + lag) {
                // In PRESENT the reminder slot carries the recording controls and the schedule
                // slot carries the watch button.
                setScheduleButton(buttonReminder, Time.PRESENT);
                setWatchButton(buttonSchedule, Time.PRESENT);

                if (timer == null) {
                    scheduleUpdate(endProgram + lag);
                }
            } else {
                // In PAST the reminder slot becomes the watch button, and the NPVR icon is hidden
                // because the program can no longer be scheduled.
                setWatchButton(buttonReminder, Time.PAST);
                setScheduleButton(buttonSchedule, Time.PAST);
                imageViewNPVR.setVisibility(View.GONE);
            }
        } else {
            setWatchButton(buttonReminder, Time.PAST);
            setScheduleButton(buttonSchedule, Time.PAST);
            imageViewNPVR.setVisibility(View.GONE);
        }

        scrollView.setVisibility(View.VISIBLE);
        // Only the first render fades in; refresh renders keep the content steady.
        if (!stopScroll) {
            scrollView.setAlpha(0);
            scrollView.animate().alpha(1).setDuration(400);
        }

        // Hides the whole row when both buttons ended up hidden; setWatchButton makes it visible
        // again on a later render if it shows its button.
        if (buttonReminder.getVisibility() == View.GONE && buttonSchedule.getVisibility() == View.GONE) {
            buttonContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only when an extra field named "Mobile_Blackout" has a value Tools.toBoolean reads as
     * true; a null list gives false.
     */
    private boolean isBlackoutActive(Program program) {
        List<NameValue> extrafields = program.getExtrafields();
        for (int i = 0; extrafields != null && i < extrafields.size() ; i++){
            NameValue nameValue = extrafields.get(i);
            if ("Mobile_Blackout".equals(nameValue.getName()) && Tools.toBoolean(nameValue.getValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start date and times are shown in the EET zone; the duration is formatted as a UTC instant,
     * so 5400000 ms renders as "1h 30m". Without showDuration only the date and start time are
     * returned.
     */
    public static String generateProgramTimes(Program program, boolean showDuration) {
        long startTime = program.getStartTime();
        long endTime = program.getEndTime();

        SimpleDateFormat sdffrom = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat sdffrom2 = new SimpleDateFormat("h:mm a");
        SimpleDateFormat sdfto = new SimpleDateFormat("H'h' mm'm'");
        sdffrom.setTimeZone(TimeZone.getTimeZone("EET"));
        sdffrom2.setTimeZone(TimeZone.getTimeZone("EET"));
        sdfto.setTimeZone(TimeZone.getTimeZone("UTC"));
        String d5 = sdfto.format(new Date(endTime - startTime));

        if (showDuration) {
            return String.format("%s  %s - %s  (%s)", sdffrom.format(new Date(startTime)), sdffrom2.format(new Date(startTime)), sdffrom2.format(new Date(endTime)), d5);
        } else {
            return String.format("%s  %s ", sdffrom.format(new Date(startTime)), sdffrom2.format(new Date(startTime)));
        }
    }



    /**
     * Shows the ticket start moved forward by the configured lead time, in EET; with a lead of 5
     * minutes, a stored start of 19:55 displays as 8:00 PM. Relies on the static fields set in
     * onCreateView.
     */
    public static String generateTimes(RecordingTicket ticket) {
        long startTime = ticket.getStartDate();
        SimpleDateFormat sdffrom2 = new SimpleDateFormat("h:mm a  dd/MM/yy");
        sdffrom2.setTimeZone(TimeZone.getTimeZone("EET"));
        TimeShiftingServicesConfig config = mpvrService.getTimeShiftingServicesConfig(activityContext);
        long lead = config.getLeadTimeInMinutes() * 60 * 1000;
        startTime = startTime + lead;
        return sdffrom2.format(new Date(startTime));
    }

    /**
     * Replaces any pending timer with a one-shot task at the given absolute time; java.util.Timer
     * runs a task whose time has already passed straight away.
     */
    private void scheduleUpdate(long time) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task runs on the timer thread, so it returns when detached and otherwise
                // posts the render to the UI thread.
                final Activity activity = getActivity();
                if (program == null || activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        responseLoaded(program, true);
                    }
                });
            }
        }, new Date(time));
    }

    /**
     * True once now is past end plus the lag window, matching the PAST boundary used in
     * responseLoaded.
     */
    private boolean isFinished(Program program) {
        long now = System.currentTimeMillis();
        long endTime = program.getEndTime();

        TimeShiftingServicesConfig config = mNpvrService.getTimeShiftingServicesConfig(getActivity());
        long lag = config.getLagTimeInMinutes() * 60 * 1000;

        return now > endTime + lag;
    }

    /**
     * Opens the main screen's "On Now" section with the channel's external id so live playback
     * starts there rather than from this page.
     */
    private void openOnNowForProgram(Program program) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        String itemId = "On Now";
        String itemTitle = "On Now";

        intent.putExtra("itemId", itemId);
        intent.putExtra("itemTitle", itemTitle);
        intent.putExtra("channelId",channel.getExternalChannelId());
        getActivity().startActivity(intent);
    }

    /**
     * The label reflects the current reminder state; a click toggles that state, shows a toast,
     * and re-renders without fade so the label flips.
     */
    private void setReminderButton(final Button button) {
        button.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(mEpgService.isReminderSet(getActivity(), program.getId()) ? R.string.btn_reminder_cancel : R.string.btn_reminder_set));
        if (!DeviceIdentifier.isTabletType()) {
            button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.alarm, 0, 0, 0);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                if (mEpgService.isReminderSet(getActivity(), program.getId())) {
                    mEpgService.cancelReminder(getActivity(), program);
                    ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.reminder_has_been_cancelled));
                } else {
                    mEpgService.setReminder(getActivity(), program);
                    ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.reminder_has_been_set));
                }
                responseLoaded(program, true);
            }
        });
    }

    /**
     * Decides visibility from the ticket, catch-up and finished flags; && binds before ||, so the
     * button is hidden when PAST with no recording and no catch-up, or when there is no catch-up
     * and the program is finished from the EPG.
     */
    private void setWatchButton(final Button button, final Time time) {
        final RecordingTicket ticket = Tools.getRecordingTicketForProgram(recordingTickets, program);

        final boolean isRecorded = ticket != null && TICKET_STATUS_RECORDED == ticket.getStatus();
        final boolean isCatchup = channel.isCatchupEnabled() && program.isCatchupEnabled();
        boolean finishedFromEpg = isFinished(program) && isFromEpg;
        final boolean isRecordable = program.isRecordable() && channel.isRecordable();

        if (Time.PAST.equals(time) && !isRecorded && !isCatchup || !isCatchup && finishedFromEpg) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
            // Making the row visible undoes a hide from an earlier render's check at the end of
            // responseLoaded.
            buttonContainer.setVisibility(View.VISIBLE);
        }

        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        button.setText(cm.getTranslation(R.string.cd_watch));
        if (!DeviceIdentifier.isTabletType()) {
            button.setCompoundDrawablesWithIntrinsicBounds(time.equals(Time.PRESENT) ? R.drawable.ic_play_channel : R.drawable.ic_tvshow, 0, 0, 0);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PRESENT always goes to On Now; other phases first refuse blacked-out programs,
                // FUTURE only explains when the program is not recordable, and PAST plays content.
                if (Time.PRESENT.equals(time)) {
                    openOnNowForProgram(program);
                } else {
                    if (isBlackoutActive(program)) {
                        Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.text_blackout_error_schedule));
                        return;
                    }

                    if (Time.FUTURE.equals(time)) {
                        if (!isRecordable) {
                            Dialogs.showMessageDialog(getActivity(),cm.getTranslation(R.string.not_npvr_enabled));
                        }
                        return;
                    } else {
                        Constants.LivePlaybackType type = null;
                        ParentalRateable rateable = null;
                        String id = null;
                        // A recording wins over catch-up; NPVR playback uses the ticket id,
                        // catch-up uses the program id, and with neither nothing starts.
                        if (isRecorded) {
                            type = Constants.LivePlaybackType.NPVR;
                            rateable = PlaybackUtil.getParentalRatableForRecording(channel, ticket);
                            id = ticket.getId();
                        } else if (isCatchup) {
                            type = Constants.LivePlaybackType.CATCHUP;
                            rateable = PlaybackUtil.getParentalRatableForProgram(channel, program);
                            id = program.getId();
                        }
                        if (type != null) {
                            startPlayback(rateable, type, id);
                        }
                    }
                }
            }
        });
    }

    /**
     * Label and action follow the program's ticket status; the ticket is kept as the view tag, and
     * a non-recordable program ends hidden whatever branch ran before.
     */
    private void setScheduleButton(final Button button, final Time time) {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        final RecordingTicket ticket = Tools.getRecordingTicketForProgram(recordingTickets, program);
        button.setTag(ticket);
        button.setEnabled(true);
        boolean isRecordable = channel.isRecordable() && program.isRecordable();
        boolean isCatchup = channel.isCatchupEnabled() && program.isCatchupEnabled();
        button.setAlpha(isRecordable ? 1 : 0.5f);
        // Phones show no recording controls in PAST; later branches still set labels and listeners
        // but do not show the button again.
        if (!DeviceIdentifier.isTabletType() && Time.PAST.equals(time)) {
            button.setVisibility(View.GONE);
        }

        // Scheduled and ongoing tickets offer cancel or stop, a recorded one offers delete unless
        // catch-up covers the program.
        if (ticket != null && ticket.getStatus() != TICKET_STATUS_DELETED) {
            if (!DeviceIdentifier.isTabletType()) {
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_delete, 0, 0, 0);
            }
            if (ticket.getStatus() == TICKET_STATUS_SCHEDULED) {
                button.setText(cm.getTranslation(R.string.btn_scedule_cancel));
                button.setOnClickListener(getOnClickDeleteRecording(button, time, ticket));
            } else if (ticket.getStatus() == TICKET_STATUS_ONGOING) {
                button.setText(cm.getTranslation(R.string.btn_scedule_stop));
                button.setOnClickListener(getOnClickDeleteRecording(button, time, ticket));
            } else if (ticket.getStatus() == TICKET_STATUS_RECORDED && isCatchup) {
                button.setVisibility(View.GONE);
            } else if (ticket.getStatus() == TICKET_STATUS_RECORDED) {
                button.setText(cm.getTranslation(R.string.delete));
                button.setOnClickListener(getOnClickDeleteRecording(button, time, ticket));
            }
        } else {
            if (!DeviceIdentifier.isTabletType()) {
                button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.asset_img_menu_recordings, 0, 0, 0);
            }
            // Without a live ticket, scheduling is offered only before the lead window starts.
            if (time.equals(Time.FUTURE)) {
                button.setText(cm.getTranslation(R.string.btn_scedule));
                button.setOnClickListener(getOnClickScheduleRecording(button, time));
            } else {
                button.setVisibility(View.GONE);
            }
        }
        if (!isRecordable) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Deleting needs a logged-in user; otherwise the login flow runs and decides the action again
     * afterwards.
     */
    private View.OnClickListener getOnClickDeleteRecording(final Button button, final Time time, final RecordingTicket ticket) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UserManager.getInstance(getActivity()).isUserLoggedIn()) {
                    showDeleteRecordingDialog(time, ticket);
                } else {
                    showLoginDialog(button, time);
                }
            }
        };
    }

    /**
     * Checks run in order: channel recordable, program recordable, then blackout, which asks for
     * confirmation before scheduling continues.
     */
    private View.OnClickListener getOnClickScheduleRecording(final Button button, final Time time) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!channel.isRecordable()) {
                    Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.programdetail_no_npvr_channel));
                } else if (!program.isRecordable()) {
                    Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.programdetail_no_npvr_program));
                } else if (isBlackoutActive(program)) {
                    Dialogs.showQuestionDialog(getActivity(), cm.getTranslation(R.string.text_blackout_error_playback),
                            cm.getTranslation(R.string.schedule),
                            cm.getTranslation(R.string.dialog_btn_cancel),
                            new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean booleanResult) {
                                    if (booleanResult) {
                                        scheduleWithLoginCheck(button, time);
                                    }
                                }
                            });
                } else {
                    scheduleWithLoginCheck(button, time);
                }
            }
        };
    }

    /**
     * Logged-in users go straight to scheduling; others go through the login dialog first.
     */
    private void scheduleWithLoginCheck(Button button, final Time time) {
        if (UserManager.getInstance(getActivity()).isUserLoggedIn()) {
            scheduleRecording(button, time);
        } else {
            showLoginDialog(button,time);
        }
    }

    /**
     * After login the tickets are refetched so the choice uses fresh data: a live ticket for this
     * program leads to the delete flow, otherwise scheduling. A login failure is ignored and the
     * page stays as it was.
     */
    private void showLoginDialog(final Button button,final Time time) {
        ScheduleLoginDialog.createInstance(new Callback<Boolean>() {
            @Override
            public void execute(Boolean result) {
                SignInUtil.executeActionWithLogin(getActivity(), "program", new Callback<SSOProfile>() {
                    @Override
                    public void execute(SSOProfile result) {
                        fetchDetails(new Callback<List<RecordingTicket>>() {
                            @Override
                            public void execute(List<RecordingTicket> result) {
                                RecordingTicket ticket2 = Tools.getRecordingTicketForProgram(recordingTickets, program);
                                if (ticket2 != null && ticket2.getStatus() != TICKET_STATUS_DELETED) {
                                    showDeleteRecordingDialog(time, ticket2);
                                } else {
                                    scheduleRecording(button, time);
                                }
                            }
                        });
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void execute(Exception result) {

                    }
                });
            }
        }).show(getChildFragmentManager(), "ScheduleLoginDialog");
    }

    /**
     * Scheduling goes through a chain of guards: an NPVR service must exist in the sign-in state
     * (postpaid and prepaid get different messages), prepaid profiles are refused, the channel
     * must be subscribed, and the parental time-shift check must pass before ScheduleDialog opens.
     */
    private void scheduleRecording(final Button button, final Time time) {
        final String callbackTitle = cm.getTranslation(R.string.btn_scedule);

        if (SigninService.getInstance().getNpvrService(getActivity()) == null) {
            String message = "";

            if (SigninService.getInstance().getRightsTVProfile() != null && SigninService.getInstance().getRightsTVProfile().isPostPaid()) {
                message = cm.getTranslation(R.string.programdetail_no_npvr_subscription_postpaid);
            } else {
                message = cm.getTranslation(R.string.prepaid_error);
            }

            Dialogs.showMessageDialog(getActivity(), message, callbackTitle);
            return;
        }
        if (SigninService.getInstance().getRightsTVProfile() != null) {

            if (SigninService.getInstance().getRightsTVProfile().isPrepaid()) {
                String message;
                message = cm.getTranslation(R.string.prepaid_error);
                Dialogs.showMessageDialog(getActivity(), message, callbackTitle);
                return;
            }
        }
        if (!SigninService.getInstance().subscriptionCheck(channel.getExternalChannelId())) {
            Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.schedule_nosubscription), cm.getTranslation(R.string.not_available));
            return;
        }

        new PlaybackUtil(getActivity()).checkPlaybackTimeShift(PlaybackUtil.getParentalRatableForProgram(channel, program),
                new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean hasPermission) {
                        if (hasPermission) {
                            ScheduleDialog.createInstance(channel, program, false)
                                    .setOnEventListener(new ScheduleDialog.OnEventListener() {
                                        @Override
                                        public void onScheduled() {
                                            // Shows a loading state until the refetched tickets
                                            // arrive; the re-render calls setScheduleButton, which
                                            // enables the button again.
                                            button.setEnabled(false);
                                            button.setText(cm.getTranslation(R.string.text_loading));

                                            asynctask = mNpvrService.fetchRecordingTickets(VIAccessOrca.getContext(), null,
                                                    new Callback<List<RecordingTicket>>() {
                                                        @Override
                                                        public void execute(List<RecordingTicket> tickets) {
                                                            recordingTickets = tickets;
                                                            responseLoaded(program, true);
                                                        }

                                                    }, new Callback<Exception>() {
                                                        @Override
                                                        public void execute(Exception result) {
                                                            // On a ticket fetch error the page still re-renders,
                                                            // and the toast is shown only while attached.
                                                            responseLoaded(program, true);
                                                            if(getActivity()!=null)
                                                            ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.myrecordings_fetch_error));
                                                        }
                                                    });
                                        }
                                    }).show(getChildFragmentManager(), "ScheduleDialog");
                        }
                    }
                }, new Callback<String>() {
                    @Override
                    public void execute(String message) {
                        ToastUtil.makeText(getActivity(), message);
                    }
                });
    }

    /**
     * Parental check first, then the playing info; each failure ends in a toast, with analytics
     * errors sent for blackout, missing info, generic failures and permission-check messages.
     */
    @SuppressWarnings("unchecked")
    private void startPlayback(final ParentalRateable rateable, final Constants.LivePlaybackType playbackType,
                               final String id) {

        new PlaybackUtil(getActivity()).checkPlaybackTimeShift(rateable,
                new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean hasPermission) {
                        if (hasPermission) {

                            mPlaybackService.getLivePlayingInfo(getActivity(), id, playbackType, new Callback<LivePlayingInfo>() {
                                @Override
                                public void execute(LivePlayingInfo result) {
                                    ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

                                    if (result != null && !TextUtils.isEmpty(result.getErrorMessage())) {
                                        Toast.makeText(getActivity(), result.getErrorMessage(),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        if (!UserManager.getInstance(getContext()).isTerminalRegistered()) {
                                            Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered),
                                                    Toast.LENGTH_LONG).show();
                                        } else {
                                            if(isBlackoutActive(program)) {
                                                ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.text_blackout_error_playback));
                                                sendPlaybackErrorToAnalytics(result, program, videoType,getActivity().getString(R.string.text_blackout_error_playback));
                                            } else if (result == null) {
                                                Toast.makeText(getActivity(), cm.getTranslation(R.string.failed_open_content),
                                                        Toast.LENGTH_LONG).show();
                                                sendPlaybackErrorToAnalytics(result, program, videoType,getActivity().getString(R.string.failed_open_content));
                                            } else if(!"FAILURE".equalsIgnoreCase(result.getStatus())) {
                                                final RecordingTicket ticket = Tools.getRecordingTicketForProgram(recordingTickets, program);
                                                // An unparseable or missing resume position counts
                                                // as 0 and playback starts from the start; any other
                                                // value opens the resume dialog.
                                                if (Parser.tryParseLong(result.getResumePosition(), 0L) == 0) {
                                                    CastSession castSession = castSessionManager.getCastSession();
                                                    if(castSession!=null){
                                                        castSessionManager.loadRemoteMedia(null,result.getPlayingUrl(),0L,true,program, ticket != null ? ticket.getId() : null, programId);
                                                    } else {
                                                        SimpleVideoActivity.startActivityNPVR(getActivity(),
                                                                result.getPlayingUrl(), ticket != null ? ticket.getId() : null, programId,  0L ,videoType,program);


                                                    }
                                                } else {

                                                    ResumeDialog.createInstance(ticket, programId, result, videoType, program).show(getChildFragmentManager(), "ResumeNVPRDialog");
                                                }
                                            } else {
                                                // result is not null;
                                                if(result != null && result.getStatus().equals("FAILURE") && result.getCode().equals("INVALID_TERMINAL"))
                                                {
                                                    // An invalid terminal clears the app's terminal
                                                    // registration so the next attempt sees the device
                                                    // as unregistered.
                                                    SigninService.getInstance().unRegisterTerminalForApp();
                                                    Toast.makeText(getActivity(), cm.getTranslation(R.string.this_device_is_not_registered),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                                else {
                                                    // The user message and the analytics message are
                                                    // built separately from the same result.
                                                    String errMsg = new PlaybackUtil(getActivity()).getErrorMessage(getActivity(), result);

                                                   String errorAnalytics = new PlaybackUtil(getActivity()).getErrorMessageforAnalytics(getActivity(), result);
                                                    //Sending Analytics for error
                                                    sendPlaybackErrorToAnalytics(result, program, videoType,errorAnalytics);

                                                    Toast.makeText(getActivity(), errMsg, Toast.LENGTH_LONG).show();
                                                }

                                            }
                                        }

                                    }
                                }
                            });

                        } else {
                            Toast.makeText(getActivity(), cm.getTranslation(R.string.parental_not_allowed),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Callback<String>() {
                    @Override
                    public void execute(String message) {
                        ToastUtil.makeText(getActivity(), message);
                        if (message != null) {
                            sendPlaybackErrorToAnalytics(null, program, videoType, message.toString());
                        }
                    }
                });

    }
        /**
         * Dimensions and values pair by position: 1 video type (default "TVOD"), 3 channel
         * external id, 2 program name, 7 terminal serial number.
         */
        private void sendPlaybackErrorToAnalytics(LivePlayingInfo result, Program program, String videoType, String string){

        int[] customDims = {1, 3, 2, 7};
        String[] customDimValues = {videoType != null ? videoType : "TVOD",
        program.getChannelExternalId(),
                program.getName(), GoogleAnalyticsTracker.terminalSerialNumber};
        GoogleAnalyticsTracker.getInstance().trackEvents("PlayerCtrl", "Error", string, getActivity(), customDims, customDimValues);
}



    /**
     * Dismisses the dialog on tablets, otherwise finishes the hosting activity.
     */
    private void closePage() {
        // getActivity() can be null once detached; any exception here is logged instead of thrown.
        try {
            if (DeviceIdentifier.isTabletType()) {
                dismiss();
            } else {
                getActivity().finish();
            }
        } catch (Exception ex) {
            L.e(ex);
        }
    }

    private void showDeleteRecordingDialog(Time time, final RecordingTicket recordingTicket) {
    }
}
