package tv.accedo.tve.viaccessorca.activity;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.fragment.NavigationFragment;
import tv.accedo.tve.viaccessorca.fragment.SearchFragment;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.util.ActivityPopup;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

/**
 * Shell of the app's screens: the action bar, the navigation drawer with {@link NavigationFragment},
 * the fragment container, the popup message area and the search action.
 * <p/>
 * onCreate sets {@code R.layout.activity_base}. Subclasses that call setContentView with a layout
 * of their own replace it; such screens have no drawer, so the drawer members do nothing there and
 * {@link #getNavigationFragment()} returns null.
 */
public abstract class AbstractBaseActivity extends RoboAppCompatActivity
        implements NavigationFragment.OnMenuItemClickedListener, SigninDialog.OnEventListener {
    private static final String TAG_NAVIGATION = "NavigationFragment";
    private static final String TAG_SEARCH = "SearchFragment";
    /**
     * Page type reported to analytics for a sign-in made from the drawer.
     */
    private static final String SIGNIN_PAGE_TYPE = "menu";

    /**
     * Popup message area over the content. Subclasses with their own layout assign it again from
     * their R.id.activityPopup.
     */
    protected ActivityPopup mPopup;

    /**
     * Title of the section last opened with switchFragment; a search changes the shown title but
     * not this one.
     */
    protected CharSequence mTitle;

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        mPopup = new ActivityPopup((FrameLayout) findViewById(R.id.activityPopup));
        mTitle = getTitle();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The drawer is set up here, after the subclass's onCreate, because only then is it known
     * whether the content is still the base layout with the drawer.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentByTag(TAG_NAVIGATION) == null) {
            fm.beginTransaction().add(R.id.navigation_drawer, new NavigationFragment(), TAG_NAVIGATION).commitNow();
        }
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, 0, 0);
        mDrawerToggle.setDrawerIndicatorEnabled(shouldShowNavigationDrawerToggle());
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Screens with the drawer get the search action. A submitted text opens SearchFragment on the
     * back stack, so back returns to the section it was opened from.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean show = super.onCreateOptionsMenu(menu);
        if (mDrawerLayout == null) {
            return show;
        }
        final MenuItem searchItem = menu.add(Menu.NONE, Menu.NONE, Menu.NONE, android.R.string.search_go);
        searchItem.setIcon(android.R.drawable.ic_menu_search);
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        ActionBar actionBar = getSupportActionBar();
        SearchView searchView = new SearchView(actionBar != null ? actionBar.getThemedContext() : this);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchItem.collapseActionView();
                openSearch(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchItem.setActionView(searchView);
        return true;
    }

    /**
     * With the drawer indicator shown the home button toggles the drawer; otherwise it goes back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSearch(String query) {
        FragmentManager fm = getSupportFragmentManager();
        // Only one search is kept on the back stack.
        fm.popBackStack(TAG_SEARCH, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction()
                .replace(R.id.frameLayoutContainer, SearchFragment.createInstance(query), TAG_SEARCH)
                .addToBackStack(TAG_SEARCH)
                .commit();
        setTitle(query);
    }

    /**
     * Tablets are locked to sensor landscape, phones to portrait.
     */
    protected void setDeviceOrientation() {
        if (DeviceIdentifier.isTabletType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Null on screens without the drawer, and on the drawer screen until onPostCreate has added it.
     */
    protected NavigationFragment getNavigationFragment() {
        return (NavigationFragment) getSupportFragmentManager().findFragmentByTag(TAG_NAVIGATION);
    }

    protected boolean isNavigationDrawerOpen() {
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void closeNavigationDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * Whether the action bar shows the drawer indicator instead of the up arrow.
     */
    protected boolean shouldShowNavigationDrawerToggle() {
        return false;
    }

    protected void switchFragment(Fragment fragment, String title) {
        switchFragment(fragment, title, null, false);
    }

    protected void switchFragment(Fragment fragment, String title, String tag) {
        switchFragment(fragment, title, tag, false);
    }

    /**
     * Replaces the fragment in R.id.frameLayoutContainer and shows the title. Added to the back
     * stack, the transaction is named by the tag; otherwise the back stack is cleared first, so
     * back never brings an older section over this one.
     */
    protected void switchFragment(Fragment fragment, String title, String tag, boolean addToBackStack) {
        FragmentManager fm = getSupportFragmentManager();
        if (!addToBackStack) {
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction transaction = fm.beginTransaction().replace(R.id.frameLayoutContainer, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        mTitle = title;
        setTitle(title);
    }

    public void showPopupMessage(String message, int duration) {
        mPopup.show(message, duration);
    }

    /**
     * Opens a drawer entry. Only MainActivity hosts the sections, so here the entry is opened in a
     * new MainActivity.
     */
    protected void triggerMenuAction(String itemId, String title, String categoryId, String channelId) {
        MainActivity.startNewInstance(this, itemId, title, categoryId);
    }

    /**
     * NavigationFragment passes the entry id as group, its title as id and the child's category id
     * as child.
     */
    @Override
    public void onMenuItemClicked(View v, String group, String id, String child) {
        closeNavigationDrawer();
        triggerMenuAction(group, id, child, null);
    }

    /**
     * Opens the sign-in dialog when no user is signed in.
     */
    @Override
    public void onSignInClicked() {
        if (UserManager.getInstance(this).isUserLoggedIn()) {
            return;
        }
        closeNavigationDrawer();
        SigninDialog dialog = new SigninDialog();
        dialog.setOnEventListener(this);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onSignIn(CharSequence username, CharSequence password) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                ConfigurationsManager.getInstance(this).getTranslation(R.string.text_loading));
        UserManager.getInstance(this).logIn(this, username.toString(), password.toString(), new UserManager.LoginCallback() {
            @Override
            public void onSuccess() {
                progressDialog.dismiss();
                GoogleAnalyticsTracker.getInstance().registerSignIn(AbstractBaseActivity.this, SIGNIN_PAGE_TYPE);
            }

            @Override
            public void onError(SignInResult error) {
                progressDialog.dismiss();
                Toast.makeText(AbstractBaseActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onForgotPassword() {
    }
}
