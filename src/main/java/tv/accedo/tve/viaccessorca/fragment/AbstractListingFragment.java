/*
 * Shared base for paged grid listings of media categories: it inflates the grid, progress,
 * empty-text and banner views, and leaves loading and the adapter to subclasses through abstract
 * hooks. Scrolling near the end of the grid raises the page number and asks the subclass for the
 * next page until the adapter holds as many items as setTotalItems reported. When the category
 * carries an SVOD filter list, a spinner (an options-menu action view on tablets, an inline view
 * on phones) is shown. Choosing a spinner entry resets paging, clears the adapter and loads either
 * unfiltered or filtered content, plus a matching provider banner and, on tablets, a background
 * image.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.blocks.android.util.TranslationHelper;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.InitializationManager;
import tv.accedo.tve.viaccessorca.service.FilterService;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.Tools;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridView;

public abstract class AbstractListingFragment extends RoboFragment {

	/**
	 * Shown by showLoadingViews only while the adapter is empty, so later pages load without a
	 * centered spinner.
	 */
	protected ProgressBar mProgressBar;
	protected TextView mTextViewEmpty;

	protected Spinner mSpinnerTablet;
	protected MenuItem mSpinnerItemTablet;
    protected TextView mSpinnerLabelTablet;

	protected Spinner mSpinnerPhone;
    protected View mSpinnerContainerPhone;

	protected View mView;
	protected ImageView mImageViewBackground;
	protected ImageView mBannerImageView;

	/**
	 * The current category ID.
	 */
	protected String mCategoryId;

    protected HeaderFooterGridView mGrid;

	private int mNumColumns;

    /**
     * Subclasses set this while a request is in flight; while it is true the scroll listener
     * requests no further pages.
     */
    protected boolean mIsLoading = false;

    /**
     * Total item count reported by the subclass through setTotalItems; paging stops once the
     * adapter count reaches it, and it is reset to 0 on every filter change.
     */
    private int mTotalNumberOfItems;

	private VODManager mVodManager;

	protected VODManager getVodManager() {
		return mVodManager;
	}

	@Inject
    protected FilterService filterService;
	
	/**
	 * Zero-based page index passed to RequestMetadata; it is incremented before each follow-up
	 * fetch and reset to 0 when the filter changes.
	 */
	private int mPageNumber = 0;

    private final AbsListView.OnScrollListener mListingScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //not used
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Genre-filtered listings are not paged here, so scrolling never triggers more
            // requests for them.
            if (isGenreFilteringUsed()) {
                return;
            }

            if (!mIsLoading) {
                // Fires when the last visible row is within half a screen of the end. For example,
                // with 10 visible, 40 total and first visible 26: 36 > 40 - 5, so the next page is
                // requested.
                if (firstVisibleItem + visibleItemCount > totalItemCount - visibleItemCount / 2) {
                    if (getAdapter().getCount() < mTotalNumberOfItems) {
                        mPageNumber++;
                        // Both are set only while a non-first spinner entry is selected, so the
                        // follow-up page keeps the active filter.
                        if (mMediaCategory != null && mFilter != null) {
                            fetchFilteredContent(mMediaCategory, mFilter);
                        } else {
                            fetchContent();
                        }

                    }
                }

            }
        }
    };
	
	/**
	 * Category and filter title of the current spinner selection; both are null for the first
	 * entry.
	 */
	private MediaCategory mMediaCategory;
	private String mFilter;
	private int mPageSize = 20;
    protected List<String> mGenreList = new ArrayList<>();

	@Override
	public void onResume() {
		super.onResume();
		// Content is fetched only when nothing is loaded yet, so returning to a filled listing
		// keeps its data and scroll state.
		if(getAdapter().isEmpty()){
			fetchContent();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVodManager = new VODManager(getActivity());
        // Only tablets get an options menu, so onCreateOptionsMenu, which builds the tablet
        // spinner and calls initFilters, runs only there.
        if (DeviceIdentifier.isTabletType()) {
            setHasOptionsMenu(true);
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.frag_listing, container, false);
		mTextViewEmpty = (TextView) mView.findViewById(R.id.text_empty_listing);
		mTextViewEmpty.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_empty_listing_category));

		mProgressBar = (ProgressBar) mView.findViewById(R.id.listing_movie_progress_indicator);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_banner, null);
        mBannerImageView = (ImageView) headerView.findViewById(R.id.imageViewBanner);
		mImageViewBackground = (ImageView) mView.findViewById(R.id.imageViewBackground);
        if (DeviceIdentifier.isTabletType()) {
            mImageViewBackground.setImageResource(R.color.black);
        }

		mGrid = (HeaderFooterGridView) mView.findViewById(R.id.grid_listing);
		// mNumColumns is read only here, so setColumns has an effect only if it is called before
		// the view is created.
		mGrid.setNumColumns(mNumColumns);
	    // The banner sits in a grid header, so it scrolls with the items and is hidden until a
	    // filter with a banner URL is chosen.
	    mGrid.addHeaderView(headerView);
		mGrid.setAdapter(getAdapter());
		mGrid.setOnScrollListener(mListingScrollListener);

        mSpinnerPhone = (Spinner) mView.findViewById(R.id.spinner_sort);
        mSpinnerContainerPhone = mView.findViewById(R.id.sort_container);
        // The sort container starts hidden; showFilter makes it visible only when the category has
        // SVOD filters.
        if (mSpinnerContainerPhone != null) {
            mSpinnerContainerPhone.setVisibility(View.GONE);
        }

        // Phones build filters here because their spinner lives in the fragment layout, while
        // tablets wait until the menu item holding their spinner exists.
        if (!DeviceIdentifier.isTabletType()) {
            initFilters();
            Log.d("TRACE", "ONCREATEVIEW");
        }

		return mView;
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (DeviceIdentifier.isTabletType()) {
            ConfigurationsManager config = ConfigurationsManager.getInstance(getActivity());
            inflater.inflate(R.menu.menu_sorting, menu);
            mSpinnerItemTablet = menu.findItem(R.id.spinner_sorting);
            mSpinnerItemTablet.setTitle(config.getTranslation(R.string.text_sort_label));

            mSpinnerItemTablet.setActionView(R.layout.view_spinner_sorting);
            if(mSpinnerItemTablet!=null){
                mSpinnerTablet = ((Spinner) mSpinnerItemTablet.getActionView()
                        .findViewById(R.id.spinner_sort));
                mSpinnerLabelTablet = ((TextView) mSpinnerItemTablet.getActionView()
                        .findViewById(R.id.spinner_label));
                // The tablet spinner label is blanked because the menu item title already carries
                // the translated sort label.
                mSpinnerLabelTablet.setText("");
            }
            // The menu item stays hidden until showFilter finds filters to display.
            mSpinnerItemTablet.setVisible(false);

            initFilters();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Loads a provider-specific background by looking up the providers root category and matching
     * a child whose title equals the filter and whose type is "Provider". A null filter, a missing
     * match, a missing "background" resource or an error each fall back to solid black.
     */
    protected void loadBackgroundForFilter(final String filter) {
        final ConfigurationsManager config = ConfigurationsManager.getInstance(getActivity());
        // Half the view size is captured before the asynchronous request, because the callback may
        // run after layout changes.
        final int width = mImageViewBackground.getWidth() / 2;
        final int height = mImageViewBackground.getHeight() / 2;
        getVodManager().getCategoryById(getActivity(), config.getProvidersRootCategory(), new Callback<MediaCategory>() {
            @Override
            public void execute(MediaCategory result) {
                if (result == null) {
                    ImageLoader.load(getActivity(), R.color.black, mImageViewBackground, width, height);
                    return;
                }
                int i;
                List<MediaCategory> list = result.getCategories();
                for (i = 0; i < list.size(); i++) {
                    if (list.get(i).getTitle().equals(filter) && "Provider".equals(list.get(i).getType())) break;
                }
                // The loop leaves i equal to the list size when no child matched.
                if (!(i < list.size())) {
                    ImageLoader.load(getActivity(), R.color.black, mImageViewBackground, width, height);
                    return;
                }
                Resource resource = ModelUtils.getResource(list.get(i).getImages(), "background");
                if (resource == null || resource.getUrl() == null) {
                    ImageLoader.load(getActivity(), R.color.black, mImageViewBackground, width, height);
                    return;
                }
                // Spaces are replaced with %20 so the URL stays valid. The image goes both into
                // the background view and, through the bitmap callback, onto the root view's
                // background.
                ImageLoader.load(getActivity(), resource.getUrl().replace(" ", "%20"), mImageViewBackground, R.color.black, Constants.assetType.BACKGROUND);

                ImageLoader.load(getActivity(), resource.getUrl().replace(" ", "%20"), new Callback<Bitmap>() {
                    @Override
                    public void execute(Bitmap value) {
                        // The view's resources, as the fragment may be gone by the time the image arrives.
                        BitmapDrawable drawable = new BitmapDrawable(mView.getResources(), value);
                        Tools.setBackgroundDrawable(mView, drawable);
                    }
                });

            }
        }, new Callback<AbstractTVEError>() {
            @Override
            public void execute(AbstractTVEError param) {
                ImageLoader.load(getActivity(), R.color.black, mImageViewBackground, width, height);
            }
        });
    }

    /**
     * Shows the banner of the provider child whose title matches the selected filter and whose
     * type is "Provider". If no child matches, the banner keeps its current state, which the
     * spinner listener has already set to hidden.
     */
    protected void showBannerForMediaCategory(final String category) {
        final ConfigurationsManager config = ConfigurationsManager.getInstance(getActivity());
        getVodManager().getCategoryById(getActivity(), config.getProvidersRootCategory(), new Callback<MediaCategory>() {
            @Override
            public void execute(MediaCategory result) {
                if (result == null) {
                    mBannerImageView.setVisibility(View.GONE);
                    return;
                }

                for (MediaCategory subCat : result.getCategories()) {
                    if (subCat.getTitle().equals(category)
                            && "Provider".equals(subCat.getType())) {

                        String bannerUrl = subCat.getBannerImageUrl();
                        if (TextUtils.isEmpty(bannerUrl)) {
                            mBannerImageView.setVisibility(View.GONE);
                            return;
                        }

                        bannerUrl = Tools.encodeUrl(bannerUrl);
                        ImageLoader.load(getActivity(),
                                bannerUrl, mBannerImageView);
                        mBannerImageView.setVisibility(View.VISIBLE);

                        // The adapter is notified so the grid re-lays out its header now that the
                        // banner's visibility changed.
                        if (getAdapter() != null && getAdapter() instanceof BaseAdapter) {
                            ((BaseAdapter) getAdapter()).notifyDataSetChanged();
                        }
                    }
                }

            }
        }, new Callback<AbstractTVEError>() {
            @Override
            public void execute(AbstractTVEError value) {
                mBannerImageView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Builds the SVOD filter spinner for mCategoryId, whose filter list is a semicolon-separated
     * string: for example, "All;HBO" becomes two entries. Nothing is shown when the id is null,
     * and the spinner is hidden when the category is not found. Movie listings get an extra "Pay
     * Per View" entry at the end.
     */
    protected void initFilters() {
        if (mCategoryId == null) {
            return;
        }

        final MediaCategory category = InitializationManager.getInstance().getCategory(mCategoryId);
        if (category == null) {
            if (mSpinnerItemTablet != null) {
                mSpinnerItemTablet.setVisible(false);
            }
            if (mSpinnerContainerPhone != null) {
                mSpinnerContainerPhone.setVisibility(View.GONE);
            }
            return;
        }
        if (!isSvodFilterAvailable(category)) {
            return;
        }
        String filters = category.getSvodFilters();

        final List<String> list = new ArrayList<String>();
        Collections.addAll(list, filters.split(";"));
        if (FilterService.ContentType.MOVIES.equals(getContentType())) {
            list.add("Pay Per View");
        }

        TranslationHelper.translateFilters(getActivity(), list);

        AdapterView.OnItemSelectedListener selectionListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Every selection discards loaded items and paging state before the new request,
                // so pages from different filters never mix.
                clearAdapter();
                mBannerImageView.setVisibility(View.GONE);
                mPageNumber = 0;
                mTotalNumberOfItems = 0;

                // The first entry means no filter: plain content is loaded and the tablet
                // background is reset to black.
                if (position == 0) {
                    mFilter = null;
                    mMediaCategory = null;
                    if (DeviceIdentifier.isTabletType()) {
                        loadBackgroundForFilter(null);
                    }
                    fetchContent();
                    Log.d("TRACE", "SPINNERITEMCLICK");
                } else {
                    // The entry's text is the filter value passed to the banner, the background
                    // and the filtered fetch.
                    mFilter = list.get(position);
                    mMediaCategory = category;
                    if (DeviceIdentifier.isTabletType()) {
                        loadBackgroundForFilter(mFilter);
                    }
                    showBannerForMediaCategory(mFilter);
                    fetchFilteredContent(category, mFilter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        showFilter(list, selectionListener);
	}

    private boolean isSvodFilterAvailable(MediaCategory cat) {
		if (cat == null) {
			return false;
		}
        String svodFilters = cat.getSvodFilters();
		// A null filter string or the value "off" in any letter case means SVOD filtering is
		// disabled.
		return (svodFilters != null && !"off".equalsIgnoreCase(svodFilters));
	}

	protected void showFilter(List<String> filters,
                              AdapterView.OnItemSelectedListener selectionListener) {
        Spinner spinner;
        if (DeviceIdentifier.isTabletType()) {
            // On tablets the menu item may not exist yet if the options menu has not been created,
            // and then nothing is shown.
            if (mSpinnerItemTablet == null) {
                return;
            }
            mSpinnerItemTablet.setVisible(true);
            spinner = mSpinnerTablet;
        } else {
            spinner = mSpinnerPhone;
            mSpinnerContainerPhone.setVisibility(View.VISIBLE);
        }
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, filters);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(filterAdapter);

        // Selection and listener are applied later on the UI thread, after the new adapter has
        // been installed.
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(0);
                spinner.setOnItemSelectedListener(selectionListener);
            }
        });
	}

	/** called before a fetch request to display the correct illustration to the user */
	protected void showLoadingViews(){
		mProgressBar.post(new Runnable() {
			@Override
			public void run() {
				mTextViewEmpty.setVisibility(View.GONE);
				if (getAdapter().isEmpty()) {
					mProgressBar.setVisibility(View.VISIBLE);
				}

                // When the banner is visible, the progress bar is shifted down by the banner
                // offset so it stays centered in the area below the banner.
                float translationY = mBannerImageView.getVisibility() == View.VISIBLE ? calculateBannerTranslationY() : 0;
                mProgressBar.setTranslationY(translationY);
			}
		});
	}

	protected void hideLoadingViews() {
		mProgressBar.setVisibility(View.GONE);
		mTextViewEmpty.setVisibility(View.GONE);
	}

	protected void showEmptyViewIfNecessary() {
		mTextViewEmpty.post(new Runnable() {
			@Override
			public void run() {
				if (getAdapter().isEmpty()) {
					mTextViewEmpty.setVisibility(View.VISIBLE);
				} else {
					mTextViewEmpty.setVisibility(View.GONE);
				}

                float translationY = mBannerImageView.getVisibility() == View.VISIBLE ? calculateBannerTranslationY() : 0;
                mTextViewEmpty.setTranslationY(translationY);
			}
		});

	}

    /**
     * Some of the UI components move when the banner is present. This method will recalculate the translation
     * value for the animation movement
     * @return the Y axis translation
     */
    public int calculateBannerTranslationY() {
        // Measured heights are used, so the result is meaningful only after layout. For example, a
        // grid of 1000 and a banner of 200 give topDifference 300, bottomDifference 400 and a
        // translation of 100, about half the banner height.
        int gridHeight = mGrid.getMeasuredHeight();
        int bannerHeight = mBannerImageView.getMeasuredHeight();

        int topDifference = gridHeight/2 - bannerHeight;
        int bottomDifference = (gridHeight - bannerHeight)/2;
        return bottomDifference - topDifference;
    }

	protected abstract ListAdapter getAdapter();
	protected abstract void fetchContent();

	protected abstract void fetchFilteredContent(MediaCategory category, String filter);
	protected abstract void clearAdapter();

	protected abstract FilterService.ContentType getContentType();

	protected RequestMetadata getRequestMetadata() {
        // For MovieListingFragment instances using genre filtering, no paging metadata is sent.
        if(isGenreFilteringUsed() && this instanceof MovieListingFragment){
            return null;
        }
		// Pages of mPageSize items (20 unless setPageSize is called), sorted by "availableDate" in
		// descending order.
		return new RequestMetadata(mPageSize, mPageNumber, "availableDate", "desc");
	}

	protected void setPageSize(int size) {
		// Zero or negative page sizes are rejected, so every request asks for at least one item.
		if (size < 1) {
			throw new IllegalArgumentException("The page size must be greater than 0");
		}

		mPageSize = size;
	}

	protected void setColumns(int number) {
		if (number < 1) {
			throw new IllegalArgumentException("The page size must be greater than 0");
		}

		mNumColumns = number;
	}

	/**
	 * Called by subclasses once the total count is known; the scroll listener compares it with the
	 * adapter count to decide whether more pages exist.
	 */
	protected void setTotalItems(int itemCount) {
		mTotalNumberOfItems = itemCount;
	}



	/**
	 * The fragment library replaces the child fragment manager itself after onDetach.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	protected void createGenreFilter() {
	}

    /**
     * @return <code>true</code> if the genre filtering is used, <code>false</code> otherwise. If both genre and svod filtering
     * are enabled, the genre filtering is not used.
     */
    protected boolean isGenreFilteringUsed() {
        // The selected filter category takes precedence; otherwise the listing's own category is
        // looked up by id.
        MediaCategory category = mMediaCategory;
        if (category == null && !TextUtils.isEmpty(mCategoryId)) {
            category = InitializationManager.getInstance().getCategory(mCategoryId);
        }
        if (category == null) {
            return false;
        }
        return category.isGenreFilterEnabled() && !isSvodFilterAvailable(category);
    }
}
