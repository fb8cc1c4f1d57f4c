package tv.accedo.tve.viaccessorca.util;

import android.content.res.Configuration;

import tv.accedo.tve.viaccessorca.VIAccessOrca;

/**
 * Tells tablets from phones, which get different layouts, orientations and column counts.
 */
public final class DeviceIdentifier {

    /**
     * Smallest screen width, in dp, from which a device counts as a tablet; the usual "sw600dp"
     * boundary.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private DeviceIdentifier() {
    }

    /**
     * Read from the current screen configuration of the application on every call.
     *
     * @return {@code true} on a tablet, {@code false} on a phone
     */
    public static boolean isTabletType() {
        final Configuration configuration = VIAccessOrca.getContext().getResources().getConfiguration();
        return configuration.smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }
}
