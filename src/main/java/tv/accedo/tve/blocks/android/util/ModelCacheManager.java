/*
 * Keeps one process-wide in-memory cache of model objects, keyed by the inherited Base64 key of
 * the model class name and id with no request parameters. Each cache method and its matching
 * getter build the same key, so a lookup finds what was stored under the same class and id.
 */
package tv.accedo.tve.blocks.android.util;

import tv.accedo.tve.blocks.android.model.Asset;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.blocks.android.model.TVListing;
import tv.accedo.tve.blocks.android.model.TVShow;

public final class ModelCacheManager extends MemoryLruCacheManager<String, Object> {

    /**
     * Upper bound in the parent's size units, where each entry counts as its serialized size
     * rounded up to whole KB.
     */
    private static final int MAX_CACHE_SIZE = 1024;

    /**
     * Thirty minutes, in seconds.
     */
    private static final int MODEL_CACHE_LIFE = 30*60;

    /**
     * Volatile lets other threads see a fully built instance through the unlocked first check.
     */
    private static volatile ModelCacheManager instance = null;

    private ModelCacheManager() {
        super(MAX_CACHE_SIZE, MODEL_CACHE_LIFE);
    }

    public static ModelCacheManager getInstance() {
        if (instance == null) {
            synchronized (ModelCacheManager.class) {
                // The second check stops two threads that both passed the first check from
                // building two instances.
                if (instance == null) {
                   instance = new ModelCacheManager();
                }
            }
        }

        return instance;
    }

    public void cacheAsset(Asset asset) {
        if (asset != null) {
            cache(generateCacheKey(Asset.class.getName(), asset.getId(), null), asset);
        }
    }

    public void cacheMediaCategory(MediaCategory mediaCategory) {
        if (mediaCategory != null) {
            cache(generateCacheKey(MediaCategory.class.getName(), mediaCategory.getId(), null), mediaCategory);
        }
    }

    public void cacheResource(Resource resource) {
        if (resource != null) {
            cache(generateCacheKey(Resource.class.getName(), resource.getId(), null), resource);
        }
    }

    public void cacheTVChannel(TVChannel tvChannel) {
        if (tvChannel != null) {
            cache(generateCacheKey(TVChannel.class.getName(), tvChannel.getId(), null), tvChannel);
        }
    }

    public void cacheTVShow(TVShow tvShow) {
        if (tvShow != null) {
            cache(generateCacheKey(TVShow.class.getName(), tvShow.getId(), null), tvShow);
        }
    }

    public void cacheTVListingPrograms(TVListing tvListing) {
        if (tvListing != null) {
            // Programs are stored under the Asset key, so getAsset finds them.
            for (Asset asset : tvListing.getPrograms()) {
                cache(generateCacheKey(Asset.class.getName(), asset.getId(), null), asset);
            }
        }
    }

    /**
     * Unchecked cast: a stored asset of another subtype fails only where the caller assigns it; a
     * missing or expired entry gives null.
     */
    public <T extends Asset> T getAsset(String assetId) {
        return (T) get(generateCacheKey(Asset.class.getName(), assetId, null));
    }

    public MediaCategory getMediaCategory(String categoryId) {
        return (MediaCategory) get(generateCacheKey(MediaCategory.class.getName(), categoryId, null));
    }

    public Resource getResource(String resourceId) {
        return (Resource) get(generateCacheKey(Resource.class.getName(), resourceId, null));
    }

    public TVChannel getTVChannel(String tvChannelId) {
        return (TVChannel) get(generateCacheKey(TVChannel.class.getName(), tvChannelId, null));
    }

    public TVShow getTVShow(String tvShowId) {
        return (TVShow) get(generateCacheKey(TVShow.class.getName(), tvShowId, null));
    }

    /**
     * Stores only when no unexpired entry exists, so a fresh entry is neither replaced nor given a
     * new expiry.
     */
    public void cache(String key, Object item) {
        if (!isValid(key)) {
            put(key, item, System.currentTimeMillis());
        }
    }
}
