/*
 * Lists movie assets in a paginated grid for one of two sources: a category id with a display
 * name, or a recommendations id, both supplied as fragment arguments by the two factory methods.
 * fetchContent loads pages by category through the VOD manager, or by recommendations through
 * HomePanelService, and appends each page to a single MovieAdapter. fetchFilteredContent replaces
 * the adapter contents with a filtered result. After category pages load, createGenreFilter
 * collects the distinct translated genre names of the loaded assets into a spinner that filters
 * the adapter locally. Item clicks send analytics and open the movie details screen using the
 * asset's externalId metadata.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.inject.Inject;

import hu.sydator.commons.logging.L;

import java.util.Collections;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.adapter.MovieAdapter;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.FilterService;
import tv.accedo.tve.viaccessorca.service.HomePanelService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.AssetUtils;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridView;

/**
 * <p>Class representing a movie listing with genre filtering</p>
 * 
 * <p>This has parameters categoryId and categoryname, or a recommendations category id</p>
 * 
 * <p>Refer {@link AbstractListingFragment} for common methods</p>
 */
public class MovieListingFragment extends AbstractListingFragment {
    /**
     * Argument keys written by the factory methods and read in onCreate and onCreateOptionsMenu.
     */
    private static final String CATEGORY_ID = "categoryId";
    private static final String CATEGORY_NAME = "categornyname";
    private static final String RECOMMENDATIONS_CATEGORY_ID = "recommendationsCategoryId";
    /**
     * Page size applied in onCreate; the column count falls back to 5 only when the resource is
     * missing.
     */
    private static final int MOVIE_LISTING_DEFAULT_PAGE_SIZE = 35;
    private static final int MOVIE_LISTING_DEFAULT_COLUMNS = 5;

    @Inject
    private HomePanelService homePanelService;

    /**
     * Used by fetchFilteredContent. fetchContent instead obtains its metadata from
     * getRequestMetadata().
     */
    private RequestMetadata requestMetadata;
    private MovieAdapter mMovieAdapter;
    /**
     * The category display name, sent as an analytics value in onCreateView.
     */
    String category;
    private String mRecommendationsCategoryId;

