package tv.accedo.tve.blocks.android.util;

import android.util.Base64;
import android.util.Log;

import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.util.EntityUtils;

/**
 * <p>Class to serve as central point for cache key generations.</p>
 *
 */
public abstract class AbstractCacheKeyGenerator {

    /**
     * Builds a key from the class name, id and encoded request parameters. The same inputs always
     * give the same key, and parameters in a different order give a different key.
     */
    private static final String TAG = "AbstractCacheKeyGenerator";

    /**
     * Generates the Base64 encoded cache key using the class name, the resource id, and the request parameter entries
     *
     * @param className the resource class name
     * @param id the resource id
     * @param params the request parameters needed for the resource
     * @return String the Base64 encoded cache key
     */
    public static String generateCacheKey(final String className, final String id, final RequestParams params) {
        StringBuilder cacheKeyBuilder = new StringBuilder();

        cacheKeyBuilder.append(className).append(id);
        if (params != null) {
            try {
                // The '?' is appended before the entity is read. If reading throws, the key ends
                // in '?' with no parameters.
                cacheKeyBuilder.append('?').append(EntityUtils.toString(params.getEntity()));
            } catch (IOException e) {
                Log.e(TAG, "Cannot get entities from the request parameters to generate cache key.");
            }
        }

        // Uses the platform default charset, so non-ASCII names encode according to the device
        // setting.
        return Base64.encodeToString(cacheKeyBuilder.toString().getBytes(Charset.defaultCharset()), Base64.DEFAULT);
    }
}
