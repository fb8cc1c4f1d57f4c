/*
 * Hosts the main screen, swapping one content fragment per navigation menu item and routing back
 * presses and favorites clicks. On first creation, launch extras (item id, title, category id,
 * channel id and category name) are read once and passed to triggerMenuAction. That method maps
 * the item id to a listing, guide, recordings, settings or favorites fragment, and runs a parental
 * check before genre listings. A user-manager observer, attached while started or resumed, reacts
 * to sign-out by leaving the favorites screen and rechecking the recording quota. New intents
 * restart the activity, so they go through the same startup path.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.inject.Inject;

import java.util.Observable;
import java.util.Observer;

import net.hockeyapp.android.UpdateManager;

import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.epg.EpgFragment;
import tv.accedo.tve.viaccessorca.fragment.ChannelListingFragment;
import tv.accedo.tve.viaccessorca.fragment.FavoritesFragment;
import tv.accedo.tve.viaccessorca.fragment.HomeFragment;
import tv.accedo.tve.viaccessorca.fragment.MovieListingFragment;
import tv.accedo.tve.viaccessorca.fragment.NavigationFragment;
import tv.accedo.tve.viaccessorca.fragment.OnNowFragment;
import tv.accedo.tve.viaccessorca.fragment.RecordingsFragment;
import tv.accedo.tve.viaccessorca.fragment.RentalsFragment;
import tv.accedo.tve.viaccessorca.fragment.SettingsFragment;
import tv.accedo.tve.viaccessorca.fragment.TVShowListingFragment;
import tv.accedo.tve.viaccessorca.fragment.dialog.LowQuotaDialog;
import tv.accedo.tve.viaccessorca.manager.InitializationManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.NPVRUsedQuota;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.BuildInformation;
import tv.accedo.tve.viaccessorca.util.ParentalControllUtil;

/**
 * Implements the home and favorites listener callbacks so those fragments can drive navigation
 * from here.
 */
public class MainActivity extends AbstractBaseActivity implements HomeFragment.OnOpenListingListener, FavoritesFragment.OnFavoritesClickListener {
    /**
     * Fragment tag for an On Now screen opened from favorites; onBackPressed looks for it and pops
     * back through it inclusively.
     */
    private static final String BACK_TO_FAVORITES = "back_to_favorites";
    /**
     * Tags passed to switchFragment so onBackPressed and removeFavoritesFromStack can tell which
     * screen is showing.
     */
    private static final String FRAGMENT_HOME = "home_fragment";
    private static final String FRAGMENT_FAVORITE = "favorites_fragment";
    private static final String MY_RECORDINGS = "my_recordings_fragment";
    private CastSessionManager castSessionManager;
    /**
     * Public extra keys for callers building intents; the two start methods fill them and onCreate
     * reads them.
     */
    public static final String KEY_ITEM_ID = "itemId";
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_CATEGORY_ID = "categoryId";
    public static final String KEY_TITLE = "itemTitle";
    /**
     * Extra key for the category name, read into categoryName only when the activity starts with
     * extras.
     */
    private static final String CATEGORYTITLE = "categoryName";
    /**
     * Stays null when the activity was launched without extras; it is handed to every
     * OnNowFragment this activity creates.
     */
    String categoryName;
    private final BuildInformation mBuildInfo = BuildInformation.getInstance();
    private VODManager mVodManager;
    /**
     * Injected service that checkLowQuota uses to fetch the used recording quota.
     */
    @Inject
    private NpvrService npvrService;

