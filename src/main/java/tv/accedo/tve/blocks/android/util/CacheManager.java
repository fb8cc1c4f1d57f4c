package tv.accedo.tve.blocks.android.util;

/**
 * Interface for cache management.
 *
 */
public interface CacheManager<Key, Value> {

    /**
     * <p>Puts an item into the cache with a key and value.</p>
     * @param key the key for the cache
     * @param value the object to be stored
     * @param creationTime the time the cache is created
     */
    void put(Key key, Value value, long creationTime);

    /**
     * <p>Puts an item into the cache with a key and value.</p>
     * @param key the key for the cache
     * @param value the object to be stored
     * @param creationTime the time the cache is created
     * @param ttl the TTL of the item in the cache
     */
    void put(Key key, Value value, long creationTime, Integer ttl);

    /**
     * <p>Returns the value with the specified key from the cache.</p>
     * @param key the key to get the value
     * @return <T extend Object> the user defined object
     */
    Value get(Key key);

    /**
     * <p>Removes the entry with the specified key from the cache, if there is any.</p>
     * @param key the key to the specified item in the cache
     * @return <T extend Object> the object being removed
     */
    Value remove(Key key);

    /**
     * @param key the key
     * @return boolean true if it has the specified key in the cache, regardless of the expiration,
     * otherwise returns false.
     */
    boolean contains(Key key);

    /**
     * @param key the key
     * @return boolean true if the cache item is valid, otherwise returns false.
     */
    boolean isValid(Key key);

    /**
     * <p>Gets the creationTime for item stored in the cache with the specified key.</p>
     * @param key the key for the specific item
     * @return long the creation time, 0 if no item with such id is cached
     */
    long getCreationTime(Key key);

    /**
     * Deletes all the items from the cache.
     */
    void clear();

    /**
     * Renews the TTL for the cache item with the given key.
     * @param key the key for the specified item in the cache
     */
    void update(Key key, long creationTime, Integer ttl);
}
