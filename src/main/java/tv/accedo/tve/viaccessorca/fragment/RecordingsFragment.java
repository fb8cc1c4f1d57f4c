/*
 * Shows the user's network recordings as a list on phones or a grid on tablets, with a name
 * filter, a status filter (Recorded, Recording, Scheduled), an edit mode for multi-delete,
 * swipe-to-delete on phones and a quota bar. Loading is a chain of callbacks started by fetch():
 * the quota request runs on its own, while channels lead to recording tickets, then series
 * tickets, then each series' recordings, then one program-detail request per ticket, and only
 * handleProgramDetailsResults2 hands the result to the adapter. The stages share the mTotalReqs
 * counter and the list fields, and each stage waits for its counter to reach zero before starting
 * the next. The fields shouldLeave and selectedSeries record whether a series is expanded, which
 * decides how back presses, deletes and refreshes behave. A refetch runs on resume, on UserManager
 * notifications, after deletes and when the program detail dialog is dismissed.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.ListViewAdapter;

import hu.sydator.commons.tools.Parser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.TimeZone;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.adapter.RecordingAdapter;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.NPVRUsedQuota;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.service.model.Series;
import tv.accedo.tve.viaccessorca.service.model.SeriesTicket;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.util.SignInUtil;
import tv.accedo.tve.viaccessorca.util.ToastUtil;
import tv.accedo.tve.viaccessorca.util.Tools;
import tv.accedo.tve.viaccessorca.view.ScheduleView;

/**
 * Implements Observer so that the UserManager registered in onCreateView can call update(), which
 * reloads the recordings.
 */
public class RecordingsFragment extends RoboFragment implements Observer {
    /**
     * Column count used when the num_columns_recordings integer resource cannot be found.
     */
    private static final int RECORDINGS_DEFAULT_COLUMNS = 4;
    /** Field for the name filter. */
    private EditText editTextFilter;
    /** The text view that gets show if there is no program to show. */
    private TextView textViewEmpty;
    /** The progress bar that get shown while waiting for the server response. */
    private ProgressBar progressBar;
    /** Adapter to form the list. */
    private RecordingAdapter recordingAdapter;
    /** Service to retrieve programs. */
    @Inject private EpgService epgService;
    /** Service to retrieve npvr specific calls. */
    @Inject private NpvrService npvrService;
    /** Whether the edit mode is on */
    private boolean isEditing;
    /** The actual grid item */
    private AbsListView absListView;
    /** View showing the used recording quota. */
    private ScheduleView scheduleView;
    /**
     * True while the top-level list is shown. It turns false when a series row is opened to show
     * its episodes, and onBackPressed then collapses the series instead of letting the screen
     * close. The name filter, the status spinner and onBackPressed set it back to true.
     */
    private boolean shouldLeave = true;
    /**
     * Tickets last handed to the adapter by fetchProgramsDetails. deleteTickets removes entries
     * from it, and onBackPressed reloads the adapter from it to leave a series view.
     */
    private List<RecordingTicket> recordingTickets = new ArrayList<RecordingTicket>();
    private List<Integer> selectedTickets = new ArrayList<Integer>();
    private Map<Series, List<RecordingTicket>> hashMap = new HashMap<Series, List<RecordingTicket>>();
    private Button buttonDeleteAll;
    private Button buttonDelete;
    private Button buttonDone;
    private RelativeLayout editLayout;
    private ImageButton imageButtonEdit;
    /**
     * Ticket status from getSelectedTabStatus: Recorded, Recording or Scheduled. It starts at 0
     * until the spinner reports a selection, so the Scheduled branches of the message helpers
     * cover it too.
     */
    private int statusFilter;
    private Spinner spinnerFilter;
    /**
     * Set when a series is opened and written back as the activity title on back or on a spinner
     * change. The isEmpty checks skip the restore if no series was ever opened.
     */
    private String originalTitle;
    /**
     * Series whose episodes are currently expanded. setEmptyTextAndVisibility reopens it after a
     * reload if the adapter still holds it.
     */
    private Series selectedSeries = null;
    /**
     * Filled by the program-detail callbacks in fetchProgramsDetails and searched by
     * handleProgramDetailsResults2 to find each episode's Series.
     */
    private List<Program> mPrograms = new ArrayList<Program>();// The Detailed Program
                                                        // List returned from service
    private List<SeriesTicket> mSeries = new ArrayList<SeriesTicket>();
    /**
     * Recording tickets from every series, gathered across the per-series requests and matched
     * against the main tickets in handleProgramDetailsResults2.
     */
    private List<RecordingTicket> mRecTicketsOfSeries = new ArrayList<RecordingTicket>();
    /**
     * Number of outstanding requests in the current loading stage. fetchSeriesRecordingTicketList
     * sets it to the series count, then fetchProgramsDetails resets it to the ticket count. Each
     * stage starts only after the previous one reached zero.
     */
    private int mTotalReqs = 0;

    /**
     * Runs on every return to the foreground, so the list is reloaded from the server each time.
     * It depends on onCreateView having created recordingAdapter.
     */
    @Override
    public void onResume() {
        super.onResume();
        recordingAdapter.notifyDataSetChanged();
        fetch();
    }

    /**
     * Removes the observer added in onCreateView, so the UserManager singleton stops calling
     * update() on this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        // Clearing the userManager's listeners
        mUserManager.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Cancels the three tasks that fetch stores, so the quota, channel and ticket requests stop
     * when the fragment leaves the foreground. The null checks cover a pause before any fetch has
     * run.
     */
    @Override
    public void onPause() {
        if(asyncTaskQuota != null) {
            asyncTaskQuota.cancel(true);
        }
        if(asyncTaskTickets != null) {
            asyncTaskTickets.cancel(true);
        }
        if(asyncTaskChannels != null) {
            asyncTaskChannels.cancel(true);
        }
        super.onPause();
    }

