// Stand-in for the Google Cast SDK (needs a Cast device and Play services, which this host lacks).
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouteSelector;

/**
 * Sets up the Cast button of a screen.
 */
public final class CastButtonFactory {
    /**
     * Media route control category of Cast devices; the receiver app id follows after a '/'.
     */
    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private CastButtonFactory() {
    }

    /**
     * Makes the button look for routes of Cast devices that run the app's receiver.
     */
    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
        String receiverId = CastContext.getSharedInstance(context).getCastOptions().getReceiverApplicationId();
        MediaRouteSelector selector = new MediaRouteSelector.Builder()
                .addControlCategory(CATEGORY_CAST + "/" + receiverId)
                .build();
        button.setRouteSelector(selector);
    }
}
