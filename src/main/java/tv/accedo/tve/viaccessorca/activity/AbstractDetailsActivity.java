/*
 * Base screen for detail pages: onCreate inflates the details layout, puts the subclass's
 * generateDetailsView header above a grid with getGridColumnCount columns, and then hands a new
 * VODManager to fetchData. Subclasses fill the grid through setGridAdapter and show or hide the
 * progress indicator from their own callbacks. Failures reach onError, either directly or through
 * execute, because the activity is also an error Callback. Sign-in starts from showSignInDialog,
 * which registers the activity as the dialog's listener. A successful onSignIn dismisses its
 * progress dialog, calls fetchUserSettings and records the sign-in with pageType for analytics.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.util.ActivityPopup;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridViewTVE;

/**
 * Activity for displaying video details.
 * <p/>
 * Extending activities implement {@link #fetchData(VODManager)} to
 * get the data from the server; and {@link #generateDetailsView()} to generate
 * the header view containing the detailed information.
 */
public abstract class AbstractDetailsActivity extends AbstractBaseActivity
        implements Callback<AbstractTVEError>, HeaderFooterGridViewTVE.OnItemClickListenerTVE {
    protected UserManager mUserManager;

    private UserManager.Fetcher mFetcher;

    private boolean mIsSignInShown;

    private HeaderFooterGridViewTVE mGrid;

    private ProgressBar mLoadingIndicator;

    /**
     * Page label sent with the analytics sign-in event; it stays null unless a subclass or caller
     * sets it.
     */
    public String pageType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getTitleText());

        mUserManager = UserManager.getInstance(this);

        // The fetcher is built with triggers that do nothing on request errors or login requests;
        // subclasses reach it through getFetcher.
        mFetcher = mUserManager.getFetcher(new UserManager.Triggers() {
            @Override
            public void onRequestError(String error) {
            }

            @Override
            public void onRequestUserLogin() {
            }
        });
        setContentView(R.layout.activity_details);

        mLoadingIndicator = (ProgressBar) findViewById(R.id.details_progress_indicator);

        mGrid = (HeaderFooterGridViewTVE) findViewById(R.id.details_grid);
        mGrid.setNumColumns(getGridColumnCount());
        // The header is requested from the subclass here, so generateDetailsView runs during
        // onCreate, before fetchData.
        mGrid.addHeaderView(generateDetailsView());
        mGrid.setOnItemClickListenerTVE(this);

        mPopup = new ActivityPopup((FrameLayout) findViewById(R.id.activityPopup));

        if (DeviceIdentifier.isTabletType()) {
            // For tablets, change grid background to match rest of the screen.
            mGrid.setBackgroundResource(R.color.black);
        }

        // Called last so the grid, loading indicator and popup already exist when the subclass
        // starts loading and later calls setGridAdapter or hideLoadingIndicator.
        fetchData(new VODManager(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the popup created in onCreate when the activity leaves the foreground.
        mPopup.hide();
    }

    @Override
    public void execute(AbstractTVEError error) {
        // Lets this activity be passed wherever an error Callback is expected; each such error is
        // routed to onError.
        onError(error);
    }

    @Override
    public void onSignIn(CharSequence username, CharSequence password) {
        mIsSignInShown = false;

        // ProgressDialog for showing a long running action
        final ProgressDialog progressDialog = ProgressDialog.show(this, //context
                null, //title
                ConfigurationsManager.getInstance(this).getTranslation(R.string.text_loading)); //message
        // The progress dialog is dismissed on both outcomes. On failure the user sees the
        // SignInResult message in a toast, and no settings are fetched.
        mUserManager.logIn(this, username.toString(), password.toString(), new UserManager.LoginCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();

                fetchUserSettings();

                GoogleAnalyticsTracker.getInstance().registerSignIn(AbstractDetailsActivity.this, pageType);
            }

            @Override
            public void onError(SignInResult error) {
                progressDialog.dismiss();

                Toast.makeText(AbstractDetailsActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onForgotPassword() {
        mIsSignInShown = false;
    }

    protected abstract void fetchData(VODManager vodManager);

    protected abstract void fetchUserSettings();

    protected abstract View generateDetailsView();

    protected abstract int getGridColumnCount();

    protected void showSignInDialog() {
        SigninDialog signInDialog = new SigninDialog();
        signInDialog.setOnEventListener(this);
        signInDialog.show(getSupportFragmentManager(), null);
        mIsSignInShown = true;
    }

    /**
     * Hides the indicator and shows the same fixed toast for every error; a null error skips only
     * the log line.
     */
    protected void onError(AbstractTVEError error) {
        hideLoadingIndicator();
        if (error != null) {
            Log.e("Details Activity", "An error occurred: " + error.getMessage(), error);
        }
        Toast.makeText(this, "Cannot display the details at this time.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The default title is empty; subclasses override this to supply the title set in onCreate.
     */
    protected CharSequence getTitleText() {
        return "";
    }

    protected final void setGridAdapter(ListAdapter adapter) {
        mGrid.setAdapter(adapter);
    }

    protected final UserManager getUserManager() {
        return mUserManager;
    }

    protected final UserManager.Fetcher getFetcher() {
        return mFetcher;
    }

    /**
     * The null check keeps these calls harmless if they run before onCreate finds the indicator,
     * or if the layout has no such view.
     */
    protected final void showLoadingIndicator() {
        if (null != mLoadingIndicator) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideLoadingIndicator() {
        if (null != mLoadingIndicator) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Offers the link as plain text through the system chooser, so the user picks the app to share
     * with.
     */
    protected void share(String link) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, link);
        startActivity(Intent.createChooser(share, "Share via"));
    }

}