    /**
     * Starts this activity showing the given menu item.
     *
     * @param context context
     * @param itemId menu item to open
     * @param itemTitle title to show
     * @param categoryId category of the item
     */
    public static void startNewInstance(Context context, String itemId, String itemTitle, String categoryId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_ITEM_ID, itemId);
        intent.putExtra(KEY_TITLE, itemTitle);
        intent.putExtra(KEY_CATEGORY_ID, categoryId);
        context.startActivity(intent);
    }
    /**
     * Opens the On Now screen for one channel: the item id "On Now" routes triggerMenuAction to
     * OnNowFragment, which receives the channel id and category name.
     */
    public static void startNewChannelInstance(Context context, String channelId, String categoryName) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(KEY_ITEM_ID, "On Now");
        intent.putExtra(KEY_TITLE, "On Now");
        intent.putExtra(KEY_CHANNEL_ID, channelId);
        intent.putExtra(CATEGORYTITLE,categoryName);
        context.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Finishing and starting again gives a fresh onCreate with no saved state, so the new
        // extras pass through the normal startup routing.
        finish();
        startActivity(intent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setDeviceOrientation();
        mVodManager = new VODManager(this);

        // Only on first creation; when recreated with saved state the fragment manager restores
        // the shown screen, so the menu action is not replayed.
        if (savedInstanceState == null) {
            Bundle params = getIntent().getExtras();
            String categoryId;
            String channelId;
            String itemId;
            String itemTitle;
            // Without extras the screen defaults to Home and the low-quota check runs; with extras
            // that check is skipped.
            if (params == null) {
                checkLowQuota();
                categoryId = null;
                channelId = null;
                itemId = "Home";
                itemTitle = "Home";
            } else {
                // A missing item id or title falls back to Home, while category id, channel id and
                // category name may stay null.
                itemId = params.getString(KEY_ITEM_ID, "Home");
                itemTitle = params.getString(KEY_TITLE, "Home");
                categoryId = params.getString(KEY_CATEGORY_ID);
                channelId = params.getString(KEY_CHANNEL_ID);
                categoryName = params.getString(CATEGORYTITLE);

            }

            // Highlights the matching menu entry before the fragment is shown; the navigation
            // fragment may be absent.
            if (getNavigationFragment() != null) {
                getNavigationFragment().setSelectedMenuItem(itemId);
            }
            triggerMenuAction(itemId, itemTitle, categoryId, channelId);
        }

        // Notification channels exist only from API 26; creating one whose id already exists does
        // not add a second, so repeating this on each creation leaves one channel.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // The id of the channel.
            String id = "ro.meldalio.pm.TELEKOMRO";
            // The user-visible name of the channel.
            CharSequence name = "EXAMPLETV_ANDROID";
            // The user-visible description of the channel.
            String description = " Program Reminders";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(id, name,importance);
            mChannel.setDescription(description);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            manager.createNotificationChannel(mChannel);
        }
        // getInstance can return null, in which case casting is not set up for this activity.
        castSessionManager=CastSessionManager.getInstance();
        if(castSessionManager!=null)
            castSessionManager.setCastContext(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("NIK", "Resume");
        // Observable ignores a second add of the same observer, so this add and the one in onStart
        // leave a single registration.
        UserManager.getInstance(this).addObserver(mSignoutObserver);
        // Re-checked on every resume so a signed-out user is moved off Favorites.
        removeFavoritesFromStack();
    }

    /**
     * Shows LowQuotaDialog when recorded plus scheduled space exceeds a percentage threshold taken
     * from the rights service extra field. Nothing happens when signed out, when no rights service
     * is returned, or when the threshold field is empty. The fetch is asynchronous, so the dialog
     * appears from its callback.
     */
    public void checkLowQuota() {
        boolean isLogedin = UserManager.getInstance(getApplicationContext()).isUserLoggedIn();
        if (isLogedin) {
            RightsTVService service = SigninService.getInstance().getNpvrService(getApplicationContext());
            if (service != null) {
                String quotaPercentage = service.getExtraFieldValueByName("Quota_Percentage_Threshold");
                if (!TextUtils.isEmpty(quotaPercentage)) {
                    // Quota size in GB converted to bytes; for example 10 GB becomes 10737418240.
                    final long maxQuota = (long) (SigninService.getInstance().getNpvrService(getApplicationContext()).getQuotaSizeGB() * 1024.0 * 1024.0 * 1024.0);
                    // The threshold text is trimmed and parsed as a whole percentage, so " 80 "
                    // gives 80.
                    final int quotaThreshhold = Integer.parseInt(service.getExtraFieldValueByName("Quota_Percentage_Threshold").trim());
                    npvrService.fetchNPVRUsedQuota(getApplicationContext(), new Callback<NPVRUsedQuota>() {
                        @Override
                        public void execute(NPVRUsedQuota data) {
                            // Recorded and scheduled bytes both count against the quota.
                            long quotaUsed = data.getRecordedUsedQuotaBytes() + data.getScheduledUsedQuotaBytes();
                            // Example: 9 GB used of a 10 GB quota gives 9663676416 * 100 /
                            // 10737418240 = 90 by long division, which is above a threshold of 80,
                            // so the dialog shows.
                            long usedQuotaPercentage = Math.round(quotaUsed * 100 / maxQuota);
                            // Usage exactly at the threshold does not show the dialog.
                            if (usedQuotaPercentage > quotaThreshhold) {
                                LowQuotaDialog dialog = LowQuotaDialog.createInstance(maxQuota, quotaUsed);
                                dialog.show(getSupportFragmentManager(), "LowQuotaDialog");
                            }
                        }
                    }, null);
                }
            }
        }
    }

    /**
     * Signed-in users are left alone; for signed-out users a visible favorites fragment is
     * replaced by Home.
     */
    private void removeFavoritesFromStack() {
        boolean isLogedInThroughCas = UserManager.getInstance(this).isUserLoggedIn();
        if (isLogedInThroughCas) {
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_FAVORITE);
        if (fragment != null && fragment.isVisible()) {
            getNavigationFragment().setSelectedMenuItem("Home");
            triggerMenuAction("Home", "Home", null, null);
        }

    }

    @Override
    protected void onPause() {
        Log.d("NIK", "Pause");
        UserManager.getInstance(this).deleteObserver(mSignoutObserver);
        super.onPause();
    }

    /**
     * Handle when the back button is pressed
     */
    @Override
    public void onBackPressed() {
        // Checked in order: an open drawer closes first, then a channel opened from favorites,
        // then search or home, then recordings; any other screen falls back to Home.
        FragmentManager fm = getSupportFragmentManager();
        if (isNavigationDrawerOpen()) {
            closeNavigationDrawer();
        } else if (fm.findFragmentByTag(BACK_TO_FAVORITES) != null) {
            //Trying back from a channel opened from favorites
            fm.popBackStack(BACK_TO_FAVORITES, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // After popping, signed-in users return to the Favorites entry; signed-out users are
            // sent Home, matching removeFavoritesFromStack.
            boolean isLogedin = UserManager.getInstance(this).isUserLoggedIn();
            if (isLogedin) {
                getNavigationFragment().setSelectedMenuItem("Favorites");
                setTitle("Favorites");
            } else {
                switchFragment(new HomeFragment(), "Home", FRAGMENT_HOME);
                getNavigationFragment().setSelectedMenuItem("Home");
            }
            mPopup.hide();
        } else if (fm.findFragmentByTag("SearchFragment") != null || fm.findFragmentByTag(FRAGMENT_HOME) != null ) {
            //Trying back from home or from search
            super.onBackPressed();
            // Default back handling can change the shown fragment, so the title held in mTitle is
            // applied again.
            setTitle(mTitle);
            mPopup.hide();
        } else if(fm.findFragmentByTag(MY_RECORDINGS) != null){
            // The recordings fragment handles back itself first; only when it returns true does
            // the activity go Home, otherwise nothing more happens.
            if(((RecordingsFragment) fm.findFragmentByTag(MY_RECORDINGS)).onBackPressed()){
                switchFragment(new HomeFragment(), "Home", FRAGMENT_HOME);
                getNavigationFragment().setSelectedMenuItem("Home");
                mPopup.hide();
            }
        } else {
            // Any other screen goes to Home instead of leaving the activity.
            switchFragment(new HomeFragment(), "Home", FRAGMENT_HOME);
            getNavigationFragment().setSelectedMenuItem("Home");
            mPopup.hide();
        }
    }

    /**
     * Handle when an item is selected
     */
    @Override
    protected void triggerMenuAction(String itemId, final String title, final String categoryId, final String channelId) {
        // Looked up once; the Movies and default branches do nothing when no category is found.
        final MediaCategory mediaCategory = InitializationManager.getInstance().getCategory(categoryId);
        switch (itemId) {
            case "Home":
                switchFragment(new HomeFragment(), title, FRAGMENT_HOME);
                break;
            case "Movies":
                if (mediaCategory != null) {
                    // The parental check answers through a callback, and the listing is shown only
                    // when it reports allowed.
                    ParentalControllUtil.executeGenreListingWithParentalCheck(this, mediaCategory, "movie", new Callback<Boolean>() {
                        @Override
                        public void execute(final Boolean allowed) {
                            if (allowed) {
                                // The second argument comes from the navigation fragment's static
                                // category title rather than the item id.
                                switchFragment(MovieListingFragment.createInstance(categoryId,NavigationFragment.getcategoryTitle()), title);
                            }
                        }
                    });
                }
                break;
            case "TV Shows":
                switchFragment(TVShowListingFragment.createInstance(itemId,categoryId), title);
                break;
            case "On Now":
                // categoryName is the field set from launch extras, so it is null when the
                // activity started without them.
                switchFragment(OnNowFragment.createInstance(channelId,categoryName), title);
                break;
            case "Program Guide":
                switchFragment(new EpgFragment(), title);
                break;
            case "My Recordings":
                // Tagged so onBackPressed can hand back presses to this fragment first.
                switchFragment(new RecordingsFragment(), title, MY_RECORDINGS);
                break;
            case "My Rentals":
                 switchFragment(new RentalsFragment(), title);
                break;
            case "Settings":
                switchFragment(new SettingsFragment(), title);
                break;
            case "Favorites":
                FavoritesFragment favoritesFragment = new FavoritesFragment();
                // Registers the activity for favorite item clicks, which arrive in the favorite
                // click methods below.
                favoritesFragment.setFavoritesClickListener(this);
                // Tagged so removeFavoritesFromStack can find it after a sign-out.
                switchFragment(favoritesFragment , title, FRAGMENT_FAVORITE);
                break;
            // Any other item id is a genre listing whose fragment follows the category content
            // type: movies, series, or a channel listing for anything else.
            default:
                if (mediaCategory != null) {
                    ParentalControllUtil.executeGenreListingWithParentalCheck(this, mediaCategory, itemId, new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean allowed) {
                            if (allowed) {
                                if ("movies".equalsIgnoreCase(mediaCategory.getContentType())) {
                                    switchFragment(MovieListingFragment.createInstance(categoryId,itemId), title);
                                } else if ("series".equalsIgnoreCase(mediaCategory.getContentType())) {
                                    switchFragment(TVShowListingFragment.createInstance(itemId, categoryId), title);
                                } else {
                                    switchFragment(ChannelListingFragment.createInstance(categoryId, itemId, false), title);
                                }
                            }
                        }
                    });
                }
                break;



        }
        // Runs immediately, before any parental-check callback has answered.
        mPopup.hide();
    }

    @Override
    public void onOpenMovieListing(String movieGenre, String title) {
        // Opens recommendations for a genre and marks the Movies menu entry to match.
        switchFragment(MovieListingFragment.createRecommendationsInstance(movieGenre), title);
        getNavigationFragment().setSelectedMenuItem("Movies");
    }

    @Override
    public void onOpenTvShowListing(String tvGenre, String title) {
        switchFragment(TVShowListingFragment.createRecommendationsInstance(tvGenre), title);
        getNavigationFragment().setSelectedMenuItem("TV Shows");
    }

    @Override
    public void onOpenChannelListing(String categoryId, String title) {
        switchFragment(ChannelListingFragment.createInstance(categoryId, true), title);
    }

    @Override
    public void onFavoriteMovieClick(String item) {
        MovieDetailsActivity.startIntent(MainActivity.this, item);
    }

    @Override
    public void onFavoriteShowClick(OrcaAsset orcaAsset) {
        ShowDetailsActivity.startNewShowDetailsActivity(this, Season.populateSeason(orcaAsset));
    }

    @Override
    public void onFavoriteChannelClick(String channelId) {
        // Uses the BACK_TO_FAVORITES tag that onBackPressed looks for to return to the favorites
        // list.
        switchFragment(OnNowFragment.createInstance(channelId,categoryName), "On Now",BACK_TO_FAVORITES,true);
        getNavigationFragment().setSelectedMenuItem("On Now");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Also added in onResume; duplicate adds are ignored by Observable.
        UserManager.getInstance(this).addObserver(mSignoutObserver);
    }

    @Override
    public void onStop() {
        UpdateManager.unregister();
        // Removing an observer already removed in onPause has no effect.
        UserManager.getInstance(this).deleteObserver(mSignoutObserver);
        super.onStop();
    }
    /**
     * Acts only on the sign-out notification from UserManager; any other update is only logged.
     */
    private final Observer mSignoutObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            Log.d("MainActivity", "Update UserManager");
            // The null check comes first, and the argument is compared with the sign-out string.
            if (arg != null && arg.equals("RiGHTvUserService.signOut")) {
                removeFavoritesFromStack();
                checkLowQuota();
            }
        }
    };

    @Override
    protected boolean shouldShowNavigationDrawerToggle() {
        return true;
    }
}
