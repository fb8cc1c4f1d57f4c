package tv.accedo.tve.viaccessorca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubserver.StandInServer;
import tv.accedo.tve.viaccessorca.activity.ConfigChooserActivity;
import tv.accedo.tve.viaccessorca.activity.InitializationActivity;
import tv.accedo.tve.viaccessorca.activity.MainActivity;

/**
 * Starts the server stand-in once, points the app's server setting at it, and launches the app the
 * way the launcher does: ConfigChooserActivity, then the splash, then MainActivity.
 */
public final class StandIn {

    private static StandInServer server;

    private StandIn() {
    }

    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(new File("stubs/data"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(Constants.SERVER_URL_SETTING, server.getBaseUrl());
        return server;
    }

    /** Runs the main looper, and lets the background work post to it, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The activity the given one started last, created and resumed. */
    public static <T extends Activity> T next(Activity from, Class<T> type, long timeoutMs) {
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
        if (!type.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0]);
        }
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Launches the app from its launcher activity against the stand-in, up to the splash. */
    public static InitializationActivity splash() {
        server();
        ConfigChooserActivity chooser = Robolectric.buildActivity(ConfigChooserActivity.class).setup().get();
        return next(chooser, InitializationActivity.class, 1000);
    }

    /** Launches the app and waits for its main screen. */
    public static MainActivity launch() {
        MainActivity main = next(splash(), MainActivity.class, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
