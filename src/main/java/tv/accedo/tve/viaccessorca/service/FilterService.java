/*
 * Searches a page's content with a provider filter or a pay-per-view filter and returns one page
 * of assets. fetchMoviesWithFilter first loads the page through PageService, fills one of four XML
 * criteria templates with that page's id and a filter value, picks the video or page search
 * endpoint, and hands both to fetchWithFilter. That method sends the criteria with paging
 * parameters and maps each result into an OrcaAsset. A missing or failed page lookup gives the
 * callback null, while a failed search gives it an empty list.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.List;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.service.model.ResponseWrapper;
import tv.accedo.tve.viaccessorca.service.model.RightstvResult;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.ImageResolver;
import tv.accedo.tve.viaccessorca.util.Tools;

@Singleton
public class FilterService {

    /**
     * Movies use the video search; every other content type uses the page search.
     */
    private static final String URL_EXTENDED_VIDEO_SEARCH = "/ExtendedVideoSearch";
    private static final String URL_EXTENDED_VIDEO_SEARCH_SERIES = "/ExtendedPageSearch";

    /**
     * Each template takes two %s values in order, the root folder id and then the filter value;
     * the series variants add a condition limiting results to pages with the Season template, and
     * the PPV variants match the service field instead of Provider.
     */
    private static final String FILTER_SEARCH_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><search><root-folders><folder-identifier ids=\"%s\"/></root-folders><condition-group operator=\"AND\"><condition entity=\"movie-ef\" field=\"Provider\" operator=\"contains\" value=\"%s\" searchType=\"full word\"/></condition-group></search>";
    private static final String FILTER_SEARCH_XML_SERIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><search><root-folders><folder-identifier ids=\"%s\"/></root-folders><condition-group operator=\"AND\"><condition entity=\"page\" field=\"template name\" operator=\"=\" value=\"Season\"/><condition entity=\"page-ef\" field=\"Provider\" operator=\"contains\" value=\"%s\" searchType=\"full word\"/></condition-group></search>";
    private static final String FILTER_SEARCH_XML_PPV = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><search><root-folders><folder-identifier ids=\"%s\"/></root-folders><condition-group operator=\"AND\"><condition entity=\"movie-ef\" field=\"service\" operator=\"contains\" value=\"%s\" searchType=\"full word\"/></condition-group></search>";
    private static final String FILTER_SEARCH_XML_PPV_SERIES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><search><root-folders><folder-identifier ids=\"%s\"/></root-folders><condition-group operator=\"AND\"><condition entity=\"page\" field=\"template name\" operator=\"=\" value=\"Season\"/><condition entity=\"page-ef\" field=\"service\" operator=\"contains\" value=\"%s\" searchType=\"full word\"/></condition-group></search>";

    /**
     * Provider value that, compared ignoring case, switches to the service-field templates.
     */
    public static final String FILTER_PAY_PER_VIEW = "Pay Per View";

    @Inject
    public PageService pageService;

    /**
     * Both a null page and a page lookup error end with callback.execute(null).
     */
    public void fetchMoviesWithFilter(final Context context, final RequestMetadata requestMetadata, final ContentType contentType, final String pageId, final FilterService.VodType type, final String provider,
                                      final Callback<PaginatedList<OrcaAsset>> callback) {
        pageService.getPage(context, pageId, new Callback<Page>() {
            @Override
            public void execute(Page page) {
                if (page != null) {
                    String filterCriteria = null;
                    String urlToUse = null;
                    // escape the provider before inserting it into the search XML
                    String escapedProvider = provider != null ? TextUtils.htmlEncode(provider) : null;
                    if (ContentType.MOVIES.equals(contentType)) {
                        if (FILTER_PAY_PER_VIEW.equalsIgnoreCase(provider)) {
                            // Pay-per-view movies always search for the TVOD service name and
                            // ignore the type argument.
                            filterCriteria = String.format(FILTER_SEARCH_XML_PPV, page.getId(), VodType.TVOD.name());
                        } else {
                            // For example, page id 42 and provider "A&B" give ids="42" and
                            // value="A&amp;B".
                            filterCriteria = String.format(FILTER_SEARCH_XML, page.getId(), escapedProvider);
                        }
                        urlToUse = URL_EXTENDED_VIDEO_SEARCH;
                    } else {
                        if (FILTER_PAY_PER_VIEW.equalsIgnoreCase(provider)) {
                            // Pay-per-view series search for the name of the passed type, e.g.
                            // "SVOD".
                            filterCriteria = String.format(FILTER_SEARCH_XML_PPV_SERIES, page.getId(), type.name());
                        } else {
                            filterCriteria = String.format(FILTER_SEARCH_XML_SERIES, page.getId(), escapedProvider);
                        }
                        urlToUse = URL_EXTENDED_VIDEO_SEARCH_SERIES;
                    }
                    fetchWithFilter(context, urlToUse, filterCriteria, requestMetadata, callback);
                } else {
                    callback.execute(null);
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception object) {
                callback.execute(null);
            }
        });

    }

    public void fetchWithFilter(final Context context, String urlToUse, String filterCriteria, final RequestMetadata requestMetadata,
                                final Callback<PaginatedList<OrcaAsset>> callback) {

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences applicationPreferences = new ApplicationPreferences();
        // count is the page size and from is pageSize × pageNumber, e.g. size 20 and page 2 give
        // from 40, while page 0 starts at offset 0.
        final PathUrl pathUrl = new PathUrl(urlToUse).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json").addQueryParam(
                "count", "" + requestMetadata.pageSize).addQueryParam("from", "" + requestMetadata.pageSize * requestMetadata.pageNumber).addQueryParam("model_external_id",
                VOContentServiceImpl.getDeviceModel()).addQueryParam("criteria", filterCriteria);
        RestClient pathClient = Tools.createRestClient(pathUrl);
        pathClient.connectParseAsync(new RestClient.OnParsedResponse<ResponseWrapper<List<RightstvResult>>>() {

            @Override

            public void onResponse(Response response, ResponseWrapper<List<RightstvResult>> serviceResponse) {

                // Default result: an empty list with total 0, delivered when the response or its
                // list is missing.
                PaginatedList<tv.accedo.tve.viaccessorca.model.OrcaAsset> paginatedList = new PaginatedList<tv.accedo.tve.viaccessorca.model.OrcaAsset>(requestMetadata.pageSize, requestMetadata
                        .pageNumber, 0);

                if (serviceResponse != null && serviceResponse.getResponse() != null) {

                    // The third argument is the number of results in this response.
                    paginatedList = new PaginatedList<tv.accedo.tve.viaccessorca.model.OrcaAsset>(requestMetadata.pageSize, requestMetadata.pageNumber, serviceResponse.getResponse().size());

                    for (RightstvResult rightstvResult : serviceResponse.getResponse()) {

                        paginatedList.add(filterResultToOrcaAsset(context, rightstvResult));

                    }

                }
                // The callback always receives a non-null list here.
                callback.execute(paginatedList);
            }

        });

    }

    /**
     * Every result becomes a MOVIE asset, including results from the series search.
     */
    private OrcaAsset filterResultToOrcaAsset(Context context, RightstvResult rightstvResult) {

        OrcaAsset asset = new OrcaAsset(Asset.AssetType.MOVIE, "" + rightstvResult.getId(), rightstvResult.getName());

        // Prefers the asset external id; a null or empty one falls back to the result's own
        // external id.
        if (TextUtils.isEmpty(rightstvResult.getAssetExternalId())) {
            asset.setExternalId(rightstvResult.getExternalId());
        } else {
            asset.setExternalId(rightstvResult.getAssetExternalId());
        }

        asset.setParentalRatingLevel(rightstvResult.getPrLevel());

        // A non-null type takes precedence over template.
        String templateName = rightstvResult.getType() != null ? rightstvResult.getType() : rightstvResult.getTemplate();
        ImageResolver.resolve(context, rightstvResult.getAttachments(), templateName, asset);

        return asset;

    }

    /**
     * Only MOVIES is checked, so SERIES and OTHER both take the series path.
     */
    public enum ContentType {
        MOVIES, SERIES, OTHER;
    }

    /**
     * The constant's name is inserted as the service value in pay-per-view searches.
     */
    public enum VodType {
        TVOD, SVOD;
    }

}
