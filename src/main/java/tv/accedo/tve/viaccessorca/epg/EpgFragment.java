/*
 * Shows a TV programme guide for one day picked from a date bar that runs from seven days back to
 * six days ahead, and keeps its recording marks current. A day choice sets dayOffset and calls
 * fetchData, which clears the adapter, loads the channels, then that day's listings, hands them to
 * EpgAdapter and then fetches recording tickets. While the fragment is resumed, runnableUpdate
 * re-posts itself on the list view to refresh the tickets every minute. onPause cancels the
 * pending requests and stops the timer. Any UserManager notification reloads the current day.
 */
package tv.accedo.tve.viaccessorca.epg;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import com.google.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.WordUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.epg.adapter.EpgAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.EpgPromoMessageDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.EPGChannel;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.DateTools;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

public class EpgFragment extends RoboFragment implements Observer {

    /**
     * The date bar has DAYS_BACKWARD + DAYS_FORWARD + 1 = 14 entries, and a day's index is
     * dayOffset + DAYS_BACKWARD: offset -7 is index 0, today is index 7 and offset 6 is index 13.
     */
    private static final int DAYS_BACKWARD = 7;
    private static final int DAYS_FORWARD = 6;
    /**
     * On tablets the screen width is divided by this, so seven of the fourteen date tabs fit at
     * once.
     */
    private static final int DAYS_ON_SCREEN = DAYS_BACKWARD;

    private static final int MSG_LOAD_ERROR = 5;
    private static final int MSG_NOT_READY_YET = 6;

    private static final int MSG_READY_TO_DISPLAY_CACHE_DATA = 9;
    private static final int MSG_CACHE_DATA_ERROR = 10;

    /**
     * Interval in milliseconds, 60000, between the recording ticket refreshes done by
     * runnableUpdate.
     */
    private static final int EPG_UPDATE_DELAY = 1000 * 60 * 1;// 1min

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RadioGroup radioGroupDates;
    private HorizontalScrollView horizontalScrollViewDates;
    private Spinner spinnerDates;
    private TextView textViewEmpty;
    private EpgAdapter epgAdapter;
    private EpgLayoutManager epgLayoutManager;

    @Inject
    private EpgService epgService;

    @Inject
    private NpvrService npvrService;

    /**
     * fetchData cancels this before each new load, and onPause cancels it too.
     */
    private AsyncTask epgFetchTask;

    private AsyncTask ticketFetchTask;

    /**
     * Set by onPause when it cut short a guide load, so that onResume starts it again.
     */
    private boolean reloadOnResume;

    private RadioGroup.OnCheckedChangeListener listener = null;

    /**
     * Holds a yyyy/MM/dd string for each date bar entry, in the same order as the labels, so the
     * listing callback can read it at index dayOffset + DAYS_BACKWARD.
     */
    private ArrayList<String> mdateList;
    private UserManager mUserManager;

    /**
     * The selected day relative to today, from -DAYS_BACKWARD to DAYS_FORWARD; 0 means today.
     */
    private int dayOffset = 0;

    /**
     * Refreshes the recording tickets, then schedules itself again after EPG_UPDATE_DELAY, so it
     * repeats until onPause removes it from the list view.
     */
    private Runnable runnableUpdate = new Runnable() {
        @Override
        public void run() {
            if (epgAdapter != null) {
                fetchRecordingTickets();
            }
            recyclerView.postDelayed(runnableUpdate,EPG_UPDATE_DELAY);
        }
    };

