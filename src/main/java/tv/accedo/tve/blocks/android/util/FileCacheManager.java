package tv.accedo.tve.blocks.android.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Date;

import net.jpountz.xxhash.XXHashFactory;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Cache manager that uses the temporary directory on the device file system to store cache.</p>
 */
public class FileCacheManager extends AbstractCacheKeyGenerator implements CacheManager<String, byte[]> {

    /**
     * Sentinel TTLs, in seconds, as passed to put. NEVER skips storing. FOREVER, DEFAULT, null and
     * any value below NEVER all fall back to defaultTTL.
     */
    protected enum TTL {
        NEVER(-2), FOREVER(-1), DEFAULT(0);
        private final Integer value;

        private TTL(int value) {
            this.value = value;
        }

        public Integer getValue() {
            return value;
        }
    }
    private static final String TAG = "FileCacheManager";

    private static final String EXTERNAL_CACHE_DIR = "tve_assets";

    private static final Integer SEED = 3212592;

    private static final String SYSTEM_DATA = "/Android/data/";

    private static final String SYSTEM_CACHE_DIR = "/cache/";

    private static final String CACHE_ENTRY_LOG = "cache_entry";

    private static final String CREATION_TIME = "creationTime";

    private static final String EXPIRATION_TIME = "expirationTime";

    private static final int APP_VERSION = 1;

    private static final int VALUE_COUNT = 1;

    private static final int MS_IN_ONE_SECOND = 1000;

    private static final int BYTES_IN_ONE_KB = 1024;

    /**
     * -1 second becomes a defaultTTL of -1000 ms. addLogEntry stores that as a negative
     * expiration, which isValid treats as never expiring.
     */
    private static final int DEFAULT_CACHE_LIFE = -1;

    /**
     * In KB: 10 * 1024 KB gives a 10 MB disk cache.
     */
    private static final int DEFAULT_CACHE_SIZE = 10*BYTES_IN_ONE_KB;

    private final Context context;

    private DiskLruCache mDiskCache;

    private final int defaultTTL;

    private final JSONObject cacheEntries;

    private final long maxCacheSize;

    public FileCacheManager(Context context) {
        this(context, DEFAULT_CACHE_LIFE, DEFAULT_CACHE_SIZE);
    }

    /**
     * <p>Creates a file cache with the given cache life in seconds and cache size in KB.</p>
     */
    public FileCacheManager(Context context, int cacheLife, int cacheSize) {
        File cacheDir = getDiskCacheDir(context, EXTERNAL_CACHE_DIR);

        try {
            // The long cast comes before the multiply, so large KB sizes cannot overflow int. If
            // open fails, mDiskCache stays null.
            mDiskCache = DiskLruCache
                    .open(cacheDir, APP_VERSION, VALUE_COUNT, cacheSize*(long) BYTES_IN_ONE_KB);
        } catch (IOException e) {
            Log.e(TAG, "Cannot get the disk cache object for storage.");
        }
        this.context = context;
        // Stored in milliseconds. Example: cacheLife 60 gives 60000.
        defaultTTL = cacheLife*MS_IN_ONE_SECOND;
        // Reads the log through mDiskCache, so this must run after the cache is opened.
        cacheEntries = createEntryLog();
        // Kept in KB. clear() converts it to bytes again.
        maxCacheSize = cacheSize;
    }

    /**
     * @return true if external storage is removable, false otherwise.
     */
    private static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    /**
     * @return the cache directory on external storage.
     */
    private static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * Generates a cache key for the file cache manager, based on the class name, request id, and the request
     * parameters. The cache key generated will always be the same for the same input. It is done through
     * calculating the 32 bit string hash value, and returns the string format.
     *
     * @param className the class name
     * @param id the request id
     * @param params the request parameters
     * @return String the 32 bit string hash
     */
    public static String generateCacheKey(final String className, final String id, final RequestParams params) {
        // The Base64 key is hashed because DiskLruCache keys are limited to lowercase letters,
        // digits, '_' and '-'. Changing SEED changes every key, which leaves stored files
        // unreachable.
        String cacheKey = AbstractCacheKeyGenerator.generateCacheKey(className, id, params);

        byte[] values = cacheKey.getBytes(Charset.defaultCharset());

        int hashValue = XXHashFactory.safeInstance()
                                    .hash32().hash(values, 0, values.length, SEED);

        // Hashes h and -h map to the same key. Integer.MIN_VALUE stays negative when negated, so
        // its key keeps the '-'.
        return Integer.toString(hashValue < 0 ? -hashValue : hashValue);
    }

