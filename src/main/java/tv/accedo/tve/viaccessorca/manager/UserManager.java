/*
 * Keeps the user's sign-in state and per-user data (favorites, last-watched items, ratings,
 * rentals) behind one observable singleton. Sign-in, silent sign-in and sign-out run SigninService
 * calls on AsyncTask pool threads, then notify observers and the caller's callback on the main
 * thread. The inner Fetcher sends favorites to AssetService and keeps the other lists as JSON
 * strings under shared-setting keys of UserSettingsService. Writes to those lists read the whole
 * list, change it in memory and write the whole list back. Failures go through OnFail, which
 * reports to the Triggers implementation and may complete the caller's callback with null.
 */
package tv.accedo.tve.viaccessorca.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.RoboGuice;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.UserSettingsService;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.model.Item;
import tv.accedo.tve.viaccessorca.manager.model.ItemFactory;
import tv.accedo.tve.viaccessorca.manager.model.ItemList;
import tv.accedo.tve.viaccessorca.manager.model.RentalItem;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.AssetService;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResultBuilder;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;

@Singleton
public final class UserManager extends Observable {

    private static final String TAG = "User Manager";

    /**
     * Error sink for Fetcher; OnFail holds it only through a WeakReference, so an implementation
     * that nothing else references may never be called.
     */
    public interface Triggers {
        // Raised when the fetcher cannot fetch data from the server.
        void onRequestError(String errorDescription);
        // Raised when a call is made to a function which requires the user to be logged in.
        void onRequestUserLogin();
    }

    /**
     * Passed with ERROR_NOT_FOUND by fetchContentFromList when the requested id is not in the
     * stored list.
     */
    public static final int ERROR_CODE_NOT_FOUND = -1;

    private static final String ERROR_PARSE = "Unable to parse JSON response";
    private static final String ERROR_INVALID_ID = "Missing ID parameter";
    private static final String ERROR_NOT_FOUND = "Content not found";

    /**
     * Shared-setting keys. The three favorite keys only reach isInFavorites, which uses its
     * listName just in a log line; favorites themselves are stored through AssetService.
     */
    private static final String KEY_FAVORITE_MOVIES = "favoriteMovies";
    private static final String KEY_FAVORITE_CHANNEL = "favoriteChannels";
    private static final String KEY_FAVORITE_SHOWS = "favoriteShows";
    private static final String KEY_LAST_WATCHED_MOVIES = "lastWatchedMovies";
    private static final String KEY_LAST_WATCHED_EPISODES = "lastWatchedEpisodes";
    private static final String KEY_LAST_WATCHED_CHANNELS = "lastWatchedChannel";
    private static final String KEY_RENTAL_MOVIES = "movieRentals";
    private static final String KEY_RATINGS_MOVIE = "movieRatings";

    /**
     * Sent together with ERROR_PARSE whenever a stored JSON string cannot be parsed.
     */
    private static final int ERROR_CODE_PARSE = 12005;

    /**
     * volatile so the unlocked null check in getInstance sees a fully published instance.
     */
    private static volatile UserManager sInstance = null;
    private final UserSettingsService mSettingsService;
    /**
     * Static, so a single Fetcher and its first Triggers serve every caller; see getFetcher.
     */
    private static Fetcher fetcher;

    /**
     * Not set by the constructor; getInstance fills it with injectMembersWithoutViews right after
     * construction, so Fetcher methods that use it need that step to have run.
     */
    @Inject
    private AssetService assetService;
    private SigninService signinService;