    @Override
    public void onPause() {
        // fetchData shows the progress bar and every result or error callback hides it, so a
        // visible bar means a load had not finished yet.
        reloadOnResume = progressBar.getVisibility() == View.VISIBLE;
        // epgFetchTask holds only the most recently started request: channels or listings.
        // ticketFetchTask holds the most recent recording tickets request.
        if (epgFetchTask != null) {
            epgFetchTask.cancel(true);
        }
        if (ticketFetchTask != null) {
            ticketFetchTask.cancel(true);
        }
        // Stops the periodic ticket refresh while the fragment is not visible.
        recyclerView.removeCallbacks(runnableUpdate);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reloadOnResume) {
            reloadOnResume = false;
            // Reloads the same day the user had selected when the load was cut short.
            fetchData(dayOffset);
        }
        recyclerView.postDelayed(runnableUpdate,EPG_UPDATE_DELAY);
        // Runs one refresh now instead of waiting a full interval for the first one.
        runnableUpdate.run();
    }

    @Override
    public void onDestroy() {
        // Unregisters the observer added in onCreateView, so UserManager no longer calls update on
        // a destroyed fragment.
        mUserManager.deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.frag_epg, null);
        mUserManager = UserManager.getInstance(getActivity());
        // Registering here is what makes update run, and so reload the guide, whenever UserManager
        // notifies its observers.
        mUserManager.addObserver(this);

        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        radioGroupDates = (RadioGroup) view.findViewById(R.id.radioGroupDates);
        horizontalScrollViewDates = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollViewDates);
        spinnerDates = (Spinner) view.findViewById(R.id.spinnerDates);

        textViewEmpty = (TextView) view.findViewById(R.id.textViewEmpty);
        String contentEmpty = ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_listing);
        textViewEmpty.setText(contentEmpty);

        // When a dialog opened from the adapter is dismissed, the recording tickets are refreshed
        // at once so any change made in it shows up.
        epgAdapter = new EpgAdapter(getActivity(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                runnableUpdate.run();
            }
        });

        // On the earliest day, scrolling is only allowed past the hairline position
        epgLayoutManager = new EpgLayoutManager(epgAdapter, new EpgLayoutManager.EpgScrollListener() {
            @Override
            public boolean canScrollTo(int position) {
                if(epgAdapter != null) {
                    if (-DAYS_BACKWARD == dayOffset) {
                        if (position > epgAdapter.getHairlinePosition()) {
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                }
                // On every other day, or before the adapter exists, any position is allowed.
                return true;
            }
        });

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setAdapter(epgAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(epgLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Records a screen view named tvlisting with no custom dimensions.
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(),"tvlisting",new int[]{},new String[]{});

        getActivity().getResources()
                .getDimension(R.dimen.epg_minute_width);

        // Must run before fetchData, because the listing callback reads mdateList, which this
        // method fills.
        populateDateBar();

        // On tablets fetchData runs here and again below; the later call cancels whatever task the
        // earlier one stored in epgFetchTask and clears the adapter again.
        if (DeviceIdentifier.isTabletType()) {
            fetchData(dayOffset);
        }

        // The promo dialog is shown as a child fragment only while its remaining display count is
        // above zero.
        if (EpgPromoMessageDialog.getRemainingDisplayCount(getActivity()) > 0) {
            EpgPromoMessageDialog.createInstance().show(getChildFragmentManager(), "EpgPromoMessageDialog");
        }

        fetchData(dayOffset);

        return view;
    }

    /**
     * Resets the view to a loading state, with an empty adapter, no empty-listing text and a
     * visible progress bar, before any request starts.
     */
    private void fetchData(int offset) {
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.stopScroll();
        epgAdapter.clear();
        textViewEmpty.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        if (epgFetchTask != null) {
            epgFetchTask.cancel(true);
        }
        // The callbacks keep the offset this request was made for, even if the dayOffset field
        // changes before they run.
        final int dayOffset = offset;
        // With the channels cached, the callback runs at once and stores the listing request,
        // and null is returned.
        AsyncTask channelsTask = epgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {

            @Override
            public void execute(final List<Channel> channels) {
                // No channel list means nothing can be shown, so the empty-listing text replaces
                // the progress bar.
                if (channels == null) {
                    progressBar.setVisibility(View.GONE);
                    textViewEmpty.setVisibility(View.VISIBLE);
                } else {
                    ArrayList<String> externalChannelIDs = new ArrayList<String>();
                    for (Channel channel : channels) {
                        externalChannelIDs.add(channel.getExternalChannelId());
                    }
                    // The listing request covers the range from getStartOfTheDay(dayOffset - 1) to
                    // getStartOfTheDay(dayOffset + 1) for every channel's external id.
                    epgFetchTask = epgService.getTVListingForChannels(getActivity(), externalChannelIDs,
                            DateTools.getStartOfTheDay(dayOffset -1),
                            DateTools.getStartOfTheDay(dayOffset + 1),
                            new Callback<List<EPGChannel>>() {

                                @Override
                                public void execute(List<EPGChannel> programs) {
                                    progressBar.setVisibility(View.GONE);
                                    if (programs == null) {
                                        textViewEmpty.setVisibility(View.VISIBLE);
                                    } else {
                                        // The day index and date string use the same offset: for
                                        // dayOffset -2 both come from index 5 of the date bar.
                                        epgAdapter.setPrograms(channels, programs, null, dayOffset + DAYS_BACKWARD,mdateList.get(dayOffset + DAYS_BACKWARD));
                                        // Only today and the earliest day jump to the hairline;
                                        // the flag is true only for the earliest day, where
                                        // canScrollTo also limits scrolling.
                                        if(dayOffset == 0 || dayOffset == -DAYS_BACKWARD)
                                            epgAdapter.scrollToHairline(epgLayoutManager, (dayOffset == -DAYS_BACKWARD ? true : false));

                                        // Tickets are fetched after the programmes are set, so
                                        // their recording marks apply to the new listings.
                                        fetchRecordingTickets();
                                    }
                                }

                            }, new Callback<Exception>() {

                                @Override
                                public void execute(Exception exception) {
                                    progressBar.setVisibility(View.GONE);
                                    textViewEmpty.setVisibility(View.VISIBLE);
                                }

                            });
                }
            }

        }, new Callback<Exception>() {

            @Override
            public void execute(Exception exception) {
                progressBar.setVisibility(View.GONE);
                textViewEmpty.setVisibility(View.VISIBLE);
            }

        });
        // Storing only a non-null task keeps the listing task that the callback may already have
        // put in epgFetchTask.
        if (channelsTask != null) {
            epgFetchTask = channelsTask;
        }
    }

    /**
     * Each call replaces ticketFetchTask without cancelling the previous request; on success the
     * adapter gets the tickets, on failure it only redraws with what it has.
     */
    private void fetchRecordingTickets(){
        ticketFetchTask = npvrService.fetchRecordingTickets(VIAccessOrca.getContext(), null,
                new Callback<List<RecordingTicket>>() {
                    @Override
                    public void execute(List<RecordingTicket> recordingTickets) {
                        epgAdapter.setRecordingTickets(recordingTickets);
                    }
                },
                new Callback<Exception>() {
                    @Override
                    public void execute(Exception exception) {
                        epgAdapter.notifyDataSetChanged();
                    }
                });
    }

    private void populateDateBar() {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(getActivity());
        ApplicationPreferences applicationPreferences = new ApplicationPreferences();

        ArrayList<String> dateList = new ArrayList<String>();
        mdateList = new ArrayList<>();

        // Builds fourteen entries, one for each offset from -DAYS_BACKWARD to DAYS_FORWARD, by
        // adding whole days in milliseconds to the current time.
        for (int day = -DAYS_BACKWARD; day <= DAYS_FORWARD; day++) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis() + day * DateUtils.DAY_IN_MILLIS);
            StringBuilder builder = new StringBuilder();
            // Offsets 0 and 1 get the translated today and tomorrow words; every other day gets
            // its capitalised weekday name in the app's locale, and each label then adds a second
            // line with the short month name and day of the month.
            if (day == 0) {
                builder.append(configurationsManager.getTranslation(R.string.today));
                builder.append("\n");
            } else if (day == 1) {
                builder.append(configurationsManager.getTranslation(R.string.tomorrow));
                builder.append("\n");
            } else {
                builder.append(WordUtils.capitalize(calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, applicationPreferences.getLocale())));
                builder.append("\n");
            }
            builder.append(calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, applicationPreferences.getLocale()))
                    .append(" ")
                    .append(calendar.get(Calendar.DAY_OF_MONTH));
            dateList.add(builder.toString());
            // The pattern has no locale argument, so the default locale is used for these
            // machine-readable dates, unlike the labels.
            SimpleDateFormat dt = new SimpleDateFormat("yyyy/MM/dd");
            Date date = calendar.getTime();
            try {
                mdateList.add(dt.format(date));
            }
            catch (Exception e) {

            }

        }

        if (DeviceIdentifier.isTabletType()) {
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            // For example, a 1400 px wide screen gives 200 px tabs.
            final int tabWidth = screenWidth / DAYS_ON_SCREEN;

            radioGroupDates.removeAllViews();
            for (int i = 0; i < dateList.size(); i++) {
                RadioButton radioButton = (RadioButton) LayoutInflater.from(getActivity()).inflate(R.layout.item_epg_date, null);
                radioButton.setText(dateList.get(i));
                radioButton.setLayoutParams(new RadioGroup.LayoutParams(tabWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                // The tag stores the day offset, not the index: i = 0 becomes -7, and the
                // checked-change listener reads it back into dayOffset.
                radioButton.setTag(R.id.position,i - DAYS_BACKWARD);
                radioGroupDates.addView(radioButton);
                if (i - DAYS_BACKWARD == dayOffset) {
                    radioButton.setChecked(true);
                }
            }

            listener = new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int i) {
                    if (radioGroup != null) {
                        // Finds the button the group reports as checked and loads its day.
                        for (int c = 0; c < radioGroup.getChildCount(); c++) {
                            RadioButton radioButton1 = (RadioButton) radioGroup.getChildAt(c);
                            if (radioButton1 != null && radioButton1.isChecked() && radioGroup.getCheckedRadioButtonId() == radioButton1.getId()) {
                                dayOffset = (Integer) radioButton1.getTag(R.id.position);
                                fetchData(dayOffset);
                            }
                        }

                        // Unchecks every other checked button with the listener detached, so these
                        // changes do not call back into this listener and start more loads; the
                        // listener is attached again afterwards.
                        for (int c = 0; c < radioGroup.getChildCount(); c++) {
                            RadioButton radioButton1 = (RadioButton) radioGroup.getChildAt(c);
                            radioGroup.setOnCheckedChangeListener(null);
                            if (radioButton1 != null && radioButton1.isChecked() && i != radioButton1.getId()) {
                                radioButton1.setChecked(false);
                            }
                        }
                        radioGroup.setOnCheckedChangeListener(listener);
                    }
                }
            };
            radioGroupDates.setOnCheckedChangeListener(listener);


            horizontalScrollViewDates.post(new Runnable() {

                @Override
                public void run() {
                    // Centres the selected tab: for today at index 7 with left 1400, a 1400 px
                    // wide view and 200 px tabs, scrollX is 1400 - 700 + 100 = 800, so the tab's
                    // 1400 to 1600 span sits in the middle of the visible 800 to 2200. It is
                    // posted so that layout has set the widths and positions first.
                    horizontalScrollViewDates.setScrollX(radioGroupDates.getChildAt(dayOffset + DAYS_BACKWARD).getLeft() - horizontalScrollViewDates.getWidth() / 2 + tabWidth / 2);
                }
            });
        } else {
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, dateList);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            spinnerDates.setAdapter(spinnerAdapter);
            // On phones the spinner index is the date bar index, so today selects position 7.
            spinnerDates.setSelection(dayOffset + DAYS_BACKWARD);
            spinnerDates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    // Converts the spinner position back to an offset, for example position 0 to
                    // -7.
                    dayOffset = position - DAYS_BACKWARD;
                    fetchData(dayOffset);
                }


                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    /**
     * Ignores the notification's contents and always reloads the currently selected day.
     */
    @Override
    public void update(Observable observable, Object o) {
    	fetchData(dayOffset);
    }
}
