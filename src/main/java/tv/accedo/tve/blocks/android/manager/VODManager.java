/*
 * Serves VOD categories, movies, recommendations, seasons and episodes, answering from caches
 * before it calls a content service. Single entities are looked up in the process-wide
 * ModelCacheManager. Paginated lists are looked up in static LRU caches that every instance
 * shares, keyed by entity class, id and paging metadata. On a miss the service gets a wrapping
 * callback that stores the result, also files each listed item into the model cache, and then
 * forwards the result to the caller's onSuccess, while errors go straight to onError. A cache hit
 * calls onSuccess at once on the calling thread.
 */
package tv.accedo.tve.blocks.android.manager;

import android.content.Context;

import java.util.List;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.TVShow;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.PaginatedList;
import tv.accedo.tve.blocks.android.service.RequestMetadata;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.VODContentService;
import tv.accedo.tve.blocks.android.util.CacheManager;
import tv.accedo.tve.blocks.android.util.MemoryLruCacheManager;
import tv.accedo.tve.blocks.android.util.ModelCacheManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.model.Season;
import tv.accedo.tve.viaccessorca.service.FilterService;

/**
 * VOD Manager handles all the VOD contents related manipulations. It contains all the methods that
 * are needed in the Client side to enjoy fulfilling VOD contents.
 *
 */
public class VODManager {
    private final VODContentService service;
    private final ModelCacheManager modelCache;
    /**
     * These caches are static, so cached lists outlive any single VODManager and are seen by all
     * of them.
     */
    private static final CacheManager<String,PaginatedList<TVShow>> TVSHOW_RESPONSE_CACHE;
    /**
     * Holds the season lists from getTVShowsByCategoryId, although their keys are built from the
     * TVShow class name.
     */
    private static final CacheManager<String,PaginatedList<Season>> SEASON_RESPONSE_CACHE;
    /**
     * Shared by the movie, filtered movie, recommendation and episode lists; only the key prefix,
     * id and metadata keep their entries apart.
     */
    private static final CacheManager<String,PaginatedList<Asset>> ASSET_RESPONSE_CACHE;
    /**
     * Passed with CACHE_MAX_SIZE to each MemoryLruCacheManager below; entries are later stored
     * with System.currentTimeMillis() as their time.
     */
    private static final int CACHE_LIFETIME = 1800;
    private static final int CACHE_MAX_SIZE = 1024;

    //init caches
    static {
        TVSHOW_RESPONSE_CACHE = new MemoryLruCacheManager<>(CACHE_MAX_SIZE,CACHE_LIFETIME);
        SEASON_RESPONSE_CACHE = new MemoryLruCacheManager<>(CACHE_MAX_SIZE,CACHE_LIFETIME);
        ASSET_RESPONSE_CACHE = new MemoryLruCacheManager<>(CACHE_MAX_SIZE,CACHE_LIFETIME);
    }

    /**
     * Create VODManager object
     *
     * @param context an activity context for resolving certain vital info
     */
    public VODManager(Context context) {
        // Takes the VOD service from the context-wide ServiceHolder; in both constructors the
        // model cache is the shared singleton.
        service = ServiceHolder.getInstance(context).getVodContentService();
        modelCache = ModelCacheManager.getInstance();
    }

    /**
     * Lets a caller hand in the VODContentService directly instead of resolving it through
     * ServiceHolder.
     */
    protected VODManager(VODContentService service) {
        this.service = service;
        modelCache = ModelCacheManager.getInstance();
    }

    /**
     * Asynchronously get a category, identified by its ID, from the cache or the service.
     *
     *
     * @param context   an activity context for looking into additional info
     * @param onSuccess Callback receiving a {@link MediaCategory} object.
     * @param onError   Callback receiving a {@link AbstractTVEError} object.
     */
    public void getCategoryById(Context context, String categoryId, final Callback<MediaCategory> onSuccess,
            Callback<AbstractTVEError> onError) {
        // A hit answers synchronously and never reaches the service.
        MediaCategory category = modelCache.getMediaCategory(categoryId);
        if (category != null) {
            onSuccess.execute(category);
        } else {
            service.getCategoryById(context, categoryId, new Callback<MediaCategory>() {
                @Override
                public void execute(MediaCategory category) {
                    // The category and its direct child categories are all cached, so a later
                    // getCategoryById for any child is answered locally; deeper levels are not
                    // walked.
                    modelCache.cacheMediaCategory(category);
                    for (MediaCategory subCategory : category.getCategories()) {
                        modelCache.cacheMediaCategory(subCategory);
                    }
                    onSuccess.execute(category);
                }
            }, onError);
        }
    }

