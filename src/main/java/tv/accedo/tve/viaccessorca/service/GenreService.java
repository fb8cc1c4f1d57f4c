/*
 * Loads the genre list in the current locale's language and keeps it in memory, keyed by genre id,
 * for callers of getGenres. preFetchGenres starts the request and returns at once; the map fills
 * only when a successful response arrives.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.Genre;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Service for handling genres
 */
@Singleton
public class GenreService {

    private static final String SERVER_URL  = "/GetGenreList";
    /**
     * The same map object for the service's lifetime: a successful response clears and refills it,
     * so earlier references see the update, while a failed response leaves the old contents.
     */
    private Map<Long, Genre> genres = new HashMap<>();

    /**
     * Private, so instances come only from Guice injection.
     */
    @Inject
    private GenreService() {
    }

    /**
     * Returns the cached genres by their id
     *
     * @return map of genre id to Genre
     */
    public Map<Long, Genre> getGenres() {
        // Returns the live map, not a copy; it stays empty until the first fetch succeeds.
        return genres;
    }

    /**
     * Method to pre fetch the genres and store them in a cache
     *
     * @param context Context
     */
    public void preFetchGenres(Context context) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences applicationPreferences = new ApplicationPreferences();

        // language_code is the language part of the stored locale, e.g. "en" for en_US.
        PathUrl pathUrl = new PathUrl(SERVER_URL).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json")
                .addQueryParam("language_code", applicationPreferences.getLocale().getLanguage());
        RestClient pathClient = Tools.createRestClient(pathUrl);
        pathClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<Genre>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<Genre>> serviceResponse) {
                if (serviceResponse != null && serviceResponse.getResponse() != null) {
                    genres.clear();
                        for (Genre genre : serviceResponse.getResponse()) {
                            // Ids are boxed to Long for the map key; a repeated id keeps the last
                            // genre.
                            genres.put(Long.valueOf(genre.getId()), genre);
                        }

                }
            }

        });
    }
}
