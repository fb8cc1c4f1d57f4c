/*
 * Fetches catalog assets, season episodes, recommendations, favourites, favourite channels and
 * rentals from the backend, and turns the JSON results into OrcaAsset and TVChannel models. Each
 * public method builds a PathUrl, gets a RestClient from Tools, starts an asynchronous request and
 * reports back only through the caller's Callback. The static converters populateOrcaAsset and
 * rightstvResultToOrcaAsset do the model mapping that the fetch methods share. The wish-list and
 * channel-list calls first check SigninService's compass login and send its profile cookies, while
 * rentals need the RiGHTv login and its session cookies and headers. The only instance state is
 * the injected GenreService.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telvinex.accedo.CommonFunc;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tv.accedo.tve.blocks.android.error.NotFoundError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.Genre;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.OrcaAssetList;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.model.TitleData;
import tv.accedo.tve.viaccessorca.service.model.AssetResult;
import tv.accedo.tve.viaccessorca.service.model.CompassResult;
import tv.accedo.tve.viaccessorca.service.model.FavouriteChannelResult;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.ResponseWrapper;
import tv.accedo.tve.viaccessorca.service.model.RightstvResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.TitleParser;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Managed as a single injected instance, so every caller shares the same injected GenreService.
 */
@Singleton
public class AssetService {

    /**
     * Field-injected after construction; populateOrcaAsset reads its id-to-Genre map to fill asset
     * categories.
     */
    @Inject
    private GenreService genreService;

    /**
     * Paths that start with a slash are used with base URL plus backend schema.
     */
    private static final String GET_VIDEO = "/GetVideo";
    private static final String GET_UNIFIED_LIST = "/GetUnifiedList";
    private static final String GET_RENTALS = "/GetVideoTicketList";
    /**
     * Compass paths have no leading slash and are used with the base URL alone, without the
     * backend schema.
     */
    private static final String ADD_TO_FAVORITES = "compass/AddToWishList";
    private static final String REMOVE_FROM_FAVORITES = "compass/RemoveFromWishList";
    private static final String GET_COMPASS_FAVORITES = "compass/GetProfileWishList";
    private static final String GET_COMPASS_EPISODE_LIST = "compass/GetVideoSeasonContentList";
    private static final String GET_COMPASS_VIDEO_RECOMMENDATION_LIST = "compass/GetVideoRecommendationList";
    private static final String GET_COMPASS_FAVORITE_CHANNELS = "compass/GetProfileChannelList";
    private static final String UPDATE_FAVORITE_CHANNELS = "compass/UpdateProfileChannelList";

    @Inject
    public AssetService() {
    }

    /**
     * Adds only the genre ids found in the map, so unknown ids are dropped without error; an id
     * listed twice adds its Genre twice.
     */
    private static void populateGenres(
            List<Long> genres,
            OrcaAsset asset,
            Map<Long, Genre> genreList) {
        for (Long gId : genres) {
            if(genreList.containsKey(gId)) {
                asset.getCategories().add(genreList.get(gId));
            }
        }
    }

