/*
 * Shows the details screen for one TV show season and its episode grid. The Season arrives as a
 * serializable intent extra, and generateDetailsView reads it into the shared season field.
 * fetchData then runs a parental check. If that passes, it fills the header from the season,
 * requests the episode list and, when the first episode lacks a year, genres or rating, also
 * fetches that episode's full details so the rating, year and genre line can be completed. After
 * the episodes load, the grid is built and the favorite state is fetched; the favorite and episode
 * taps act on the same season, episode list and favorite flag.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import hu.sydator.commons.logging.L;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.manager.VODManager;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.adapter.EpisodeAdapter;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.FbManager;
import tv.accedo.tve.viaccessorca.model.Genre;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.util.ImageLoader;
import tv.accedo.tve.viaccessorca.util.ModelUtils;
import tv.accedo.tve.viaccessorca.util.ParentalControllUtil;
import tv.accedo.tve.viaccessorca.view.HeaderFooterGridViewTVE;
import tv.accedo.tve.viaccessorca.view.OverlaidImageView;

/**
 * The base details activity supplies the grid, the loading indicator, the popup, the user manager
 * and the fetcher used below.
 */
public class ShowDetailsActivity extends AbstractDetailsActivity {

    private static final String SEASON = "season";
    private static final int DEFAULT_COLUMN_NUM = 5;
    private static final String BACKEND = "backend";
    /**
     * Thrown by fetchData and fetchUserSettings when the intent carries no season extra.
     */
    private static final String ERR_NO_ASSET_ID = "Asset ID not found; " +
            "please use the method 'startNewShowDetailsActivity(Context, String)' instead.";
    private TextView mListHeader;

    private View mDetailsLayout;
    private ImageView mPoster;
    private View mBtnFavorite;
    private Season season;
    /**
     * Mirrors the server favorite state; favoriteShow reads it to choose between add and remove,
     * so it must only change after a confirmed callback.
     */
    private boolean mIsInFavorites;
    /**
     * Poster URL, set from a season thumbnail in populateContent or from the first episode image
     * in populateDetails; passed to the share call.
     */
    private String imageUrl;
    /**
     * Copy of the fetched episode list; it backs the grid adapter, so grid tap indexes map
     * directly into it.
     */
    private List<Asset> mEpisodes;
    /**
     * Full details of the first episode; it stays null unless shouldFetchEpisodeDetails asked for
     * it and the fetch succeeded, and getSubText only uses it as a fallback.
     */
    private tv.accedo.tve.viaccessorca.model.OrcaAsset mEpisodeDetails;
    private Constants.Backend backend;
    private CastSessionManager castSessionManager = CastSessionManager.getInstance();

    /**
     * The season is the only input the screen needs; every later step reads it back from this
     * extra.
     */
    public static void startNewShowDetailsActivity(FragmentActivity frag, Season season) {
        Intent intent = new Intent(frag, ShowDetailsActivity.class);
        intent.putExtra(SEASON, season);

        frag.startActivity(intent);
    }