    public void getMovieById(Context context, String assetId, final Callback<Asset> onSuccess,
            Callback<AbstractTVEError> onError) {
        // Looked up by assetId; the success path below stores the asset under the matching key, so
        // the next call for the same id hits.
        Asset asset = modelCache.getAsset(assetId);
        if (asset != null) {
            onSuccess.execute(asset);
        } else {
            service.getMovieById(context, assetId, new Callback<Asset>() {
                @Override
                public void execute(Asset asset) {
                    // Kept under the id it is looked up by (the callers pass external ids).
                    modelCache.cache(ModelCacheManager.generateCacheKey(Asset.class.getName(), assetId, null), asset);
                    onSuccess.execute(asset);
                }
            }, onError);
        }
    }

    public void getMoviesByCategoryId(Context context, final String categoryId, RequestMetadata metadata,
            final Callback<PaginatedList<Asset>> onSuccess, Callback<AbstractTVEError> onError) {
        // Shares ASSET_RESPONSE_CACHE and the Asset class prefix with getEpisodesByTVShowId, so
        // only the id and metadata tell their entries apart.
        final String cacheKey = generateCacheKey(Asset.class.getName(),categoryId,metadata);
        // isValid is checked first, so an absent or expired entry falls through to the service.
        if(ASSET_RESPONSE_CACHE.isValid(cacheKey)) {
            onSuccess.execute(ASSET_RESPONSE_CACHE.get(cacheKey));
        } else {
            service.getMoviesByCategoryId(context, categoryId, metadata, new Callback<PaginatedList<Asset>>() {
                @Override
                public void execute(PaginatedList<Asset> assets) {
                    // empty responses are not cached
                    if(assets != null && !assets.isEmpty()) {
                        // Only non-empty lists are stored, so an empty page is fetched again on
                        // every call.
                        ASSET_RESPONSE_CACHE.put(cacheKey,assets,System.currentTimeMillis());
                        addToModelCache(assets);
                    }
                    onSuccess.execute(assets);
                }
            }, onError);
        }
    }

    /**
     * The FilterService parameter shadows the service field, so this method calls the filter
     * service, not the VOD content service; no error callback is taken or passed on.
     */
    public void getFilteredMoviesByCategoryId(Context context, final String categoryId, RequestMetadata metadata, String query,
                                              FilterService service, MediaCategory mediaCategory, final Callback<PaginatedList<Asset>> onSuccess){
        // The query is joined to the category id with "_", so category "c1" and query "drama" give
        // id "c1_drama" before the metadata is appended.
        final String cacheKey = generateCacheKey(Asset.class.getName(),categoryId+"_"+query,metadata);
        if(ASSET_RESPONSE_CACHE.isValid(cacheKey)) {
            onSuccess.execute(ASSET_RESPONSE_CACHE.get(cacheKey));
        } else {
            // The request uses the category's external id and a fixed MOVIES and SVOD filter,
            // while categoryId only shapes the cache key.
            service.fetchMoviesWithFilter(context, metadata, FilterService.ContentType.MOVIES, mediaCategory.getExternalId(), FilterService.VodType.SVOD, query, new Callback<PaginatedList<OrcaAsset>>() {
                @Override
                public void execute(PaginatedList<OrcaAsset> result) {
                    PaginatedList<Asset> res = null;
                    // empty results are not cached and are passed on as null
                    if(result != null && !result.isEmpty()){
                        // Copies the OrcaAsset page into a PaginatedList<Asset> that keeps the
                        // source page size and page number, so it can be cached and returned as
                        // plain assets.
                        res = new PaginatedList<>(result.getPageSize(),result.getPageNumber(),result.size());
                        for (OrcaAsset orcaAsset:result){
                            res.add(orcaAsset);
                        }
                        ASSET_RESPONSE_CACHE.put(cacheKey, res, System.currentTimeMillis());
                        addToModelCache(result);
                    }
                    // onSuccess receives null for a null or empty filter result, not an empty
                    // list.
                    onSuccess.execute(res);
                }
            });
        }

    }

