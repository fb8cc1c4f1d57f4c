/*
 * Configures the Cast framework for the app. It sets the receiver application id and points both
 * the media notification and the expanded controller at ExpandedControlsActivity. It also turns
 * off the reconnection service and the resumption of saved sessions.
 */
package tv.accedo.tve.viaccessorca;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

import tv.accedo.tve.viaccessorca.activity.ExpandedControlsActivity;

/**
 * Provides the configuration options for the Cast application.
 */
public class CastOptionsProvider implements OptionsProvider {
    private static final String ccAppId = "YOUR_CAST_APP_ID";

    @Override
    public CastOptions getCastOptions(Context context) {
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(ccAppId)
                .setEnableReconnectionService(false)
                .setResumeSavedSession(false)
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        // Returning null adds no session providers beyond the Cast one.
        return null;
    }
}
