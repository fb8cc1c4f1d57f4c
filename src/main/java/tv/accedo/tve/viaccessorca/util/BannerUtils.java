package tv.accedo.tve.viaccessorca.util;

import android.content.Context;

/**
 * Picks the banner images that fit the device.
 */
public final class BannerUtils {

    /**
     * Name of the banner attachment of a provider page made for tablets.
     */
    private static final String DIMENSION_KEY_TABLET = "BANNER_TABLET";

    /**
     * Name of the banner attachment of a provider page made for phones.
     */
    private static final String DIMENSION_KEY_PHONE = "BANNER_PHONE";

    private BannerUtils() {
    }

    /**
     * Returns the name of the attachment that holds the banner made for this kind of device.
     *
     * @param context a context
     * @return the attachment name for tablets or for phones
     */
    public static String getDimensionKey(Context context) {
        return DeviceIdentifier.isTabletType() ? DIMENSION_KEY_TABLET : DIMENSION_KEY_PHONE;
    }
}
