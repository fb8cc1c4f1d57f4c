/*
 * Checks one cache entry across its life. A value stored with the current time is read back
 * unchanged. The same key, stored again with a time 120 000 ms in the past, is still present, but
 * it is reported as not valid and reads as an empty array.
 */
package tv.accedo.tve.blocks.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileCacheManagerTest {

    @Test
    public void storedBytesComeBackUntilTheyExpire() {
        FileCacheManager cache = new FileCacheManager(RuntimeEnvironment.getApplication(), 60, 1024);
        String key = FileCacheManager.generateCacheKey("AssetService", "movie-1", null);
        long now = System.currentTimeMillis();

        cache.put(key, new byte[] {1, 2, 3}, now);
        assertArrayEquals(new byte[] {1, 2, 3}, cache.get(key));

        // The entry is dated two minutes back and given 60 as its last argument, so contains stays
        // true while isValid turns false and get yields a zero-length array rather than null or
        // the stale {4}.
        cache.put(key, new byte[] {4}, now - 120_000L, 60);
        assertTrue(cache.contains(key));
        assertFalse(cache.isValid(key));
        assertEquals(0, cache.get(key).length);
    }
}
