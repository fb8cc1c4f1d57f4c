package tv.accedo.tve.viaccessorca;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ConcurrentModificationException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import hu.sydator.commons.net.RestClient;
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
    private static Application watched;

    private StandIn() {
    }

    /** The server stand-in, started once; its state lasts across tests as the app's singletons do. */
    public static synchronized StandInServer server() {
        if (server == null) {
            try {
                server = StandInServer.start(new File("stubs/data"), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        if (watched != app) {
            watched = app;
            app.registerActivityLifecycleCallbacks(new FragmentsWatcher());
        }
        System.setProperty(Constants.SERVER_URL_SETTING, server.getBaseUrl());
        return server;
    }

    /** The views of that type in the tree under the view, the view itself first, added to into. */
    public static <T extends View> List<T> views(View view, Class<T> type, List<T> into) {
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, into);
            }
        }
        return into;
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

    /**
     * Runs the main looper until none of the app's requests is under way and their replies have
     * been handled, so that no late reply of an earlier request follows.
     */
    public static void settle(long timeoutMs) {
        runUntil(() -> {
            ThreadPoolExecutor requests = ReflectionHelpers.getStaticField(RestClient.class, "executor");
            return (requests == null || requests.getActiveCount() == 0) && shadowOf(Looper.getMainLooper()).isIdle();
        }, timeoutMs);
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

    /**
     * The system recreates the activity, as on a rotation: its state is saved, it is destroyed, and
     * a new one is made from the state. Returns the new one. The activity must have been built by
     * Robolectric, as next builds it.
     */
    public static <T extends Activity> T recreate(T activity) {
        ActivityController<T> controller = ReflectionHelpers.getField(shadowOf(activity), "controller");
        T recreated = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        return recreated;
    }

    /**
     * Android hands a registered receiver the context it was registered on, for the fragments'
     * receivers their activity; Robolectric does not. Routes each fragment's receiver to its
     * fragment's context, as soon as the fragment has registered it in onCreate: the receiver
     * stays registered with a filter that matches nothing, so that unregistering it works as on
     * Android, and a router registered with its filter hands it each broadcast while it is
     * registered.
     */
    private static void receiversGetTheirContext() {
        Application app = RuntimeEnvironment.getApplication();
        Map<BroadcastReceiver, Routed> routed = new IdentityHashMap<>();
        Map<IntentFilter, Routed> routers = new IdentityHashMap<>();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (!(w.broadcastReceiver instanceof Routed) && w.intentFilter.countActions() > 0
                    && w.broadcastReceiver.getClass().getEnclosingClass() != null
                    && Fragment.class.isAssignableFrom(w.broadcastReceiver.getClass().getEnclosingClass())) {
                routers.put(w.intentFilter, routed.computeIfAbsent(w.broadcastReceiver, Routed::new));
                w.intentFilter = new IntentFilter();
            }
        }
        routers.forEach((filter, router) -> app.registerReceiver(router, filter));
    }

    private static final class FragmentsWatcher implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityPreCreated(Activity activity, Bundle state) {
            if (activity instanceof FragmentActivity) {
                ((FragmentActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                        new FragmentManager.FragmentLifecycleCallbacks() {
                            @Override
                            public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle state) {
                                receiversGetTheirContext();
                            }
                        }, true);
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }

    private static final class Routed extends BroadcastReceiver {
        private final BroadcastReceiver receiver;
        private final Context context;

        Routed(BroadcastReceiver receiver) {
            this.receiver = receiver;
            this.context = ((Fragment) ReflectionHelpers.getField(receiver, "this$0")).getContext();
        }

        @Override
        public void onReceive(Context sender, Intent intent) {
            if (shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                    .anyMatch(w -> w.broadcastReceiver == receiver)) {
                receiver.onReceive(context, intent);
            }
        }
    }

    /** How many LOGIN and LOGOUT broadcasts the app has sent. */
    public static long signInBroadcasts() {
        while (true) {
            try {
                return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                        .filter(intent -> "LOGIN".equals(intent.getAction()) || "LOGOUT".equals(intent.getAction())).count();
            } catch (ConcurrentModificationException e) {
                // a background thread has just broadcast: count again
            }
        }
    }

    /** Launches the app from its launcher activity against the stand-in, up to the splash. */
    public static InitializationActivity splash() {
        server();
        ConfigChooserActivity chooser = Robolectric.buildActivity(ConfigChooserActivity.class).setup().get();
        return next(chooser, InitializationActivity.class, 1000);
    }

    /** Launches the app and waits for its main screen, and for the silent login to end. */
    public static MainActivity launch() {
        long broadcasts = signInBroadcasts();
        InitializationActivity splash = splash();
        runUntil(() -> signInBroadcasts() > broadcasts, 30000);
        MainActivity main = next(splash, MainActivity.class, 30000);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }
}
