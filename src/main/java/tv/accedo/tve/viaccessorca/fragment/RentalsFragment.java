/*
 * Shows a signed-in user's movie rentals in a grid set up by the shared listing base class, and
 * opens a movie's details when a cell is tapped. onCreate sets the column count, page size, rental
 * adapter and a user fetcher before handing off to the base class. onCreateView then wires the
 * click listener, the empty-list text and screen tracking. fetchContent loads all rentals in one
 * request when the sign-in service reports a session, and otherwise reports zero items with a
 * toast. The sign-in dialog callbacks clear mIsSignInShown, and a sign-in attempt runs behind a
 * progress dialog.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.MovieDetailsActivity;
import tv.accedo.tve.viaccessorca.adapter.RentalAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.FilterService;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridView;

public class RentalsFragment extends AbstractListingFragment
        implements SigninDialog.OnEventListener {

    /**
     * Fallback used only when the num_columns_movies integer resource cannot be found.
     */
    private static final int MOVIE_LISTING_DEFAULT_COLUMNS = 5;
    /**
     * Passed to the base class as the page size, although fetchContent asks for every rental in a
     * single call.
     */
    private static final int MOVIE_LISTING_DEFAULT_PAGE_SIZE = 35;

    private RentalAdapter mRentalAdapter;
    private UserManager.Fetcher mFetcher;

    /**
     * Set to false when either sign-in dialog callback fires; nothing in this class sets it to
     * true.
     */
    private boolean mIsSignInShown;

    private SigninService signinService;

    public RentalsFragment() {
        super();
        this.signinService = SigninService.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both trigger handlers are empty, so request errors and login prompts reported by the
        // fetcher are ignored here.
        mFetcher = UserManager.getInstance(getActivity()).getFetcher(new UserManager.Triggers() {
            @Override
            public void onRequestError(String message) {

            }

            @Override
            public void onRequestUserLogin() {

            }
        });

        try {
            setColumns(getActivity().getResources()
                    .getInteger(R.integer.num_columns_movies));
        } catch (Resources.NotFoundException ex) {
            setColumns(MOVIE_LISTING_DEFAULT_COLUMNS);
        }

        setPageSize(MOVIE_LISTING_DEFAULT_PAGE_SIZE);
        mRentalAdapter = new RentalAdapter(getActivity());

        // The base onCreate runs last, so columns, page size and the adapter already exist when
        // any of its code runs.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // mGrid and mTextViewEmpty are used only after the base onCreateView returns, so this
        // wiring must follow that call.
        mGrid.setOnItemClickListener(mOnMovieItemClickListener);
        mTextViewEmpty.setText(ConfigurationsManager.getInstance(getActivity())
                .getTranslation(R.string.text_empty_rental));

        // Empty arrays mean the screen is tracked with no custom dimensions.
        int[] dimensionIds = {};
        String[] dimensionValues = {};
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(getActivity(),
                "profile.rentals", dimensionIds, dimensionValues);

        return v;
    }

    @Override
    public void onSignIn(CharSequence userName, CharSequence password) {
        mIsSignInShown = false;

        final UserManager userManager = UserManager.getInstance(getActivity());

        // The dialog is dismissed in both login callbacks, so it closes whether sign-in succeeds
        // or fails.
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(),
                null,
                ConfigurationsManager.getInstance(getActivity())
                        .getTranslation(R.string.text_loading));

        userManager.logIn(getActivity(), userName.toString(), password.toString(),
                new UserManager.LoginCallback() {
                    @Override
                    public void onSuccess() {
                        progressDialog.dismiss();
                        //Analytics
                        GoogleAnalyticsTracker.getInstance()
                                .registerSignIn(getActivity(), "profile.rentals");
                    }

                    @Override
                    public void onError(SignInResult err) {
                        progressDialog.dismiss();
                        // The error is shown only as a short toast, and the sign-in dialog is not
                        // reopened from here.
                        Toast.makeText(getActivity(), err.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    public void onForgotPassword() {
        mIsSignInShown = false;
    }

    @Override
    protected ListAdapter getAdapter() {
        return mRentalAdapter;
    }

    @Override
    protected void fetchContent() {
        if (signinService.isSignedIn(this.getContext())) {
            mIsLoading = true;
            showLoadingViews();
            mFetcher.fetchAllMovieRentals(getActivity(), new Callback<List<OrcaAsset>>() {
                @Override
                public void execute(List<OrcaAsset> result) {
                    // Loading views are hidden and the flag is cleared before the result is
                    // checked, so a null or empty list also ends the loading state.
                    hideLoadingViews();
                    mIsLoading = false;
                    if (result == null || result.isEmpty()) {
                        showEmptyViewIfNecessary();
                        return;
                    }
                    // The total equals the size of the single response; for example, 12 rentals
                    // gives a total of 12, and the whole list goes to the adapter in one call.
                    setTotalItems(result.size());
                    mRentalAdapter.addAssets(result);
                }
            });
        } else {
            // When not signed in, nothing is fetched and nothing shows loading; the total is set
            // to zero and a long toast is shown.
            setTotalItems(0);
            // The message resource id is passed directly, so it bypasses the translation lookup
            // used for the other texts.
            Toast.makeText(getActivity(), R.string.text_no_compass_profile, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Filtering has no effect on this screen; the call returns without doing anything.
     */
    @Override
    protected void fetchFilteredContent(MediaCategory filter, String param) {

    }

    @Override
    protected void clearAdapter() {
        mRentalAdapter.clear();
    }

    @Override
    protected FilterService.ContentType getContentType() {
        return FilterService.ContentType.OTHER;
    }


    private AdapterView.OnItemClickListener mOnMovieItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent instanceof HeaderFooterGridView) {
                // Header cells count as grid positions but not as adapter items. With one header,
                // tapping position 3 opens adapter item 2.
                position -= ((HeaderFooterGridView) parent).getHeaderViewCount();
            }
            MovieDetailsActivity.startIntent(getActivity(), mRentalAdapter.getItem(position).getExternalId());
        }
    };
}
