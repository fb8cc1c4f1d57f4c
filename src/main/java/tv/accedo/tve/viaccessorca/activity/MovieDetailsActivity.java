/*
 * Shows the details of one movie asset whose id arrives as an intent extra, and handles watching,
 * the trailer, favorites, sharing and a grid of recommended movies. generateDetailsView inflates
 * the header and wires its buttons. fetchData then loads the asset through VODManager, runs a
 * parental check and stores the result in mMovie. From there it fills the header, checks rights,
 * loads the favorite state and requests recommendations. Watching goes through a parental check,
 * then shouldAllowPlayback (a ticket, or an SVOD subscription plus an order), then a playback URL.
 * That URL goes to an active cast session, to SimpleVideoActivity, or to a resume dialog when a
 * saved position exists. mMovie is shared by nearly every handler and is kept across saved
 * instance state.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;

import hu.sydator.commons.tools.Parser;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.adapter.MovieAdapter;
import tv.accedo.tve.viaccessorca.fragment.dialog.ResumeMovieDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.FbManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.OrderVideoResponse;
import tv.accedo.tve.viaccessorca.model.VideoPlayingInfo;
import tv.accedo.tve.viaccessorca.model.VideoTicket;
import tv.accedo.tve.viaccessorca.service.AssetService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.AssetUtils;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.ParentalControllUtil;
import tv.accedo.tve.viaccessorca.util.PlaybackUtil;
import tv.accedo.tve.viaccessorca.view.CustomTextView;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridViewTVE;

/**
 * Activity for Movie Details view.
 */
public class MovieDetailsActivity extends AbstractDetailsActivity {

    /**
     * Intent extra key for the asset id. It is written by both startIntent variants and read by
     * fetchUserSettings and fetchData.
     */
    private static final String ASSET_ID = "assetId";

    /**
     * Column count used when R.integer.num_columns_movies cannot be found. Through mColumnNumber
     * it also becomes the number of recommended items requested.
     */
    private static final int DEFAULT_RELATED_COLUMNS = 5;

    /**
     * Message of the IllegalStateException thrown by fetchUserSettings when the intent carries no
     * asset id.
     */
    private static final String ERR_NO_ASSET_ID = "Asset ID not found; please use the method 'generateIntent(Context, String)' instead.";

    private static final String SERVICECONTENTS = "servicecontents/";

    /**
     * Intent extra key for the video type, such as "SVOD". generateDetailsView reads it into
     * videoType, which is then forwarded to playback and analytics.
     */
    private static final String VIDEO_TYPE = "videoType";

    /**
     * Inflated header that holds every detail widget. setupMovieDetails finds its views through
     * this field, so generateDetailsView must have run first.
     */
    private View mDetailsHeader;

    /**
     * Header text above the recommendations grid. It stays hidden until fetchRelatedListing
     * receives a non-empty list.
     */
    private TextView mRecommendedMoviesHeader;

    @Inject
    private AssetService assetService;

    @Inject
    private PlaybackService playbackService;

    /**
     * Loaded asset, which stays null until the fetchData success callback accepts it. Most
     * handlers dereference it without a check, so they rely on the load having finished. It is
     * also written to and read from the saved instance state under the key "movie".
     */
    private OrcaAsset mMovie;

    private Button mWatchBtn;

    private Button mTrailerBtn;

    private View mFavoriteBtn;

    /**
     * Local copy of the server-side favorite state. favoriteMovie reads it to choose between
     * removing and adding, and it changes only after the server confirms.
     */
    private boolean mIsInFavorites;

    /**
     * Container for the subscription section. setSubscriptionDetails makes it visible only when at
     * least one subscription row was added.
     */
    private RelativeLayout mrelSubscription;

    private CustomTextView mTextSubscriptionTitle;

    /**
     * Holds one inflated row per matching subscription. It is cleared before each rebuild.
     */
    private LinearLayout mlinSubscription;

    /**
     * List behind the recommendations grid. onItemClick indexes into it with the clicked grid
     * position, so it must match the adapter's contents.
     */
    private List<OrcaAsset> mRelatedMovies;

    private ImageView mPoster;

    private View mDivider1;

    private View mDivider2;

    /**
     * Poster URL, later passed to sharing as the image. It stays null when the thumbnail path
     * matches no image resource.
     */
    private String imageUrl;

    /**
     * Set by getGridColumnCount and reused by fetchRelatedListing as the number of recommendations
     * to request.
     */
    private int mColumnNumber;

    /**
     * Set asynchronously by checkIfRented. It is true when the user holds a ticket for this asset
     * or a matching subscription, and false when logged out or neither applies.
     */
    private boolean mIsRented = false;

    /**
     * Video type from the intent. The SVOD checks call equalsIgnoreCase on it, so it must not be
     * null there.
     */
    private String videoType;

    private ApplicationPreferences applicationPreferences = new ApplicationPreferences();

    /**
     * Shared cast session singleton. Its session state decides whether playback goes to a remote
     * device or to SimpleVideoActivity.
     */
    private CastSessionManager castSessionManager = CastSessionManager.getInstance();

