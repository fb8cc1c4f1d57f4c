package tv.accedo.tve.viaccessorca;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import roboguice.RoboGuice;
import roboguice.event.EventManager;

import tv.accedo.tve.viaccessorca.util.NetworkReceiver;

/**
 * The application: holds the process-wide context and the application-scoped RoboGuice
 * {@link EventManager}, and listens to connectivity changes.
 */
public class VIAccessOrca extends Application {

    static {
        // The injectors are built by reflection; no annotation database is generated for this app.
        // This must run before the first injector is created.
        RoboGuice.setUseAnnotationDatabases(false);
    }

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();

        // CONNECTIVITY_ACTION is not delivered to receivers declared in the manifest for apps
        // targeting API 24 or later, so the receiver is registered here for the life of the
        // process. It reports the changes as NetworkReceiver events on getEventManager().
        registerReceiver(new NetworkReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * @return the application context, set once the application has been created
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * The event manager of the application scope. Events fired on it, such as
     * {@code ConfigurationsManager.InitializationEvent} and the network events, reach every
     * observer registered on it, whichever screen registered it.
     */
    public EventManager getEventManager() {
        return RoboGuice.getInjector(this).getInstance(EventManager.class);
    }
}
