/*
 * Builds the home promo banner list in two asynchronous steps: it asks PageService for the "Home"
 * pages, then requests the unified list for the first page's external id. Each returned page has
 * its external id replaced by the value of its "Link" extra field before the list reaches the
 * caller. A missing home page, a null response or an error from PageService all yield an empty
 * list, so the caller always receives exactly one callback and cannot tell failure from no data.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;

import com.google.common.base.Objects;
import com.google.inject.Inject;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.Collections;
import java.util.List;

import roboguice.inject.ContextSingleton;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * RoboGuice keeps one instance per Context, sharing the injected PageService.
 */
@ContextSingleton
public class TopBannerService {
    private static final String GET_UNIFIED_LIST = "/GetUnifiedList";
    private static final String KEY_LINK = "Link";

    public static final String COVER_KEY = "COVER_OTT";
    public static final String HOME_TOP_CAROUSEL_KEY = "Home_OTT";

    @Inject
    private PageService pageService;

    @Inject
    public TopBannerService() {
        // for Guice
    }

    public void fetchVOPromoBannerConfiguration(final Context context, final Callback<List<Page>> onResponse) {
        final ApplicationPreferences appPref = new ApplicationPreferences();
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);

        pageService.getPageList(context, "Home", new Callback<List<Page>>() {
            @Override
            public void execute(List<Page> result) {
                if ( result == null || result.isEmpty() ) {
                    onResponse.execute(Collections.<Page> emptyList());
                } else {
                    // Only the first home page's external id is used; the language code comes from
                    // the app locale.
                    PathUrl pathUrl = new PathUrl(GET_UNIFIED_LIST)
                            .setBaseUrl(cm.getBaseUrl() + cm.getBackendSchema())
                            .addQueryParam("external_category_id", result.get(0).getExternalId())
                            .addQueryParam("client", "json")
                            .addQueryParam("language_code", appPref.getLocale().getLanguage());
                    RestClient client = Tools.createRestClient(pathUrl);

                    client.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<Page>>>() {
                        @Override
                        public void onResponse(Response response, ServiceResponse<List<Page>> serviceResponse) {
                            if (serviceResponse == null || serviceResponse.getResponse() == null) {
                                onResponse.execute(Collections.<Page>emptyList());
                            } else {
                                for (Page page: serviceResponse.getResponse()) {
                                    // Pages are modified in place, so the list passed on already
                                    // carries the link targets.
                                    processBannerPage(page);
                                }
                                onResponse.execute(serviceResponse.getResponse());
                            }
                        }
                    });
                }
            }
        },
        new Callback<Exception>() {
            @Override
            public void execute(Exception error) {
                onResponse.execute(Collections.<Page>emptyList());
            }
        });
    }

    /**
     * The name match is exact and case-sensitive; with several Link entries the last one wins, and
     * pages without extra fields keep their external id.
     */
    private void processBannerPage(Page page) {
        if ( page.getExtrafields() != null && !page.getExtrafields().isEmpty() ) {
            for (NameValue nv : page.getExtrafields()) {
                if ( Objects.equal(nv.getName(), KEY_LINK) ) {
                    page.setExternalId(nv.getValue());
                }
            }
        }
    }
}