    private AdapterView.OnItemClickListener mOnMovieItemClickListener =
            new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> aParent, final View aView,
                final int aPosition, final long aItemId) {
            // The grid's position includes header rows, so they are subtracted to get the adapter
            // index. For example, position 7 with 2 headers gives item 5.
            int position = aPosition;
            if (aParent instanceof HeaderFooterGridView) {
                position -= ((HeaderFooterGridView) aParent).getHeaderViewCount();
            }
            // Any failure in analytics or in opening the details screen, such as a missing item or
            // metadata, is logged and the click is dropped.
            try {

                sendAnalytics(getActivity(), position);
                MovieDetailsActivity.startIntent(getActivity(),
                        mMovieAdapter.getItem(position).getMetadata().get("externalId"));
            } catch (Exception e) {
                L.e(e);
            }
        }
    };

    /**
     * Creates a new instance using a category id.
     * 
     * @param aCategoryId category id related to the new instance.
     * @param aCategoryName category name related to the new instance.
     * @return A new instance using a given category id.
     */
    public static MovieListingFragment createInstance(final String aCategoryId,
            final String aCategoryName) {
        // Only the category pair is set, so fetchContent takes the category path.
        Bundle bundle = new Bundle();
        bundle.putCharSequence(CATEGORY_ID, aCategoryId);
        bundle.putCharSequence(CATEGORY_NAME, aCategoryName);

        MovieListingFragment fragment = new MovieListingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Creates a new instance listing movie recommendations.
     * 
     * @param aAssetId recommendations category id related to the new instance.
     * @return A new instance containing movie recommendations.
     */
    public static MovieListingFragment createRecommendationsInstance(final String aAssetId) {
        // Only the recommendations id is set. The category id stays null, so fetchContent takes
        // the recommendations path.
        Bundle bundle = new Bundle();
        bundle.putCharSequence(RECOMMENDATIONS_CATEGORY_ID, aAssetId);

        MovieListingFragment fragment = new MovieListingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Exactly one of the two sources is expected to be present. Missing keys read as null.
        mCategoryId = getArguments().getString(CATEGORY_ID);
        category = getArguments().getString(CATEGORY_NAME);

        requestMetadata = new RequestMetadata();
        mRecommendationsCategoryId = getArguments().getString(RECOMMENDATIONS_CATEGORY_ID);
        try {
            setColumns(getResources().getInteger(R.integer.num_columns_movies));
        } catch (Resources.NotFoundException ex) {
            setColumns(MOVIE_LISTING_DEFAULT_COLUMNS);
        }
        setPageSize(MOVIE_LISTING_DEFAULT_PAGE_SIZE);

        // The adapter is created once per fragment instance, before any view exists, and is filled
        // by the fetch callbacks.
        mMovieAdapter = new MovieAdapter(getActivity(), true, false);
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer,
            final Bundle aSavedInstanceState) {
        View view = super.onCreateView(aInflater, aContainer, aSavedInstanceState);

        mGrid.setOnItemClickListener(mOnMovieItemClickListener);

        // Dimension indices pair positionally with the values array: index 1 gets "SVOD" and index
        // 12 gets the category name.
        int[] dimension = new int[] {
                1,
                12
        };
        String[] values = new String[] {
                "SVOD", category
        };
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(), "movie",
                dimension, values);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu aMenu, final MenuInflater aInflater) {
        // The ids are read again from the arguments before the superclass builds the menu.
        mCategoryId = getArguments().getString(CATEGORY_ID);
        mRecommendationsCategoryId = getArguments().getString(RECOMMENDATIONS_CATEGORY_ID);
        super.onCreateOptionsMenu(aMenu, aInflater);

        // Genre list only used on Tablet
        if (DeviceIdentifier.isTabletType() && isGenreFilteringUsed()) {
            // The genre spinner is built here on tablets only. It is also rebuilt after each
            // category page is loaded.
            createGenreFilter();
        }
    }

    @Override
    protected void fetchContent() {
        // The loading flag and loading views are reset in every callback below, on both success
        // and failure.
        mIsLoading = true;
        showLoadingViews();
        RequestMetadata requestMetadata = getRequestMetadata();

        // When both ids are present the category path takes precedence; when neither is present
        // nothing is fetched.
        if (mCategoryId != null) {
            getVodManager().getMoviesByCategoryId(getActivity(), mCategoryId, requestMetadata,
                    new Callback<PaginatedList<Asset>>() {
                        @Override
                        public void execute(final PaginatedList<Asset> aResult) {
                            if (aResult != null) {
                                // The total count from the result is stored, and the page is
                                // appended to the assets already in the adapter.
                                setTotalItems(aResult.getTotalCount());
                                mMovieAdapter.addAssets(aResult);

                                // The genre list is rebuilt after each page, so it covers every
                                // page loaded so far.
                                if (isGenreFilteringUsed()) {
                                    createGenreFilter();
                                }
                            } else {
                                showEmptyViewIfNecessary();
                            }

                            hideLoadingViews();
                            mIsLoading = false;
                        }
                    }, new Callback<AbstractTVEError>() {
                        // On error the adapter is left as it is, and the empty view appears only
                        // if nothing was loaded.
                        @Override
                        public void execute(final AbstractTVEError aResult) {
                            hideLoadingViews();
                            mIsLoading = false;
                            showEmptyViewIfNecessary();
                        }
                    });
        } else if (mRecommendationsCategoryId != null) {
            // No error callback is passed on this path, and the total item count is never set from
            // the result.
            homePanelService.fetchPanel(getActivity(), mRecommendationsCategoryId, requestMetadata,
                    new Callback<List<OrcaAsset>>() {
                        @Override
                        public void execute(final List<OrcaAsset> result) {
                            if (result != null) {
                                // The assets are wrapped in a PaginatedList so the adapter can
                                // accept them. The third argument is page size times page number;
                                // for example, page size 35 and page number 2 give 70.
                                PaginatedList orcaAssets =
                                        new PaginatedList(requestMetadata.pageSize,
                                                requestMetadata.pageNumber,
                                                requestMetadata.pageSize * requestMetadata.pageNumber);
                                orcaAssets.addAll(result);
                                mMovieAdapter.addAssets(orcaAssets);

                            } else {
                                showEmptyViewIfNecessary();
                            }
                            hideLoadingViews();
                            mIsLoading = false;
                        }
                    });
        }

    }

    /**
     * Index 1 gets "SVOD", index 11 the item's externalId, and index 2 the item's title. The
     * position must already be corrected for header rows.
     */
    public void sendAnalytics(Context context, int position) {
        int[] dimension = new int[] {
                1,
                11,
                2
        };
        String values[] = new String[] {
                "SVOD",
                mMovieAdapter.getItem(position).getMetadata().get("externalId"),
                mMovieAdapter.getItem(position).getTitle()
        };

        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(context, "movie", dimension,
                values);
    }

    @Override
    protected void fetchFilteredContent(final MediaCategory aCategory, final String aFilterType) {
        mIsLoading = true;
        showLoadingViews();

        // Uses the requestMetadata field created in onCreate, not the one from
        // getRequestMetadata().
        getVodManager().getFilteredMoviesByCategoryId(getActivity(), mCategoryId, requestMetadata,
                aFilterType, filterService, aCategory, new Callback<PaginatedList<Asset>>() {
                    @Override
                    public void execute(final PaginatedList<Asset> aResult) {
                        // An empty or null result leaves the current adapter contents in place and
                        // only shows the empty view if needed.
                        if (aResult != null && !aResult.isEmpty()) {
                            setTotalItems(aResult.getTotalCount());
                            // Unlike fetchContent, the filtered result replaces the adapter
                            // contents instead of being appended.
                            mMovieAdapter.setAssets(aResult);
                        } else {
                            showEmptyViewIfNecessary();
                        }
                        hideLoadingViews();
                        mIsLoading = false;
                    }
                });
    }

    @Override
    protected ListAdapter getAdapter() {
        return mMovieAdapter;
    }

    @Override
    protected void clearAdapter() {
        mMovieAdapter.clear();
    }

    @Override
    protected FilterService.ContentType getContentType() {
        return FilterService.ContentType.MOVIES;
    }

    @Override
    protected void createGenreFilter() {
        // On tablets the spinner may not exist yet. In that case nothing is built, and a later
        // page load or menu creation retries.
        if (mMovieAdapter == null
                || (DeviceIdentifier.isTabletType() && mSpinnerItemTablet == null)) {
            return;
        }

        // The list is rebuilt from scratch from every asset currently in the adapter.
        mGenreList.clear();

        for (int i = 0; i < mMovieAdapter.getCount(); i++) {
            Asset asset = mMovieAdapter.getItem(i);
            if (asset == null || asset.getCategories() == null) {
                continue;
            }

            ApplicationPreferences applicationPreferences = new ApplicationPreferences();
            for (MediaCategory mc : asset.getCategories()) {
                // Assets whose category has no name are skipped.
                String name = AssetUtils.getCategorieName(applicationPreferences, mc);

                if (TextUtils.isEmpty(name)) {
                    continue;
                }
                name = ConfigurationsManager.getInstance(VIAccessOrca.getContext())
                        .getTranslation(name);

                // Duplicates are checked after translation, so two categories that translate to
                // the same name appear once.
                if (!mGenreList.contains(name)) {
                    mGenreList.add(name);
                }
            }
        }

        // When no asset has a named category, no filter is shown.
        if (mGenreList.isEmpty()) {
            return;
        }

        // The list is sorted first and the "all" entry is inserted afterwards at index 0, so it
        // stays first whatever its text.
        Collections.sort(mGenreList);

        mGenreList
                .add(0, ConfigurationsManager.getInstance(VIAccessOrca.getContext())
                        .getTranslation(R.string.filter_all));
        showFilter(mGenreList, new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> aParent, final View aView,
                    final int aPosition, long aId) {
                if (mMovieAdapter != null) {
                    // Spinner positions map directly onto mGenreList, so position 0 passes the
                    // translated "all" entry to the adapter.
                    mMovieAdapter.filterByGenre(mGenreList.get(aPosition));
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> aParent) {
            }
        });
    }
}