    @Override
    protected View generateDetailsView() {
        season = (Season) getIntent().getSerializableExtra(SEASON);

        // pageType must be set before the analytics call, since the screen name is built as
        // pageType plus "." plus the backend label, for example "tvshow.rtvSeason".
        pageType = "tvshow";
        // The "compassSeason" label is used only when backend is COMPASS; any other value,
        // including an unset one, sends "rtvSeason".
        sendAnalyticsOnBackend(backend != Constants.Backend.COMPASS ? "rtvSeason" : "compassSeason");

        mDetailsLayout = View.inflate(this, R.layout.details_show, null);

        mListHeader = (TextView) mDetailsLayout.findViewById(R.id.list_header);
        mListHeader.setText(ConfigurationsManager.getInstance(this).getTranslation(R.string.text_episodes_header));

        mBtnFavorite = mDetailsLayout.findViewById(R.id.btn_favorite);
        mBtnFavorite.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The favorite toggle needs a logged-in user with a Compass profile; otherwise the
                // user gets either a sign-in dialog or a translated notice.
                if (getUserManager().isUserLoggedIn()) {
                    if (getUserManager().isUserCompassLoggedIn()) {
                        favoriteShow();
                    } else {
                        ConfigurationsManager config = ConfigurationsManager.getInstance(ShowDetailsActivity.this);
                        mPopup.show(config.getTranslation(R.string.text_no_compass_profile), Toast.LENGTH_SHORT);
                    }
                } else showSignInDialog();
            }
        });

        ImageButton btnShare = (ImageButton) mDetailsLayout.findViewById(R.id.btn_share);
        // The share button is hidden, so its listener only matters if the button is made visible
        // again.
        btnShare.setVisibility(View.GONE);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (season != null && season.getId() != null) {
                    ConfigurationsManager configs = ConfigurationsManager.getInstance(ShowDetailsActivity.this);

                    String shareLink = null;
                    if (season.getId() != null) {
                        // Builds the link by replacing the first "%@" in the configured share URL
                        // with the season id, for example "…/season/%@" with id "42" gives
                        // "…/season/42".
                        shareLink = configs.getShareSeasonUrl().trim()
                            .replaceFirst("%@", season.getId());
                    }

                    FbManager.shareContent(ShowDetailsActivity.this, Constants.assetType.TV_SHOW, season.getTitle(), season.getDescription(), shareLink, imageUrl);
                }
            }
        });

        return mDetailsLayout;
    }

    @Override
    protected CharSequence getTitleText() {
        if (season != null && !TextUtils.isEmpty(season.getTitle()))
            return season.getTitle();
        else return ConfigurationsManager.getInstance(this).getTranslation(R.string.series_details);
    }

    @Override
    protected int getGridColumnCount() {
        // Falls back to 5 columns when the num_columns_movies integer resource is absent for the
        // current configuration, because getInteger throws NotFoundException in that case.
        int count = DEFAULT_COLUMN_NUM;
        try {
            count = getResources().getInteger(R.integer.num_columns_movies);
        } catch (Resources.NotFoundException e) {

        }

        return count;
    }

    private void doAppendGenreTitle(StringBuilder sb, MediaCategory currentCategory, boolean isLastIterator){
        // Only Genre categories contribute, by their external id. Each one is followed by " & "
        // unless it sits at the last index of the source list.
        if (currentCategory instanceof Genre && currentCategory != null) {
            sb.append(currentCategory.getExternalId());
            if (!isLastIterator) sb.append(" & ");
        }
    }

    private String doCreateCategoryTitle(Season season) {
        StringBuilder sb = new StringBuilder();

        // A null or empty genre list gives an empty string, which getSubText treats as no genres.
        if (season == null || season.getGenres() == null || season.getGenres().isEmpty())
            return sb.toString();

        for (int i = 0; i < season.getGenres().size(); i++) {
            // Genres with an empty external id are skipped. If skipped or non-Genre entries come
            // last, a trailing " & " is left behind, which removeEnd strips: [Drama, Comedy,
            // blank] becomes "Drama & Comedy & " and then "Drama & Comedy".
            if (!StringUtils.isEmpty(season.getGenres().get(i).getExternalId())) {
                MediaCategory currentCategory = (MediaCategory) season.getGenres().get(i);
                boolean isLastIterator = (i == season.getGenres().size() - 1 ) ? true : false;
                doAppendGenreTitle(sb, currentCategory, isLastIterator);
            }
        }
        return StringUtils.removeEnd(sb.toString(), " & ");
    }

    /**
     * Walks the episode's categories with the same joining rule. Callers check that the list is
     * non-null and non-empty before calling.
     */
    private String doCreateCategoryTitle(Asset episode) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < episode.getCategories().size(); i++) {
            MediaCategory currentCategory = episode.getCategories().get(i);
            boolean isLastIterator = (i == episode.getCategories().size() - 1 ) ? true : false;
            doAppendGenreTitle(sb, currentCategory, isLastIterator);
        }

        return StringUtils.removeEnd(sb.toString(), " & ");
    }

    /**
     * Asks for the first episode's details when it has no year, when the season genre list is
     * null, or when the season has no genres but a rating is known. For example, year "2019",
     * season genres [] and rating "12" returns true, but the same case with no rating returns
     * false.
     */
    boolean shouldFetchEpisodeDetails() {
        boolean shouldFetch = false;
        if (mEpisodes != null && !mEpisodes.isEmpty()) {
            tv.accedo.tve.viaccessorca.model.OrcaAsset firstEpisode = (tv.accedo.tve.viaccessorca.model.OrcaAsset) mEpisodes.get(0);
            // The rating is taken from the season first, then from the first episode, else empty,
            // which is the same order getSubText uses before its extra fallback.
            String ageRating = (season.getParentalRatings() != null && !season.getParentalRatings().isEmpty()) ? season.getParentalRatings().get(0) :
                    (firstEpisode.getParentalRatings() != null && !firstEpisode.getParentalRatings().isEmpty()) ? firstEpisode.getParentalRatings().get(0) : "";

            if (TextUtils.isEmpty(firstEpisode.getYear()) || season.getGenres() == null || (season.getGenres().isEmpty() && !TextUtils.isEmpty(ageRating)))
                shouldFetch = true;
        }

        return shouldFetch;
    }

    /**
     * Builds the "rating | year | genres" line. A missing rating becomes "NR", so the line is
     * never empty once episodes exist. For example, rating "12", year "2019" and genres "Drama &
     * Comedy" give "12 | 2019 | Drama & Comedy", while no rating, year or genres gives "NR".
     */
    private String getSubText() {
        if (mEpisodes != null && !mEpisodes.isEmpty()) {
            tv.accedo.tve.viaccessorca.model.OrcaAsset firstEpisode = (tv.accedo.tve.viaccessorca.model.OrcaAsset) mEpisodes.get(0);
            String year = firstEpisode.getYear();
            String ageRating = "";
            StringBuilder sb = new StringBuilder();
            String genres = "";

            // The year comes from the first episode, and then from the fetched episode details
            // when the first episode has none.
            if (TextUtils.isEmpty(year)) {
                if (mEpisodeDetails != null && !TextUtils.isEmpty(mEpisodeDetails.getYear()))
                    year = mEpisodeDetails.getYear();
            }

            if (season.getParentalRatings() != null && !season.getParentalRatings().isEmpty())
                ageRating = season.getParentalRatings().get(0);

            if (TextUtils.isEmpty(ageRating) && firstEpisode.getParentalRatings() != null && !firstEpisode.getParentalRatings().isEmpty())
                ageRating = firstEpisode.getParentalRatings().get(0);

            if (TextUtils.isEmpty(ageRating)) {
                if (mEpisodeDetails != null && mEpisodeDetails.getParentalRatings() != null && !mEpisodeDetails.getParentalRatings().isEmpty())
                    ageRating = mEpisodeDetails.getParentalRatings().get(0);
            }

            // Genres come from the first non-empty source in order: season genres, first episode
            // categories, then the fetched details. The last two branches both pass the details
            // through the Asset overload.
            if (season.getGenres() != null && !season.getGenres().isEmpty()) {
                genres = doCreateCategoryTitle(season);
            } else if (firstEpisode.getCategories() != null && !firstEpisode.getCategories().isEmpty()) {
                genres = doCreateCategoryTitle(firstEpisode);
            } else if (mEpisodeDetails != null && mEpisodeDetails.getGenres() != null && !mEpisodeDetails.getGenres().isEmpty()) {
                genres = doCreateCategoryTitle(mEpisodeDetails);
            } else if (mEpisodeDetails != null && mEpisodeDetails.getCategories() != null && mEpisodeDetails.getCategories().size() > 0) {
                genres = doCreateCategoryTitle(mEpisodeDetails);
            }

            if (!TextUtils.isEmpty(ageRating)) sb.append(ageRating);
            else sb.append("NR");

            if (!TextUtils.isEmpty(year)) {
                if (sb.length() != 0) sb.append(" | ");
                sb.append(year);
            }

            if (!TextUtils.isEmpty(genres)) {
                if (sb.length() != 0) sb.append(" | ");
                sb.append(genres);
            }
            return sb.toString();
        }
        return "";
    }

    @Override
    public void onItemClick(HeaderFooterGridViewTVE adapterView, View view, int index, long id) {
        // Ignores taps on positions outside the episode list.
        if (index < 0 || index >= mEpisodes.size()) return;

        Asset episode = mEpisodes.get(index);
        // A tap on the thumbnail plays the episode's first video from position 0. It goes to the
        // active cast session if one exists, otherwise to the local player.
        if (view instanceof OverlaidImageView) {
            if(castSessionManager.getCastSession() != null) {
                castSessionManager.loadRemoteMedia((OrcaAsset)episode, episode.getVideos().get(0).getUrl(), 0, true, null, null, null);
            } else {
                SimpleVideoActivity.startActivity(this, episode, episode.getVideos().get(0).getUrl(), episode.getId(), 0, "TVOD");
            }
        } else if (episode instanceof tv.accedo.tve.viaccessorca.model.OrcaAsset) {
            tv.accedo.tve.viaccessorca.model.OrcaAsset episodeOAsset = (tv.accedo.tve.viaccessorca.model.OrcaAsset) episode;
            // Opens the episode's details by its video id, falling back to its external id when
            // the video id is empty.
            String episodeId = (TextUtils.isEmpty(episodeOAsset.getVideoId())) ? episodeOAsset.getExternalId() : episodeOAsset.getVideoId();

            sendAnalytics(this, episodeOAsset);
            MovieDetailsActivity.startIntent(this, episodeId, "TVOD");
        }
    }

    /**
     * Throws before any request if the season extra is missing. If the parental check denies
     * access, the activity finishes.
     */
    protected void fetchData(final VODManager manager) {

        showLoadingIndicator();

        if (season == null) {
            throw new IllegalStateException(ERR_NO_ASSET_ID);
        }

        ParentalControllUtil.executeOpenDetailWithParentalCheck(this, season, new Callback<Boolean>() {
            @Override
            public void execute(Boolean param) {
                if (param) {
                    manager.getEpisodesByTVShowId(ShowDetailsActivity.this, getAssetId(), new RequestMetadata(), new Callback<PaginatedList<Asset>>() {
                        @Override
                        public void execute(PaginatedList<Asset> episodes) {
                            // A null episode list is routed to the error handler and nothing is
                            // populated.
                            if (episodes == null) {
                                onError(null);
                                return;
                            }
                            mEpisodes = new ArrayList<>(episodes);
                            if (shouldFetchEpisodeDetails()) {
                                tv.accedo.tve.viaccessorca.model.OrcaAsset firstEpisode = (tv.accedo.tve.viaccessorca.model.OrcaAsset) mEpisodes.get(0);
                                String firstEpisodeId = firstEpisode.getExternalId();

                                // The details are requested by the first episode's external id.
                                // Success and failure both go on to populate the details and fetch
                                // user settings; on failure mEpisodeDetails keeps its previous
                                // value.
                                manager.getMovieById(ShowDetailsActivity.this, firstEpisodeId, new Callback<Asset>() {
                                    @Override
                                    public void execute(Asset obj) {
                                        mEpisodeDetails = (tv.accedo.tve.viaccessorca.model.OrcaAsset) obj;
                                        populateDetails();
                                        fetchUserSettings();
                                    }
                                }, new Callback<AbstractTVEError>() {
                                    @Override
                                    public void execute(AbstractTVEError error) {
                                        L.e(error);
                                        populateDetails();
                                        fetchUserSettings();
                                    }
                                });
                            } else {
                                populateDetails();
                                fetchUserSettings();
                            }

                        }
                    }, ShowDetailsActivity.this);
                    // Fills the title, description and season poster from the season alone, so
                    // this does not wait for the episode request.
                    populateContent();
                } else {
                    finish();
                }
            }
        });
    }

    private void sendAnalyticsOnBackend(String backend) {
        // Dimension indexes and values are matched by position, so index 1 gets "TVOD".
        int[] dimensionIndexes = {1};
        String[] dimensionValues = {"TVOD"};

        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(this, pageType + "." + backend, dimensionIndexes, dimensionValues);
    }

    private void sendAnalytics(Context context, tv.accedo.tve.viaccessorca.model.OrcaAsset episodeOAsset) {
        // Index 1 gets "TVOD", 11 gets the episode external id and 2 gets the episode title,
        // pairing by array position.
        int[] dimensionIndexes = {1, 11, 2};
        String[] dimensionValues = {"TVOD", episodeOAsset.getExternalId(), episodeOAsset.getTitle()};
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(context, "tvshow.episode", dimensionIndexes, dimensionValues);
    }

    private void populateDetails() {
        EpisodeAdapter episodeAdapter = new EpisodeAdapter(this).setEpisodes(mEpisodes);
        setGridAdapter(episodeAdapter);

        mPoster = (ImageView) mDetailsLayout.findViewById(R.id.thumbnail);

        // The first episode's first image is used as the poster only when the season has no
        // images; otherwise populateContent has already chosen the season thumbnail.
        if (season.getImages().isEmpty() && !mEpisodes.isEmpty()) {
            Asset firstEpisode = mEpisodes.get(0);
            List<Resource> images = firstEpisode.getImages();

            if (images != null && !images.isEmpty()) {
                imageUrl = images.get(0).getUrl();
                ImageLoader.load(this, imageUrl, mPoster);
            }
        }

        TextView subtext = (TextView) mDetailsLayout.findViewById(R.id.content_rating);
        // The rating, year and genre line goes into content_rating; the separate subtext view is
        // hidden in populateContent.
        subtext.setText(getSubText());

        if (mUserManager.isUserLoggedIn())
            fetchUserSettings();
    }

    protected void fetchUserSettings() {
        // Reads the season again from the intent rather than the field, and throws if it is
        // absent.
        Season season = (Season) getIntent().getSerializableExtra(SEASON);

        if (season == null) {
            throw new IllegalStateException(ERR_NO_ASSET_ID);
        }

        // The favorite state is only queried for Compass-logged-in users. A null answer leaves
        // mIsInFavorites and the button unchanged.
        if (getUserManager().isUserCompassLoggedIn()) {
            // Check whether the show is in the favorites.
            getFetcher().isTvShowInFavorites(this, getAssetId(), new Callback<Boolean>() {
                @Override
                public void execute(Boolean isInFavorites) {
                    if (isInFavorites != null) {
                        mIsInFavorites = isInFavorites;
                        mBtnFavorite.setSelected(isInFavorites);
                    }
                }
            });
        }

        // The loading indicator is hidden without waiting for the favorites callback.
        hideLoadingIndicator();
    }

    private void populateContent() {

        ImageView poster = (ImageView) mDetailsLayout.findViewById(R.id.thumbnail);
        // Uses the image resource tagged "thumbnail" from the season's images; if none matches, no
        // poster is loaded here.
        if (!season.getImages().isEmpty()) {
            List<Resource> images = season.getImages();
            Resource selected = ModelUtils.getResource(images, "thumbnail");
            if (selected != null) {
                imageUrl =  selected.getUrl();
                ImageLoader.load(this, selected.getUrl(), poster);
            }
        }

        // The title view id comes from the androidx.media R class; the title text is only set when
        // the season title is non-empty.
        TextView title = (TextView) mDetailsLayout.findViewById(androidx.media.R.id.title);
        String seriesTitle = season.getTitle();
        if (!TextUtils.isEmpty(seriesTitle)) {
            title.setText(seriesTitle);
        }
        // The toolbar title uses getTitleText, which falls back to the translated "series details"
        // text when the season has no title.
        setTitle(getTitleText());

        View subtext = mDetailsLayout.findViewById(R.id.subtext);
        subtext.setVisibility(View.INVISIBLE);

        TextView description = (TextView) mDetailsLayout.findViewById(R.id.description);
        String aboutText = season.getDescription();
        if (!TextUtils.isEmpty(aboutText)) {
            description.setText(aboutText);
        }
    }

    private void favoriteShow() {
        String assetId = getAssetId();

        // The current flag picks the remove or add request. The flag and the selected state of the
        // button only flip on a true result, so a failed request keeps both as they were and shows
        // the matching failure text.
        if (mIsInFavorites) {
            getFetcher().removeFavoriteTvShow(this, assetId, new Callback<Boolean>() {
                public void execute(Boolean arg) {
                    if (arg) {
                        mIsInFavorites = false;
                        mBtnFavorite.setSelected(mIsInFavorites);

                        final String template = ConfigurationsManager.getInstance(ShowDetailsActivity.this).getTranslation(R.string.removed_from_favourites);
                        final String consumableTitle = (season == null) ? "" : season.getTitle();
                        // The translated template is formatted with the season title, or with an
                        // empty string when no season is set.
                        final String finalTitle = String.format(template, consumableTitle);

                        mPopup.show(finalTitle, Toast.LENGTH_SHORT);
                    } else {
                        mPopup.show(ConfigurationsManager.getInstance(ShowDetailsActivity.this).getTranslation(R.string.favourite_remove_fail), Toast.LENGTH_SHORT);
                    }
                }
            });
        } else {
            getFetcher().addFavoriteTvShow(this, assetId, new Callback<Boolean>() {
                public void execute(Boolean arg) {
                    if (arg) {
                        mIsInFavorites = true;
                        mBtnFavorite.setSelected(mIsInFavorites);

                        final String template = ConfigurationsManager.getInstance(ShowDetailsActivity.this).getTranslation(R.string.added_to_favourites);
                        final String consumableTitle = (season == null) ? "" : season.getTitle();
                        final String finalTitle = String.format(template, consumableTitle);

                        mPopup.show(finalTitle, Toast.LENGTH_SHORT);
                    } else {
                        mPopup.show(ConfigurationsManager.getInstance(ShowDetailsActivity.this).getTranslation(R.string.favourite_add_fail), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * A season id containing "~!" is split, each part is trimmed, and exactly two parts are
     * swapped into "second: first", for example "S1 ~! Show" becomes "Show: S1". Any other part
     * count yields null. An id without the separator is returned unchanged, and a missing season
     * or id returns null.
     */
    private String getAssetId() {
        if (season == null || season.getId() == null) return null;

        String seasonId = null;

        if (season.getId().contains("~!")) {
            String[] tempArr = season.getId().split("~!");

            for (int i = 0; (i < tempArr.length); i++) tempArr[i] = tempArr[i].trim();

            if (tempArr.length == 2) seasonId = tempArr[1] + ": " + tempArr[0];
        } else seasonId = season.getId();

        return seasonId;
    }

}
