/*
 * Runs the app's startup sequence as a singleton and reports one result string per run. setup
 * injects the services, resets state and stores the context and callback. start loads
 * configurations, running a status check first when Constants.fromAppgrid is set. Once they
 * succeed, it starts category and genre prefetching, the time-shifting config fetch and an
 * optional silent login in parallel. triggerSuccess reports SUCCESS only when all four completion
 * flags are true, and triggerError posts a failure to the main thread; both then call unset, so
 * setup is needed again.
 */
package tv.accedo.tve.viaccessorca.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import roboguice.RoboGuice;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.GenreService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.CounterConditionVariable;

/**
 * Manager handling app initialization, prefetching data and so on.
 */
public final class InitializationManager {
    /** Tag for logging */
    private static final String TAG = InitializationManager.class.getSimpleName();

    /** Callback magic strings */
    public static final String SUCCESS = "SUCCESS";
    /**
     * Sent to the response callback when a root category request fails; other failures send null
     * or the status text returned by fetchStatus.
     */
    public static final String BACKEND_FAILURE = "BACKEND_FAILURE";

    /** Error message for thrown exception */
    private static final String ERR_SETUP_NOT_CALLED = "You must call setup() before triggering start()!";

    /** Singleton instance */
    private static final InitializationManager INSTANCE = new InitializationManager();

    /** Flag to track if configurations is completed */
    private boolean mIsConfigurationsFetched;

    /** Flag to track if category data is completed */
    private boolean mIsCategoryDataFetched;

    /**
     * Set by both outcomes of the time-shifting config fetch, so a failure there does not stop
     * SUCCESS.
     */
    private boolean mIsTimeShiftingConfigFetched;

    /** Flag to track if silent login is completed */
    private boolean mIsSilentLoginDone;


    /**
     * Only unset() assigns this, always to true, and setup calls unset, so after setup the
     * category and genre prefetch runs whenever configurations succeed.
     */
    private boolean mShouldPrefetchData;
    /**
     * Overwritten by setup's argument on each call; when it is false, the login step counts as
     * done at once.
     */
    private boolean mShouldSilentLogin = true;

    private Callback<String> mResponseCallback;

    private SigninService signinService;

    /** Map with category data */
    private final Map<String, MediaCategory> mCategories = new HashMap<String, MediaCategory>();

    /** Context used for app configs */
    private Context mContext;

    /**
     * These fields are filled by RoboGuice inside setup(), not by the constructor, which is
     * another reason start() depends on setup having run.
     */
    @Inject
    private EpgService epgService;

    @Inject
    private GenreService genreService;

    @Inject
    private NpvrService npvrService;

    private InitializationManager() {
        signinService = SigninService.getInstance();
    }

    /**
     * Get singleton instance.
     *
     */
   public static InitializationManager getInstance() {
       return INSTANCE;
   }

    /**
      * Get mediacategory data given category id.
      *
      */
    public MediaCategory getCategory(String categoryId) {
        // Returns null until a prefetch has stored the id; keys are root category ids and
        // subcategory external ids.
        return mCategories.get(categoryId);
    }

    /**
     * Setup data needed for preloading backgrounds, images and other temporary data.
     * @param context {@code Context} used for initializing services/managers and injecting
     *                dependencies
     * @param shouldSilentLogin {@code boolean} to determine whether to try a silent login.
     * @param responseCallback {@code Callback} for reporting success and error
     */
    public InitializationManager setup(Context context, boolean shouldSilentLogin, Callback<String> responseCallback) {
        // Both checks run before injection or any reset, so a rejected call leaves the previous
        // state untouched.
        if (context == null || responseCallback == null) {
            throw new IllegalArgumentException("Cannot provide null arguments for 'setup()'");
        }
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);

        // reset all data
        unset();
        // These assignments must come after unset(), because unset() nulls the context and
        // callback.
        mContext = context;
        mResponseCallback = responseCallback;
        mShouldSilentLogin = shouldSilentLogin;