    public void getRecommendationsByCategoryId(Context context, final String categoryId, RequestMetadata metadata,
            final Callback<PaginatedList<Asset>> onSuccess, Callback<AbstractTVEError> onError) {
        // The "#recommendations" suffix on the class name keeps these entries apart from the
        // getMoviesByCategoryId results for the same category and metadata.
        final String cacheKey = generateCacheKey(Asset.class.getName() + "#recommendations",categoryId,metadata);
        if(ASSET_RESPONSE_CACHE.isValid(cacheKey)) {
            onSuccess.execute(ASSET_RESPONSE_CACHE.get(cacheKey));
        } else {
            service.getRecommendationsByCategoryId(context, categoryId, metadata, new Callback<PaginatedList<Asset>>() {
                @Override
                public void execute(PaginatedList<Asset> assets) {
                    // empty responses are not cached
                    if(assets != null && !assets.isEmpty()) {
                        ASSET_RESPONSE_CACHE.put(cacheKey, assets, System.currentTimeMillis());
                        addToModelCache(assets);
                    }
                    onSuccess.execute(assets);
                }
            },onError);
        }
    }

    public void getTVShowsByCategoryId(Context context, String categoryId, RequestMetadata metadata,
            final Callback<PaginatedList<Season>> onSuccess, Callback<AbstractTVEError> onError) {
        final String cacheKey = generateCacheKey(TVShow.class.getName(),categoryId,metadata);
        if(SEASON_RESPONSE_CACHE.isValid(cacheKey) ) {
            onSuccess.execute(SEASON_RESPONSE_CACHE.get(cacheKey));
        } else {
            service.getAllTVShowSeasons(context, categoryId, metadata, new Callback<PaginatedList<Season>>() {
                @Override
                public void execute(PaginatedList<Season> pl) {
                    // Unlike the asset lists, an empty but non-null season list is cached too.
                    if(pl != null) {
                        SEASON_RESPONSE_CACHE.put(cacheKey, pl, System.currentTimeMillis());
                        // Season items enter the model cache only if they are instances of
                        // MediaCategory, Asset or TVShow.
                        addToModelCache(pl);
                    }
                    onSuccess.execute(pl);
                }
            }, onError);
        }
    }

    public void getEpisodesByTVShowId(Context context, final String tvShowId, RequestMetadata metadata,
                                      final Callback<PaginatedList<Asset>> onSuccess, Callback<AbstractTVEError> onError) {
        // Keyed by show id with the Asset prefix, so a repeat request with the same paging is
        // served from ASSET_RESPONSE_CACHE.
        final String cacheKey = generateCacheKey(Asset.class.getName(),tvShowId,metadata);
        if(ASSET_RESPONSE_CACHE.isValid(cacheKey)) {
            onSuccess.execute(ASSET_RESPONSE_CACHE.get(cacheKey));
        } else {
            service.getEpisodesByTVShowId(context, tvShowId, metadata, new Callback<PaginatedList<Asset>>() {
                @Override
                public void execute(PaginatedList<Asset> episodes) {
                    // empty responses are not cached
                    if(episodes != null && !episodes.isEmpty()) {
                        ASSET_RESPONSE_CACHE.put(cacheKey, episodes, System.currentTimeMillis());
                        addToModelCache(episodes);
                    }
                    onSuccess.execute(episodes);
                }
            },onError);
        }
    }

   /**
    * With null metadata, only the class and id form the key. Otherwise the metadata follows the id
    * after a "|"; for example, id "c1", page size 20, page 2, sort key "title" and order "ASC" give
    * "c1|20|2|sortBy=title|ASC". %d needs pageSize and pageNumber to be integral.
    */
   private String generateCacheKey(String entityClass, String id, RequestMetadata metadata) {
        if(metadata == null) {
            return MemoryLruCacheManager.generateCacheKey(entityClass, id, null);
        } else {
            // A null sortingKey or sortingOrder is formatted as the text "null", so a null value
            // and the string "null" give the same key.
            return MemoryLruCacheManager.generateCacheKey(entityClass,id+ String.format("|%d|%d|sortBy=%s|%s", metadata.pageSize, metadata.pageNumber, metadata.sortingKey, metadata.sortingOrder),null);
        }
    }

    /**
     * Each element is checked against MediaCategory, then Asset, then TVShow, and the first match
     * decides; null elements and other types are skipped.
     */
    private <T> void addToModelCache(List<T> list) {
        for(T t : list) {
            if(t instanceof MediaCategory) {
                modelCache.cacheMediaCategory((MediaCategory)t);
            } else if(t instanceof Asset) {
                modelCache.cacheAsset((Asset)t);
            } else if(t instanceof TVShow) {
                modelCache.cacheTVShow((TVShow)t);
            }
        }
    }

}
