package com.telvinex.accedo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Device identity and file locations used around the player.
 */
public class CommonFunc {
    private static final String TAG = "CommonFunc";
    private static final String PREFERENCES = "PrefsDevice";
    private static final String KEY_DEVICE_UUID = "device_uuid";

    private static String sDeviceUUID;

    /**
     * Returns the id of this installation: a random UUID made on the first call and kept in the
     * app's SharedPreferences, so it stays the same until the app data is cleared. Never empty.
     */
    public static synchronized String getDeviceUUID(Context context) {
        if (sDeviceUUID == null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String uuid = prefs.getString(KEY_DEVICE_UUID, null);
            if (uuid == null || uuid.length() == 0) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_DEVICE_UUID, uuid).commit();
            }
            sDeviceUUID = uuid;
        }
        return sDeviceUUID;
    }

    /**
     * Copies an asset into the user path ({@link #getUserPath(Context)}), replacing an earlier
     * copy. A missing asset or a write failure is only logged.
     *
     * @param assetName file name in the assets folder
     * @param destName file name in the user path
     */
    public static void copyfile(Context context, String assetName, String destName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(new File(getUserPath(context), destName));
            IOUtils.copy(in, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot copy asset " + assetName + " to " + destName, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * @return the app's private files directory, without a trailing "/"
     */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * @return the directory the app's native libraries are installed in
     */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
