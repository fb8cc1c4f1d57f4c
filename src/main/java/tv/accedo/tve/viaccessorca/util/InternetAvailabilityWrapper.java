package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.inject.Inject;

import java.util.concurrent.Callable;

/**
 * Runs work only when a network connection is up.
 */
public class InternetAvailabilityWrapper {

    private final Context context;

    @Inject
    public InternetAvailabilityWrapper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Runs the action at once, on the calling thread, when a network connection is up; otherwise
     * runs the fallback instead.
     *
     * @param action the work that needs the connection
     * @param onNoConnection what to do without a connection
     * @throws Exception what the action throws
     */
    public void runWhenInternetAvailable(Callable<?> action, Runnable onNoConnection) throws Exception {
        if (isInternetAvailable(context)) {
            action.call();
        } else {
            onNoConnection.run();
        }
    }

    /**
     * @param context a context
     * @return {@code true} when the active network is connected
     */
    static boolean isInternetAvailable(Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
