/*
 * Holds a cached value with its creation time and an absolute expiry in milliseconds, taking time
 * to live in seconds; updateTTL recomputes expiry from the current time, not from creationTime.
 */
package tv.accedo.tve.blocks.android.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A simple entry model to be cached in the cache manager.
 *
 */
public class CacheEntry<T> implements Serializable {
    private static final int MS_IN_ONE_SECOND = 1000;

    private static final long serialVersionUID = 652376L;

    private final T object;

    private final long creationTime;

    private long expiration;

    public CacheEntry(T object, long creationTime, Integer ttl) {
        this.object = object;
        this.creationTime = creationTime;
        // Casting to long before multiplying avoids int overflow, so ttl 300 gives creationTime +
        // 300000.
        expiration = creationTime + ttl*(long) MS_IN_ONE_SECOND;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public T getObject() {
        return object;
    }

    public long getExpiration() {
        return expiration;
    }

    public void updateTTL(Integer ttl) {
        this.expiration = new Date().getTime() + ttl*(long) MS_IN_ONE_SECOND;
    }
}
