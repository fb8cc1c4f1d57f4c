/*
 * Fetches home-screen data from the backend: the list of home panels, the live channels for one
 * bouquet, and one page of recommended assets for a blend. Each public method follows the same
 * path. It builds a PathUrl from the ConfigurationsManager base URL and the current locale, then
 * starts an asynchronous parsed request. When the response arrives, it maps or filters the result
 * and hands it to the caller's Callback. If the parsed response or its payload is null, the
 * callback gets an empty list instead. The only state shared between calls is the static
 * category-to-content-type map; fetchPanel also relies on createThumbnail to attach image URLs to
 * each asset.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;

import com.google.inject.Inject;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import roboguice.inject.ContextSingleton;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.model.Panel;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.CompassResult;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Roboguice keeps one instance per Context, so injected users within the same Context share this
 * service.
 */
@ContextSingleton
public class HomePanelService {
    /**
     * The two paths with a leading slash are joined to the base URL plus the backend schema; the
     * recommendation path is joined to the base URL alone.
     */
    private static final String GET_UNIFIED_LIST = "/GetUnifiedList";
    private static final String GET_CHANNEL_LIST = "/GetChannelList";
    private static final String GET_VIDEO_RECOMMENDATION_LIST = "compass/GetVideoRecommendationList";
    private static final String CONTENT_TYPE_MOVIE = "movie";
    private static final String CONTENT_TYPE_SEASON = "season";
    /**
     * Image names are matched case-insensitively in fetchPanel; whichever of these four keys
     * appears first in an asset's image list becomes its thumbnail.
     */
    private static final String IMAGE_KEY_SEASON = "SeasonHorizontalImage";
    private static final String IMAGE_KEY_PROGRAM = "ProgramRecommendationImage";
    private static final String IMAGE_KEY_MOVIE= "VODPortraitPoster";
    private static final String IMAGE_KEY_PROGRAM_CHANNEL= "FullScreenLivePoster";

    /**
     * Maps a blend category to the content_type query value; a category not listed here sends no
     * content_type at all.
     */
    private static final Map<String, String> types = new HashMap<String, String>();
    static {
        types.put("Movies_Blend", CONTENT_TYPE_MOVIE);
        types.put("Series_Blend", CONTENT_TYPE_SEASON);
    }
    @Inject
    public HomePanelService() {
    }

