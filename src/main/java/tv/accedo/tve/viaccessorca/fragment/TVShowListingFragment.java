/*
 * Shows TV shows in a paged grid on top of AbstractListingFragment, which provides the loading
 * flag, request paging metadata, total-count tracking and empty and loading views. The arguments
 * pick the source: a category id, or a recommendations category id. fetchContent tries the
 * category id first. Recommendation and filtered results arrive as assets and are converted to
 * Season objects before being appended to the ShowAdapter. Clicking a grid cell removes any header
 * offset and opens that show's details. Screens and item views are reported to the analytics
 * tracker as custom dimensions.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.ShowDetailsActivity;
import tv.accedo.tve.viaccessorca.adapter.ShowAdapter;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.FilterService;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridView;

/**
 * Supplies the base listing fragment with its adapter, fetch routines and series content type.
 */
public class TVShowListingFragment extends AbstractListingFragment {
    private static final String CATEGORY_ID = "categoryId";
    /**
     * Argument key for the display name; the value is sent as analytics dimension 12.
     */
    private static final String ITEM_ID = "categoryname";
    private static final String RECOMMENDATIONS_CATEGORY_ID = "recommendationsCategoryId";

    private ShowAdapter mTVShowAdapter;

    private String mItemID;
    private static final int TVSHOW_LISTING_DEFAULT_COLUMNS = 4;
    /**
     * Fallback column count used when the num_columns_movies resource is missing.
     */
    private static final int MOVIE_LISTING_DEFAULT_COLUMNS = 5;
    /**
     * Page size passed to the base class and used to build each request's paging metadata.
     */
    private static final int MOVIE_LISTING_DEFAULT_PAGE_SIZE = 35;
    private String mRecommendationsCategoryId;

    /**
     * Create a new instance of the TVShowListingFragment
     *
     * @param itemID - Category name
     * @param categoryId - Category ID
     *
     * @return instance of TVShowListingFragment
     */
    public static TVShowListingFragment createInstance(String itemID, String categoryId) {
        Bundle args = new Bundle();
        args.putCharSequence(CATEGORY_ID, categoryId);
        args.putCharSequence(ITEM_ID, itemID);

        TVShowListingFragment tvShowListingFragment = new TVShowListingFragment();
        tvShowListingFragment.setArguments(args);

        return tvShowListingFragment;
    }