    public interface LoginCallback{
        public void onSuccess();
        public void onError(SignInResult result);
    }
    /**
     * Empty user or password fails at once on the calling thread with the translated login_fail
     * message, and no request is made. Otherwise signIn runs on a pool thread.
     */
    public void logIn(final Context context,final String user, final String password, final LoginCallback loginCallback) {
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        if(TextUtils.isEmpty(user) || TextUtils.isEmpty(password))
        {
            loginCallback.onError(new SignInResultBuilder().setMessage(cm.getTranslation(R.string.login_fail)).createSignInResult());
            return;
        }
        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of queueing on the serial executor; onPostExecute still runs on the
        // main thread.
        new AsyncTask<Void, Void, SignInResult>() {
            @Override
            protected SignInResult doInBackground(Void... p) {
               return signinService.signIn(user,password,null);

            }

            @Override
            protected void onPostExecute(SignInResult signInResult) {
                // setChanged has to come before notifyObservers, or Observable skips the
                // notification. Observers receive a null argument for sign-in.
                if (signInResult.isOnSuccess()) {
                    setChanged();
                    notifyObservers();
                    loginCallback.onSuccess();
                } else {
                    // A failure with an empty message is replaced by the translated "user name
                    // does not exist" text. The analytics event logs the untranslated resource
                    // string, while the callback gets the translated one. A non-empty message is
                    // tracked and forwarded unchanged.
                    if (StringUtils.isEmpty(signInResult.getMessage())) {
                        GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error", context.getString(R.string.the_provided_user_name_does_not_exist), context, new int[]{}, new String[]{});
                        loginCallback.onError(new SignInResultBuilder().setMessage(cm.getTranslation(R.string.the_provided_user_name_does_not_exist)).createSignInResult());
                    } else {
                        GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error", signInResult.getMessage(), context, new int[]{}, new String[]{});
                        loginCallback.onError(signInResult);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Perform a silent login using saved credentials.
     * If credentials do not exist fail.
     */
    public void logIn(final Context context, final LoginCallback loginCallback) {
        // Same result handling as the credential overload, but there is no empty-input check
        // because no credentials are passed in.
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        new AsyncTask<Void, Void, SignInResult>() {
            @Override
            protected SignInResult doInBackground(Void... p) {
                return signinService.silentSignIn(context);
            }

            @Override
            protected void onPostExecute(SignInResult signInResult) {
                if (signInResult.isOnSuccess()) {
                    setChanged();
                    notifyObservers();
                    loginCallback.onSuccess();
                } else {
                    if (StringUtils.isEmpty(signInResult.getMessage())) {
                        GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error", context.getString(R.string.the_provided_user_name_does_not_exist), context, new int[]{}, new String[]{});
                        loginCallback.onError(new SignInResultBuilder().setMessage(cm.getTranslation(R.string.the_provided_user_name_does_not_exist)).createSignInResult());
                    } else {
                        GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error", signInResult.getMessage(), context, new int[]{}, new String[]{});
                        loginCallback.onError(signInResult);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    /**
     * signOut runs on a pool thread. Observers then get a string argument, which sets sign-out
     * apart from sign-in's null argument, and the callback receives null.
     */
    public void logOut(final Callback<Void> callback) {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... p) {
                signinService.signOut(VIAccessOrca.getContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                setChanged();
                notifyObservers("RiGHTvUserService.signOut");
                callback.execute(null);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The background step stores the result in a field of the task. onPostExecute runs after
     * doInBackground returns, so the field is set before it is handed to the callback on the main
     * thread.
     */
    public void registerCastTerminal(final Callback<SignInResult> callback){
        new AsyncTask<Void,Void,Void>(){
            SignInResult registerTerminalCCResponse;

            @Override
            protected Void doInBackground(Void... params) {
              registerTerminalCCResponse =  signinService.checkCCTerminal();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                callback.execute(registerTerminalCCResponse);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    /**
     * Returns null both when there is no profile and when the PIN is empty, so callers never see
     * an empty string.
     */
    public String getParentalPin(){
        if(signinService.getRightsTVProfile() != null && !StringUtils.isEmpty(signinService.getRightsTVProfile().getParentalPin())){
            return signinService.getRightsTVProfile().getParentalPin();
        }

        return null;
    };

    /*
    *
    * Check if user is prepaid
    *
    * */
    public boolean isPrepraid() {
        // False when no profile is loaded.
        return signinService.getRightsTVProfile() != null && signinService.getRightsTVProfile().isPrepaid();
    }

    public boolean isUserLoggedIn() {

        // Gate used by most Fetcher methods before they touch stored user data.
        return signinService.isSignedIn(VIAccessOrca.getContext());
    }

    public boolean isUserCompassLoggedIn() {

        // Reads the service's public flag directly; nothing is requested.
        return signinService.isCompassLogged;
    }

    public boolean isUserRiGHTvLoggedIn() {

        return signinService.isRiGHTvLogged;
    }

    public boolean isTerminalRegistered() {
      return signinService.isTerminalRegistered();
    }

    /**
     * The answer comes entirely from SigninService.subscriptionCheck.
     */
    public boolean isUserSubscribedToChannel(String channelId){
        return signinService.subscriptionCheck(channelId);
    }

    public void saveParentalRatingLevel(Context context,Integer parentalRating){
        signinService.setParentalRatingLevel(context,parentalRating);
    }

    /**
     * The SSO uid, or null when no SSO profile is loaded.
     */
    public String getUsername() {

        SSOProfile ssoProfile = signinService.getSSOUserProfile();

        if(ssoProfile == null)
            return null;

        return ssoProfile.getUid();
    }

    public SSOProfile getUserProfile() {

        if(signinService.getSSOUserProfile() != null){

            return signinService.getSSOUserProfile();
        }
        return null;
    }


    /**
     * Null when the service holds no level.
     */
    public Integer getParentalRatingLevel() {

        if(signinService.getParentalRatingLevel() != null){
            return signinService.getParentalRatingLevel();
        }
        return null;
    }

    /**
     * Retrieve the singleton fetcher function.
     * Make sure to provide a Triggers implementation for handling error callbacks coming from this class.
     * The allocation of the fetcher is done globally.
     * @param triggers The Triggers implementation.
     * @return Returns the Fetcher object.
     */
    public Fetcher getFetcher(Triggers triggers) {

        // The null check on triggers only applies on the first call. After the Fetcher exists, any
        // argument, null included, is ignored and the original Triggers stays in use.
        if(fetcher == null){

            if(triggers == null)
                throw new IllegalArgumentException("The provided Triggers implementation is invalid.");

            else
                fetcher = new Fetcher(triggers);
        }

        return fetcher;
    }

    /**
     * Sets only the settings service and the sign-in service; assetService comes later from member
     * injection.
     */
    @Inject
    private UserManager(Context context) {
        if (context == null)
            throw new IllegalArgumentException("The provided context is invalid");

        mSettingsService = ServiceHolder.getInstance(context).getUserSettingsService();
        signinService = SigninService.getInstance();
    }

    /**
     * context is used only by the call that creates the instance; a null context falls back to
     * VIAccessOrca.getContext(). Later calls return the existing instance whatever context they
     * pass.
     */
    public static UserManager getInstance(Context context) {

        if (sInstance == null) {
            synchronized (UserManager.class) {
                // Second check under the lock, because another thread may have created the
                // instance between the outer check and taking the lock.
                if (sInstance != null) {
                    return sInstance;
                }

                if (context != null) {
                    sInstance = new UserManager(context);
                    // Injection must follow construction so assetService is available before the
                    // instance is returned.
                    RoboGuice.getInjector(context).injectMembersWithoutViews(sInstance);
                } else {
                    sInstance = new UserManager(VIAccessOrca.getContext());
                    RoboGuice.getInjector(VIAccessOrca.getContext()).injectMembersWithoutViews(sInstance);
                }
            }
        }

        return sInstance;
    }

    /**
     * A non-static inner class, so it uses the enclosing instance's mSettingsService, assetService
     * and isUserLoggedIn.
     */
    public final class Fetcher {

        private final Triggers mTriggers;

        protected Fetcher(Triggers t) {
            mTriggers = t;
        }

        /**
         * Passes no list key, so it makes the same AssetService request (up to 50 favourites) as
         * fetchAllFavoriteShows.
         */
        public void fetchAllFavoriteMovies(Context ctx, Callback<List<OrcaAsset>> onResult) {
            fetchFavorites(ctx,onResult, new OnFail(mTriggers, onResult));
        }

        /**
         * The key affects only the log message in isInFavorites; the check runs against the
         * combined AssetService favourites.
         */
        public void isMovieInFavorites(Context ctx, String id, Callback<Boolean> onResult) {
            isInFavorites(ctx,KEY_FAVORITE_MOVIES, id, onResult);
        }

        /**
         * Skips the sign-in check and goes straight to AssetService, as do removeFavoriteMovie and
         * the show and channel variants.
         */
        public void addFavoriteMovie(Context ctx, String id, Callback<Boolean> onResult) {
            addFavorite(ctx,id, onResult);
        }

        public void removeFavoriteMovie(Context ctx, String id, Callback<Boolean> onResult) {
            removeFavorite(ctx,id, onResult);
        }

        /*
        *
        * Fetches all the shows that are on the  users favorite list.
        * */
        public void fetchAllFavoriteShows(Context ctx, Callback<List<OrcaAsset>> onResult) {
            fetchFavorites(ctx,onResult, new OnFail(mTriggers, onResult));
        }

        /*
        *
        * Check if a particular shows is on the favorites list. return a boolean
        * */
        public void isTvShowInFavorites(Context ctx, String id, Callback<Boolean> onResult) {
            isInFavorites(ctx, KEY_FAVORITE_SHOWS, id, onResult);
        }

        /*
        *
        * Uses an id to add a show to the favorites list.
        * */
        public void addFavoriteTvShow(Context ctx, String id, Callback<Boolean> onResult) {
            addFavorite(ctx,id, onResult);
        }
        /*
       *
       * Uses an id to remove a show from the favorites list.
       * */
        public void removeFavoriteTvShow(Context ctx, String id, Callback<Boolean> onResult) {
            removeFavorite(ctx, id, onResult);
        }
        /*
        *
        * Fetches all the channels that are on the  users favorite list.
        * */
        public void fetchAllFavoriteChannels(Context ctx, Callback<List<TVChannel>> onResult) {
            fetchFavoriteChannels(ctx, onResult, new OnFail(mTriggers, onResult));
        }
        /*
        *
        * Check if a particular channel is on the favorites list. return a boolean
        * */
        public void isChannelInFavorites(Context ctx, String id, Callback<Boolean> onResult) {
            isInFavorites(ctx,KEY_FAVORITE_CHANNEL, id, onResult);
        }
        /*
        *
        * Uses an id to add a channel to the favorites list.
        * */
        public void addFavoriteChannel(Context ctx, String id, Callback<Boolean> onResult) {
            addFavorite(ctx, id, onResult);
        }

        /**
         * The setting holds one JSON object, not a list. On a parse error, OnFail reports to
         * Triggers and then calls onResult with null.
         */
        public void fetchLastWatchedChannel(final Callback<Item> onResult) {
            if(isUserLoggedIn()) {
                final OnFail onFail = new OnFail(mTriggers, onResult);
                mSettingsService.getSharedSetting(KEY_LAST_WATCHED_CHANNELS, new Callback<String>() {
                    @Override
                    public void execute(String jsonString) {
                        try {
                            onResult.execute((ItemFactory.buildItem(new JSONObject(jsonString)))); // Parse the JSON response
                        } catch (JSONException e) {
                            onFail.triggerError(ERROR_PARSE, ERROR_CODE_PARSE);
                        }
                    }
                }, onFail);
            }else{
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else{
                    Log.w(TAG, "User not logged in when attempting to fetch last watched channel");
                }
            }
        }

        /**
         * An empty id throws before the sign-in check. The stored value is overwritten with
         * Item(channelId).toString(). An empty reply counts as success; any other reply text is
         * reported as an error with code 0. This OnFail has no result callback, so onResult is not
         * called on failure.
         */
        public void addLastWatchedChannel(String channelId, final Callback<Void> onResult) {
            final OnFail onFail = new OnFail(mTriggers, null);
            if (TextUtils.isEmpty(channelId))
                throw new IllegalArgumentException(ERROR_INVALID_ID);
            if(isUserLoggedIn()) {
                mSettingsService.setSharedSetting(KEY_LAST_WATCHED_CHANNELS, new Item(channelId).toString(), new Callback<String>() {
                    @Override
                    public void execute(String jsonString) {
                        if (TextUtils.isEmpty(jsonString))
                            onResult.execute(null);
                        else
                            onFail.triggerError(jsonString, 0);
                    }
                }, onFail);
            }else{
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else{
                    Log.w(TAG, "User not logged in when attempting to add last watched channel");
                }
            }
        }

        /**
         * Both keys are fetched in one getSharedSettings call and merged with movies first. For
         * example, 2 stored movies and 3 episodes give a 5-item list whose first two items are the
         * movies.
         */
        public void fetchLastWatchedVideos(final Callback<ItemList> onResult) {
            if(isUserLoggedIn()) {
                final OnFail onFail = new OnFail(mTriggers, onResult);
                mSettingsService.getSharedSettings(Arrays.asList(KEY_LAST_WATCHED_MOVIES, KEY_LAST_WATCHED_EPISODES), new Callback<Map<String, String>>() {
                    @Override
                    public void execute(Map<String, String> jsonString) {
                        try {
                            final ItemList lastWatchedVideos = new ItemList(jsonString.get(KEY_LAST_WATCHED_MOVIES));
                            lastWatchedVideos.addAll(new ItemList(jsonString.get(KEY_LAST_WATCHED_EPISODES)));
                            onResult.execute(lastWatchedVideos); // Parse the JSON response
                        } catch (JSONException e) {
                            onFail.triggerError(ERROR_PARSE, ERROR_CODE_PARSE);
                        }
                    }
                }, onFail);
            }else{
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else{
                    Log.w(TAG, "User not logged in when attempting to fetch last watched videos");
                }
            }
        }
        public void fetchLastWatchedMovie(String id, Callback<Item> onResult) {
            fetchContentFromList(KEY_LAST_WATCHED_MOVIES, id, onResult);
        }
        public void fetchLastWatchedEpisode(String id, Callback<Item> onResult) {
            fetchContentFromList(KEY_LAST_WATCHED_EPISODES, id, onResult);
        }
        /**
         * Stores the position as a string field, so time 125 becomes lastPosition "125".
         * addContent replaces any earlier entry for the same id.
         */
        public void addLastWatchedMovie(String id, int time, Callback<Void> onResult) {
            addContent(KEY_LAST_WATCHED_MOVIES, ItemFactory.buildItem(id, "lastPosition", Integer.toString(time)), onResult);
        }

        public void addLastWatchedEpisode(String id, int time, Callback<Void> onResult) {
            addContent(KEY_LAST_WATCHED_EPISODES, ItemFactory.buildItem(id, "lastPosition", Integer.toString(time)), onResult);
        }



        /**
         * onResult is registered in OnFail, so it receives null when reading or parsing fails.
         */
        public void fetchAllMovieRatings(Callback<ItemList> onResult) {
            fetchContentList(KEY_RATINGS_MOVIE, onResult, new OnFail(mTriggers, onResult));
        }
        public void fetchMovieRating(String id, Callback<Item> onResult) {
            fetchContentFromList(KEY_RATINGS_MOVIE, id, onResult);
        }
        public void addMovieRating(String id, int rating, Callback<Void> onResult) {
            // Same replace-then-append path as last-watched items, with the rating stored as a
            // string field.
            addContent(KEY_RATINGS_MOVIE, ItemFactory.buildItem(id, "rating", Integer.toString(rating)), onResult);
        }



        /* Rentals are fetched from the asset service rather than from a key of the settings service */
        public void fetchAllMovieRentals(Context ctx, Callback<List<OrcaAsset>> onResult) {


            // Reads from AssetService with a limit of 50 and no sign-in check, so validateRentals
            // is not applied here. The other rental methods use the KEY_RENTAL_MOVIES setting.
            assetService.fetchRentals(ctx, 50,onResult);
        }
        public void fetchMovieRental(String id, Callback<Item> onResult) {
            fetchContentFromList(KEY_RENTAL_MOVIES, id,  onResult);
        }
        public void addMovieRental(String id, long until, Callback<Void> onResult) {
            // The expiry is stored as a string. When a rental is read from KEY_RENTAL_MOVIES,
            // validateRental parses its expiration and compares it with
            // System.currentTimeMillis().
            addContent(KEY_RENTAL_MOVIES, ItemFactory.buildItem(id, "expirationTime", Long.toString(until)),  onResult);
        }

        public void removeMovieRental(String id, Callback<Void> onResult) {
            removeContent(KEY_RENTAL_MOVIES, id, onResult);
        }
        public void removeMovieRentals(List<String> ids, Callback<Void> onResult) {
            // An empty or null id list throws IllegalArgumentException in removeContentList.
            removeContentList(KEY_RENTAL_MOVIES, ids, onResult);
        }

        /**
         * Fetches up to 50 favourites and passes the result straight to the caller.
         */
        private void fetchFavorites(Context ctx,final Callback<List<OrcaAsset>> onResult, OnFail onFail) {
            if(isUserLoggedIn()) {
                assetService.fetchFavourites(ctx,50,onResult);
            }else{
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else {
                    Log.w(TAG, "User not logged in when attempting to add to favorites");
                }
            }
        }

        /**
         * The anonymous callback just forwards the channel list to onResult.
         */
        private void fetchFavoriteChannels(Context ctx, final Callback<List<TVChannel>> onResult, final OnFail onFail) {
            if(isUserLoggedIn()) {

                assetService.fetchFavouriteChannels(ctx, new Callback<List<TVChannel>>() {
                    @Override
                    public void execute(List<TVChannel> p) {
                       onResult.execute(p);
                    }
                });

            }else{
                if(mTriggers != null){
                   mTriggers.onRequestUserLogin();
                }else {
                    Log.w(TAG, "User not logged in when attempting to add to favorites: ");
                }
            }
        }

        /**
         * Fetches up to 50 favourites and scans them in order, answering true at the first asset
         * whose external id equals id. It answers false if none match, including a favourite that
         * lies beyond the first 50.
         */
        private void isInFavorites(Context ctx,final String listName, final String id, final Callback<Boolean> onResult) {
            if(isUserLoggedIn()) {

                assetService.fetchFavourites(ctx,50,new Callback<List<OrcaAsset>>() {
                    @Override
                    public void execute(List<OrcaAsset> p) {

                      for(OrcaAsset a : p){
                          if(a.getExternalId().equals(id)){
                              onResult.execute(true);
                              return;
                          }

                      }
                      onResult.execute(false);


                    }


                });}
           else {
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else {
                    Log.w(TAG, "User not logged in when attempting to check favorites list: " + listName);
                }
            }
        }

        private void addFavorite(Context ctx,String id, Callback<Boolean> onResult) {
            assetService.addToFavourites(ctx,id,onResult);
        }

        private void removeFavorite(Context ctx,String id, Callback<Boolean> onResult) {


            assetService.removeFromFavourites(ctx,id,onResult);
        }

        /**
         * No sign-in check; AssetService alone decides the outcome.
         */
        public void updateFavouriteChannels(Context ctx, List<TVChannel> list, Callback<Boolean> onResult) {

            assetService.updateFavouriteChannels(ctx,list,onResult);
        }


        /**
         * Expired rentals are removed in place through the iterator, which avoids a
         * ConcurrentModificationException, and their ids are collected. Only RentalItem entries
         * are checked. Example: with the time now 3000, expiries of 1000 and 5000 leave only the
         * second.
         */
        private ItemList validateRentals(ItemList rentals) {
            final Iterator<Item> iterator = rentals.iterator();
            final List<String> expired = new ArrayList<String>(rentals.size());
            while(iterator.hasNext()) {
                final Item rental = iterator.next();
                if(rental instanceof RentalItem) {
                    final RentalItem item = (RentalItem)rental;
                    final String id = item.getAssetId();
                    final long expiry = Long.parseLong(item.getExpiration());

                    if(expiry < System.currentTimeMillis()) { // The rental is expired if the expiry is smaller than the current time
                        expired.add(id);
                        iterator.remove();
                    }
                }
            }
            // Remove the expired ones, the result of the removal is ignored
            if(!expired.isEmpty())
                removeMovieRentals(expired, new Callback<Void>() {
                    @Override
                    public void execute(Void p) {
                        // do nothing, we dont care about the result of the operation
                    }
                });
            return rentals;
        }

        /**
         * Returns null for an expired rental, after starting its removal; other items are returned
         * as they are.
         */
        private Item validateRental(Item rental) {
            if(rental instanceof RentalItem) {
                final RentalItem item = (RentalItem)rental;
                final long expiry = Long.parseLong(item.getExpiration());

                if(expiry < System.currentTimeMillis()) { // The rental is expired if the expiry is smaller than the current time
                    removeMovieRental(rental.getAssetId(), new Callback<Void>() {
                        @Override
                        public void execute(Void p) {
                            // do nothing, we dont care about the result of the operation
                        }
                    });
                    return null;
                }
            }
            return rental;
        }

        /**
         * The shared reader for every stored list; rental lists also pass through validateRentals.
         * Service errors go to onFail as the error callback of getSharedSetting.
         */
        private void fetchContentList(final String type, final Callback<ItemList> onResult, final OnFail onFail) {
            if(isUserLoggedIn()) {
                mSettingsService.getSharedSetting(type, new Callback<String>() {
                    @Override
                    public void execute(String jsonString) {
                        try {
                            if (type.equals(KEY_RENTAL_MOVIES)) // Check if it's a rental list, if so, validate it
                                onResult.execute(validateRentals(new ItemList(jsonString))); // Parse the JSON response
                            else
                                onResult.execute(new ItemList(jsonString)); // Parse the JSON response
                        } catch (JSONException e) {
                            onFail.triggerError(ERROR_PARSE, ERROR_CODE_PARSE);
                        }
                    }
                }, onFail);
            }else{
                if(mTriggers != null){
                    mTriggers.onRequestUserLogin();
                }else {
                    Log.w(TAG, "User not logged in when attempting to fetch the listing: " + type);
                }
            }
        }

        /**
         * An empty id throws synchronously. If the id is missing, the error is reported with
         * ERROR_CODE_NOT_FOUND; because this OnFail has no result callback, onResult is then never
         * called. An expired rental reaches onResult as null.
         */
        private void fetchContentFromList(final String type, final String id, final Callback<Item> onResult) {
            final OnFail onFail = new OnFail(mTriggers, null);

            if (TextUtils.isEmpty(id))
                throw new IllegalArgumentException(ERROR_INVALID_ID);

            fetchContentList(type, new Callback<ItemList>() {
                @Override
                public void execute(ItemList list) {
                    final int index = list.indexOf(id);
                    if (index >= 0){

                        if (type.equals(KEY_RENTAL_MOVIES)) // Check if it's a rental list, if so, validate it
                            onResult.execute(validateRental(list.get(index)));
                        else
                            onResult.execute(list.get(index));
                    }else
                        onFail.triggerError(ERROR_NOT_FOUND, ERROR_CODE_NOT_FOUND);
                }
            }, onFail);
        }

        /**
         * Read-modify-write of the whole list: any entry with the same asset id is removed first,
         * then the item is appended, so an update moves the entry to the end and never duplicates
         * it.
         */
        private void addContent(final String type, final Item item, final Callback<Void> onResult) {
            final OnFail onFail = new OnFail(mTriggers, null);
            fetchContentList(type, new Callback<ItemList>() {
                @Override
                public void execute(ItemList list) {
                    if (list == null)
                        return;

                    list.remove(item.getAssetId()); // We don't care if the object is not on the list. If it's on there remove it, if it's not do nothing
                    list.add(item);
                    // OnVoidResult turns the service reply into success (null to onResult) or an
                    // error.
                    mSettingsService.setSharedSetting(type, list.toString(), new OnVoidResult(onResult, onFail), onFail);
                }
            }, onFail);
        }

        /**
         * Removes one id and writes the whole remaining list back; an empty id throws before
         * anything is fetched.
         */
        private void removeContent(final String type, final String id, final Callback<Void> onResult) {
            final OnFail onFail = new OnFail(mTriggers, null);
            if (TextUtils.isEmpty(id))
                throw new IllegalArgumentException(ERROR_INVALID_ID);

            fetchContentList(type, new Callback<ItemList>() {
                @Override
                public void execute(ItemList list) {
                    if (list == null)
                        return;

                    list.remove(id); // Remove the object
                    mSettingsService.setSharedSetting(type, list.toString(), new OnVoidResult(onResult, onFail), onFail);
                }
            }, onFail);
        }

        private void removeContentList(final String type, final List<String> ids, final Callback<Void> onResult) {
            final OnFail onFail = new OnFail(mTriggers, null);
            if (ids == null || ids.isEmpty())
                throw new IllegalArgumentException(ERROR_INVALID_ID);

            fetchContentList(type, new Callback<ItemList>() {
                @Override
                public void execute(ItemList list) {
                    if (list == null)
                        return;

                    // Every id in the list is removed from the in-memory list before a single
                    // write.
                    for (String id : ids)
                        list.remove(id); // Remove the object
                    mSettingsService.setSharedSetting(type, list.toString(), new OnVoidResult(onResult, onFail), onFail);
                }
            }, onFail);
        }
    }

    /**
     * Serves both as the service error callback, through execute, and as a direct error path,
     * through triggerError. Both references are weak, so a collected Triggers or callback silently
     * drops the error.
     */
    private static final class OnFail implements Callback<AbstractTVEError> {

        private final WeakReference<Triggers> mErrorCallback;
        private final WeakReference<Callback> mResultCallback;

        public OnFail(Triggers errorCallback, Callback resultCallback) {
            mErrorCallback = new WeakReference<Triggers>(errorCallback);
            mResultCallback = new WeakReference<Callback>(resultCallback);
        }

        @Override
        public void execute(AbstractTVEError error) {
            triggerError(error.getMessage(), error.getErrorCode());
        }

        /**
         * For example, triggerError("Content not found", -1) sends "Received error: Content not
         * found [-1]" to Triggers, then completes the result callback, if one is still referenced,
         * with null.
         */
        public void triggerError(String error, int code) {
            final Triggers callback = mErrorCallback.get();
            if (callback != null)
                callback.onRequestError("Received error: " + error + " [" + code + "]");

            final Callback<Object> resultCallback = mResultCallback.get();
            if (resultCallback != null)
                resultCallback.execute(null);
        }
    }

    /**
     * The write reply is success when empty; any text is passed to OnFail as an error message with
     * code 0.
     */
    private static final class OnVoidResult implements Callback<String> {

        private final Callback<Void> mOnResult;
        private final OnFail mOnFail;

        public OnVoidResult(Callback<Void> onResult, OnFail onFail) {
            mOnResult = onResult;
            mOnFail = onFail;
        }

        @Override
        public void execute(String p) {
            if (TextUtils.isEmpty(p))
                mOnResult.execute(null);
            else
                mOnFail.triggerError(p, 0);
        }
    }
}