    /**
     * Fetches a list of panels for the Main page
     * @param context Context
     * @param callback Callback method
     */
    public void fetchHomePanels(final Context context, final tv.accedo.tve.blocks.android.service.Callback<List<Panel>> callback) {
        // Configuration and preferences are read on every call, so changes to the base URL or
        // locale apply to the next request.
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        final ApplicationPreferences applicationPreferences = new ApplicationPreferences();

        PathUrl url = new PathUrl(GET_UNIFIED_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("external_category_id", "Home")
                .addQueryParam("client", "json")
                        .addQueryParam("encoding", "HLS")
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage());

        // The request runs asynchronously; this method returns at once and the result is delivered
        // only through the callback.
        Tools.createRestClient(url).connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<Page>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<Page>> parsedResponse) {
                // A failed or unparseable request ends up here with a null response, and the
                // caller receives an empty list rather than an error.
                if(parsedResponse != null && parsedResponse.getResponse() != null) {

                    List<Panel> result = new ArrayList<Panel>();
                    // Each extra field of every page becomes one Panel, so a page with three extra
                    // fields yields three panels, in response order.
                    for(final Page item : parsedResponse.getResponse()) {


                        for(NameValue nameValue : item.getExtrafields()) {
                            final String name = nameValue.getName();
                            final String value = nameValue.getValue();
                            // TODO - Localise
                            String type, title;
                            // The type comes from the value's prefix, ignoring case. For example,
                            // "Movies_Blend" gives type "movie" and title "movie list",
                            // "Series_Blend" gives "show", and any other value falls through to
                            // "channel" with "watch list".
                            if(value.toLowerCase().startsWith("movies")) {
                                type = "movie";
                                title = "movie list";
                            }
                            else if(value.toLowerCase().startsWith("series")) {
                                type = "show";
                                title = "show list";
                            }
                            else {
                                type = "channel";
                                title = "watch list";
                            }
                            // The field name and value are passed through unchanged, after the
                            // title and type.
                            Panel panel = new Panel(title, type, name, value);
                            result.add(panel);
                        }
                    }

                    callback.execute(result);
                }
                else {
                    callback.execute(Collections.<Panel>emptyList());
                }
            }
        });
    }

    /**
     * Fetches a list of channels used for the live panel
     * @param context Context
     * @param category category to fetch
     * @param count max items to fetch
     * @param callback Callback
     */
    public void fetchLivePanel(final Context context, final String category, final int count, final tv.accedo.tve.blocks.android.service.Callback<List<Channel>> callback) {
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        final ApplicationPreferences applicationPreferences = new ApplicationPreferences();

        // "from" is fixed at 0, so this always asks for the first count channels of the bouquet.
        PathUrl url = new PathUrl(GET_CHANNEL_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("bouquet_id", category)
                .addQueryParam("client", "json")
                .addQueryParam("count", count + "")
                .addQueryParam("from", "0")
                .addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel());

        Tools.createRestClient(url).connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<Channel>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<Channel>> parsedResponse) {
                if(parsedResponse != null && parsedResponse.getResponse() != null) {


                    // The iterator is used to remove channels in place while walking the list,
                    // which a for-each loop could not do without a
                    // ConcurrentModificationException.
                    Iterator<Channel> iterator = parsedResponse.getResponse().iterator();
                    while(iterator.hasNext()) {
                        Channel item = iterator.next();
                        // A channel is kept only if its source type is HLS (in any case) and
                        // RiGHTvUserService reports its package as enabled; otherwise it is
                        // dropped.
                        if(!"HLS".equalsIgnoreCase(item.getSourceType()) || !RiGHTvUserService.isChannelPackageEnabled(item)) {
                            iterator.remove();
                        }
                    }
                    // The callback receives the parsed list itself after filtering, not a copy.
                    callback.execute(parsedResponse.getResponse());
                }
                else {
                    callback.execute(Collections.<Channel>emptyList());
                }
            }
        });
    }

    /***
     * fetches a panel content based on category identifier
     * @param context Context
     * @param category category of panel
     * @param requestMetadata metadata
     * @param callback Callback
     */
    public void fetchPanel(final Context context, final String category, final RequestMetadata requestMetadata, final tv.accedo.tve.blocks.android.service.Callback<List<OrcaAsset>> callback) {
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        final ApplicationPreferences applicationPreferences = new ApplicationPreferences();

        // This is an item offset, not a page index. For example, pageSize 20 and pageNumber 2 give
        // from=40, and pageNumber 0 starts at the first item.
        final int startPage = requestMetadata.pageSize * requestMetadata.pageNumber;
        PathUrl url = new PathUrl(GET_VIDEO_RECOMMENDATION_LIST)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("blend", category)
                .addQueryParam("client", "json")
                .addQueryParam("count", requestMetadata.pageSize + "")
                .addQueryParam("from", startPage + "")
                .addQueryParam("encoding", "HLS")
                .addQueryParam("random", "False")
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage())
                .addQueryParam("device_models", VOContentServiceImpl.getDeviceModel())
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage());

        // Only the categories in the types map narrow the search by content type; for example,
        // "Series_Blend" adds content_type=season.
        if(types.containsKey(category)) {
            url.addQueryParam("content_type", types.get(category));
        }

        Tools.createRestClient(url).connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<CompassResult>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<CompassResult>> parsedResponse) {
                if(parsedResponse != null && parsedResponse.getResponse() != null) {

                    List<OrcaAsset> result = new ArrayList<OrcaAsset>();
                    // Each recommendation is converted independently, so an exception for one item
                    // is logged and only that item is left out of the result.
                    for(final CompassResult item : parsedResponse.getResponse()) {
                        try {
                            final OrcaAsset orcaAsset = CompassResult.populateOrcaAsset(context, item);
                            // Every image before the first known key is added as a resource, and
                            // each one briefly becomes the thumbnail. A known key adds its image,
                            // becomes the final thumbnail and stops the loop. For example,
                            // [COVER_1, VODPortraitPoster, X] adds COVER_1 and VODPortraitPoster,
                            // leaves the thumbnail as VODPortraitPoster, and never adds X.
                            for(NameValue nameValue : item.getImages()) {

                                if(IMAGE_KEY_MOVIE.equalsIgnoreCase(nameValue.getName())) {
                                    createThumbnail(context, orcaAsset, nameValue);
                                    break;
                                }
                                else if(IMAGE_KEY_SEASON.equalsIgnoreCase(nameValue.getName())) {
                                    createThumbnail(context, orcaAsset, nameValue);
                                    break;
                                }
                                else if(IMAGE_KEY_PROGRAM.equalsIgnoreCase(nameValue.getName())) {
                                    createThumbnail(context, orcaAsset, nameValue);
                                    break;
                                }
                                else if(IMAGE_KEY_PROGRAM_CHANNEL.equalsIgnoreCase(nameValue.getName())) {

                                    // Channel program posters are requested at a fixed 445x272
                                    // size through query parameters on the image URL.
                                    createThumbnail(context, orcaAsset, nameValue, "width=445", "height=272");
                                    break;
                                }
                                else if("COVER_1".equalsIgnoreCase(nameValue.getName())) {
                                    // COVER_1 and unknown names are added but do not stop the
                                    // loop, so a later known key can still replace them as the
                                    // thumbnail.
                                    createThumbnail(context, orcaAsset, nameValue);
                                }
                                else {
                                    createThumbnail(context, orcaAsset, nameValue);
                                }
                            }

                            // The asset is added only after all its images are attached, so an
                            // exception during thumbnail creation drops the whole asset.
                            result.add(orcaAsset);
                        }
                        catch (Exception e) {
                            L.e(e);
                        }
                    }

                    // The result keeps the server's order, minus any items that failed.
                    callback.execute(result);
                }
                else {
                    callback.execute(Collections.<OrcaAsset>emptyList());
                }
            }
        });
    }

    /**
     * Builds the image URL from the base URL, backend schema, "/images" and the image value, then
     * appends any extra query parameters. The image is stored on the asset as a Resource and made
     * its thumbnail.
     */
    private void createThumbnail(final Context context, final OrcaAsset orcaAsset, final NameValue nameValue, String... queryParams) {
        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        String thumbnail = String.format(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema() + "/images%s", nameValue.getValue());

        // Query params start with "?" unless the URL already has a query, and each later one uses
        // "&". For example, "/a.jpg" with width=445 and height=272 gives
        // "/a.jpg?width=445&height=272", while "/a.jpg?v=1" gives
        // "/a.jpg?v=1&width=445&height=272".
        boolean addVar = (thumbnail.contains("?"));
        for (String queryParam : queryParams) {
            if(addVar) {
                thumbnail = thumbnail + "&" + queryParam;
            }
            else {
                thumbnail = thumbnail +"?" + queryParam;
                addVar = true;
            }
        }

        // The resource is keyed by the image name, with the language fixed to "en" and the format
        // fixed to "jpg".
        orcaAsset.getImages().add(new Resource(nameValue.getName(), thumbnail, "en", "jpg"));
        // The thumbnail is set to the image name, not the URL, so it refers to the Resource added
        // just above; each call overwrites the previous choice.
        orcaAsset.setThumbnail(nameValue.getName());

    }
}