    @Override
    protected void onResume() {
        // Logs whether the cast device already has media loaded, which is the same flag the next
        // condition tests.
        Log.d("RestClient", "movie on resume!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" + castSessionManager.isChromecastLoaded());
        // Playback is restarted on the cast device only when all three hold: a session exists, no
        // media is loaded on it, and the player set isFromPlayer. watchMovieCast reads mMovie, so
        // the asset must already be loaded.
        if (castSessionManager.getCastSession() != null && !castSessionManager.isChromecastLoaded() && castSessionManager.isFromPlayer) {
            watchMovieCast();
        }
        super.onResume();
    }

    /**
     * Starts the movie details screen for an SVOD asset.
     *
     * @param context Context object.
     * @param assetId Asset ID.
     */
    public static void startIntent(Context context, String assetId) {
        // Builds an explicit intent for this activity, carrying the asset id and a fixed "SVOD"
        // type.
        Intent intent = new Intent(context, MovieDetailsActivity.class);
        intent.putExtra(ASSET_ID, assetId);
        intent.putExtra(VIDEO_TYPE, "SVOD");
        context.startActivity(intent);
    }

    /**
     * Same as the variant above, but the caller chooses the video type. That type later selects
     * the share URL, gates the SVOD analytics call and is passed to the player.
     */
    public static void startIntent(Context context, String assetId,String videoType) {
        Intent intent = new Intent(context, MovieDetailsActivity.class);
        intent.putExtra(ASSET_ID, assetId);
        intent.putExtra(VIDEO_TYPE, videoType);
        context.startActivity(intent);
    }

