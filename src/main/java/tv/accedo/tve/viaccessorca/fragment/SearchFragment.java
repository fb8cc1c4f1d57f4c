/*
 * Runs a text search for one key and spreads the results over five collapsible grid sections:
 * movies, series, live programs, catch-up programs and recordings. onCreate starts loading the
 * channel list and registers for sign-in broadcasts, onCreateSections builds the sections, and
 * onResume runs the first page through doSearch. doSearch chains the asset search and the
 * recordings search, waits through channelsLoaded and afterChannels while the channel list is not
 * in yet, then fills the adapters, filters programs by their channel's parental level and catch-up
 * flag, and fetches recording tickets for the recordings section. page and isLoading are shared
 * with the scroll listener, which asks for the next page once any grid reaches its last item and
 * paging is enabled.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.inject.Inject;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.tools.Parser;

import java.util.ArrayList;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.adapter.MovieAdapter;
import tv.accedo.tve.viaccessorca.adapter.ProgramAdapter;
import tv.accedo.tve.viaccessorca.adapter.SeasonAdapter;
import tv.accedo.tve.viaccessorca.fragment.program.ProgramFragment;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.SearchService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.Dialogs;

public class SearchFragment extends AbstractSectionedFragment {

    /**
     * Placeholder holders keep these fields non-null until onCreateSections replaces each with a
     * fully built section; until then their adapter is null.
     */
    private SectionHolder<MovieAdapter> moviesSection = new SectionHolder<>();
    private SectionHolder<SeasonAdapter> seasonSection = new SectionHolder<>();
    private SectionHolder<MovieAdapter> channelsSection = new SectionHolder<>();

    private SectionHolder<ProgramAdapter> recordingsSection = new SectionHolder<>();

    private SectionHolder<MovieAdapter> catchupSection = new SectionHolder<>();

    private static final String SEARCH_KEY = "searchKey";

    /**
     * Replaced by the key from the arguments in onCreateSections; doSearch compares against it to
     * decide whether earlier results must be cleared.
     */
    private String key = "";
    /**
     * Null until fetchChannel gets a non-null list; while null, program results are dropped and
     * getChannel finds nothing.
     */
    private List<Channel> channelList;

    /**
     * Next result page to request; 0 means no page has been handled yet, which both onResume and
     * canLoadMore test.
     */
    private int page = 0;

    private int lastResponseCount = 0;
    private int lastResponseCountRecording = 0;
    /**
     * Static, so shared by all instances; canLoadMore refuses paging while it is false, and
     * doSearch resets it to false for a new key.
     */
    public static boolean PaginEnable = false;

    /**
     * The ticket fetch and channel fetch started after results are shown are kept here so onPause
     * can cancel them.
     */
    private AsyncTask asyncTask;
    private AsyncTask asyncTaskChannels;
    private List<RecordingTicket> recordingTickets;
    /**
     * True from the start of doSearch until a page has been handled, so scroll events cannot start
     * an overlapping request.
     */
    private boolean isLoading = false;

    private AsyncTask epgFetchTask;

    private BroadcastReceiver mMessageReceiver;

    /**
     * Set once the channel list has been loaded or has failed to load.
     */
    private boolean channelsLoaded;

    /**
     * Results that arrived while the channel list was still loading, shown once it has.
     */
    private Runnable afterChannels;

    @Inject
    private SearchService searchService;
    @Inject
    private EpgService epgService;

    @Inject
    private NpvrService mNpvrService;

    /**
     * The key goes into the arguments bundle so a recreated fragment still has it;
     * onCreateSections reads it back.
     */
    public static SearchFragment createInstance(String key) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putCharSequence(SEARCH_KEY, key);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The channel fetch starts before the sections exist so it runs alongside view creation;
        // search results wait for it through channelsLoaded.
        fetchChannel();

        setHasOptionsMenu(true);
        // The screen is tracked under the name search with empty dimension arrays.
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "search", new int[] {
        }, new String[] {
        });

        // Go back to the home screen whenever the sign-in state changes
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MainActivity.startNewInstance(getContext(), "Home", null, null);
            }
        };

        IntentFilter loginFilter = new IntentFilter("LOGIN");
        IntentFilter logoutFilter = new IntentFilter("LOGOUT");
        // One receiver is registered twice, once per action; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        getContext().registerReceiver(mMessageReceiver, loginFilter);
        getContext().registerReceiver(mMessageReceiver, logoutFilter);

    }


    @Override
    protected void onCreateSections(LinearLayout content) {
        // Resetting to page 0 makes onResume run a fresh first search for this key whenever the
        // views are rebuilt.
        key = getArguments().getString(SEARCH_KEY);
        page = 0;
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        moviesSection = generateSection(content, cm.getTranslation(R.string.menu_dynamic_films), R.drawable.ic_movie, R.integer.num_columns_movies, new MovieAdapter(getActivity(), false,false));
        seasonSection = generateSection(content, cm.getTranslation(R.string.menu_dynamic_series), R.drawable.ic_tvshow, R.integer.num_columns_movies, new SeasonAdapter(getActivity()));
        channelsSection = generateSection(content, cm.getTranslation(R.string.menu_programs), R.drawable.ic_onnow, R.integer.num_columns_others, new MovieAdapter(getActivity(), false,true));

        catchupSection = generateSection(content, cm.getTranslation(R.string.menu_catchup), R.drawable.ic_onnow, R.integer.num_columns_recordings, new MovieAdapter(getActivity(), false,true));

        recordingsSection = generateSection(content, cm.getTranslation(R.string.menu_recordings2), R.drawable.asset_img_menu_recordings, R.integer.num_columns_recordings, new ProgramAdapter(getActivity()));

        // Sections appear in this order, and the same order decides which section doSearch expands
        // on the first page.
        addSections(moviesSection.viewHeader, moviesSection.viewBody);
        addSections(seasonSection.viewHeader, seasonSection.viewBody);
        addSections(channelsSection.viewHeader, channelsSection.viewBody);
        addSections(catchupSection.viewHeader, catchupSection.viewBody);
        // The recordings section is always built and filled by doSearch, but only attached to the
        // layout for signed-in users.
        if (SigninService.getInstance().isSignedIn(getActivity())) {
            addSections(recordingsSection.viewHeader, recordingsSection.viewBody);
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first page is searched here, so returning to a screen that already shows
        // results does not search again.
        if (page == 0) {
            doSearch(key);
        }
    }


    /**
     * Loads one page for key: the asset search, then the recordings search, then, once the channel
     * list is ready, the section update, and last the ticket and channel fetches for recordings. A
     * key different from the current one clears all sections and restarts paging from page 0.
     */
    private void doSearch(final String key) {
        isLoading = true;
        if (!this.key.equals(key)) {
            moviesSection.adapter.clear();
            seasonSection.adapter.clear();
            channelsSection.adapter.clear();
            recordingsSection.adapter.clear();
            catchupSection.adapter.clear();
            lastResponseCount = 1;
            lastResponseCountRecording = 1;
            page = 0;
            PaginEnable = false;
        }

        this.key = key;

        // The program sections get the channel list as it stands now; it can still be null when
        // the channel fetch has not finished.
        catchupSection.adapter.setChannels(channelList);
        channelsSection.adapter.setChannels(channelList);
        // The dialog cannot be cancelled and is dismissed only when results are shown, so if they
        // wait on the channel list it stays up until then.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null , "Searching...", false, false);

        searchService.search(getActivity(), key, page, new Callback<PaginatedList<OrcaAsset>>() {
            @Override
            public void execute(final PaginatedList<OrcaAsset> r) {
                // The recordings search uses the same key and page, and the section update starts
                // only once both lists have arrived.
                searchService.searchRecordings(getActivity(), key, page, new Callback<List<Program>>() {
                    @Override
                    public void execute(final List<Program> re) {
                        final FragmentActivity activity = getActivity();
                        // A detached fragment drops the results, since the views and service calls
                        // below need the activity.
                        if (activity == null) return;
                        // Programs are sorted by their channel, so the results wait for the channel
                        // list while it is still loading.
                        if (!channelsLoaded) {
                            // this is the recordings callback itself, so the replay later runs
                            // this same method with the captured asset and recording lists; a
                            // newer pending result overwrites an older one.
                            final Callback<List<Program>> results = this;
                            afterChannels = new Runnable() {
                                @Override
                                public void run() {
                                    results.execute(re);
                                }
                            };
                            return;
                        }
                        // A failure to dismiss the dialog is only logged, so the results are still
                        // shown.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            L.e(e);
                        }
                        lastResponseCount = r.size();
                        lastResponseCountRecording = re.size();

                        // Movies and seasons without a channel name go to their own sections and
                        // programs are split into catch-up and live; any other type, or a season
                        // with a channel name, is not shown.
                        for (OrcaAsset asset : r) {
                            if (asset.getType() == Asset.AssetType.MOVIE) {
                                moviesSection.adapter.addAsset(asset, true);
                            } else if (asset.getType() == Asset.AssetType.SEASON && asset.getChannelName() == null) {
                                seasonSection.adapter.addSeason(asset);
                            } else if (asset.getType() == Asset.AssetType.PROGRAM && channelList != null) {
                                Channel channel = getChannel(asset.getChannelNumber());
                                // When the channel is known, catch-up programs need a parental
                                // level below the default and a catch-up enabled channel. Live
                                // programs only need the parental level. An unparsable level
                                // counts as 0. Programs are left out when the channel list failed
                                // to load. When the channel is not in the loaded list, the program
                                // is added without filtering.
                                if (asset.isCatchup()) {
                                    if (channel != null) {
                                        // Example: a channel whose level reads "abc" parses to 0,
                                        // passes the level test whenever the default level is
                                        // above 0, and then depends only on its catch-up flag.
                                        if (Parser.tryParseInteger(channel.getPrLevel(), 0) < Constants.defaultParentalLevel && isChannelCatchupEnabled(asset.getChannelNumber())) {
                                            catchupSection.adapter.addAsset(asset, false);
                                        }
                                    } else {
                                        catchupSection.adapter.addAsset(asset, false);
                                    }
                                } else {
                                    if (channel != null) {
                                        if (Parser.tryParseInteger(channel.getPrLevel(), 0) < Constants.defaultParentalLevel) {
                                            channelsSection.adapter.addAsset(asset, false);
                                        }
                                    } else {
                                        channelsSection.adapter.addAsset(asset, false);
                                    }
                                }

                            }
                        }

                        // Titles show the adapter's running total across pages, not just this
                        // page; a section titled Films holding 3 items reads "Films (3)".
                        moviesSection.textViewTitle.setText(moviesSection.title + " (" + moviesSection.adapter.getCount() + ")");
                        seasonSection.textViewTitle.setText(seasonSection.title + " (" + seasonSection.adapter.getCount() + ")");
                        channelsSection.textViewTitle.setText(channelsSection.title + " (" + channelsSection.adapter.getCount() + ")");
                        recordingsSection.textViewTitle.setText(recordingsSection.title + " (" + recordingsSection.adapter.getCount() + ")");
                        catchupSection.textViewTitle.setText(catchupSection.title + " (" + catchupSection.adapter.getCount() + ")");

                        // The progress bars, visible since generateSection, are hidden once any
                        // page has been handled.
                        moviesSection.progressBar.setVisibility(View.GONE);
                        seasonSection.progressBar.setVisibility(View.GONE);
                        channelsSection.progressBar.setVisibility(View.GONE);
                        recordingsSection.progressBar.setVisibility(View.GONE);
                        catchupSection.progressBar.setVisibility(View.GONE);

                        // The empty message shows only for a section that has no items after this
                        // page.
                        moviesSection.textViewEmpty.setVisibility(moviesSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        seasonSection.textViewEmpty.setVisibility(seasonSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        channelsSection.textViewEmpty.setVisibility(channelsSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        recordingsSection.textViewEmpty.setVisibility(recordingsSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        catchupSection.textViewEmpty.setVisibility(catchupSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);

                        // On the first page the first non-empty section in display order is
                        // expanded, and when all are empty the movies section is expanded so its
                        // empty message shows. The recordings section is filled only in the ticket
                        // callback below, so here it holds only what it had before.
                        if (page == 0) {
                            if (moviesSection.adapter.isEmpty() && seasonSection.adapter.isEmpty() && channelsSection.adapter.isEmpty() && recordingsSection.adapter.isEmpty() && catchupSection.adapter.isEmpty()) {
                                expandSection(moviesSection.viewHeader);
                            } else if (!moviesSection.adapter.isEmpty()) {
                                expandSection(moviesSection.viewHeader);
                            } else if (!seasonSection.adapter.isEmpty()) {
                                expandSection(seasonSection.viewHeader);
                            } else if (!channelsSection.adapter.isEmpty()) {
                                expandSection(channelsSection.viewHeader);
                            } else if (!recordingsSection.adapter.isEmpty()) {
                                expandSection(recordingsSection.viewHeader);
                            } else if (!catchupSection.adapter.isEmpty()) {
                                expandSection(catchupSection.viewHeader);
                            }
                        }

                        // Tickets mark recorded items in every section and decide which recording
                        // search results appear: only programs with a recorded ticket are added. A
                        // failed fetch leaves the recordings section as it is.
                        asyncTask = mNpvrService.fetchRecordingTickets(activity, null, new Callback<List<RecordingTicket>>() {
                            @Override
                            public void execute(List<RecordingTicket> recordingTicket) {
                                recordingTickets = recordingTicket;
                                moviesSection.adapter.setRecordingTickets(recordingTickets);
                                catchupSection.adapter.setRecordingTickets(recordingTickets);
                                channelsSection.adapter.setRecordingTickets(recordingTickets);
                                List<Program> recordedprograms = filterRecordedPrograms(re, recordingTickets);
                                recordingsSection.adapter.addPrograms(recordedprograms);
                                recordingsSection.textViewEmpty.setVisibility(recordingsSection.adapter.isEmpty() ? View.VISIBLE : View.GONE);
                                recordingsSection.adapter.setRecordingTickets(recordingTickets);
                                recordingsSection.adapter.notifyDataSetChanged();
                                recordingsSection.textViewTitle.setText(recordingsSection.title + " (" + recordingsSection.adapter.getCount() + ")");
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception parameter) {
                            }
                        });

                        // The recordings adapter gets its own channel list; the item click handler
                        // uses it to decide whether a recording can be opened.
                        asyncTaskChannels = epgService.getAllChannels(activity, new Callback<List<Channel>>() {
                            @Override
                            public void execute(List<Channel> channels) {
                                recordingsSection.adapter.setChannels(channels);
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception parameter) {
                            }
                        });
                        // page advances when the section update runs, not when the ticket and
                        // channel fetches finish, so the next page can start while those are still
                        // running.
                        page++;
                        isLoading = false;

                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the ticket and channel fetches started by doSearch and clears their handles.
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        if (asyncTaskChannels != null) {
            asyncTaskChannels.cancel(true);
            asyncTaskChannels = null;
        }

    }

    @Override
    public void onDestroy() {
        // Cleared after unregistering so the receiver is not unregistered a second time.
        if (mMessageReceiver != null) {
            getContext().unregisterReceiver(mMessageReceiver);
            mMessageReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Views and adapter of one section: a header with icon and title, and a body with grid, empty
     * message and progress bar. title keeps the bare title so doSearch can append counts to it.
     */
    public static class SectionHolder<U extends ListAdapter> {
        public U adapter;
        public View viewHeader;
        public View viewBody;
        public TextView textViewTitle;
        public TextView textViewEmpty;
        public GridView gridView;
        public String title;
        public ImageView imageViewIcon;
        public ProgressBar progressBar;
    }

    /**
     * Inflates header and body without attaching them, since addSections places them; every grid
     * shares one click listener and one scroll listener, which tell sections apart by the adapter
     * or by checking all grids.
     */
    private <U extends ListAdapter> SectionHolder<U> generateSection(ViewGroup content, String title, int iconId, int columnRes, U adapter) {
        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        SectionHolder<U> holder = new SectionHolder<>();
        holder.adapter = adapter;
        holder.title = title;
        holder.viewHeader = LayoutInflater.from(getActivity()).inflate(R.layout.section_header, content, false);
        holder.textViewTitle = (TextView) holder.viewHeader.findViewById(R.id.section_header_title);
        holder.imageViewIcon = (ImageView) holder.viewHeader.findViewById(R.id.section_header_icon);
        // The edit and done buttons of the header layout are not used on this screen.
        holder.viewHeader.findViewById(R.id.section_header_edit_btn).setVisibility(View.GONE);
        holder.viewHeader.findViewById(R.id.section_header_done_btn).setVisibility(View.GONE);
        holder.textViewTitle.setText(title);
        holder.imageViewIcon.setImageResource(iconId);
        holder.viewBody = LayoutInflater.from(getActivity()).inflate(R.layout.section_child, content, false);
        holder.textViewEmpty = (TextView) holder.viewBody.findViewById(R.id.section_empty_msg);
        holder.progressBar = (ProgressBar) holder.viewBody.findViewById(R.id.section_loading);
        holder.gridView = (GridView) holder.viewBody.findViewById(R.id.section_listing);
        holder.textViewEmpty.setText(cm.getTranslation(R.string.text_empty_result));
        // The bar stays visible until the first page is handled in doSearch.
        holder.progressBar.setVisibility(View.VISIBLE);
        // columnRes is an integer resource id, resolved here to the column count.
        holder.gridView.setNumColumns(getResources().getInteger(columnRes));
        holder.gridView.setOnItemClickListener(itemClick);
        holder.gridView.setAdapter(adapter);
        holder.gridView.setOnScrollListener(onScrollListener);
        return holder;
    }


    /**
     * True only when paging may continue for this grid: a page has been handled, no request is
     * running, paging is enabled and the last item is on screen. Example: with 12 items and last
     * visible position 11, 11 + 1 == 12, so it returns true; an empty grid never does.
     */
    private boolean canLoadMore(AbsListView view) {
        if (view == null)
            return false;
        else if (isLoading || catchupSection.adapter == null || page <= 0) {
            return false;
        } else if (PaginEnable == false) {
            return false;
        } else if (view.getLastVisiblePosition() + 1 == view.getCount() && view.getCount() != 0) {
            return true;
        } else {
            return false;
        }
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The scrolled view is ignored: every grid is checked, and any one at its end starts
            // the next page for the current key. Because doSearch sets isLoading at once, later
            // scroll events do not start a second request.
            if (!canLoadMore(moviesSection.gridView) && !canLoadMore(seasonSection.gridView) && !canLoadMore(channelsSection.gridView) && !canLoadMore(recordingsSection.gridView) && !canLoadMore(catchupSection.gridView)) {
                return;
            } else
                doSearch(key);
        }
    };

    private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Items are told apart by class, since several adapters share this listener.
            Object item = parent.getAdapter().getItem(position);
            if (item instanceof OrcaAsset) {
                OrcaAsset asset = (OrcaAsset) item;
                if (asset.getType() == Asset.AssetType.MOVIE) {
                    MovieDetailsActivity.startIntent(getActivity(), asset.getExternalId());
                } else if (asset.getType() == Asset.AssetType.SEASON) {
                    ShowDetailsActivity.startNewShowDetailsActivity(getActivity(), Season.populateSeason(asset));
                } else if (asset.getType() == Asset.AssetType.PROGRAM) {
                    // Program assets open through a detail fetch, as catch-up (CUTV) or live
                    // (TVOD) video depending on isCatchup.
                    fetchFromAssetId(asset.getExternalId(), asset.getChannelNumber(), asset.isCatchup() ? "CUTV" : "TVOD");
                }

            } else if (item instanceof RecordingTicket) {
                RecordingTicket recordingTicket = (RecordingTicket) item;
                // A ticket opens by its program id alone, without a channel.
                ProgramFragment.open(getActivity(), null, recordingTicket.getProgramId(), null, "NPVR");
            } else if (item instanceof Program) {
                final Program program = (Program) item;
                if (parent.getAdapter() instanceof ProgramAdapter) {
                    ProgramAdapter programAdapter = (ProgramAdapter) parent.getAdapter();
                    // The channel comes from the list the recordings adapter got in doSearch; a
                    // recording whose channel is not in it shows a message instead of opening.
                    if (programAdapter.getChannel(program.getChannelId()) != null) {
                        ProgramFragment.open(getActivity(), programAdapter.getChannel(program.getChannelId()), program, null, false, "NPVR");
                    } else {
                        ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                        Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.programdetail_recording_not_play_on_iptv), program.getTitle());
                    }
                }
            }

        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem spinner = menu.findItem(R.id.spinner_sorting);
        if (spinner != null) {
            spinner.setTitle(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_sort_label));
            // The sort spinner is hidden on this screen, though its title and label are still set
            // to the translated text.
            spinner.setVisible(false);
            TextView tv = (TextView) spinner.getActionView().findViewById(R.id.spinner_label);
            tv.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_sort_label));
        }

    }

    // Keeps the programs whose recording ticket has status STATUS_RECORDED
    private List<Program> filterRecordedPrograms(List<Program> programs, List<RecordingTicket> recordingTickets) {
        List<Program> recordedPrograms = new ArrayList<>();
        // Output follows ticket order, and a program matched by two recorded tickets is added
        // twice; program ids compare without case, and the work grows with tickets times programs.
        for (int i = 0; i < recordingTickets.size(); i++) {
            for (int j = 0; j < programs.size(); j++) {
                if (programs.get(j).getId().equalsIgnoreCase(recordingTickets.get(i).getProgramId())) {
                    if (recordingTickets.get(i).getStatus() == RecordingTicket.STATUS_RECORDED) {
                        recordedPrograms.add(programs.get(j));
                    }
                }
            }
        }
        return recordedPrograms;
    }

    private void fetchChannel() {
        // Both outcomes call channelsDone, so results waiting in afterChannels are shown whether
        // or not the list loaded; a failure or null response leaves channelList null, and program
        // results are then dropped.
        epgFetchTask = epgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {
            @Override
            public void execute(List<Channel> response) {
                if (response != null) {
                    channelList = response;
                }
                channelsDone();
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception parameter) {
                channelsDone();
            }
        });

    }

    /**
     * Runs any deferred results once. channelsLoaded is set first, so the replayed callback does
     * not defer itself again.
     */
    private void channelsDone() {
        channelsLoaded = true;
        if (afterChannels != null) {
            afterChannels.run();
            afterChannels = null;
        }
    }

    /**
     * Linear scan comparing channel numbers without case, where the first match wins; a null
     * number matches nothing, since equalsIgnoreCase(null) is false.
     */
    private Channel getChannel(String number) {
        if (channelList != null) {
            for (int i = 0; i < channelList.size(); i++) {
                if (channelList.get(i).getNumber().equalsIgnoreCase(number)) {
                    return channelList.get(i);
                }
            }
        }
        return null;
    }

    private void fetchFromAssetId(final String assetId, final String channelnumber, final String videoType) {
        // With a known channel the fetched program opens by its id, with an unknown channel a
        // message shows its title, and a null result or an error does nothing.
        epgService.getProgramDetail(getActivity(), assetId, true, new Callback<Program>() {
            @Override
            public void execute(Program result) {
                Channel channel = getChannel(channelnumber);
                if (channel != null) {
                    if (result != null) {
                        ProgramFragment.open(getActivity(), channel, result.getId(), null, videoType);
                    }
                } else if (result != null) {
                    ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                    cm.getTranslation(R.string.btn_scedule);
                    Dialogs.showMessageDialog(getActivity(), cm.getTranslation(R.string.programdetail_recording_not_play_on_iptv), result.getTitle());
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception parameter) {

            }
        });
    }

    /**
     * A channel missing from the loaded list, or any lookup while the list is null, counts as not
     * catch-up enabled.
     */
    private boolean isChannelCatchupEnabled(String channelNumber) {
        Channel channel = getChannel(channelNumber);
        if (channel != null) {
            return channel.isCatchupEnabled();
        }
        return false;
    }
}
