package tv.accedo.tve.blocks.android.util;

import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Date;

/**
 * Cache manager using the LRU algorithm to store the items in generics in the memory so
 * that when the memory hits the threshold, the least recently used (LRU) items will be removed.</p>
 *
 */
public class MemoryLruCacheManager<Key, Value> extends AbstractCacheKeyGenerator implements CacheManager<Key, Value> {

    private static final int DEFAULT_CACHE_LIFE = 300;

    private static final int MS_IN_ONE_SECOND = 1000;

    private static final int ONE_KB = 1024;

    /**
     * Same sentinels as FileCacheManager, in seconds.
     */
    protected enum TTL {
        NEVER(-2), FOREVER(-1), DEFAULT(0);
        private final Integer value;

        private TTL(Integer value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }

    private final LruCache<Key, CacheEntry<Value>> cache;

    private final int defaultTTL;

    public MemoryLruCacheManager(int maxSize) {
        this(maxSize, DEFAULT_CACHE_LIFE);
    }

    public MemoryLruCacheManager(int maxSize, int cacheLife) {
        // maxSize is in KB because sizeOf reports sizes in KB.
        cache = new LruCache<Key, CacheEntry<Value>>(maxSize) {

            @Override
            protected int sizeOf(Key key, CacheEntry<Value> value) {
                if (value == null) {
                    return 0;
                }

                int size = 0;

                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ObjectOutputStream oos = new ObjectOutputStream(baos);

                    oos.writeObject(value);
                    oos.flush();
                    oos.close();


                    int entrySizeInBytes = baos.toByteArray().length;
                    double entrySizeInKilo = entrySizeInBytes / (double) ONE_KB;

                    size = (int) Math.ceil(entrySizeInKilo);
                } catch (IOException e) {
                    // entry cannot be serialized, count it as the smallest size (1 KB)
                    size = 1;
                }

                return size;
            }
        };

        // Stored in milliseconds. Example: the default of 300 s gives 300000.
        defaultTTL = cacheLife*MS_IN_ONE_SECOND;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(Key key, Value value, long creationTime) {
        put(key, value, creationTime, defaultTTL/MS_IN_ONE_SECOND);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(Key key, Value value, long creationTime, Integer ttl) {
        // Null or below NEVER uses the default. NEVER stores nothing and keeps any existing entry.
        // FOREVER and DEFAULT use the default. A positive ttl is taken as seconds.
        if (ttl == null || ttl < TTL.NEVER.getValue()) {
            cache.put(key, new CacheEntry<>(value, creationTime, defaultTTL/MS_IN_ONE_SECOND));
            return;
        }

        if (ttl.intValue() == TTL.NEVER.getValue().intValue()) {
            return;
        }

        if (ttl <= TTL.DEFAULT.getValue()) {
            cache.put(key, new CacheEntry<>(value, creationTime, defaultTTL/MS_IN_ONE_SECOND));
        } else {
            cache.put(key, new CacheEntry<>(value, creationTime, ttl));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value get(Key key) {
        Value value = null;

        if (isValid(key)) {
            value = cache.get(key).getObject();
        }

        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Value remove(Key key) {
        Value o = null;
        CacheEntry<Value> cache = this.cache.remove(key);
        if (cache != null) {
            o = cache.getObject();
        }

        return o;
    }

    @Override
    public boolean contains(Key key) {
        // LruCache.get counts as an access, so it also refreshes the entry's position.
        CacheEntry<Value> memoryLruEntry = cache.get(key);
        return memoryLruEntry != null;
    }

    /**
     * Validates whether the cache item is both in the memory and non expired
     *
     * @param key the reference to the cache item
     * @return boolean true if both in the memory and non expired, otherwise return false
     */
    public boolean isValid(Key key) {
        CacheEntry<Value> memoryLruEntry = cache.get(key);
        // Unlike the file cache, there is no never-expires case: a non-positive lifetime yields an
        // entry that is already invalid.
        return memoryLruEntry != null && new Date().getTime() < memoryLruEntry.getExpiration();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getCreationTime(Key key) {
        CacheEntry<Value> memoryLruEntry = cache.get(key);

        if (memoryLruEntry == null) {
            return 0;
        }

        return memoryLruEntry.getCreationTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        cache.evictAll();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(Key key, long creationTime, Integer ttl) {
        CacheEntry<Value> memoryLruEntry = cache.get(key);

        if (memoryLruEntry == null) {
            return;
        }

        // The new lifetime counts from now in seconds. The creationTime argument is ignored.
        memoryLruEntry.updateTTL(ttl);
    }

    /**
     * <p>Gets the underlying cache object from Lru cache.</p>
     *
     * @return LruCache the in-memory lru cache holding the cache entries.
     */
    public LruCache<Key, CacheEntry<Value>> getCache() {
        return cache;
    }
}