    /**
     * Check if user has favorite, etc.
     */
    @Override
    protected void fetchUserSettings() {
        // Reads the asset id again from the launching intent rather than from mMovie, so it works
        // before the asset is loaded.
        Intent intent = getIntent();
        String assetId = intent.getStringExtra(ASSET_ID);
        // validation

        if (TextUtils.isEmpty(assetId)) {
            // Unlike fetchData, which finishes quietly on a missing id, this path fails hard with
            // a message that points to startIntent.
            throw new IllegalStateException(ERR_NO_ASSET_ID);
        }

        // check if user added to favorite

        if (getUserManager().isUserCompassLoggedIn()) {
            // Only users with a compass login have favorites checked. For everyone else
            // mIsInFavorites keeps its default of false. A null answer leaves both the flag and
            // the button unchanged.
            getFetcher().isMovieInFavorites(this, assetId, new Callback<Boolean>() {

                @Override
                public void execute(Boolean isInFavorites) {
                    if (isInFavorites != null) {
                        mIsInFavorites = isInFavorites;
                        mFavoriteBtn.setSelected(mIsInFavorites);
                    }
                }

            });
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getGridColumnCount() {
        // Reads the column count from resources and remembers it in mColumnNumber. Example: when
        // num_columns_movies is undefined, NotFoundException is caught and 5 is used.
        try {
            mColumnNumber = getResources().getInteger(R.integer.num_columns_movies);
        }
        catch (Resources.NotFoundException e) {
            mColumnNumber = DEFAULT_RELATED_COLUMNS;
        }
        return mColumnNumber;
    }

    @Override
    protected CharSequence getTitleText() {
        // Falls back to the translated "movie details" label until mMovie is loaded with a
        // non-empty title.
        CharSequence result;

        if (mMovie != null && !TextUtils.isEmpty(mMovie.getTitle())) {
            result = mMovie.getTitle();
        }
        else {
            result = ConfigurationsManager.getInstance(this).getTranslation(R.string.movie_details);
        }

        return result;
    }

    @Override
    protected View generateDetailsView() {

        // inflate detail header

        mDetailsHeader = View.inflate(this, R.layout.details_movie, null);
        // pageType is a field of the parent class. Here it marks this screen as a movie page.
        pageType = "movie";
        // The video type is captured here, while building the header, so the share listener and
        // setupMovieDetails can compare it against "SVOD" later.
        videoType = getIntent().getStringExtra(VIDEO_TYPE);

        // handle action buttons

        mTrailerBtn = (Button) mDetailsHeader.findViewById(R.id.btn_trailer);
        // Button labels come from ConfigurationsManager translations rather than directly from
        // string resources.
        mTrailerBtn.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.text_trailer));
        mTrailerBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                watchTrailer();
            }
        });

        mWatchBtn = (Button) mDetailsHeader.findViewById(R.id.btn_watch);
        mWatchBtn.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.btn_watch_movie));
        mWatchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                watchMovie();
            }
        });

        // Subscription views are looked up once here. setSubscriptionDetails fills them after the
        // asset and its service list arrive.
        mrelSubscription = mDetailsHeader.findViewById(R.id.relativeSubscriptions);
        mlinSubscription = mDetailsHeader.findViewById(R.id.linSubscriptions);
        mTextSubscriptionTitle = mDetailsHeader.findViewById(R.id.txtSubscription);
        mTextSubscriptionTitle.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.subscription_heading));

        mFavoriteBtn = mDetailsHeader.findViewById(R.id.btn_favorite);
        // The favorite button has three outcomes. A logged-out user gets the sign-in dialog. A
        // user who is logged in but has no compass login gets a popup. Only users with both logins
        // reach favoriteMovie.
        mFavoriteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (getUserManager().isUserLoggedIn()) {
                    if (!getUserManager().isUserCompassLoggedIn()) {
                        ConfigurationsManager config = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                        mPopup.show(config.getTranslation(R.string.text_no_compass_profile), Toast.LENGTH_SHORT);
                    } else {
                        favoriteMovie();
                    }
                }
                else {
                    showSignInDialog();
                }
            }
        });

        // The share button is hidden, yet its listener stays wired, so making it visible is enough
        // to enable sharing.
        final ImageButton share = (ImageButton) mDetailsHeader.findViewById(R.id.btn_share);
        share.setVisibility(View.GONE);
        share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mMovie != null && mMovie.getExternalId() != null) {

                    ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                    String linkMessage = null;
                    // SVOD assets fill the movie share template. Every other type uses the episode
                    // template with each "c/" removed and the text trimmed. In both cases the
                    // first "%@" is replaced by the external id; for example, the template "x/%@"
                    // with id "123" becomes "x/123".
                    boolean isSvod = videoType.equalsIgnoreCase("SVOD");
                    if (isSvod) {
                        if (mMovie.getExternalId() != null){
                            linkMessage = configurationsManager.getShareMovieUrl().replaceFirst("%@", mMovie.getExternalId());
                        }
                    }else {
                        if (mMovie.getExternalId() != null){
                            linkMessage = configurationsManager.getShareEpisodeUrl().replace("c/", "").trim().replaceFirst("%@", mMovie.getExternalId());
                        }
                    }
                    FbManager.shareContent(MovieDetailsActivity.this, Constants.assetType.MOVIE, mMovie.getTitle(), mMovie.getDescription(), linkMessage, imageUrl);
                }
            }
        });

        // The recommendations header and both dividers start hidden, and fetchRelatedListing
        // reveals them.
        mRecommendedMoviesHeader = (TextView) mDetailsHeader.findViewById(R.id.list_header);
        mRecommendedMoviesHeader.setVisibility(View.GONE);

        // Both dividers are optional in the layout, which is why every later access checks them
        // for null.
        mDivider1 = mDetailsHeader.findViewById(R.id.header_divider1);
        if (mDivider1 != null) {
            mDivider1.setVisibility(View.GONE);
        }
        mDivider2 = mDetailsHeader.findViewById(R.id.header_divider2);
        if (mDivider2 != null) {
            mDivider2.setVisibility(View.GONE);
        }
        return mDetailsHeader;
    }

    /**
     * Sets mIsRented from the user's rights. A logged-out user is marked not rented without any
     * request. Otherwise the video tickets are fetched, and a ticket whose video id matches this
     * asset, ignoring case, wins first. Failing that, a subscription covering the asset's security
     * groups also counts. Both positive paths relabel the watch button through setRentButton.
     */
    private void checkIfRented() {

        if (!mUserManager.isUserLoggedIn()) {
            mIsRented = false;
            return;
        }
        playbackService.getVideoTickets(this, new Callback<List<VideoTicket>>() {
            @Override
            public void execute(List<VideoTicket> data) {
                // Returns on the first matching ticket, so the subscription check runs only when
                // no ticket matches.
                for (VideoTicket item : data) {

                    if (mMovie.getExternalId().equalsIgnoreCase(item.getVideoExternalId())) {
                        setRentButton();
                        mIsRented = true;
                        return;
                    }
                }
                // No ticket for this asset; check the subscription instead
                if (SigninService.getInstance().subscriptionCheck(mMovie.getSecurityGroups())) {
                    setRentButton();
                    mIsRented = true;
                } else {
                    mIsRented = false;
                }
            }
        });

    }

    @Override
    protected void fetchData(VODManager manager) {
        // The loading indicator shown here is hidden only on the parental-allowed path. Every
        // other outcome finishes the activity instead.
        showLoadingIndicator();

        Intent intent = getIntent();
        String assetId = intent.getStringExtra(ASSET_ID);
        // validation
        if (TextUtils.isEmpty(assetId)) {
            // With no asset id the screen closes without a message, unlike fetchUserSettings,
            // which throws.
            finish();
            return;
        }

        // fetch movie details.

        VODManager voadManager = new VODManager(this);

        // A fresh VODManager is created for this request. The result is cast to OrcaAsset before
        // the parental check, because that check takes the movie type.
        voadManager.getMovieById(this, assetId, new Callback<Asset>() {

            @Override
            public void execute(final Asset data) {
                OrcaAsset asset = (OrcaAsset)data;
                // The parental check gates the whole screen. If access is denied the activity
                // finishes and nothing is shown.
                ParentalControllUtil.executeOpenDetailWithParentalCheck(MovieDetailsActivity.this, asset, new Callback<Boolean>() {
                    @Override
                    public void execute(Boolean allowed) {
                        if (allowed) {
                            // The asset is accepted only if it is non-null, has an id and is an
                            // OrcaAsset. Anything else shows an error toast and finishes.
                            if (data != null && data.getId() != null && data instanceof OrcaAsset) {
                                mMovie = (OrcaAsset) data;

                                // Get the services that match the movie's security groups
                                SigninService signinService = SigninService.getInstance();
                                // Services that match the movie's security groups feed the
                                // subscription section built by setupMovieDetails.
                                List<RightsTVService> serviceList = signinService.getServiceListForSecurityGroup(((OrcaAsset) data).getSecurityGroups());

                                // mMovie is set first, because every call here reads it.
                                // checkIfRented and fetchUserSettings finish asynchronously, so
                                // their effects can arrive after the header is filled.
                                checkIfRented();
                                setupMovieDetails(serviceList);
                                fetchUserSettings();
                                // An empty placeholder list (all counts zero) gives the grid an
                                // adapter until the recommendations arrive and replace it.
                                PaginatedList<OrcaAsset> paginatedListNoDetail = new PaginatedList<OrcaAsset>(0, 0, 0);
                                setGridAdapter(new MovieAdapter(MovieDetailsActivity.this, false, false).setAssets(paginatedListNoDetail));
                            } else {
                                Toast.makeText(MovieDetailsActivity.this, R.string.moviedetails_error, Toast.LENGTH_LONG).show();
                                finish();
                            }
                            // Recommendations are requested only for an accepted asset, because
                            // the request needs its external id.
                            if (mMovie != null) {
                                fetchRelatedListing();
                            }
                            hideLoadingIndicator();
                        } else {
                            finish();
                        }
                    }
                });
            }
        }, new Callback<AbstractTVEError>() {

            @Override
            public void execute(AbstractTVEError data) {
                // On a load error the user sees a toast and the screen closes. The loading
                // indicator is not hidden on this path.
                Toast.makeText(MovieDetailsActivity.this, R.string.moviedetails_error, Toast.LENGTH_LONG).show();
                finish();
            }

        });
    }

    @SuppressWarnings({
            "unchecked",
            "rawtypes"
    })
    private void fetchRelatedListing() {
        // Asks for as many recommendations as the grid has columns (5 with the default), keyed by
        // the movie's external id. It reads mColumnNumber, so getGridColumnCount must have set it
        // already.
        assetService.fetchRecommended(this, mMovie.getExternalId(), mColumnNumber, new Callback<List<OrcaAsset>>() {

            @Override
            public void execute(final List<OrcaAsset> data) {
                // The list replaces the placeholder adapter and is kept in mRelatedMovies, so that
                // item clicks can map a position to a movie.
                setGridAdapter(new MovieAdapter(MovieDetailsActivity.this, false, false).setAssets(data));

                mRelatedMovies = data;

                mRecommendedMoviesHeader.setText(ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.recommended_movies));
                // The header appears only for a non-empty list, but both dividers are shown
                // whenever a result arrives, even an empty one.
                if (data != null && !data.isEmpty()) {
                    mRecommendedMoviesHeader.setVisibility(View.VISIBLE);
                }
                if (mDivider1 != null) {
                    mDivider1.setVisibility(View.VISIBLE);
                }
                if (mDivider2 != null) {
                    mDivider2.setVisibility(View.VISIBLE);
                }

            }
        }, new Callback<Exception>() {

            // Errors are ignored. The grid keeps its empty placeholder, and the header and
            // dividers stay hidden.
            @Override
            public void execute(Exception data) {
                // TODO: Display error message.
            }

        });
    }

    /**
     * Fills the header from mMovie. Only SVOD screens send the screen-view analytics. The poster
     * loads only when the thumbnail path matches one of the asset's image resources, and that
     * match also sets imageUrl for sharing.
     */
    private void setupMovieDetails(List<RightsTVService> serviceList) {

        if (videoType.equalsIgnoreCase("SVOD")) {
            sendAnalytics(this,mMovie);
        }

        // Setup the Image
        final String imagePath = mMovie.getThumbnail();

        if (!TextUtils.isEmpty(imagePath)) {
            mPoster = (ImageView) mDetailsHeader.findViewById(R.id.poster);

            // Get the Resource that fits the image path that should represent the movie.
            Resource image = ModelUtils.getResource(mMovie.getImages(), imagePath);

            if (image != null) {
                imageUrl = image.getUrl();
                ImageLoader.load(this, image.getUrl(), mPoster);
            }
        }

        // Title
        final String title = mMovie.getTitle();
        TextView movieTitle = (TextView) mDetailsHeader.findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            movieTitle.setText(title);
        }

        // Description
        final String description = mMovie.getDescription();
        TextView movieDescription = (TextView) mDetailsHeader.findViewById(R.id.description);
        if (!TextUtils.isEmpty(description)) {
            movieDescription.setText(description);
        }

        // The line under the title combines rating, duration, year and genres; getSubText builds
        // it.
        TextView subTextView = (TextView) mDetailsHeader.findViewById(R.id.content_rating);
        subTextView.setText(getSubText());

        RatingBar rating = (RatingBar) mDetailsHeader.findViewById(R.id.rating);
        String starRating = mMovie.getStarRating();
        if (starRating != null) {
            // The star rating must be numeric text, because Float.valueOf throws on anything else.
            // Marking the bar as an indicator makes it display-only.
            rating.setRating(Float.valueOf(starRating));
            rating.setIsIndicator(true);
        }

        setSubscriptionDetails(serviceList);
        // INVISIBLE rather than GONE keeps the trailer button's space in the layout when no
        // trailer exists.
        mTrailerBtn.setVisibility(mMovie.isTrailerAvailable() ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sends a screen view named "movie.details". The dimension indexes pair by position with the
     * values: 1 gets "SVOD", 11 gets the external id and 2 gets the title.
     */
    public void sendAnalytics(Context context, OrcaAsset orcaAsset){
        int[] dementionIndex = {1,11,2};
        String track = "SVOD";
        String[] dementionVal = {track, orcaAsset.getExternalId(), orcaAsset.getTitle()};
        String screenName = "movie.details";
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(context, screenName, dementionIndex, dementionVal);
    }

    /**
     * Builds a string like "12 | 90 min | 2010 | Drama". Example: metadata duration "5400000" ms
     * becomes 90 min. A missing rating becomes "NR", and an unparseable duration becomes "0 min".
     * The year and genres are added only when non-empty, and only the first parental rating is
     * used.
     */
    private String getSubText() {
        long duration = Parser.tryParseLong(mMovie.getMetadata().get("duration"), 0);
        long mins = TimeUnit.MILLISECONDS.toMinutes(duration);
        String year = mMovie.getYear();
        String rating = mMovie.getParentalRatings().isEmpty() ? null : mMovie.getParentalRatings().get(0);
        StringBuilder categories = AssetUtils.buildCategorieList(mMovie.getCategories(),  applicationPreferences);

        StringBuilder builder = new StringBuilder();

        // Append the rating, or NR (Not Rated) if missing
        if (!TextUtils.isEmpty(rating)) {
            builder.append(rating);
        }
        else {
            builder.append("NR");
        }

        // Append the duration
        if (builder.length() != 0) {
            builder.append(" | ");
        }
        builder.append(mins).append(" min");

        // Append the release year
        if (!TextUtils.isEmpty(year)) {
            if (builder.length() != 0) {
                builder.append(" | ");
            }
            builder.append(year);

        }

        // Append the genres
        if ((categories != null) && (categories.length() != 0)) {
            if (builder.length() != 0) {
                builder.append(" | ");
            }
            builder.append(categories.toString());
        }

        return builder.toString();

    }

    /**
     * Playback starts with a parental check, then shouldAllowPlayback, then a playback URL
     * request. A progress dialog covers the rights check and the URL request, and it is dismissed
     * on either outcome.
     */
    protected void watchMovie() {

        ParentalControllUtil.executePlaybackWithParentalCheck(this, "movie.details", mMovie, new Callback<Boolean>() {
            @Override
            public void execute(Boolean allowed) {
                if (allowed) {
                    ConfigurationsManager cm = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                    final ProgressDialog progressDialog = ProgressDialog.show(MovieDetailsActivity.this, null, cm.getTranslation(R.string.text_loading));
                    shouldAllowPlayback(new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean shouldAllowPlayback) {
                            if (shouldAllowPlayback) {
                                playbackService.getPlaybackUrl(MovieDetailsActivity.this, mMovie.getExternalId(), new Callback<VideoPlayingInfo>() {
                                    @Override
                                    public void execute(VideoPlayingInfo data) {
                                        // The response is checked in this order: an error message,
                                        // device registration, a null response, a FAILURE status,
                                        // and only then playback.
                                        progressDialog.dismiss();
                                        if (data != null && data.getErrorMessage() != ""){
                                            Toast.makeText(MovieDetailsActivity.this, data.getErrorMessage(), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // Playback requires a registered terminal. Otherwise the
                                        // user gets the translated not-registered message and
                                        // nothing plays.
                                        if (!mUserManager.isTerminalRegistered()){
                                            Toast.makeText(MovieDetailsActivity.this, ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        if (data == null) {
                                            ConfigurationsManager configmanager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                                            Toast.makeText(MovieDetailsActivity.this, configmanager.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
                                            sendPlaybackErrorToAnalytics(data,mMovie,getString(R.string.failed_open_content));
                                        }
                                        else if ("FAILURE".equalsIgnoreCase(data.getStatus())) {
                                            if (data != null){
                                                // An INVALID_TERMINAL failure unregisters the
                                                // terminal for the app before telling the user. All
                                                // other failures are reported to analytics with a
                                                // reason computed by PlaybackUtil.
                                                if (data.getStatus().equals("FAILURE") && data.getCode().equals("INVALID_TERMINAL")) {
                                                    SigninService.getInstance().unRegisterTerminalForApp();
                                                    Toast.makeText(MovieDetailsActivity.this, ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
                                                } else {
                                                    PlaybackUtil playUt = new PlaybackUtil(MovieDetailsActivity.this);
                                                    String errorMessageForAnalytics = playUt.getErrorMessageforAnaltics(MovieDetailsActivity.this,data);
                                                    ConfigurationsManager configmanager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                                                    Toast.makeText(MovieDetailsActivity.this, configmanager.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
                                                    sendPlaybackErrorToAnalytics(data,mMovie,errorMessageForAnalytics);
                                                }
                                            }
                                        } else {
                                            // A saved position of 0, or an unparseable one, plays
                                            // from the start. Any other value, for example
                                            // "120000", opens ResumeMovieDialog so the user can
                                            // choose to resume or restart.
                                            long position = Parser.tryParseLong(data.getPosition(), 0);
                                            if (position == 0) {
                                                Log.d("VideoPlayerVOD", "Start Simple Video Activity");
                                                if (castSessionManager.getCastSession() != null) {
                                                    // With an active cast session the media loads on the
                                                    // remote device at position 0. Otherwise
                                                    // SimpleVideoActivity starts. In both cases each
                                                    // "null" in the URL is replaced with "iPad".
                                                    castSessionManager.loadRemoteMedia(mMovie, data.getUrl().replace("null", "iPad"), 0, true, null, null,null);
                                                } else {
                                                    SimpleVideoActivity.startActivity(MovieDetailsActivity.this, mMovie, data.getUrl().replace("null", "iPad"), mMovie.getExternalId(), Parser.tryParseLong(data.getPosition(), 0), videoType);
                                                }
                                            } else {
                                                ResumeMovieDialog.createInstance(mMovie, data, videoType).show(getSupportFragmentManager(), "ResumeMOVIEDialog");
                                            }

                                        }
                                    }
                                });
                            } else {
                                progressDialog.dismiss();
                                // Refusal messages depend on the asset template. SVOD shows a
                                // prepaid or postpaid text, TVOD shows the not-rented text, and
                                // each fills in the asset's security groups. Any other template
                                // shows the empty-listing text and reports it to analytics.
                                if ("SVOD".equalsIgnoreCase(mMovie.getTemplate())) {
                                    if (mUserManager.isPrepraid())
                                    {
                                        AssetUtils.showNotificationDialog(MovieDetailsActivity.this, String.format(cm.getTranslation(R.string.not_rented_prepaid_svod), AssetUtils.concatAssetSecurityGroups(mMovie.getSecurityGroups())), mMovie.getTitle());
                                    }
                                    else
                                    {
                                        AssetUtils.showNotificationDialog(MovieDetailsActivity.this, String.format(cm.getTranslation(R.string.not_rented_postpaid_svod), AssetUtils.concatAssetSecurityGroups(mMovie.getSecurityGroups())), mMovie.getTitle());
                                    }
                                } else if ("TVOD".equalsIgnoreCase(mMovie.getTemplate())) {
                                    AssetUtils.showNotificationDialog(MovieDetailsActivity.this, String.format(cm.getTranslation(R.string.not_rented), AssetUtils.concatAssetSecurityGroups(mMovie.getSecurityGroups())), mMovie.getTitle());
                                } else {
                                    String message = cm.getTranslation(R.string.text_empty_listing);
                                    sendPlaybackErrorToAnalytics(null,mMovie,getString(R.string.text_empty_listing));
                                    showToast(message);
                                }
                            }
                        }
                    });

                } else {
                    // A parental refusal is reported to analytics with the parental message and
                    // shown as a short toast.
                    String message = ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.parental_not_allowed);
                    sendPlaybackErrorToAnalytics(null,mMovie,getString(R.string.parental_not_allowed));
                    Toast.makeText(MovieDetailsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reloads the movie on the cast device after the player, running the same response checks as
     * watchMovie. It skips the parental check, the rights check and the resume dialog. On a cast
     * session it resumes at castSessionManager.position; without one it starts locally at the
     * saved server position.
     */
    protected void watchMovieCast() {
        playbackService.getPlaybackUrl(this, mMovie.getExternalId(), new Callback<VideoPlayingInfo>() {
            @Override
            public void execute(VideoPlayingInfo data) {
                if (data != null && data.getErrorMessage() != ""){
                    Toast.makeText(MovieDetailsActivity.this, data.getErrorMessage(), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!mUserManager.isTerminalRegistered()){
                    Toast.makeText(MovieDetailsActivity.this, ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
                    return;
                }
                if (data == null) {
                    ConfigurationsManager configmanager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                    Toast.makeText(MovieDetailsActivity.this, configmanager.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
                    sendPlaybackErrorToAnalytics(data,mMovie,getString(R.string.failed_open_content));
                }
                else if ("FAILURE".equalsIgnoreCase(data.getStatus())) {
                    if (data != null){
                        if (data.getStatus().equals("FAILURE") && data.getCode().equals("INVALID_TERMINAL")) {
                            SigninService.getInstance().unRegisterTerminalForApp();
                            Toast.makeText(MovieDetailsActivity.this, ConfigurationsManager.getInstance(MovieDetailsActivity.this).getTranslation(R.string.this_device_is_not_registered), Toast.LENGTH_LONG).show();
                        } else {
                            PlaybackUtil playUt = new PlaybackUtil(MovieDetailsActivity.this);
                            String errorMessageForAnalytics = playUt.getErrorMessageforAnaltics(MovieDetailsActivity.this,data);
                            ConfigurationsManager configmanager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                            Toast.makeText(MovieDetailsActivity.this, configmanager.getTranslation(R.string.failed_open_content), Toast.LENGTH_LONG).show();
                            sendPlaybackErrorToAnalytics(data,mMovie,errorMessageForAnalytics);
                        }
                    }
                } else {
                    Log.d("RestClient","Start Simple Video Activity " + castSessionManager.isChromecastLoaded());
                    if (castSessionManager.getCastSession() != null) {
                        castSessionManager.loadRemoteMedia(mMovie, data.getUrl().replace("null", "iPad"), castSessionManager.position, true, null, null,null);
                    } else {
                        SimpleVideoActivity.startActivity(MovieDetailsActivity.this, mMovie, data.getUrl().replace("null", "iPad"), mMovie.getExternalId(), Parser.tryParseLong(data.getPosition(), 0), videoType);
                    }
                }
            }
        });
    }

    /**
     * Long toast helper, used for the empty-listing message.
     */
    private void showToast(String message) {
        Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }

    /**
     * Reports a playback error event under "PlayerCtrl" with the action "Error" and the given
     * message as the label. Dimensions 1, 11, 2 and 7 pair by position with the video type,
     * external id, title and terminal serial number. orcaAsset must be non-null.
     */
    private void sendPlaybackErrorToAnalytics(VideoPlayingInfo data, OrcaAsset orcaAsset, String errorMessage) {

        int[] dementionIndex = {1,11,2,7};
        String track = "PlayerCtrl" ;
        String eventBeforeErrorMessage = "Error";
        String[] dementionVal = {videoType, orcaAsset.getExternalId(), orcaAsset.getTitle(), GoogleAnalyticsTracker.terminalSerialNumber};
        GoogleAnalyticsTracker.getInstance().trackEvents(track, eventBeforeErrorMessage ,errorMessage, this, dementionIndex, dementionVal);

    }

    /**
     * Invokes the callback with the playback decision, once on each path. A logged-out user gets
     * false at once. A ticket matching this asset, ignoring case, gives true. An SVOD asset
     * covered by the user's subscription is ordered first, and gives true unless the order
     * response is null or FAILURE. Everything else gives false.
     */
    private void shouldAllowPlayback(final Callback<Boolean> callback) {
        if (!mUserManager.isUserLoggedIn()) {
            callback.execute(false);
            return;
        }

        playbackService.getVideoTickets(this, new Callback<List<VideoTicket>>() {
            @Override
            public void execute(final List<VideoTicket> data) {
                for (VideoTicket item : data) {
                    // If the user has a ticket for this asset return true.
                    if (mMovie.getExternalId().equalsIgnoreCase(item.getVideoExternalId())) {
                        callback.execute(true);
                        return;
                    }
                }
                if ("SVOD".equalsIgnoreCase(mMovie.getTemplate())
                        && SigninService.getInstance().subscriptionCheck(mMovie.getSecurityGroups())) {

                    // The subscription alone is not enough; the video must also be ordered
                    // successfully before playback is allowed.
                    playbackService.orderVideo(MovieDetailsActivity.this, mMovie.getExternalId(), null, new Callback<OrderVideoResponse>() {
                        @Override
                        public void execute(OrderVideoResponse data) {
                            if (data == null || "FAILURE".equalsIgnoreCase(data.getStatus())) {
                                // If we can't order the video we can't play it.
                                callback.execute(false);
                            } else {
                                callback.execute(true);
                            }
                        }
                    });
                } else {
                    // If we don't proceed correctly we can't play this movie.
                    callback.execute(false);
                }
            }

        });
    }

    /**
     * Plays the trailer URL from the playback service in SimpleVideoActivity, with no content id,
     * position 0 and the type "Trailer". Both a missing movie and a null URL show the
     * trailer-not-available toast.
     */
    private void watchTrailer() {
        if (mMovie == null) {
            Toast.makeText(this, R.string.trailer_not_available, Toast.LENGTH_LONG).show();
            return;
        }

        playbackService.getTrailerPlayingInfo(this, mMovie.getExternalId(), new Callback<String>() {

            @Override
            public void execute(String data) {
                if (data != null) {
                    SimpleVideoActivity.startActivity(MovieDetailsActivity.this, mMovie, data, null, 0, "Trailer");
                }
                else {
                    Toast.makeText(MovieDetailsActivity.this, R.string.trailer_not_available, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void favoriteMovie() {
        // Favorites use the external content id, while playback and recommendations use the
        // external id.
        final String id = mMovie.getExternalContentId();

        // The local flag chooses between remove and add. It and the button's selected state flip
        // only when the server returns true; BooleanUtils.isTrue treats null as false.
        if (mIsInFavorites) {

            getFetcher().removeFavoriteMovie(this, id, new Callback<Boolean>() {

                @Override
                public void execute(Boolean data) {
                    final boolean isRemoved = BooleanUtils.isTrue(data);

                    if (isRemoved) {
                        // remove from favorite
                        mIsInFavorites = false;

                        mFavoriteBtn.setSelected(mIsInFavorites);

                        ConfigurationsManager configManager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                        String message = configManager.getTranslation(R.string.removed_from_favourites);
                        // The translated message is a format string that receives the movie title.
                        mPopup.show(String.format(message, mMovie.getTitle()), Toast.LENGTH_SHORT);
                    }
                    else {
                        // failed to remove favorite
                        ConfigurationsManager configManager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                        mPopup.show(configManager.getTranslation(R.string.favourite_remove_fail), Toast.LENGTH_SHORT);
                    }
                }
            });

        }
        else {
            getFetcher().addFavoriteMovie(this, id, new Callback<Boolean>() {

                @Override
                public void execute(Boolean data) {
                    final boolean isAdded = BooleanUtils.isTrue(data);

                    if (isAdded) {
                        // add to favorite
                        mIsInFavorites = true;

                        mFavoriteBtn.setSelected(mIsInFavorites);

                        ConfigurationsManager configManager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                        String message = configManager.getTranslation(R.string.added_to_favourites);
                        mPopup.show(String.format(message, mMovie.getTitle()), Toast.LENGTH_SHORT);
                    }
                    else {
                        // failed to add favorite
                        ConfigurationsManager configManager = ConfigurationsManager.getInstance(MovieDetailsActivity.this);
                        mPopup.show(configManager.getTranslation(R.string.favourite_add_fail), Toast.LENGTH_SHORT);
                    }
                }

            });
        }

    }

    /**
     * Keeps the watch label and adds the configured padding for the button's compound drawable.
     * checkIfRented calls it once the user is known to have rights.
     */
    private void setRentButton() {
        mWatchBtn.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.btn_watch_movie));
        mWatchBtn.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.detail_button_drawablePadding_watch));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);


        // OrcaAsset is stored as a Serializable under "movie", so the loaded asset survives
        // recreation of the activity.
        outState.putSerializable("movie", mMovie);


    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restores mMovie under the same key. The bundle passed here is non-null, as Android calls
        // this method only when saved state exists.
        mMovie = (OrcaAsset)savedInstanceState.getSerializable("movie");
    }

    @Override
    public void onItemClick(HeaderFooterGridViewTVE parent, View view, int position, long id) {
        // The clicked position indexes mRelatedMovies. The related movie opens through the
        // single-argument startIntent, so it is always treated as SVOD, whatever this screen's
        // type is.
        startIntent(this, mRelatedMovies.get(position).getExternalId());
    }


    /**
     * Rebuilds the subscription rows. The customer type starts as anonymous, becomes prepaid if
     * the profile says so, and becomes postpaid if it says that, with postpaid winning when both
     * hold. A service is listed only if SVOD_Page_Visible is "true", ignoring case. Anonymous
     * users see every visible service. Other users see a service only when Allowed_HH_Type is
     * "All" or equals their type, ignoring case.
     */
    private void setSubscriptionDetails(List<RightsTVService> serviceList) {
        // remove the current views
        if (mlinSubscription!= null) {

            // Removing the old rows first stops repeated calls from duplicating subscriptions.
            mlinSubscription.removeAllViews();
        }

        String customerType = Constants.AccountType.ANONYMOUS.toString();

        if (SigninService.getInstance().getRightsTVProfile() != null) {

            if (SigninService.getInstance().getRightsTVProfile().isPrepaid())
                customerType = Constants.AccountType.PREPAID.toString();

            if (SigninService.getInstance().getRightsTVProfile().isPostPaid())
                customerType = Constants.AccountType.POSTPAID.toString();
        }

        if (serviceList != null && !serviceList.isEmpty()){

            for (RightsTVService rightsTVService : serviceList) {

                if (rightsTVService.getExtrafields() != null && !rightsTVService.getExtrafields().isEmpty()) {

                    String svodPageVisible = rightsTVService.getExtraFieldValueByName("SVOD_Page_Visible");

                    if (!StringUtils.isEmpty(svodPageVisible) && svodPageVisible.equalsIgnoreCase(Boolean.TRUE.toString().toLowerCase())) {
                        if (customerType != null && customerType.equalsIgnoreCase(Constants.AccountType.ANONYMOUS.toString()))
                            addViewSubscription(rightsTVService);

                        else {

                            String allowedType = rightsTVService.getExtraFieldValueByName("Allowed_HH_Type");

                            if (!StringUtils.isEmpty(allowedType) && !StringUtils.isEmpty(customerType)) {

                                if ("All".equalsIgnoreCase(allowedType) || customerType.equalsIgnoreCase(allowedType))
                                    addViewSubscription(rightsTVService);
                            }
                        }
                    }

                }
            }
        }

        // The section is shown only when rows were added. Nothing here hides it again, so it stays
        // visible once shown.
        if (mlinSubscription != null && mlinSubscription.getChildCount() > 0){
            mrelSubscription.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one bulleted row for a service. The name comes from its Commercial_Name extra field if
     * that is non-empty, otherwise from its name, and an empty result adds no row. Each underscore
     * becomes a space and the text is trimmed; for example, "Sport_Pack" becomes "Sport Pack".
     */
    private void addViewSubscription(RightsTVService rightsTVService) {

        if (mlinSubscription != null && rightsTVService != null) {

            String subscriptionName;
            if (StringUtils.isEmpty(rightsTVService.getExtraFieldValueByName("Commercial_Name")))
                if (StringUtils.isEmpty(rightsTVService.getName())) {
                    subscriptionName = null;
                } else {
                    subscriptionName = rightsTVService.getName();
                }
            else {
                subscriptionName = rightsTVService.getExtraFieldValueByName("Commercial_Name");
            }
            if (!StringUtils.isEmpty(subscriptionName)) {
                View rootView = View.inflate(this, R.layout.view_subscriptions, null);
                CustomTextView txtSi = rootView.findViewById(R.id.txtSi);
                // The bullet is set through Html.fromHtml so the HTML entity renders as a bullet
                // character.
                txtSi.setText(Html.fromHtml("&bull;"));
                CustomTextView txtSub = rootView.findViewById(R.id.txtSubscriptionname);
                txtSub.setText(subscriptionName.replace("_", " ").trim());
                mlinSubscription.addView(rootView);
            }

        }

    }

}