    /**
     * <p>Get a usable cache directory (external if available, internal otherwise).</p>
     *
     * @param context    The context to use
     * @param uniqueName A unique directory name to append to the cache dir
     * @return The cache dir
     */
    private File getDiskCacheDir(Context context, String uniqueName) {
        // Check if media is mounted or storage is built-in, if so, try and use external cache dir
        // otherwise use internal cache dir
        final String cachePath;
        // Internal storage is chosen only when external storage is both unmounted and removable.
        // Otherwise external storage is used, falling back to internal when getExternalCacheDir
        // returns null.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && isExternalStorageRemovable()) {
            cachePath = context.getCacheDir().getPath();
        } else {
            File externalCacheDir = getExternalCacheDir(context);
            cachePath = externalCacheDir == null ? context.getCacheDir().getPath() : externalCacheDir.getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(final String key, final byte[] value, long creationTime) {
        // Converts back to seconds because the four-argument put takes seconds. The default of
        // -1000 ms becomes -1, which is FOREVER.
        put(key, value, creationTime, defaultTTL/MS_IN_ONE_SECOND);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(final String key, final byte[] value, long creationTime, Integer ttl) {
        // A cache that failed to open keeps nothing.
        if (mDiskCache == null) {
            return;
        }
        // NEVER returns before anything is written, so neither the data nor the entry log changes.
        // A positive ttl in seconds becomes milliseconds. FOREVER still uses defaultTTL, so it is
        // unlimited only while defaultTTL is negative.
        if (ttl != null && ttl >= TTL.NEVER.getValue() && ttl.intValue() != TTL.DEFAULT.getValue().intValue()) {
            if (ttl.intValue() == TTL.NEVER.getValue().intValue()) {
                return;
            }

            if (ttl.intValue() == TTL.FOREVER.getValue().intValue()) {
                updateEntryLog(key, creationTime, defaultTTL);
            } else {
                updateEntryLog(key, creationTime, ttl*(long) MS_IN_ONE_SECOND);
            }
        } else {
            // The log entry is written before the data. A data write that fails afterwards still
            // leaves a log entry, which isValid masks by checking contains first.
            updateEntryLog(key, creationTime, defaultTTL);
        }

        try {
            DiskLruCache.Editor editor = mDiskCache.edit(key);
            // edit returns null while another edit on this key is open, and the value is then
            // dropped.
            if (editor == null) {
                return;
            }

            if (hasWrittenToFile(value, editor)) {
                mDiskCache.flush();
                editor.commit();
            } else {
                // Abort discards the partly written value, so a failed write leaves any previous
                // value in place.
                editor.abort();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while getting the key for the data to be stored.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] get(final String key) {
        // Returns an empty array, never null, for missing or expired items.
        byte[] item = new byte[0];

        if (isValid(key)) {
            item = getValidItem(key);
        }

        return item;
    }

    /**
     * Does not check expiration. createEntryLog uses it for the log, which has no log entry of its
     * own.
     */
    private byte[] getValidItem(String key) {
        byte[] bytes = new byte[0];
        InputStream bufferedInput;
        DiskLruCache.Snapshot snapShot = null;

        try {
            snapShot = mDiskCache.get(key);

            if (snapShot == null) {
                return bytes;
            }

            bufferedInput = snapShot.getInputStream(0);

            if (bufferedInput != null) {
                bytes = IOUtils.toByteArray(bufferedInput);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while getting the cache object for this key");
        } finally {
            if (snapShot != null) {
                snapShot.close();
            }
        }
        return bytes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] remove(String key) {
        try {
            mDiskCache.remove(key);
        } catch (IOException e) {
            Log.e(TAG, "Error occurred while trying to delete the cache object, specified by the key.");
        }

        // Always returns an empty array, not the removed data. The key's entry stays in
        // cacheEntries.
        return new byte[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean contains(String key) {
        if (mDiskCache == null) {
            return false;
        }
        boolean hasItem = false;
        DiskLruCache.Snapshot snapshot = null;

        try {
            // A DiskLruCache read counts as an access, so contains also refreshes the item's LRU
            // position.
            snapshot = mDiskCache.get(key);

            if (snapshot != null) {
                hasItem = true;
            }
        } catch(IOException e) {
            Log.e(TAG, "Error occurred while trying to get the cache object, specified by the key");
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return hasItem;
    }

    /**
     * Validates whether the cache item is both in the file system and non expired
     *
     * @param key the reference to the cache item
     * @return boolean true if both in the file system and non expired, otherwise return false
     */
    public boolean isValid(String key) {
        boolean hasItem = contains(key);

        if (!hasItem) {
            return false;
        }

        long expiration = getExpiration(key);

        // A negative expiration means never expires. Keys missing from the log get 0, so they are
        // never valid.
        return expiration < 0 || new Date().getTime() < expiration;
    }

    /**
     * Gets the creation time of the item stored in the cache with the specified key
     *
     * @param key the reference to the cache item
     * @return long the creation time for the cache item, 0 if not found
     */
    public long getCreationTime(String key) {
        // Taken from the in-memory log only. Returns 0 when the key has no log entry.
        long creationTime = 0;
        JSONObject entry = cacheEntries.optJSONObject(key);

        if (entry != null) {
            creationTime = entry.optLong(CREATION_TIME);
        }

        return creationTime;
    }

    public void clear() {
        try {
            mDiskCache.delete();
            // Reopens at the same path. maxCacheSize is in KB, hence the multiply.
            mDiskCache = DiskLruCache
                    .open(getDiskCacheDir(context, EXTERNAL_CACHE_DIR), APP_VERSION, VALUE_COUNT,
                            maxCacheSize*BYTES_IN_ONE_KB);
        } catch (IOException e) {
            Log.e(TAG, "Error occurred while trying to clear the disk cache");
        }
    }

    public void update(String key, long creationTime, Integer ttl) {
        // Seconds are converted to milliseconds with no sentinel handling: -1 is stored as -1000
        // and never expires. ttl must not be null.
        updateEntryLog(key, creationTime, ttl*(long) MS_IN_ONE_SECOND);
    }

    /**
     * @return the default cache time to live in milliseconds.
     */
    public int getDefaultTTL() {
        // Milliseconds, not the seconds that put takes.
        return defaultTTL;
    }

    /**
     * <p>Gets the underlying disk cache object.</p>
     *
     * @return DiskLruCache the disk lru cache object used to do the file caching.
     */
    public DiskLruCache getCache() {
        return mDiskCache;
    }

    /**
     * <p>Helper function to write the user defined byte array to the file, given the file
     * descriptor and editor.</p>
     * @param data the actual data to be written
     * @param editor the editor for the corresponding descriptor fot the file.
     * @return boolean true if the data has been written, otherwise return false.
     */
    private boolean hasWrittenToFile(byte[] data, DiskLruCache.Editor editor) {
        boolean isDataWritten;
        try {
            // VALUE_COUNT is 1, so index 0 is the only value per key.
            OutputStream okos = editor.newOutputStream(0);

            okos.write(data);
            okos.close();
            isDataWritten = true;
        } catch (IOException e) {
            isDataWritten = false;
        }

        return isDataWritten;
    }

    private JSONObject createEntryLog() {
        // The log is an ordinary cache value under CACHE_ENTRY_LOG and counts toward the size
        // limit.
        byte[] data = mDiskCache == null ? new byte[0] : getValidItem(CACHE_ENTRY_LOG);
        JSONObject log;

        if (data.length > 0) {
            try {
                log = new JSONObject(new String(data, "UTF-8"));
            } catch (JSONException | UnsupportedEncodingException e) {
                Log.e(TAG, "Error while trying to read the cache entry log file.", e);
                // Unparseable log content starts an empty log, so every existing item reads as
                // expired.
                log = new JSONObject();
            }
        } else {
            log = new JSONObject();
        }

        return log;
    }

    /**
     * Rewrites the whole log on each call. If the edit is unavailable, the entry is not recorded
     * even in memory.
     */
    private void updateEntryLog(String key, long creationTime, long ttl) {
        if (mDiskCache == null) {
            return;
        }
        DiskLruCache.Editor editor;
        try {
            editor = mDiskCache.edit(CACHE_ENTRY_LOG);
            if (editor == null) {
                return;
            }

            addLogEntry(key, creationTime, ttl);
            if (hasWrittenToFile(cacheEntries.toString().getBytes(Charset.defaultCharset()), editor)) {
                mDiskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while getting the key for the data to be stored.");
        }
    }

    private void addLogEntry(String key, long creationTime, long ttl) {
        JSONObject entry = new JSONObject();
        try {
            entry.put(CREATION_TIME, creationTime);
            // A positive TTL is stored as an absolute time. Example: creationTime 1000000 and ttl
            // 60000 give 1060000. Negative values are kept raw, meaning never expires; 0 means
            // never valid.
            if (ttl > 0) {
                entry.put(EXPIRATION_TIME, creationTime + ttl);
            } else {
                entry.put(EXPIRATION_TIME, ttl);
            }

            cacheEntries.put(key, entry);
        } catch (JSONException e) {
            Log.e(TAG, "Error adding cache entry log");
        }
    }

    /**
     * Returns 0 for unknown keys, which isValid treats as expired.
     */
    protected long getExpiration(String key) {
        long expiration = 0;
        JSONObject entry = cacheEntries.optJSONObject(key);

        if (entry != null) {
            expiration = entry.optLong(EXPIRATION_TIME);
        }
        return expiration;
    }
}
