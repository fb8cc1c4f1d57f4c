/*
 * Shows a grid of live TV channels for one category, filled either from a recommended live panel
 * or from the category's channel package matched against the full EPG channel list. The factory
 * methods put the category id, the recommended flag and an optional name into the arguments
 * bundle, and onCreate reads them back and sets the grid's columns and page size. onCreateView
 * hooks up item clicks and reports the screen to analytics. fetchContent fills the single
 * ChannelAdapter and sets the loading flag and the loading and empty views. Tapping a channel goes
 * through the SigninDialog check before the channel opens with the category name.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.adapter.ChannelAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.FilterService;
import tv.accedo.tve.viaccessorca.service.HomePanelService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridView;

public class ChannelListingFragment extends AbstractListingFragment {

    /**
     * Used when the num_columns_others integer resource cannot be found.
     */
    private static final int CHANNEL_LISTING_DEFAULT_COLUMNS = 3;
    private static final int CHANNEL_LISTING_DEFAULT_PAGE_SIZE = 35;
    /**
     * Bundle keys. LIVE_CATEGORY_NAME is stored only by the three-argument factory, so with the
     * two-argument one mCategoryname stays null.
     */
    private static final String LIVE_CATEGORY_ID = "liveCategoryId";
    private static final String RECOMMENDED = "recommended";
    private static final String  LIVE_CATEGORY_NAME="livecategoryname";
    @Inject
    private EpgService epgService;

    @Inject
    private HomePanelService homePanelService;

    private ChannelAdapter mChannelAdapter;

    private String mLiveCategoryId;
    private boolean mRecommended;
    private String mCategoryname;

    /**
     * Stores no category name, so analytics and channel launch later receive a null name.
     */
    public static ChannelListingFragment createInstance(String categoryId, boolean recommended) {
        Bundle args = new Bundle();
        args.putCharSequence(LIVE_CATEGORY_ID, categoryId);
        args.putBoolean(RECOMMENDED, recommended);

        ChannelListingFragment fragment = new ChannelListingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static ChannelListingFragment createInstance(String categoryId, String categoryName, boolean recommended) {
        Bundle args = new Bundle();
        args.putCharSequence(LIVE_CATEGORY_ID, categoryId);
        args.putBoolean(RECOMMENDED, recommended);
        args.putCharSequence(LIVE_CATEGORY_NAME,categoryName);
        ChannelListingFragment fragment = new ChannelListingFragment();
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // getArguments() is null unless a factory method (or another setArguments call) supplied a
        // bundle, so this line needs the fragment to be built that way.
        mLiveCategoryId = getArguments().getString(LIVE_CATEGORY_ID);
        mRecommended = getArguments().getBoolean(RECOMMENDED);
        mCategoryname = getArguments().getString(LIVE_CATEGORY_NAME);

        // Takes the column count from resources when present and falls back to three columns
        // otherwise.
        try {
            setColumns(getActivity().getResources().getInteger(R.integer.num_columns_others));
        } catch (Resources.NotFoundException e) {
            setColumns(CHANNEL_LISTING_DEFAULT_COLUMNS);
        }
        setPageSize(CHANNEL_LISTING_DEFAULT_PAGE_SIZE);

        // The one adapter behind getAdapter and clearAdapter; fetchContent appends to it.
        mChannelAdapter = new ChannelAdapter(getActivity());


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtn = super.onCreateView(inflater, container, savedInstanceState);
        // mGrid exists only after the base onCreateView has run, so the listener is attached
        // afterwards.
        mGrid.setOnItemClickListener(mOnMovieItemClickListener);

        // Each int in the first array is paired by position with the string at the same index in
        // the second; the name may be null.
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(),
                "live", new int[] {
                1, 12 }, new
                String[] { "LIVE", mCategoryname});
        return rtn;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reads the same arguments again as onCreate before the base class builds the menu.
        mLiveCategoryId = getArguments().getString(LIVE_CATEGORY_ID);
        mRecommended = getArguments().getBoolean(RECOMMENDED);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    protected void fetchContent() {
        // With no category id nothing is requested and the loading views stay as they are.
        if (mLiveCategoryId == null) {
            return;
        }

        // Show loading
        showLoadingViews();

        // Set before the asynchronous request; each callback path below sets it back to false.
        mIsLoading = true;

        // Fetch content
        if (mRecommended) {
            //Fetch featured Channels
            homePanelService.fetchLivePanel(getActivity(), mLiveCategoryId, Integer.MAX_VALUE,new Callback<List<Channel>>() {
                @Override
                public void execute(List<Channel> value) {
                    if (value != null) {
                        setTotalItems(value.size());
                        mChannelAdapter.addChannels(value);
                    } else {
                        showEmptyViewIfNecessary();
                    }
                    hideLoadingViews();
                    mIsLoading = false;
                }
            });
        } else {
            //Fetch package for current category and compare with EPG full list
            epgService.getPackageChannel(getActivity(),mLiveCategoryId,new Callback<List<Channel>>() {
                @Override
                public void execute( final List<Channel> packageChannels) {
                    if (packageChannels != null) {
                        epgService.getAllChannels(getActivity(), new Callback<List<Channel>>() {
                            @Override
                            public void execute(List<Channel> channels) {
                                if (channels != null) {
                                    // Works on a copy so the list handed to the callback is left
                                    // unchanged. The EPG order is kept; for example, all channels
                                    // A, B, C, D with package C, A yields A, C. Membership uses
                                    // Channel.equals through contains.
                                    List<Channel> filteredChannelList = new ArrayList<Channel>(channels);
                                    Iterator iterator =filteredChannelList.iterator();
                                    // Filter out the channels not present in the category's package
                                    while (iterator.hasNext()) {
                                        Channel channel = (Channel) iterator.next();

                                        if(!packageChannels.contains(channel)){
                                            iterator.remove();
                                        }
                                    }
                                    setTotalItems(filteredChannelList.size());
                                    mChannelAdapter.addChannels(filteredChannelList);
                                } else {
                                    showEmptyViewIfNecessary();
                                }
                                hideLoadingViews();
                                // Called again after hiding the loading views, so an empty result
                                // leaves the empty view shown.
                                showEmptyViewIfNecessary();
                                mIsLoading = false;
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception value) {
                                hideLoadingViews();
                                mIsLoading = false;
                                showEmptyViewIfNecessary();
                            }
                        });
                    } else {
                        showEmptyViewIfNecessary();
                    }
                    // Runs whether or not the package list was null; the nested callbacks reset
                    // the same state again when they fire.
                    hideLoadingViews();
                    mIsLoading = false;

            }
        },new Callback<Exception>() {
            @Override
            public void execute(Exception value) {
                hideLoadingViews();
                mIsLoading = false;
                showEmptyViewIfNecessary();
            }
        });
        }
    }

    @Override
    protected ListAdapter getAdapter() {
        return mChannelAdapter;
    }

    @Override
    protected void clearAdapter() {
        mChannelAdapter.clear();
    }

    /**
     * Channel listings ignore category filters, so this does nothing.
     */
    @Override
    protected void fetchFilteredContent(MediaCategory category, String title) {
        // Not applicable
    }

    @Override
    protected FilterService.ContentType getContentType() {
        return FilterService.ContentType.OTHER;
    }

    /**
     * Shared by every grid item; the position is mapped to an adapter item only inside the sign-in
     * callback.
     */
    private AdapterView.OnItemClickListener mOnMovieItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {

            // The opening of the channel is handed to SigninDialog as a Runnable, with "live" as
            // the context string.
            SigninDialog.runIfLoggedInWithLoginDialogIfNeeded(getActivity(), getChildFragmentManager(), "live", new Runnable() {
                @Override
                public void run() {
                    int actualPosition = position;

                    // Skip grid header views when resolving the adapter position
                    if (parent instanceof HeaderFooterGridView) {
                        // Grid positions count header views first: with one header, a tap at
                        // position 3 maps to adapter item 2.
                        actualPosition = position - ((HeaderFooterGridView) parent).getHeaderViewCount();
                    }

                    // Opens the channel by its external id and passes the category name along,
                    // which may be null.
                    MainActivity.startNewChannelInstance(getActivity(), mChannelAdapter.getItem(actualPosition).getExternalChannelId(),mCategoryname);
                }
            });
        }
    };
}