    /**
     * Returns null when the result has no asset id, so callers must check for null. The type is
     * MOVIE when the episode id is empty and EPISODE otherwise.
     */
    public static OrcaAsset populateOrcaAsset(Context context, GenreService genreService, AssetResult r) {
        OrcaAsset rasset = null;

        if(r.getAssetId() != null) {
            Asset.AssetType type;

            if(TextUtils.isEmpty(r.getEpisodeId())) {
                type = Asset.AssetType.MOVIE;
            } else {
                type = Asset.AssetType.EPISODE;
            }

            String originalTitle = r.getName();
            // The title is parsed once here; its season and episode feed the setters below, while
            // the asset keeps the unparsed name as its title.
            TitleData td = TitleParser.parse(originalTitle);

            rasset = new OrcaAsset(type, Long.toString(r.getAssetId()), originalTitle);

            //images
            ImageResolver.resolve(context, r.getAttachments(), r.getType(), rasset);

            rasset.setYear(r.getYear());
            rasset.setDescription(r.getDescription());
            rasset.getParentalRatings().add(r.getPrName());

            rasset.setParentalRatingLevel(r.getPrLevel());

            rasset.setTemplate(r.getTemplate());
            rasset.setDuration(r.getDuration());
            rasset.setExternalId(r.getExternalId());
            // Falls back to the plain external id when the asset-level external id is empty.
            rasset.setExternalContentId(TextUtils.isEmpty(r.getAssetExternalId()) ? r.getExternalId() : r.getAssetExternalId());
            // -1 stands for "no rating"; a non-empty, non-numeric rating string makes
            // Float.valueOf throw NumberFormatException.
            rasset.setStarRating(TextUtils.isEmpty(r.getReviewerRating()) ? -1f : Float.valueOf(r.getReviewerRating()));
            // A season found in the title wins over the series season field; the episode comes
            // only from the title.
            rasset.setSeason(td.getSeason() != null ? td.getSeason() : r.getSeriesSeason());
            rasset.setEpisode(td.getEpisode());
            rasset.setSeriesName(r.getSeriesName());
            rasset.setContentProvider(r.getContentProvider());
            rasset.setPricingMatrixId(r.getPricingMatrixId());
            rasset.setSecurityGroups(r.getSecurityGroups());
            populateGenres(r.getGenres(), rasset, genreService.getGenres());

            // Linear search for the first attachment named "Trailer", in any letter case. For
            // example, attachments [Cover, trailer with empty asset id] stop at index 1, and the
            // empty asset id then gives no trailer.
            int index = 0;
            List<AssetResult.Attachment> atts = r.getAttachments();
            while (index < atts.size() && !"Trailer".equalsIgnoreCase(atts.get(index).getName())) { index++; }
            // Either no trailer attachment was found or it has no asset id to play.
            if ((index >= atts.size()) || (TextUtils.isEmpty(atts.get(index).getAssetId())))
            {
                rasset.setTrailerAvailable(false);
            } else {
                rasset.setTrailerAvailable(true);
            }
        }

        return rasset;
    }

    /**
     * Always builds a MOVIE with the numeric result id turned into a string. useVideoId chooses
     * which external id the asset reports, and the video id is copied in both cases.
     */
    public static OrcaAsset rightstvResultToOrcaAsset(Context context, RightstvResult result, boolean useVideoId) {
        //type
        OrcaAsset orcaAsset = new OrcaAsset(Asset.AssetType.MOVIE, "" + result.getId(), result.getName());

        orcaAsset.setExternalId(useVideoId ? result.getVideoExternalId() : result.getExternalId());

        // VideoId is set regardless of useVideoId
        orcaAsset.setVideoId(result.getVideoExternalId());

        //parental rating
        orcaAsset.setParentalRatingLevel(result.getPrLevel());
        orcaAsset.getParentalRatings().addAll(orcaAsset.getParentalRatings());

        // expiration time
        if (result.getWindowEnd().equals("")) {
            orcaAsset.setExpirationTime(result.getDownloadWindowEnd());
        } else {
            orcaAsset.setExpirationTime(result.getWindowEnd());
        }

        //images
        ImageResolver.resolve(
                context,
                result.getAttachments(),
                orcaAsset.getType().name(),
                orcaAsset);

        return orcaAsset;
    }

    /**
     * Looks up one asset by external id. Any missing or empty parsed response is reported as
     * NotFoundError rather than as the underlying network error.
     */
    public void fetchByExternalId(
            final Context context,
            String externalId,
            final Callback<Asset> onSuccess,
            final Callback<Exception> onFailure) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences appPreferences = new ApplicationPreferences();

