package hu.sydator.commons.tools;

import android.content.Context;
import android.content.pm.PackageManager;

import hu.sydator.commons.logging.L;

/**
 * Information about the installed application and the device.
 */
public final class AppDeviceInfoTools {

    private AppDeviceInfoTools() {
    }

    /**
     * @return the versionName of the application's package, or null if it cannot be read
     */
    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(e);
            return null;
        }
    }
}