        return this;
    }


    /**
     * Run the initialization of data.
     * {@link InitializationManager#setup(android.content.Context, boolean, tv.accedo.tve.blocks
     * .android.service.Callback)} must be called once before calling this method.
     */
    public void start() {
        Log.d("NIK", "InitializationManager start.");
        final Context contextLogin = mContext; // store the temp reference for the silent login
        // unset() clears both fields after each finished run, so calling start a second time
        // without a new setup throws here.
        if (mContext == null || mResponseCallback == null) {
            throw new IllegalStateException(ERR_SETUP_NOT_CALLED);
        }

        // initialize configurations and data prefetching
        initializeConfigs(new Callback<Object>()
        {
            @Override
            public void execute(Object data)
            {

                // The prefetch waits for configurations because prefetchCategoryData reads the
                // root category ids from ConfigurationsManager.
                if(mShouldPrefetchData)
                {
                    prefetchCategoryData();
                    genreService.preFetchGenres(mContext);
                }

                // The success and error callbacks both mark this step done, so its outcome changes
                // only when SUCCESS can fire, not whether it does.
                npvrService.fetchTimeShiftingServicesConfig(mContext, new Callback<TimeShiftingServicesConfig>(){
                    @Override
                    public void execute(TimeShiftingServicesConfig config)
                    {
                        mIsTimeShiftingConfigFetched = true;
                        triggerSuccess();
                    }}, new Callback<Exception>(){
                    @Override
                    public void execute(Exception e)
                    {
                        mIsTimeShiftingConfigFetched = true;
                        triggerSuccess();
                    }
                });

                // The login uses contextLogin and not mContext, because an error elsewhere can
                // make unset() clear mContext before the login replies.
                if (!mShouldSilentLogin) {
                    mIsSilentLoginDone = true;
                    triggerSuccess();
                } else {
                    //try Silent Login
                    UserManager.getInstance(contextLogin).logIn(
                            contextLogin,
                            new UserManager.LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    mIsSilentLoginDone = true;
                                    triggerSuccess();
                                }

                                @Override
                                public void onError(SignInResult signInResult) {
                                    // silent login failed, so sign the user out
                                    SigninService.getInstance().signOut(contextLogin, true);
                                    // A failed silent login still counts as done after signing
                                    // out, so startup finishes with a signed-out user.
                                    mIsSilentLoginDone = true;
                                    triggerSuccess();
                                }
                            });
                }
            }
        });
    }

    /**
     * Initialize configurations
     *
     */
    private void initializeConfigs(final Callback callback) {
        // Calls callback only when initializeConfigurations reports true; any other result ends
        // the run through triggerError, and callback is never called.
        final ConfigurationsManager manager = ConfigurationsManager.getInstance(mContext);

        // Without fromAppgrid, configurations load directly; with it, fetchStatus must first
        // return an empty string.
        if(!Constants.fromAppgrid)
        {
            Log.d("NIK", "Fetchstatus SUCCESS. Run initconfig");
            manager.initializeConfigurations(new Callback<Boolean>() {

                @Override
                public void execute(Boolean success) {

                    if (success != null && success) {
                        Log.d("NIK", "Initconfig SUCCESS, run prefetchbackgroud");
                        // prefetchBackground only starts the drawable fetch, so callback runs
                        // before the background arrives, and the configuration flag is set later
                        // in that fetch's callback.
                        prefetchBackground(manager);
                        Log.d("NIK", "Prefetchbackground done");
                        callback.execute(null);
                    }
                    else {
                        Log.d("NIK", "Initconfig ERROR");
                        triggerError(null);
                    }
                }
            });
        }
        else
        {
            Log.d("NIK", "Fetchstatus.");
            manager.fetchStatus(new Callback<String>() {
                @Override
                public void execute(String status)
                {
                    Log.d("NIK", "Fetchstatus done.");
                    // An empty status means success; a null or non-empty status ends the run, and
                    // the status itself, possibly null, becomes the result string.
                    if (status != null && status.isEmpty()) {
                        Log.d("NIK", "Fetchstatus SUCCESS. Run initconfig");
                        manager.initializeConfigurations(new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean success) {

                                if (success != null && success) {
                                    Log.d("NIK", "Initconfig SUCCESS, run prefetchbackgroud");
                                    prefetchBackground(manager);
                                    Log.d("NIK", "Prefetchbackground done");
                                    callback.execute(null);
                                }
                                else {
                                    Log.d("NIK", "Initconfig ERROR");
                                    triggerError(null);
                                }
                            }
                        });

                    } else {
                        Log.d("NIK", "Fetchstatus ERROR.");
                        triggerError(status);
                    }
                }
            });
        }
    }


    /**
     * Prefetch background image with a callback
     *
     */
    private void prefetchBackground(final ConfigurationsManager manager) {

        // If there is no context, no fetch starts and mIsConfigurationsFetched stays false, so
        // this run cannot report SUCCESS.
        if (mContext != null) {
            manager.fetchBackgroundDrawable(
                    mContext.getResources(),
                    new Callback<Drawable>() {
                        @Override
                        public void execute(Drawable data) {
                            mIsConfigurationsFetched = true;
                            triggerSuccess();
                        }
                    });
        }
    }

    /**
     * EXTRA - Loading category data
     *
     */
    private void prefetchCategoryData() {
        // The previous run's categories are cleared on the calling thread, before the worker
        // issues any request.
        final VODManager manager = new VODManager(mContext);

        // clear the map of categories
        mCategories.clear();

        // load the categories off the main thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                ConfigurationsManager config = ConfigurationsManager.getInstance(mContext);

                // The count 4 matches the four getCategoryById calls below; each success or error
                // callback calls open() once, even when the data is null.
                final CounterConditionVariable counterConditionVariable = new CounterConditionVariable(4);
                final CategoryCallback callback = new CategoryCallback(counterConditionVariable);

                final Callback<AbstractTVEError> errorCallback = new Callback<AbstractTVEError>() {
                    @Override
                    public void execute(AbstractTVEError data) {
                        // The error is posted to the main looper before open(), so it is queued
                        // ahead of onPostExecute, which can only run after block() returns.
                        triggerError(BACKEND_FAILURE);
                        counterConditionVariable.open();
                    }
                };

                // For each root category, get the data
                manager.getCategoryById(mContext, config.getMovieRootCategory(), callback, errorCallback);
                manager.getCategoryById(mContext, config.getSeriesRootCategory(), callback, errorCallback);
                manager.getCategoryById(mContext, config.getMenuRootCategory(), callback, errorCallback);
                manager.getCategoryById(mContext, config.getProvidersRootCategory(), callback, errorCallback);

                // wait until all 4 operations have reported back
                counterConditionVariable.block();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Set on the main thread, after the errors the requests posted there, so no other
                // step can report SUCCESS before such an error ends the run.
                mIsCategoryDataFetched = true;
                triggerSuccess();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Trigger a successful callback
     *
     */
    private void triggerSuccess() {
        // Each branch calls this after setting its own flag, and only a call that finds all four
        // true reports. For example, if configurations and the time-shifting config finish first,
        // the category and login flags are still false and nothing is sent; the last of the four
        // to finish sends SUCCESS.
        boolean trigger = mIsConfigurationsFetched && mIsCategoryDataFetched && mIsSilentLoginDone && mIsTimeShiftingConfigFetched;
        if (trigger && mResponseCallback != null) {
            mResponseCallback.execute(SUCCESS);
            // Clearing the callback and flags right after reporting keeps later stray calls from
            // reporting a second time.
            unset();
        }
    }

    /**
     * Trigger an error callback
     *
     */
    private void triggerError(final String message) {
        // Posting to the main looper delivers errors on the main thread, whatever thread the
        // failing callback ran on; the null check lets only the first result of a run through.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (mResponseCallback != null) {
                            mResponseCallback.execute(message);
                            unset();
                        }
                    }
                });
    }

    /**
     * Unset variables.
     *
     */
    private void unset() {
        mContext = null;
        mResponseCallback = null;
        // Prefetching is re-enabled on every reset, and all four flags go back to false, so the
        // next run must complete each step again.
        mShouldPrefetchData = true;

        mIsConfigurationsFetched = false;
        mIsCategoryDataFetched = false;
        mIsTimeShiftingConfigFetched = false;
        mIsSilentLoginDone = false;
    }

    /**
     * Callback used for reporting success/error of server call
     *
     */
    private final class CategoryCallback implements Callback<MediaCategory> {
        private CounterConditionVariable counterConditionVariable;


        public CategoryCallback(CounterConditionVariable aCounterConditionVariable) {
            counterConditionVariable = aCounterConditionVariable;
        }

        /**
         * Recursively insert each subcategory into the map.
         *
         */
        private void saveAllSubcategories(MediaCategory category) {
            // A null child list ends the recursion for that branch.
            if (category.getCategories() == null) {
                return;
            }

            for (final MediaCategory subcategory : category.getCategories()) {
                // Subcategories with no external id are not stored, but their children are still
                // walked. For example, a root with id R, a child with external id C and a
                // grandchild with no external id give the keys R and C.
                if (subcategory.getExternalId() != null) {
                    mCategories.put(subcategory.getExternalId(), subcategory);
                }
                // do the same for each sub category
                saveAllSubcategories(subcategory);
            }
        }

        @Override
        public void execute(MediaCategory data) {
            // Roots are keyed by getId(), while subcategories use getExternalId(). Null data
            // reports an error with a null message but still opens the counter, so this request
            // still counts as answered.
            if (data != null) {
                // add the root to list of categories
                mCategories.put(data.getId(), data);
                // add each subcategories
                saveAllSubcategories(data);
            } else {
                triggerError(null);
            }
            if (counterConditionVariable != null)
                counterConditionVariable.open();
        }
    }
}