        RestClient restClient = Tools.createRestClient(
                new PathUrl(GET_VIDEO)
                        .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                        .addQueryParam("external_id", externalId)
                        .addQueryParam("client","json")
                        .addQueryParam("language_code", appPreferences.getLocale().getLanguage())
        );

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<AssetResult>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<AssetResult> rsp) {
                if (rsp != null && rsp.getResponse() != null) {

                    // populateOrcaAsset may return null here, which is passed through to onSuccess
                    // as it is.
                    OrcaAsset orcaAsset = populateOrcaAsset(context, genreService, rsp.getResponse());
                    onSuccess.execute(orcaAsset);

                } else {
                    onFailure.execute(new NotFoundError("Asset not found"));
                }

            }
        });
    }

    /**
     * Loads one page of assets under an external category, requested with HLS encoding. Results
     * without an asset id are dropped, and the list carries the server's full length for paging.
     */
    public void fetchByParentId(
            final Context context,
            String parentId,
            RequestMetadata requestMetadata,
            final Callback<OrcaAssetList> onSuccess,
            final Callback<Exception> onFailure) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences appPreferences = new ApplicationPreferences();

        PathUrl pathUrl = new PathUrl(GET_UNIFIED_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("external_category_id", parentId)
                .addQueryParam("client","json")
                .addQueryParam("encoding", "HLS")
                .addQueryParam("language_code", appPreferences.getLocale().getLanguage());

        // Reads the sort attribute through the application context, not the context passed in;
        // with no attribute set, the server's default order applies.
        String orderByAttribute = ConfigurationsManager.getInstance(VIAccessOrca.getContext()).getOrderByAttribute();
        if (!TextUtils.isEmpty(orderByAttribute)) {
            pathUrl.addQueryParam("order_by", orderByAttribute);
        }

        // Offset is page number times page size, so page 2 of size 20 sends from=40 and count=20.
        // Without metadata no paging parameters are sent.
        if (requestMetadata != null) {
            pathUrl.addQueryParam("from", "" + requestMetadata.pageNumber * requestMetadata.pageSize);
            pathUrl.addQueryParam("count", "" + requestMetadata.pageSize);
        }

        RestClient restClient = Tools.createRestClient(pathUrl);

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ResponseWrapper<List<AssetResult>>>() {
            @Override
            public void onResponse(Response response, ResponseWrapper<List<AssetResult>> rsp) {
                OrcaAssetList rList = new OrcaAssetList();
                if (rsp != null && rsp.getResponse() != null) {

                    for (AssetResult r: rsp.getResponse()) {
                        OrcaAsset orcaAsset = populateOrcaAsset(context, genreService, r);
                        if (orcaAsset != null) {
                            rList.add(orcaAsset);
                        }
                    }
                    // The total count comes from the response metadata, not from the size of this
                    // page.
                    rList.setMaxNumberOfItems(rsp.getMetadata().getFullLength());
                    onSuccess.execute(rList);

                } else {
                    onFailure.execute(new NotFoundError("AssetList not found"));
                }

            }
        });
    }

    /**
     * Has no failure callback: a missing response is reported as an empty list, so callers cannot
     * tell "no episodes" from a failed call.
     */
    public void fetchEpisodesWithSeasonId(
            final Context context,
            final String seasonId,
            final Callback<List<OrcaAsset>> onSuccess) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences appPreferences = new ApplicationPreferences();

        PathUrl pathUrl = new PathUrl(GET_UNIFIED_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("external_category_id", seasonId)
                .addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel())
                .addQueryParam("client", "json")
                .addQueryParam("language_code", appPreferences.getLocale().getLanguage());

        RestClient restClient = Tools.createRestClient(pathUrl);

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<RightstvResult>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<RightstvResult>> rsp) {
                if (rsp != null && rsp.getResponse() != null) {
                    List<OrcaAsset> assetsList = new ArrayList<>();
                    for (RightstvResult result : rsp.getResponse()) {
                        // For episodes useVideoId is always false
                        assetsList.add(rightstvResultToOrcaAsset(context, result, false));
                    }
                    onSuccess.execute(assetsList);
                } else {
                    onSuccess.execute(new ArrayList<OrcaAsset>());
                }
            }
        });
    }

    /**
     * Asks the compass recommendation endpoint for related movie content, starting at offset 0 and
     * returning at most count items, for the device model.
     */
    public void fetchRecommended(
            final Context context,
            String videoId,
            int count,
            final Callback<List<OrcaAsset>> onSuccess,
            final Callback<Exception> onFailure) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences appPreferences = new ApplicationPreferences();

        PathUrl pathUrl = new PathUrl(GET_COMPASS_VIDEO_RECOMMENDATION_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client", "json")
                .addQueryParam("type", "related_content")
                .addQueryParam("count", ""+count)
                .addQueryParam("from", "0")
                .addQueryParam("encoding", "HLS")
                .addQueryParam("language_code", appPreferences.getLocale().getLanguage())
                .addQueryParam("device_models",  VOContentServiceImpl.getDeviceModel())
                .addQueryParam("content_type", "movie");

        // The params value is added by hand after toString with only the video id URL-encoded, so
        // "a b" becomes "&params=video_id:a+b" and the colon stays literal.
        String queryParamsSuffix = "&params=" + String.format("video_id:%s", URLEncoder.encode(videoId));

        RestClient restClient = Tools.createRestClient(pathUrl.toString() + queryParamsSuffix);

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<CompassResult>>>() {

            @Override
            public void onResponse(Response response, ServiceResponse<List<CompassResult>> rsp) {
                if (rsp != null && rsp.getResponse() != null) {
                    List<OrcaAsset> assetsList = new ArrayList<>();
                    for (CompassResult result : rsp.getResponse()) {
                        try {
                            // Used only as a filter: content types that do not match an AssetType
                            // name are skipped. Upper-casing with Locale.ENGLISH keeps the result
                            // independent of the device language.
                            Asset.AssetType.valueOf(result.getContentType().toUpperCase(Locale.ENGLISH));
                        } catch (IllegalArgumentException iae) {
                            continue;
                        }

                        // Only results whose first availability has a video id are kept, and a
                        // result is added only if conversion gave an asset with an id.
                        List<CompassResult.Availability> availabilityList = result.getAvailabilities();
                        if (availabilityList != null && !availabilityList.isEmpty()) {
                            if (availabilityList.get(0).getVideoId() != null) {
                                OrcaAsset orcaAsset = CompassResult.populateOrcaAsset(context, result);
                                if (orcaAsset != null && orcaAsset.getId() != null) {
                                    assetsList.add(orcaAsset);
                                }
                            }
                        }
                    }
                    onSuccess.execute(assetsList);

                } else {
                    onFailure.execute(new NotFoundError("Recommendations not found"));
                }
            }
        });
    }

    /**
     * Reads the signed-in compass profile's wish list, oldest addition first. When not logged in,
     * the callback runs at once with an empty list and no request is made.
     */
    public void fetchFavourites(
            final Context context,
            int count,
            final Callback<List<OrcaAsset>> onResult) {

        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        ApplicationPreferences appPreferences = new ApplicationPreferences();
        if (!SigninService.getInstance().isCompassLogged) {
            onResult.execute(Collections.<OrcaAsset>emptyList());
            return;
        }

        PathUrl pathUrl = new PathUrl(GET_COMPASS_FAVORITES)
                .setBaseUrl(cm.getBaseUrl())
                .addQueryParam("client", "json")
                .addQueryParam("signature","")
                .addQueryParam("count", "" + count)
                .addQueryParam("from", "0")
                .addQueryParam("order", "asc")
                .addQueryParam("language_code", appPreferences.getLocale().getLanguage())
                .addQueryParam("order_by", "add_to_wish_list_time");

        RestClient restClient = Tools.createRestClient(pathUrl).setCookies(SigninService.getInstance().getCompassCookiesProfile());

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<CompassResult>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<CompassResult>> rsp) {
                if (rsp != null && rsp.getResponse() != null) {
                    List<OrcaAsset> assetsList = new ArrayList<>();

                    for (CompassResult result: rsp.getResponse()) {
                        try {
                            Asset.AssetType.valueOf(result.getContentType().toUpperCase(Locale.ENGLISH));
                        } catch (IllegalArgumentException iae) {
                            continue;
                        }

                        final OrcaAsset orcaAsset = CompassResult.populateOrcaAsset(context, result);
                        if (orcaAsset != null && orcaAsset.getId() != null) {
                            // Each named image becomes a Resource whose id is the external content
                            // id plus "_" plus the image name, and the thumbnail is overwritten on
                            // each one, so the last named image wins. For example, images
                            // [("poster","p.jpg"), ("","x.jpg")] give one image and thumbnail
                            // "<id>_poster"; the unnamed image is skipped.
                            for (NameValue nvImage : result.getImages()) {
                                String source = cm.getBaseUrl() + cm.getBackendSchema() + "/images/" + nvImage.getValue();
                                Resource image = new Resource(result.getExternalContentId() + "_" + nvImage.getName(), source, "en", "");
                                if (!TextUtils.isEmpty(nvImage.getName())) {
                                    orcaAsset.setThumbnail(image.getId());
                                    orcaAsset.getImages().add(image);
                                }
                            }
                            assetsList.add(orcaAsset);
                        }
                    }
                    onResult.execute(assetsList);
                } else {
                    // Failures and empty responses both give an empty list through the same
                    // callback.
                    onResult.execute(Collections.<OrcaAsset>emptyList());
                }
            }
        });
    }

    /**
     * Returns the compass profile's channel list, keeping only channels whose package
     * RiGHTvUserService reports as enabled.
     */
    public void fetchFavouriteChannels(
            final Context context,
            final Callback<List<TVChannel>> onResult) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (!SigninService.getInstance().isCompassLogged) {
            onResult.execute(Collections.<TVChannel>emptyList());
            return;
        }

        PathUrl pathUrl = new PathUrl(GET_COMPASS_FAVORITE_CHANNELS)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client","json");

        RestClient restClient = Tools.createRestClient(pathUrl).setCookies(SigninService.getInstance().getCompassCookiesProfile());

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<FavouriteChannelResult>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<FavouriteChannelResult>> rsp) {
                if (rsp != null && rsp.getResponse() != null) {
                    List<TVChannel> channelsList = new ArrayList<>();
                    for (FavouriteChannelResult result : rsp.getResponse()) {
                        TVChannel channel = new TVChannel(result.getId(), result.getName(), result.getExternalId());
                        if (RiGHTvUserService.isChannelPackageEnabled(channel)) {
                            channelsList.add(channel);
                        }
                    }
                    onResult.execute(channelsList);
                } else {
                    onResult.execute(Collections.<TVChannel>emptyList());
                }
            }
        });
    }

    /**
     * Reports true only when the response has text that does not contain "FAILURE"; a null video
     * id is sent as an empty string.
     */
    public void addToFavourites(
            final Context context,
            String videoId,
            final Callback<Boolean> onResult) {

        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (!SigninService.getInstance().isCompassLogged) {
            onResult.execute(false);
            return;
        }
        PathUrl pathUrl = new PathUrl(ADD_TO_FAVORITES)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client","json")
                .addQueryParam("external_content_id", videoId == null ? "" : videoId);
        RestClient restClient = Tools.createRestClient(pathUrl).setCookies(SigninService.getInstance().getCompassCookiesProfile());
        restClient.connectAsync(new RestClient.OnResponse() {
            @Override
            public void onResponse(Response response) {
                // Success is judged by a text search of the raw body, not by parsing it or
                // checking the HTTP status.
                if (response.getText() != null && !response.getText().contains("FAILURE")) {
                    onResult.execute(true);
                } else {
                    onResult.execute(false);
                }
            }
        });
    }

    /**
     * Same login check, parameters and success test as addToFavourites, but against the remove
     * endpoint.
     */
    public void removeFromFavourites(
            final Context context,
            String videoId,
            final Callback<Boolean> onResult) {

        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (!SigninService.getInstance().isCompassLogged) {
            onResult.execute(false);
            return;
        }

        PathUrl pathUrl = new PathUrl(REMOVE_FROM_FAVORITES)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client","json")
                .addQueryParam("external_content_id",videoId == null ? "" : videoId);

        RestClient restClient = Tools.createRestClient(pathUrl).setCookies(SigninService.getInstance().getCompassCookiesProfile());
        restClient.connectAsync(new RestClient.OnResponse() {
            @Override
            public void onResponse(Response response) {
                if (response.getText() != null && !response.getText().contains("FAILURE")) {
                    onResult.execute(true);
                } else {
                    onResult.execute(false);
                }
            }
        });
    }

    /**
     * Sends the whole favourite channel list as one comma-separated parameter; without a compass
     * login it reports false and sends nothing.
     */
    public void updateFavouriteChannels(
            final Context context,
            List<TVChannel> channelList,
            final Callback<Boolean> onResult) {

        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (!SigninService.getInstance().isCompassLogged) {
            onResult.execute(false);
            return;
        }
        String channels = "";
        // Joins ids with commas and no trailing separator, using the title when a channel id is
        // empty. For example, [id "5", id "" with title "News"] gives "5,News", and an empty list
        // sends "".
        for (int i=0; i < channelList.size(); ++i) {
            TVChannel channel = channelList.get(i);
            String channelId = TextUtils.isEmpty(channel.getId()) ? channel.getTitle() : channel.getId();
            if (i != channelList.size()-1) {
                channels += channelId + ",";
            } else {
                channels += channelId;
            }
        }

        PathUrl pathUrl = new PathUrl(UPDATE_FAVORITE_CHANNELS)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client","json")
                .addQueryParam("channels", channels);
        RestClient restClient = Tools.createRestClient(pathUrl).setCookies(SigninService.getInstance().getCompassCookiesProfile());
        restClient.connectAsync(new RestClient.OnResponse() {
            @Override
            public void onResponse(Response response) {
                if (response.getText() != null && !response.getText().contains("FAILURE")) {
                    onResult.execute(true);
                } else {
                    onResult.execute(false);
                }
            }
        });
    }

    /**
     * Lists unexpired rentals with their COVER_1 attachment, starting at offset 0. Without a
     * RiGHTv login it returns an empty list at once.
     */
    public void fetchRentals(
            final Context context,
            int count,
            final Callback<List<OrcaAsset>> onResult) {

        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        if (!SigninService.getInstance().isRiGHTvLogged) {
            onResult.execute(Collections.<OrcaAsset>emptyList());
            return;
        }

        // Read once before the request, so the filter in the callback uses the level from the time
        // of the call.
        final int prLevel = SigninService.getInstance().getParentalRatingLevel();

        PathUrl pathUrl = new PathUrl(GET_RENTALS)
                .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("attachment_name", "COVER_1")
                .addQueryParam("est_expired_filter", "NOT_EXPIRED")
                .addQueryParam("count", ""+count)
                .addQueryParam("from", "0")
                .addQueryParam("client", "json");

        RestClient restClient = Tools.createRestClient(pathUrl);

        //backendSession
        if (SigninService.getInstance().isSignedIn(context)) {
            restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            restClient.addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            restClient.addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            if (SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }
        }

        restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<RightstvResult>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<RightstvResult>> rsp) {

                if (rsp != null && rsp.getResponse() != null) {
                    List<OrcaAsset> assets = new ArrayList<>();
                    for (RightstvResult result: rsp.getResponse()) {

                        // for Rentals, videoId is used as external id
                        final OrcaAsset orcaAsset = rightstvResultToOrcaAsset(context, result, true);
                        // Keeps items strictly below the limit: the signer's level when a user is
                        // logged in, otherwise the default constant. With a limit of 12, a
                        // level-11 item is kept and a level-12 item is dropped.
                        if (UserManager.getInstance(context).isUserLoggedIn()) {
                            if (result.getPrLevel() < prLevel) {
                                assets.add(orcaAsset);
                            }
                        } else if (result.getPrLevel() < Constants.defaultParentalLevel) {
                            assets.add(orcaAsset);
                        }
                    }
                    onResult.execute(assets);

                } else {
                    onResult.execute(Collections.<OrcaAsset>emptyList());
                }
            }
        });
    }
}
