package tv.accedo.tve.viaccessorca.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tv.accedo.tve.viaccessorca.VIAccessOrca;

/**
 * Receives the connectivity broadcasts and reports each change between connected and
 * disconnected as a {@link NetworkConnected} or {@link NetworkDisconnected} event on the
 * application's event manager.
 * <p/>
 * The broadcast that comes at registration only records the current state, so observers hear of
 * real changes only.
 */
public class NetworkReceiver extends BroadcastReceiver {

    /**
     * The last known state; {@code null} until the first broadcast, after which any state counts
     * as a change.
     */
    private Boolean connected;

    @Override
    public void onReceive(Context context, Intent intent) {
        final boolean nowConnected = InternetAvailabilityWrapper.isInternetAvailable(context);
        final boolean changed = connected == null || connected != nowConnected;
        connected = nowConnected;
        if (!changed || isInitialStickyBroadcast()) {
            return;
        }
        final Object event = nowConnected ? new NetworkConnected() : new NetworkDisconnected();
        ((VIAccessOrca) context.getApplicationContext()).getEventManager().fire(event);
    }

    /**
     * Fired when a network connection comes up after having been down.
     */
    public static class NetworkConnected {
    }

    /**
     * Fired when the network connection is lost.
     */
    public static class NetworkDisconnected {
    }
}
