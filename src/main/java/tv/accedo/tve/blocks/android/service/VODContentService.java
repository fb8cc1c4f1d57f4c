package tv.accedo.tve.blocks.android.service;

import android.content.Context;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.viaccessorca.model.Season;

/**
 * Every call needs an Android Context first and answers only through callbacks. Single lookups
 * deliver one MediaCategory or Asset. List calls take a RequestMetadata and deliver a
 * PaginatedList, whose hasMorePages() tells whether to request the next page.
 */
public interface VODContentService {

    /**
     * Lookup a category by given unique id.
     *
     * @param id
     *            Unique id to identify the category.
     * @param successCallBack
     *            A callback that receives the category.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getCategoryById(final Context context, String id, Callback<MediaCategory> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all movies of a category.
     *
     * @param id
     * @param metadata
     * @param successCallBack
     *            A callback that receives movies.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getMoviesByCategoryId(final Context context, String id, RequestMetadata metadata, Callback<PaginatedList<Asset>> successCallBack,
            final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get movie by id.
     *
     * @param id
     * @param successCallBack
     *            A callback that receives a movie.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getMovieById(final Context context, String id, Callback<Asset> successCallBack, final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all episodes of a tv show.
     *
     * @param id
     * @param metadata
     * @param successCallBack
     *            A callback that receives episodes.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getEpisodesByTVShowId(final Context context, String id, final RequestMetadata metadata, Callback<PaginatedList<Asset>> successCallBack,
            final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all recommendations of a category.
     *
     * @param id
     * @param metadata
     * @param successCallBack
     *            A callback that receives recommended movies.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getRecommendationsByCategoryId(final Context context, String id, RequestMetadata metadata, Callback<PaginatedList<Asset>> successCallBack,
            final Callback<AbstractTVEError> errorCallBack);

    /**
     * Get all season of a tv show.
     *
     * @param id
     * @param metadata
     * @param successCallBack
     *            A callback that receives tv show seasons.
     * @param errorCallBack
     *            A callback that receives any TVE errors.
     */
    void getAllTVShowSeasons(final Context context, String id, RequestMetadata metadata, Callback<PaginatedList<Season>> successCallBack,
            final Callback<AbstractTVEError> errorCallBack);

}
