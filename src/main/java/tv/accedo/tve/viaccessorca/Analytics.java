package tv.accedo.tve.viaccessorca;

import android.content.Context;
import android.util.Log;

import ro.meldalio.pm.TELEKOMRO.BuildConfig;

/**
 * Screen and event tracking. The analytics service itself is not part of this build: every hit is
 * written to the log only.
 */
public final class Analytics {

    private Analytics() {
    }

    /**
     * Tracker for the property {@link BuildConfig#GA_TRACKER_ID}. Custom dimensions are passed as
     * two arrays paired by index: {@code dimensionIndexes[i]} takes {@code dimensionValues[i]}.
     */
    public static final class GoogleAnalyticsTracker {

        private static final String TAG = "GoogleAnalyticsTracker";

        private static GoogleAnalyticsTracker sInstance;

        /**
         * This device's id as the middleware knows it; set when the terminal is registered and
         * sent by callers as a custom dimension.
         */
        public static String terminalSerialNumber;

        private GoogleAnalyticsTracker() {
        }

        public static synchronized GoogleAnalyticsTracker getInstance() {
            if (sInstance == null) {
                sInstance = new GoogleAnalyticsTracker();
            }
            return sInstance;
        }

        /**
         * A screen view with its custom dimensions.
         */
        public void trackScreensAndDimensions(Context context, String screenName, int[] dimensionIndexes, String[] dimensionValues) {
            Log.d(TAG, BuildConfig.GA_TRACKER_ID + " screen=" + screenName + dimensions(dimensionIndexes, dimensionValues));
        }

        /**
         * An event with its custom dimensions.
         */
        public void trackEvents(String category, String action, String label, Context context, int[] dimensionIndexes, String[] dimensionValues) {
            Log.d(TAG, BuildConfig.GA_TRACKER_ID + " event category=" + category + " action=" + action + " label=" + label
                    + dimensions(dimensionIndexes, dimensionValues));
        }

        /**
         * A successful sign-in, labelled with the page it was made from.
         */
        public void registerSignIn(Context context, String pageType) {
            trackEvents("Login", "Sign In", pageType, context, new int[0], new String[0]);
        }

        /**
         * Pairs the dimensions by index; an entry without a partner in the other array is left out.
         */
        private static String dimensions(int[] indexes, String[] values) {
            StringBuilder sb = new StringBuilder();
            int count = Math.min(indexes.length, values.length);
            for (int i = 0; i < count; i++) {
                sb.append(" cd").append(indexes[i]).append('=').append(values[i]);
            }
            return sb.toString();
        }
    }
}