    /**
     * Create a new instance of the TVShowListingFragment tab
     *
     * @param recommendationsCategoryId - Recommendation catogory Id
     *
     * @return instance of TVShowListingFragment
     */
    public static TVShowListingFragment createRecommendationsInstance(String recommendationsCategoryId) {
        Bundle args = new Bundle();
        args.putCharSequence(RECOMMENDATIONS_CATEGORY_ID, recommendationsCategoryId);
        // No CATEGORY_ID is set here, so fetchContent skips the category branch and takes the
        // recommendations branch; the name "All" is what analytics reports.
        args.putCharSequence(ITEM_ID, "All");
        TVShowListingFragment tvShowListingFragment = new TVShowListingFragment();
        tvShowListingFragment.setArguments(args);
        return tvShowListingFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either id may be null depending on which factory built the fragment.
        mCategoryId = getArguments().getString(CATEGORY_ID);
        mItemID = getArguments().getString(ITEM_ID);

        mRecommendationsCategoryId = getArguments().getString(RECOMMENDATIONS_CATEGORY_ID);

        try {
            // The column count comes from resources when present; a NotFoundException falls back
            // to 5 columns.
            setColumns(getResources().getInteger(R.integer.num_columns_movies));
        } catch (Resources.NotFoundException e) {
            setColumns(MOVIE_LISTING_DEFAULT_COLUMNS);

        }
        setPageSize(MOVIE_LISTING_DEFAULT_PAGE_SIZE);

        // The adapter is created here, before any view is built, and later pages are appended to
        // it.
        mTVShowAdapter = new ShowAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // mGrid is read only after super.onCreateView returns.
        mGrid.setOnItemClickListener(mOnTVShowItemClickListener);
        // Indexes and values pair up by position: dimension 1 gets "TVOD" and dimension 12 gets
        // the item name.
        int[] correctCustomDimensionIndexes = new int[]{1, 12};

        String[] correctCustomDimensionValues = new String[]{"TVOD", mItemID};
        GoogleAnalyticsTracker.getInstance().
                trackScreensAndDimensions(getActivity(), "tvshow", correctCustomDimensionIndexes, correctCustomDimensionValues);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The ids are read again from the arguments before the base class builds the menu.
        mCategoryId = getArguments().getString(CATEGORY_ID);
        mRecommendationsCategoryId = getArguments().getString(RECOMMENDATIONS_CATEGORY_ID);
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Reports one item: dimension 1 gets "TVOD", 11 the external id, 2 the title and 12 the
     * current navigation category title. The position indexes the adapter directly, with no header
     * offset applied.
     */
    public void sendAnalytics(Context context, int position) {

        int[] correctCustomDimensionIndexes = new int[]{1, 11, 2, 12};
        mTVShowAdapter.getItem(position).getExternalId();

        String[] correctCustomDimensionValues = new String[]{"TVOD", mTVShowAdapter.getItem(position).getExternalId(),
                mTVShowAdapter.getItem(position).getTitle(), NavigationFragment.getcategoryTitle()};

        GoogleAnalyticsTracker.getInstance().
                trackScreensAndDimensions(context, "tvshow", correctCustomDimensionIndexes, correctCustomDimensionValues);
    }

    @Override
    protected void fetchContent() {
        // The loading flag is raised before the request and lowered in every callback below.
        mIsLoading = true;
        showLoadingViews();

        final RequestMetadata requestMetadata = getRequestMetadata();

        if (mCategoryId != null) {
            // Fetch TV shows from category

            getVodManager().getTVShowsByCategoryId(getActivity(), mCategoryId, requestMetadata, new Callback<PaginatedList<Season>>() {
                @Override
                public void execute(PaginatedList<Season> t) {
                    // A non-null page updates the total count and is appended to the adapter; null
                    // shows the empty view.
                    if (t != null) {
                        setTotalItems(t.getTotalCount());
                        mTVShowAdapter.addTVShows(t);
                    } else {
                        //Adding UI logic for empty view
                        showEmptyViewIfNecessary();
                    }

                    hideLoadingViews();
                    mIsLoading = false;
                }
            }, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError error) {
                    hideLoadingViews();
                    mIsLoading = false;
                    //Adding UI logic for empty view
                    showEmptyViewIfNecessary();
                }
            });
        } else if (mRecommendationsCategoryId != null) {
            // Fetch TV show from mRecommendationsCategoryId

            getVodManager().getRecommendationsByCategoryId(getActivity(), mRecommendationsCategoryId, requestMetadata, new Callback<PaginatedList<Asset>>() {
                @Override
                public void execute(PaginatedList<Asset> t) {
                    if (t != null) {

                        //Converting Orca models to blocks mdoels
                        PaginatedList<Season> categories = new PaginatedList<Season>(requestMetadata.pageSize, requestMetadata.pageNumber, t.getTotalCount());
                        for (Asset category : t) {
                            categories.add(Season.populateSeason((OrcaAsset) category));
                        }
                        setTotalItems(t.getTotalCount());
                        // The total is set from the raw list's count before the converted page is
                        // appended.
                        mTVShowAdapter.addTVShows(categories);
                    } else {
                        showEmptyViewIfNecessary();
                    }

                    hideLoadingViews();
                    mIsLoading = false;
                }
            }, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError error) {
                    hideLoadingViews();
                    mIsLoading = false;
                    //Adding UI logic for empty view
                    showEmptyViewIfNecessary();
                }
            });
        }
    }

    @Override
    protected void fetchFilteredContent(MediaCategory mediaCategory, String filterId) {
        // Filtered results replace nothing here; they are appended to the adapter like normal
        // pages.
        mIsLoading = true;

        showLoadingViews();

        final RequestMetadata requestMetadata = getRequestMetadata();

        // The filter query is for series in the given category's external id, using the SVOD type
        // and the chosen filter id.
        filterService.fetchMoviesWithFilter(getActivity(), requestMetadata,
                FilterService.ContentType.SERIES, mediaCategory.getExternalId(), FilterService.VodType.SVOD, filterId,
                new Callback<PaginatedList<OrcaAsset>>() {
                    @Override
                    public void execute(PaginatedList<OrcaAsset> assets) {
                        // Loading state is cleared before the result is checked, so it is reset
                        // whether or not anything came back.
                        hideLoadingViews();
                        mIsLoading = false;
                        // Unlike fetchContent, an empty non-null list is treated like null and
                        // shows the empty view.
                        if (assets != null && !assets.isEmpty()) {
                            //Converting Orca model to block model
                            PaginatedList<Season> categories = new PaginatedList<Season>(requestMetadata.pageSize, requestMetadata.pageNumber, assets.getTotalCount());
                            for (Asset category : assets) {
                                categories.add(Season.populateSeason((OrcaAsset) category));
                            }
                            setTotalItems(assets.getTotalCount());
                            mTVShowAdapter.addTVShows(categories);
                        } else {
                            showEmptyViewIfNecessary();
                        }
                    }
                });
    }

    private AdapterView.OnItemClickListener mOnTVShowItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Grid positions include header cells; with one header, grid position 3 maps to
            // adapter item 2.
            int dataPosition = position;

            if (parent instanceof HeaderFooterGridView) {
                dataPosition -= ((HeaderFooterGridView) parent).getHeaderViewCount();
            }

            Season tvShow = mTVShowAdapter.getItem(dataPosition);

            ShowDetailsActivity.startNewShowDetailsActivity(getActivity(), tvShow);
        }
    };

    @Override
    protected ListAdapter getAdapter() {
        // The base class binds this adapter to the grid.
        return mTVShowAdapter;
    }


    @Override
    protected void clearAdapter() {
        // Called by the base class to drop loaded shows, for example before a new query.
        mTVShowAdapter.clear();
    }

    @Override
    protected FilterService.ContentType getContentType() {
        // Tells the base class these listings are series, matching the type used in the filter
        // query.
        return FilterService.ContentType.SERIES;
    }


}
