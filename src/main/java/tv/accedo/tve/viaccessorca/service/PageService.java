package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.List;

import tv.accedo.tve.blocks.android.annotation.NotCached;
import tv.accedo.tve.blocks.android.error.NotFoundError;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.InitializationManager;
import tv.accedo.tve.viaccessorca.model.Page;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Service responsible for requesting Pages from the backend.
 */

@Singleton
@NotCached
public class PageService {

    /**
     * Paths are appended to the configured base URL plus the backend schema.
     */
    private static final String GET_PAGE = "/GetPage";
    private static final String GET_UNIFIED_LIST = "/GetUnifiedList";

    @Inject
    private ApplicationPreferences applicationPreferences;

    @Inject
    public PageService() {

    }

    /**
     * Used to parse the given Response. Calls the onSuccess callback on success, on error the onError callback.
     *
     * @param id the category ID used in the error message
     * @param response the response to parse
     * @param onSuccess
     * @param onError
     */
    private void processPageListResponse(final String id, final Response response, final Callback<List<Page>> onSuccess, final Callback<Exception> onError) {
        // An HTTP failure and a success without parsable pages give the same NotFoundError. Either
        // callback may be null here.
        if (response.isSuccess()) {
            ServiceResponse<List<Page>> serviceResponse = response.getGsonParsedText(new TypeToken<ServiceResponse<List<Page>>>() {});
            if (serviceResponse != null && serviceResponse.getResponse() != null) {
                final List<Page> pages = serviceResponse.getResponse();

                if (onSuccess != null) {
                    onSuccess.execute(pages);
                }
            } else {
                if (onError != null) {
                    onError.execute(new NotFoundError("No page found for " + id));
                }
            }
        } else {
            if (onError != null) {
                onError.execute(new NotFoundError("No page found for " + id));
            }
        }
    }

    /**
     * Used to parse the given Response. Calls the onSuccess callback on success, on error the onError callback.
     *
     * @param externalId the page ID used in the error message
     * @param response the response to parse
     * @param onSuccess
     * @param onError
     */
    private void processPageResponse(final String externalId, final Response response, final Callback<Page> onSuccess, final Callback<Exception> onError) {
        // There is no isSuccess check here; any body that parses to a page counts as success. Both
        // callbacks must be non-null.
        final ServiceResponse<Page> serviceResponse = response.getGsonParsedText(new TypeToken<ServiceResponse<Page>>() {});
        if (serviceResponse != null && serviceResponse.getResponse() != null) {
            final Page page = serviceResponse.getResponse();

            onSuccess.execute(page);
        } else {
            onError.execute(new NotFoundError("No page found for " + externalId));
        }
    }

    /**
     * Used to retrieve the Page list for a given external category ID.
     * Connects asynchronously when called on the main thread, otherwise synchronously.
     *
     * @param context
     * @param pageId the external category ID
     * @param onSuccess
     * @param onError
     */
    public void getPageList(final Context context, final String pageId, final Callback<List<Page>> onSuccess, final Callback<Exception> onError) {
        ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        // Only the language part of the locale is sent, e.g. "en" for an English (US) locale.
        PathUrl url = new PathUrl(GET_UNIFIED_LIST)
                .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                .addQueryParam("client", "json")
                .addQueryParam("external_category_id", pageId)
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage())
                .addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel());
        
        // Pages are sorted by name only when the configuration has a non-empty order-by attribute
        // and the category is known with content type "series" in any case. The attribute's own
        // value is never sent. An unknown category keeps the default order.
        MediaCategory category = InitializationManager.getInstance().getCategory(pageId);
        if (!TextUtils.isEmpty(configurations.getOrderByAttribute()) && category != null && "series".equalsIgnoreCase(category.getContentType())) {
            url.addQueryParam("order_by", "name");
        }
        RestClient restClient = Tools.createRestClient(url);

        // On the main thread the request goes out asynchronously, so the UI thread never blocks on
        // the network. On any other thread it connects synchronously, and the callbacks run on
        // that thread before this method returns.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            restClient.connectAsync(new RestClient.OnResponse() {
                @Override
                public void onResponse(final Response response) {
                    processPageListResponse(pageId, response, onSuccess, onError);
                }
            });
        } else {
            processPageListResponse(pageId, restClient.connect(), onSuccess, onError);
        }
    }
    
    /**
     * Used to retrieve a Page for a given external ID.
     * Connects asynchronously when called on the main thread, otherwise synchronously.
     *
     * @param context
     * @param externalId
     * @param onSuccess
     * @param onError
     */
    public void getPage(final Context context, final String externalId, final Callback<Page> onSuccess, final Callback<Exception> onError) {
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        PathUrl url = new PathUrl(GET_PAGE)
                .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                .addQueryParam("client", "json")
                .addQueryParam("external_id", externalId)
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage());

        // Follows the same threading rule as getPageList.
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            Tools.createRestClient(url).connectAsync(new RestClient.OnResponse() {
                @Override
                public void onResponse(final Response response) {
                    processPageResponse(externalId, response, onSuccess, onError);
                }
            });
        } else {
            processPageResponse(externalId, Tools.createRestClient(url).connect(), onSuccess, onError);
        }
    }
}