    /**
     * Handles returned by the services so onPause can cancel them. Each fetch call overwrites them
     * with its newest requests.
     */
    private AsyncTask asyncTaskQuota;
    private AsyncTask asyncTaskTickets;
    private AsyncTask asyncTaskChannels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu would never be called for the sort spinner or the edit
        // item.
        setHasOptionsMenu(true);

    }

    /**
     * Finds the views, sets the translated texts, attaches the filter, edit and delete listeners,
     * builds the adapter and sets up the layout for the device type. Phones get swipe-to-dismiss
     * and a spinner inside the layout. Tablets get their spinner from the options menu and a fixed
     * quota bar width.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views.
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

        //Registering and saving the userManager.
        mUserManager = UserManager.getInstance(getActivity());
        // Paired with deleteObserver in onDestroy.
        mUserManager.addObserver(this);

        final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
        dateFormat.setTimeZone(TimeZone.getTimeZone("EET"));

        // Stays null on tablets, so the adapter is built without a swipe listener there.
        SwipeToDismissTouchListener<ListViewAdapter> touchListener =null;


        View view = inflater.inflate(R.layout.frag_recordings, null);

        // Filter, List of items and empty text and visibility.
        editTextFilter = (EditText) view.findViewById(R.id.editTextFilter);
        absListView = (AbsListView) view.findViewById(R.id.absListView);
        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        scheduleView = (ScheduleView) view.findViewById(R.id.scheduleView);
        imageButtonEdit = (ImageButton) view.findViewById(R.id.imageButtonEdit);
        editLayout = (RelativeLayout) view.findViewById(R.id.editLayout);
        buttonDeleteAll = (Button) view.findViewById(R.id.buttonDeleteAll);
        buttonDelete = (Button) view.findViewById(R.id.buttonDelete);
        buttonDone = (Button) view.findViewById(R.id.buttonDone);
        // The Done button carries the cancel text and, like the edit button, only toggles edit
        // mode.
        buttonDone.setText(cm.getTranslation(R.string.dialog_btn_cancel));
        buttonDeleteAll.setText(cm.getTranslation(R.string.delete_all));

        // Google Analytics
        int customDimensionIndexes[] = {1};
        String customDimensionValues[] = { "NPVR"};
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "npvr.recordings", customDimensionIndexes, customDimensionValues);


        // Initalizing the texts.
        editTextFilter.setHint(cm.getTranslation(R.string.myrecordings_filter));


        // On each change, passes the whole text to the adapter as a name filter and redraws the
        // empty state. It also sets shouldLeave back to true, so a back press after filtering is
        // no longer treated as closing a series.
        editTextFilter.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {
                recordingAdapter.setNameFilter(s.toString());
                setEmptyTextAndVisibility();
                shouldLeave = true;
            }
        });


        // The layout may not contain this button, and toggleEditMode null-checks it as well.
        if (imageButtonEdit != null) {
            imageButtonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleEditMode();
                }
            });
        }

        buttonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        // Buttons for deleting all or the selected recordings
        buttonDeleteAll.setOnClickListener(createDeleteAllOnClickListener(true));
        buttonDelete.setOnClickListener(createDeleteAllOnClickListener(false));


        // Phones only: this branch casts absListView to ListView, so the phone layout must provide
        // a ListView under that id.
        if (!DeviceIdentifier.isTabletType()) {
             touchListener =
                    new SwipeToDismissTouchListener<>(
                            new ListViewAdapter((ListView) absListView),
                            new SwipeToDismissTouchListener.DismissCallbacks<ListViewAdapter>() {
                                @Override
                                public boolean canDismiss(int position) {
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListViewAdapter view, int position) {
                                    if (position < recordingAdapter.getCount()) {
                                        ArrayList<RecordingTicket> ticketList = new ArrayList<RecordingTicket>();
                                        if (recordingAdapter.getItem(position) instanceof RecordingTicket) {
                                            ticketList.add((RecordingTicket) recordingAdapter.getItem(position));
                                        } else if (recordingAdapter.getItem(position) instanceof Series) {
                                            Series selectedSeries = (Series) recordingAdapter.getItem(position);
                                            ticketList.addAll(recordingAdapter.getSeriesMap().get(selectedSeries));
                                        }
                                        showDeleteAlert(ticketList);
                                    }
                                }
                            });

            ((ListView) absListView).setOnTouchListener(touchListener);
            // Setting this scroll listener is required to ensure that during ListView scrolling,
            // we don't look for swipes.
            ((ListView) absListView).setOnScrollListener((AbsListView.OnScrollListener) touchListener.makeScrollListener());
        }
        // Created after the touch listener so the adapter can receive it, or null on tablets.
        recordingAdapter = new RecordingAdapter(getActivity(), epgService, npvrService, touchListener);

        absListView.setAdapter(recordingAdapter);

        // Handle item click
        absListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (recordingAdapter.getItem(position) instanceof  RecordingTicket) {

                    final RecordingTicket recordingTicket = (RecordingTicket) recordingAdapter.getItem(position);
                    // Read before the asynchronous check, so the callback uses the channel of the
                    // row that was clicked.
                    final Channel channel = recordingAdapter.getItemChannel(position);

                    //Checking if the channel is available
                    PlaybackUtil.checkIfChannelExists(recordingTicket, epgService, new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean result) {
                            if (result) {
                                // Open program detail fragment
                                ProgramFragment.open(getActivity(), channel, recordingTicket.getProgramId(), new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        // Refresh the recordings tickets
                                        fetch();
                                    }
                                }, "NPVR");
                            } else {
                                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                                Dialogs.showMessageDialog(getActivity(),cm.getTranslation(R.string.programdetail_recording_not_play_on_iptv), recordingTicket.getName());
                            }

                        }
                    });
                } else if (recordingAdapter.getItem(position) instanceof Series) {
                    // Series
                    Series series = (Series) recordingAdapter.getItem(position);

                    // The title to restore is the translated recordings menu name, not whatever
                    // title was set before.
                    originalTitle = cm.getTranslation(R.string.menu_recordings);
                    // Built as name plus season in brackets, for example a series named News with
                    // season name S1 gives "News (S1)".
                    getActivity().setTitle(series.getName() + " (" + series.getSeasonName() + ")");

                    recordingAdapter.showSeriesEpisodes(series);

                    selectedSeries = series;
                    // Makes the next back press, or an empty reload, return to the top-level list.
                    shouldLeave = false;
                }
            }
        });


        // Only the grid layout takes a column count, and the fallback is used when the resource is
        // missing.
        if (absListView instanceof GridView) {
            GridView gridView = (GridView) absListView;
            try {
                gridView.setNumColumns(getResources().getInteger(R.integer.num_columns_recordings));
            } catch (Resources.NotFoundException e) {
                gridView.setNumColumns(RECORDINGS_DEFAULT_COLUMNS);
            }
        }


        if (DeviceIdentifier.isTabletType()) {

            // Sets the quota bar width from the recordings_quota_max_width dimension through
            // Tools.measureAndRun.
            Tools.measureAndRun(scheduleView, new Runnable() {

                @Override
                public void run() {
                    scheduleView.getTwoTextProgressBar().getLayoutParams().width = (int) getResources().getDimension(
                            R.dimen.recordings_quota_max_width);
                }
            });

        } else {
            // On phones the status spinner is part of the layout, while tablets create theirs in
            // onCreateOptionsMenu.
            spinnerFilter = (Spinner) view.findViewById(R.id.spinnerFilter);

            initSpinner(spinnerFilter);
        }


        return view;
    }

    /**
     * Returns the translated episode-list title for the current status filter. Any value outside
     * the three statuses, such as -1 from getSelectedTabStatus, gives an empty string.
     */
    private String getEpListTitleByStatus() {
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        switch (statusFilter) {
            case RecordingTicket.STATUS_FUTURE_RECORDING:
                return cm.getTranslation(R.string.myrecordings_episodes_list_scheduled);
            case RecordingTicket.STATUS_IN_RECORDING:
                return cm.getTranslation(R.string.myrecordings_episodes_list_recording);
            case RecordingTicket.STATUS_RECORDED:
                return cm.getTranslation(R.string.myrecordings_episodes_list_recorded);
            default :
                return "";
        }

    }

    /**
     * Called from onCreateView on phones and from onCreateOptionsMenu on tablets. The spinner is
     * stored in the field so setEmptyTextAndVisibility can disable it when nothing can be listed.
     */
    private void initSpinner(Spinner spinnerFilter) {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        this.spinnerFilter = spinnerFilter;

        // The entry order Recorded, Recording, Scheduled must match positions 0, 1 and 2 in
        // getSelectedTabStatus, or the filter and the labels would disagree.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, new String[]{cm.getTranslation(R.string.myrecordings_recorded), cm.getTranslation(R.string.myrecordings_recording), cm.getTranslation(R.string.myrecordings_scheduled)});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerFilter.setAdapter(adapter);

        spinnerFilter.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                shouldLeave = true;
                selectedSeries = null;

                statusFilter = getSelectedTabStatus(position);
                recordingAdapter.setStatusFilter(statusFilter);
                setEmptyTextAndVisibility();

                // The title is restored only if a series was opened before, because originalTitle
                // is set only then.
                if(!TextUtils.isEmpty(originalTitle)) {
                    getActivity().setTitle(originalTitle);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }

    /**
     * Tablets get the sorting spinner as an action view. Phones get the edit item, but only when
     * SigninService returns an NPVR service for the user.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DeviceIdentifier.isTabletType()) {
            inflater.inflate(R.menu.menu_sorting, menu);
            MenuItem spinner = menu.findItem(R.id.spinner_sorting);
            // The title is cleared so only the spinner action view appears in the action bar.
            spinner.setTitle("");
            spinner.setActionView(R.layout.view_spinner_sorting);

            initSpinner((Spinner) spinner.getActionView().findViewById(R.id.spinner_sort));
        } else {

            if (SigninService.getInstance().getNpvrService(getActivity()) != null) {
                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                inflater.inflate(R.menu.menu_edit, menu);
                MenuItem edit = menu.findItem(R.id.edit);
                edit.setTitle(cm.getTranslation(R.string.myrecordings_edit));
            }

        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only the edit item is handled here, and every other item goes to the superclass.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit:
                toggleEditMode();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the handler for both delete buttons. The confirmation dialog is built inside the
     * callback of SignInUtil.executeActionWithLogin, which receives the profile. The error
     * callback does nothing, so a failed sign-in simply shows no dialog.
     */
    private View.OnClickListener createDeleteAllOnClickListener(final boolean deleteAll) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Captured when the click happens, for the ConfigurationsManager lookup inside the
                // callback.
                final Activity activity = getActivity();

                SignInUtil.executeActionWithLogin(getActivity(), "NPVR", new Callback<SSOProfile>(){
                    @Override
                    public void execute(SSOProfile sSOProfile) {
                        ConfigurationsManager cm = ConfigurationsManager.getInstance(activity);
                        final List<RecordingTicket> tickets = deleteAll ? recordingAdapter.getRecordingTicketsFiltered() : recordingAdapter.getSelectedTickets();
                        String message = "";

                        // Nothing to delete
                        if (tickets == null || tickets.size() == 0) {
                            if (!deleteAll) {
                                return;
                            } else if(recordingAdapter.getSeriesMap().size() == 0) {
                                return;
                            }
                        }

                        // Alert will have a different text
                        // at least one ticket is selected

                        final String title;
                        if (!deleteAll) {
                            // Selection mode takes its title and message from getDeleteMessages.
                            // The count picks the singular or plural form, and the first selected
                            // ticket supplies the name and channel.
                            String[] messages = getDeleteMessages(tickets.size(), recordingAdapter.getSelectedTickets().get(0).getName(), recordingAdapter.getSelectedTickets().get(0));
                            message = messages[1];
                            title = messages[0];
                        } else {
                            // Status words for the bulk message: Recorded, Recording, and
                            // anything else Scheduled.
                            String status = statusFilter == RecordingTicket.STATUS_RECORDED ? cm.getTranslation(R.string.myrecordings_recordedmsg) : statusFilter == RecordingTicket.STATUS_IN_RECORDING ? cm.getTranslation(R.string.myrecordings_recordingmsg) : cm
                                    .getTranslation(R.string.myrecordings_scheduledmsg);
                            // The status word is put into the translated bulk-confirmation
                            // template, and the title comes from delete_all_items below.
                            message = String.format(cm.getTranslation(R.string.programdetail_delete_more_confirmation), status);

                            title = "";
                        }

                        // Building the confirmation dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
                        builder.setMessage(message);
                        builder.setTitle(deleteAll ? cm.getTranslation(R.string.delete_all_items) : title);

                        // Setting the dialog buttons
                        builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.dialog_btn_cancel), null);
                        builder.setCancelable(true);
                        builder.setPositiveButton(getDeletebtnText(deleteAll), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list passed here may be changed by deleteRecords, which
                                // takes series tickets out of it on the Scheduled filter.
                                deleteRecords(tickets, deleteAll);
                            }
                        });

                        AlertDialog dialog = builder.create();
                        dialog.setCanceledOnTouchOutside(true);
                        dialog.show();
                    }
                }, new Callback<Exception>(){@Override public void execute(Exception e){}});
            }
        };
    }

    /**
     * Takes one of two paths depending on shouldLeave. At the top level, series tickets on the
     * Scheduled filter are deleted one by one and the rest in a single bulk call. On delete-all,
     * every episode in the adapter's series map is also deleted one by one. Inside an opened
     * series, the tickets go through one bulk call. Each path removes the tickets locally and
     * refetches once its requests are done. A failure path only refetches.
     */
    private void deleteRecords(final List<RecordingTicket> tickets, final boolean deleteAll) {

        if (shouldLeave) {

            // Check series tickets for deletion
            final List<RecordingTicket> seriesTicketList = new ArrayList<RecordingTicket>();
            // The explicit iterator allows removing entries while looping. On the Scheduled filter
            // (STATUS_FUTURE_RECORDING), tickets that belong to a series move into seriesTicketList
            // and are taken out of the list passed in. That caller's list is changed, so the bulk
            // deleteRecordings call below only gets non-series tickets.
            for (final Iterator<RecordingTicket> iterator = tickets.iterator(); iterator.hasNext(); ) {
                RecordingTicket ticket = iterator.next();
                if (ticket.getSeries() != null && statusFilter == RecordingTicket.STATUS_FUTURE_RECORDING) {
                    seriesTicketList.add(ticket);
                    iterator.remove();
                }
            }

            // Deal with series requests here
            final int[] actionsCount = {seriesTicketList.size() + (tickets.size() > 0 ? 1 : 0)};

            for (final RecordingTicket ticket : seriesTicketList) {
                npvrService.deleteRecording(getActivity(), ticket.getId(), true, false, new Callback<Result>() {
                    @Override
                    public void execute(Result data) {
                        actionsCount[0]--;
                        if (actionsCount[0] < 1) {
                            cleanupTicketsAndFetch(tickets, seriesTicketList);
                        }
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void execute(Exception data) {
                        actionsCount[0]--;
                        if (actionsCount[0] < 1) {
                            fetch();
                        }
                    }
                });
            }

            if (tickets.size() > 0) {
                npvrService.deleteRecordings(getActivity(), tickets, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean data) {
                        // Mark ticket as deleted, so they will be removed locally
                        for (int r = 0; r < tickets.size(); r++) {
                            RecordingTicket ticket = tickets.get(r);
                            ticket.setStatus(RecordingTicket.STATUS_DELETED);
                            tickets.set(r, ticket);
                        }

                        actionsCount[0]--;

                        if (actionsCount[0] < 1) {
                            cleanupTicketsAndFetch(tickets, seriesTicketList);
                        }
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void execute(Exception data) {
                        actionsCount[0]--;
                        if (actionsCount[0] < 1) {
                            fetch();
                        }
                    }
                });
            }
            // Episodes are deleted with their own counter, separate from actionsCount, so this
            // group triggers its own cleanup and refetch. For example, two series with 3 and 2
            // episodes give 5 requests, and the fifth callback to finish fires.
            if (deleteAll) {
                // Delete series episodes too
                final int[] deleteCount = {0};

                final List<RecordingTicket> seriesEpisodes = new ArrayList<RecordingTicket>();
                for (Map.Entry<Series, List<RecordingTicket>> series : recordingAdapter.getSeriesMap().entrySet()) {
                    deleteCount[0] = deleteCount[0] + series.getValue().size();
                    seriesEpisodes.addAll(series.getValue());
                }
                if (deleteCount[0] > 0) {
                    // delete each episode individually
                    for (final RecordingTicket ticket : seriesEpisodes) {
                        npvrService.deleteRecording(getActivity(), ticket.getId(), true, false, new Callback<Result>() {
                            @Override
                            public void execute(Result data) {
                                deleteCount[0] = deleteCount[0] - 1;
                                if (deleteCount[0] < 1) {
                                    // Removes only the top-level tickets locally. The episodes
                                    // disappear once fetch rebuilds the series map.
                                    cleanupTicketsAndFetch(tickets, seriesTicketList);
                                }
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception data) {
                                deleteCount[0] = deleteCount[0] - 1;
                                if (deleteCount[0] < 1) {
                                    fetch();
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // When series are expanded, the episodes are deleted, marked as deleted locally
            // and a fresh list is fetched.

            npvrService.deleteRecordings(getActivity(), tickets, new Callback<Boolean>() {
                @Override
                public void execute(Boolean data) {
                    for (int r = 0; r < tickets.size(); r++) {
                        RecordingTicket ticket = tickets.get(r);
                        ticket.setStatus(RecordingTicket.STATUS_DELETED);
                        tickets.set(r, ticket);
                    }
                    deleteTickets(tickets);
                    // Clearing selectedSeries stops setEmptyTextAndVisibility from reopening the
                    // series after the refetch, while shouldLeave stays false.
                    selectedSeries = null;
                    fetch();
                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception data) {
                    fetch();
                }
            });
        }
    }

    /**
     * Deletes the tickets from the local list and fetches the recordings again from the api
     */
    private void cleanupTicketsAndFetch(List<RecordingTicket> tickets, List<RecordingTicket> seriesTicketList) {
        // The local removal updates the adapter at once, and fetch then replaces the data with the
        // server's list.
        deleteTickets(tickets);
        deleteTickets(seriesTicketList);
        fetch();
    }

    /**
     * Flips edit mode and clears the adapter's selection on every switch, so leaving edit mode
     * also drops any selection. The edit bar then grows in with an overshoot or shrinks out with
     * an anticipate curve.
     */
    private void toggleEditMode() {
        // Toggling
        isEditing = !isEditing;

        if (recordingAdapter != null) {
            recordingAdapter.setEditMode(isEditing);
            recordingAdapter.clearSelected();
        }
        // Checking what to show.
        if (isEditing) {
            if (imageButtonEdit != null) imageButtonEdit.setVisibility(View.GONE);
            editLayout.setVisibility(View.VISIBLE);
            // Starts from zero height so the bar visibly grows to full size.
            editLayout.setScaleY(0);
            // The listener is cleared before cancelling, so the hide listener of an earlier
            // collapse cannot set the bar to GONE after it has been shown again.
            editLayout.animate().setListener(null).cancel();
            editLayout.animate().scaleY(1).setInterpolator(new OvershootInterpolator(3f)).start();

        } else {
            if (imageButtonEdit != null) imageButtonEdit.setVisibility(View.VISIBLE);
            editLayout.animate().setListener(null).cancel();
            editLayout.animate().scaleY(0).setInterpolator(new AnticipateInterpolator(3f)).setListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    // The bar is hidden only after the shrink animation ends, so the animation can
                    // still be seen.
                    editLayout.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Entry point for every reload. It shows the empty state when there is no NPVR service or the
     * profile is prepaid. Otherwise it starts the quota request, and separately the chain of
     * channels, tickets, series, series tickets and program details, which ends in
     * handleProgramDetailsResults2.
     */
    private void fetch() {
        // A detached fragment has no activity, and every call below needs one.
        if(getActivity() == null) {
            return;
        }
        RightsTVService rightsTVService = SigninService.getInstance().getNpvrService(getActivity());

        // Without an NPVR service, or with a prepaid profile, no request is made and
        // setEmptyTextAndVisibility shows the matching message.
        if (SigninService.getInstance().getNpvrService(getActivity()) == null ||
                (SigninService.getInstance().getRightsTVProfile() != null
                &&
                 SigninService.getInstance().getRightsTVProfile().isPrepaid())) {
            setEmptyTextAndVisibility();
            return;
        }

        // Show progress indicator if no data has been loaded yet, waiting for the server response
        if (recordingAdapter.isEmpty()) progressBar.setVisibility(View.VISIBLE);

        if (rightsTVService == null) {
            setEmptyTextAndVisibility();
            return;
        }

        // The quota is in GB and the int cast drops any fractional part.
        int quotaSizeGB = (int) rightsTVService.getQuotaSizeGB();

        asyncTaskQuota = npvrService.fetchNPVRUsedQuota(getActivity(), new Callback<NPVRUsedQuota>() {
            @Override
            public void execute(NPVRUsedQuota data) {
                // Adds recorded and scheduled usage in bytes, turns it into GB by dividing by 1024
                // three times and takes the percentage of the quota. For example, 5368709120 bytes
                // is 5.0 GB, and with a 20 GB quota that gives 25, shown as 25 out of 100.
                double quotaUsed = data.getRecordedUsedQuotaBytes() + data.getScheduledUsedQuotaBytes();
                // Bytes to GB
                quotaUsed = quotaUsed / 1024 / 1024 / 1024;
                double percent = 100 * quotaUsed / quotaSizeGB;
                scheduleView.getTwoTextProgressBar().setMax(100);
                scheduleView.getTwoTextProgressBar().setProgress((int) Math.round(percent));

            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception data) {
                final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                ToastUtil.makeText(getActivity(), cm.getTranslation(R.string.myrecordings_fetch_list_error));
            }
        });

        // Channels are loaded first because the tickets are filtered by channel parental level,
        // and the adapter and getDeleteMessages both need the channels.
        asyncTaskChannels = epgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {
            @Override
            public void execute(final List<Channel> responseChannels) {
                // Stored for getDeleteMessages, which looks up the channel name for the one-item
                // confirmation. The field is null until this callback runs.
                responseChannelList = responseChannels;

                // *** NPVR Recording Tickets List ***
                asyncTaskTickets = npvrService.fetchRecordingTickets(getActivity(), null, new Callback<List<RecordingTicket>>() {
                    @Override
                    public void execute(List<RecordingTicket> finalResponseTicketsList) {
                        // Hidden before the later stages run, so the final
                        // setEmptyTextAndVisibility checks the list's content rather than hiding
                        // the empty text as if loading were still in progress.
                        progressBar.setVisibility(View.GONE);

                        // adult content may have been displayed so we remove it from the response
                        if  (finalResponseTicketsList != null && responseChannels != null) {
                            finalResponseTicketsList = removeAdultPrograms(finalResponseTicketsList, responseChannels);
                        }

                        recordingAdapter.setChannels(responseChannels);

                        // Fetching series
                        fetchSeriesRecordings(finalResponseTicketsList);
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void execute(Exception data) {
                        progressBar.setVisibility(View.GONE);
                        setEmptyTextAndVisibility();
                    }
                });
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception data) {
                progressBar.setVisibility(View.GONE);
                setEmptyTextAndVisibility();
            }
        });
    }


    /**
     * Picks the empty-list message for the current status filter. Any value other than Scheduled
     * or Recording, including -1, falls to the Recorded text.
     */
    private int getSelectedTabEmptyStringRes() {
        if (statusFilter == RecordingTicket.STATUS_FUTURE_RECORDING) {
            return R.string.myrecordings_no_scheduled;
        } else if (statusFilter == RecordingTicket.STATUS_IN_RECORDING) {
            return R.string.myrecordings_no_recording;
        }
        return R.string.myrecordings_no_recorded;
    }

    /**
     * Chooses between three states. A user not signed in and a prepaid profile each get a message,
     * and the filter and spinner are disabled. Otherwise, while loading, the empty text is hidden.
     * When the adapter is empty, the status message is shown and an opened series is closed. When
     * there are items, an opened series is reopened if it still exists, or closed if it does not.
     */
    private void setEmptyTextAndVisibility() {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

        if(!SigninService.getInstance().isRiGHTvLogged){
            textViewEmpty.setText(cm.getTranslation(R.string.programdetail_anonymous));
            textViewEmpty.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            editTextFilter.setEnabled(false);
            if (spinnerFilter != null) {
                spinnerFilter.setEnabled(false);
            }
        } else if(SigninService.getInstance().hasRiGHTvProfile() && SigninService.getInstance().getRightsTVProfile().isPrepaid()){
            // The prepaid message is turned into clickable links, and LinkMovementMethod makes
            // those links respond to taps.
            SpannableString content = Tools.linkify(cm.getTranslation(R.string.prepaid_error));
            textViewEmpty.setText(content);
            textViewEmpty.setMovementMethod(LinkMovementMethod.getInstance());

            textViewEmpty.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            editTextFilter.setEnabled(false);
            if (spinnerFilter != null) {
                spinnerFilter.setEnabled(false);
            }
        } else {
            // Show or hide empty text.
            if (progressBar.getVisibility() == View.VISIBLE) {
                textViewEmpty.setVisibility(View.GONE);
            } else if (recordingAdapter.isEmpty()) {
                textViewEmpty.setText(cm.getTranslation(getSelectedTabEmptyStringRes()));
                textViewEmpty.setVisibility(View.VISIBLE);
                scheduleView.setVisibility(View.VISIBLE);

                // An opened series whose episodes are all gone sends the screen back to the
                // top-level list.
                if (!shouldLeave) {
                    onBackPressed();
                }
            } else {
                textViewEmpty.setVisibility(View.GONE);
                scheduleView.setVisibility(View.VISIBLE);

                // Reloading resets the adapter to the top-level data, so the series the user had
                // opened is shown again when it still exists.
                if (selectedSeries != null) {
                    if (recordingAdapter.hasSeries(selectedSeries)) {
                        recordingAdapter.showSeriesEpisodes(selectedSeries);
                    } else if (!shouldLeave) {
                        onBackPressed();
                    }
                }
            }
        }
    }

    /**
     * Channels from the last successful fetch, read by getDeleteMessages. It stays null until the
     * first channel response arrives.
     */
    List<Channel> responseChannelList;

    /**
     * Returns delete messages depending on cardinality of the selected tickets
     */
    private String[] getDeleteMessages(int selectedItemsCount, String programTitle, RecordingTicket ticket) {

        String[] messages = new String[2];

        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

        // With Program name
        if (selectedItemsCount == 1) {
            Channel channel = Tools.getChannelById(responseChannelList, ticket.getChannelId());
            // If the ticket's channel is not in responseChannelList, the channel part is left out,
            // giving "\"Title\" - " followed by the time.
            String channelPart = channel != null ? " - " + "\"" + channel.getName() + "\"" : "";
            String programDescription = "\"" + programTitle + "\"" + channelPart + " - " + generateTimes(ticket);
            if (statusFilter == RecordingTicket.STATUS_RECORDED) { // Recorded
                messages[0] = cm.getTranslation(R.string.delete_recorded_program);  // Title
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_delete_program), programDescription); //Message
            } else if (statusFilter == RecordingTicket.STATUS_IN_RECORDING) { // Recording
                messages[0] = cm.getTranslation(R.string.schedule_stop_q);
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_stop_recording), programDescription);
            } else { // Scheduled
                messages[0] = cm.getTranslation(R.string.delete_scheduled_recording);
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_delete_recording), programDescription);
            }
        } else {
            if (statusFilter == RecordingTicket.STATUS_RECORDED) { // Recorded
                messages[0] = cm.getTranslation(R.string.delete_selected_programs);  // Title
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_delete_recording_more), selectedItemsCount); //Message
            } else if (statusFilter == RecordingTicket.STATUS_IN_RECORDING) { // Recording
                messages[0] = cm.getTranslation(R.string.delete_selected_recorded);  // Title
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_delete_recorded_more), selectedItemsCount); //Message
            } else { // Scheduled
                messages[0] = cm.getTranslation(R.string.delete_selected_recordings);  // Title
                messages[1] = String.format(cm.getTranslation(R.string.programdetail_delete_program_more), selectedItemsCount); //Message
            }
        }

        return messages;
    }

    /**
     *
     * Return Positive button text as per the status and filter
     */
    private String getDeletebtnText(boolean isDeleteAll) {

        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

        if (isDeleteAll) {
            return cm.getTranslation(R.string.delete_all);
        }

        if (statusFilter == RecordingTicket.STATUS_RECORDED) { // Recorded
            return cm.getTranslation(R.string.delete);
        } else if (statusFilter == RecordingTicket.STATUS_IN_RECORDING) { // Recording
            return cm.getTranslation(R.string.stop);
        } else { // Scheduled
            return cm.getTranslation(R.string.delete);
        }

    }


    /**
     * Shows a confirmation dialog for deleting the given tickets.
     */
    private void showDeleteAlert(final ArrayList<RecordingTicket> tickets) {

        String title = "";
        String message = "";
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());

        String[] messages = getDeleteMessages(tickets.size(), tickets.get(0).getName(), tickets.get(0));
        message = messages[1]; // Message
        title = messages[0]; // Title

        // Building the confirmation dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setMessage(message);
        builder.setTitle(title);

        // Setting the dialog buttons
        builder.setPositiveButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.delete), null);
        builder.setNegativeButton(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.dialog_btn_cancel), null);
        builder.setCancelable(true);

        // This second setPositiveButton call replaces the label and null listener set above.
        builder.setPositiveButton(getDeletebtnText(false), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Passes false so the count-based wording is used, while deleteRecords still uses
                // shouldLeave to choose the top-level or series path.
                deleteRecords(tickets, false);

            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Formats the ticket start plus the configured lead time, in the EET time zone with the
     * pattern h:mm a then dd/MM/yy. For example, a 5-minute lead time adds 5 × 60 × 1000 = 300000
     * ms before formatting.
     */
    public String generateTimes(RecordingTicket ticket) {
        long scheduledStartDate = ticket.getStartDate();

        SimpleDateFormat format = new SimpleDateFormat("h:mm a  dd/MM/yy");

        format.setTimeZone(TimeZone.getTimeZone("EET"));

        TimeShiftingServicesConfig durationsForRecordingObj = npvrService.getTimeShiftingServicesConfig(getActivity());
        long startPad = durationsForRecordingObj.getLeadTimeInMinutes() * 60 * 1000;

        long startTime = scheduledStartDate + startPad;

        return format.format(new Date(startTime));
    }

    /**
     * Builds a new list and leaves the input unchanged. A ticket is kept only when its parental
     * level is below Constants.defaultParentalLevel. The level comes from PlaybackUtil when the
     * channel is known. Otherwise the ticket's own prLevel is used, and a value Parser.tryParseInt
     * cannot parse counts as 0, so the ticket is kept.
     */
    private ArrayList<RecordingTicket> removeAdultPrograms(List<RecordingTicket> ticketList, List<Channel> channelsFull) {
        ArrayList<RecordingTicket> filteredList = new ArrayList<>();

        for (RecordingTicket ticket : ticketList) {
            Channel channel = Tools.getChannelById(channelsFull, ticket.getChannelId());
            if (channel != null) {
                if (PlaybackUtil.getParentalLevelForRecording(channel, ticket) < Constants.defaultParentalLevel) {
                    filteredList.add(ticket);
                }
            } else if (Parser.tryParseInt(ticket.getPrLevel(), 0) < Constants.defaultParentalLevel) {
                filteredList.add(ticket);
            }
        }

        return filteredList;
    }

    /**
     * First stage of series handling. On success it goes on to fetch each series' tickets. On
     * failure it skips straight to program details, so a series error still shows the plain list.
     */
    private void fetchSeriesRecordings(final List<RecordingTicket> ticketListWithChannel) {
        mSeries.clear();
        mRecTicketsOfSeries.clear();

        // First fetches a list of scheduled series to show the series icon
        npvrService.fetchSeriesTickets(getActivity(),
                new Callback<List<SeriesTicket>>() {
                    @Override
                    public void execute(List<SeriesTicket> data) {
                        // The field now holds the response list itself.
                        mSeries = data;
                        fetchSeriesRecordingTicketList(ticketListWithChannel);
                    }
                },
                new Callback<Exception>() {
                    @Override
                    public void execute(Exception data) {
                        fetchProgramsDetails(ticketListWithChannel);// Even though fails to get series, we have to get detailed program info
                    }
                });
    }

    /**
     * Starts one ticket request per series, and program details begin once every request has
     * answered, whether it succeeded or failed. For example, 3 series set the counter to 3, and
     * the third answer to arrive starts fetchProgramsDetails. With no series it continues right
     * away.
     */
    private void fetchSeriesRecordingTicketList(final List<RecordingTicket> ticketListWithChannel) {
        mRecTicketsOfSeries.clear();
        mTotalReqs = mSeries.size();


        if (mSeries.size() > 0) {
            // Fetches the recording tickets of each series
            for (SeriesTicket mSeriesTicket : mSeries) {
                npvrService.fetchRecordingTickets(getActivity(), mSeriesTicket.getSeriesId(),
                        new Callback<List<RecordingTicket>>() {
                            @Override
                            public void execute(List<RecordingTicket> data) {
                                mRecTicketsOfSeries.addAll(data);
                                mTotalReqs--;
                                if (mTotalReqs == 0) fetchProgramsDetails(ticketListWithChannel);
                            }
                        },
                        new Callback<Exception>() {
                            @Override
                            public void execute(Exception data) {
                                mTotalReqs--;
                                if (mTotalReqs == 0) fetchProgramsDetails(ticketListWithChannel);
                            }
                        });
            }
        } else {
            fetchProgramsDetails(ticketListWithChannel); // Continue to process detailed programs
        }

    }

    /**
     * Makes the given list the fragment's ticket list and requests details for each ticket's
     * program. handleProgramDetailsResults2 runs once the counter of answered requests reaches
     * zero, counting failures as well, and so the details may arrive in any order.
     */
    private void fetchProgramsDetails(final List<RecordingTicket> finalListWithChannel) {
        mPrograms.clear();

        recordingTickets = finalListWithChannel;
        mTotalReqs = recordingTickets.size();

        final List<Object> requests = new ArrayList<Object>();
        for (RecordingTicket ticket : recordingTickets) {
          Object programRequest = epgService.getProgramDetail(getActivity(), ticket.getProgramId(), false, new Callback<Program>() {
                @Override
                public void execute(Program data) {
                    mPrograms.add(data);
                    mTotalReqs--;
                    if (mTotalReqs == 0) {
                        handleProgramDetailsResults2();
                    }

                }
            }, new Callback<Exception>() {
                @Override
                public void execute(Exception data) {
                    mTotalReqs--;
                    if (mTotalReqs == 0) {
                        handleProgramDetailsResults2();
                    }
                }
            });
            requests.add(programRequest);
        }
        // No details to wait for, show the (empty) result right away
        if (recordingTickets.isEmpty()) {
            handleProgramDetailsResults2();
        }
    }

    /**
     * For each ticket, looks up the matching ticket among the series recordings, then that
     * ticket's program detail. If both are found, the program's Series is set on the ticket.
     * deleteRecords later uses that Series to tell series tickets apart. The adapter then gets the
     * full list and the empty state is redrawn.
     */
    public void handleProgramDetailsResults2() {
        //Mapping series to their tickets
        for (RecordingTicket ticket : recordingTickets) {
            RecordingTicket seriesTicket = Tools.getRecordingTicketForSeriesRecordingTicket(mRecTicketsOfSeries, ticket);

            if (seriesTicket != null) {
                Program program = Tools.getProgramByRecordingTicketPrgId(mPrograms, seriesTicket);
                if (program != null) {
                    Log.d("RecordingsFragment", "Series episode found!");
                    ticket.setSeries(program.getSeries());
                }
            }
        }

        recordingAdapter.setData(recordingTickets);

        setEmptyTextAndVisibility();
    }

    /**
     * Removes each given ticket from the fragment's list. List.remove(Object) removes only the
     * first equal entry. The selection list is then cleared and the adapter reloaded with what is
     * left.
     */
    public void deleteTickets(List<RecordingTicket> tickets) {
        for (int i = 0; i < tickets.size(); i++) {
            recordingTickets.remove(tickets.get(i));
        }
        selectedTickets.clear(); //clearing the array list
        recordingAdapter.setData(recordingTickets);
    }

    /**
     * Returns false when the back press was used to close an opened series, and true when nothing
     * was handled here and leaving is allowed.
     */
    public boolean onBackPressed() {
        if (!shouldLeave) {
            // Reloading the full ticket list takes the adapter out of the series episode view.
            recordingAdapter.setData(recordingTickets);
            if(!TextUtils.isEmpty(originalTitle)) {
                getActivity().setTitle(originalTitle);
            }
            selectedSeries = null;
            shouldLeave = true;
            return false;
        } else {
            return true;
        }
    }

    /** User manager singleton instance. */
    private UserManager mUserManager;


    /**
     * Called through the UserManager registration, and reloads everything the same way onResume
     * does.
     */
    @Override
    public void update(Observable observable, Object data) {
        recordingAdapter.notifyDataSetChanged();
        fetch();
    }

    /**
     * Maps spinner position to ticket status in the order the spinner lists its entries: 0 Recorded
     * gives STATUS_RECORDED, 1 Recording gives STATUS_IN_RECORDING, 2 Scheduled gives
     * STATUS_FUTURE_RECORDING. Any other position gives -1.
     */
    private int getSelectedTabStatus(int selectedTab) {
        if (selectedTab == 0) {
            return RecordingTicket.STATUS_RECORDED;
        } else if (selectedTab == 1) {
            return RecordingTicket.STATUS_IN_RECORDING;
        } else if (selectedTab == 2) {
            return RecordingTicket.STATUS_FUTURE_RECORDING;
        }
        return -1;
    }
}
