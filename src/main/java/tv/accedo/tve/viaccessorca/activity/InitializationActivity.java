/*
 * Drives the splash screen: once the internet is reachable it starts InitializationManager. A
 * string callback then either opens MainActivity on "SUCCESS" or swaps in a maintenance layout
 * with a message chosen from the result. Progress events from the configuration manager move a
 * determinate bar. Network events from the application's shared EventManager show a "No Internet
 * connection" message and, on reconnect, rebuild the splash layout and restart initialization.
 * Constants.fromAppgrid chooses between the determinate ProgressBar and the spinning indicator
 * wherever these views are shown or hidden. Network listeners are registered on resume and removed
 * on pause, while the progress listener stays until onDestroy.
 */
package tv.accedo.tve.viaccessorca.activity;

import android.content.pm.ActivityInfo;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.concurrent.Callable;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.activity.RoboFragmentActivity;
import roboguice.event.EventListener;
import roboguice.event.EventManager;
import roboguice.inject.ContentView;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.InitializationManager;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.InternetAvailabilityWrapper;
import tv.accedo.tve.viaccessorca.util.NetworkReceiver;

/**
 * Splash activity that waits for the application initialization to finish.
 * <p/>
 * On success, {@link MainActivity} is started; otherwise a maintenance message is shown.
 */
@ContentView(R.layout.activity_interactive_splash)
public class InitializationActivity extends RoboFragmentActivity {

    /**
     * Intent extra read as the silent-login flag for initialization; when it is absent the flag
     * defaults to true.
     */
    public static final String INTENT_SILENT_LOGIN = "silent_login";
    @Inject
    private InternetAvailabilityWrapper internetAvailabilityWrapper;

    private TextView maintenance_header;
    private TextView maintenance_message;
    private TextView error;
    private ProgressBar progressBar;

    private EventManager appEventManager;
    private EventListener<NetworkReceiver.NetworkConnected> networkConnectedEventListener;
    private EventListener<NetworkReceiver.NetworkDisconnected> networkDisconnectedEventListener;
    private EventListener<ConfigurationsManager.InitializationEvent> initializationEventListener;

    private AVLoadingIndicatorView spinnerBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation is requested before super.onCreate. Tablets use sensor landscape; phones are
        // forced to portrait unless the activity already asks for sensor landscape.
        if (DeviceIdentifier.isTabletType()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_interactive_splash);

        // The listeners below read this field, which is looked up again when the splash layout is restored.
        error = (TextView) findViewById(R.id.splash_error);

        if (!Constants.fromAppgrid) {
            spinnerBar = (AVLoadingIndicatorView) findViewById(R.id.splash_spinner_indicator);
            spinnerBar.setVisibility(View.VISIBLE);
        } else {
            progressBar = (ProgressBar) findViewById(R.id.splash_progress_indicator);
            progressBar.setVisibility(View.VISIBLE);
        }

        // Result contract: "SUCCESS" opens MainActivity without finishing this activity, and
        // "BACKEND_FAILURE" hides the header and shows the geo-block text. Any other non-empty
        // string is shown as the message as it stands, and null or empty falls back to the default
        // maintenance text.
        final Callback onConfigResponse = new Callback<String>() {
            @Override
            public void execute(String result) {
                if (!TextUtils.isEmpty(result) && result.equals("SUCCESS")) {
                            startActivity(new Intent(InitializationActivity.this, MainActivity.class));
                } else {
                    // The maintenance layout replaces the splash, so its views are looked up here
                    // as locals.
                    setContentView(R.layout.activity_interactive_maintenance);

                    TextView maintenance_header = (TextView) findViewById(R.id.maintenance_header);
                    TextView maintenance_message = (TextView) findViewById(R.id.maintenance_message);
                    maintenance_header.setText(ConfigurationsManager.getInstance(InitializationActivity.this).getTranslation(R.string.text_header_maintenance));

                    if (!TextUtils.isEmpty(result) && result.equals("BACKEND_FAILURE")) {
                        maintenance_header.setVisibility(View.GONE);
                        maintenance_header.setText("");
                        maintenance_message.setText(ConfigurationsManager.getInstance(InitializationActivity.this).getTranslation(R.string.text_default_geo_block));
                    } else if (!TextUtils.isEmpty(result)) {
                        maintenance_message.setText(result);
                    } else {
                        maintenance_message.setText(ConfigurationsManager.getInstance(InitializationActivity.this).getTranslation(R.string.text_default_maintenance));
                    }
                }
            }
        };
        // Records the splash screen view with no custom dimensions.
        GoogleAnalyticsTracker.getInstance().trackScreensAndDimensions(this, "splash", new int[0], new String[0]);
        try {
            // Shared by the offline path of runWhenInternetAvailable and by the disconnect
            // listener. It hides whichever indicator fromAppgrid selected and shows the error
            // text.
            final Runnable noConnection = new Runnable() {
                @Override
                public void run() {
                    if (!Constants.fromAppgrid) {
                        spinnerBar.setVisibility(View.GONE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                    }
                    error.setVisibility(View.VISIBLE);
                    error.setText("No Internet connection");
                }
            };
            appEventManager =
                    ((VIAccessOrca) getApplication()).getEventManager();
            appEventManager.registerObserver(
                    ConfigurationsManager.InitializationEvent.class,
                    initializationEventListener = new EventListener<ConfigurationsManager.InitializationEvent>() {
                        @Override
                        public void onEvent(ConfigurationsManager.InitializationEvent initializationEvent) {
                            final int current = initializationEvent.getCurrent();
                            final int count = initializationEvent.getCount();

                            // Only the Appgrid path assigns progressBar, and the instanceof check
                            // is false while it is null. With count 5 and current 3, the bar gets
                            // max 5 and progress 3, so it is 60 percent full.
                            if (Constants.fromAppgrid && progressBar instanceof ProgressBar) {
                                progressBar.setMax(count);
                                progressBar.setProgress(current);
                            }
                        }
                    });

            // Initialization starts only once connectivity is confirmed; otherwise noConnection
            // runs, and the reconnect listener restarts initialization later.
            internetAvailabilityWrapper.runWhenInternetAvailable(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    InitializationManager.getInstance().setup(InitializationActivity.this,
                            getIntent().getBooleanExtra(INTENT_SILENT_LOGIN, true), onConfigResponse).start();
                    return null;
                }
            }, noConnection);

            networkDisconnectedEventListener = new EventListener<NetworkReceiver.NetworkDisconnected>() {
                @Override
                public void onEvent(NetworkReceiver.NetworkDisconnected networkDisconnected) {
                    noConnection.run();
                }
            };
            appEventManager.registerObserver(
                    NetworkReceiver.NetworkDisconnected.class, networkDisconnectedEventListener
            );

            networkConnectedEventListener = new EventListener<NetworkReceiver.NetworkConnected>() {
                @Override
                public void onEvent(NetworkReceiver.NetworkConnected networkConnected) {
                    // Restores the splash layout, which the maintenance layout may have replaced,
                    // before retrying initialization with the same callback.
                    setContentView(R.layout.activity_interactive_splash);

                    // The restored layout has new indicators; the one to show is looked up again.
                    if (!Constants.fromAppgrid) {
                        spinnerBar = (AVLoadingIndicatorView) findViewById(R.id.splash_spinner_indicator);
                        spinnerBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar = (ProgressBar) findViewById(R.id.splash_progress_indicator);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    error = (TextView) findViewById(R.id.splash_error);
                    error.setText("");
                    error.setVisibility(View.GONE);

                    InitializationManager.getInstance().setup(InitializationActivity.this,
                            getIntent().getBooleanExtra(INTENT_SILENT_LOGIN, true), onConfigResponse).start();
                }
            };
            appEventManager.registerObserver(
                    NetworkReceiver.NetworkConnected.class, networkConnectedEventListener
            );

        } catch (Exception e) {
            // Any exception while wiring the listeners is only printed. onCreate still returns,
            // and fields that would have been assigned after the failure stay null.
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Network listeners are added again on resume because onPause removes them, so events that
        // arrive while paused are not handled.
        appEventManager.registerObserver(NetworkReceiver.NetworkConnected.class,
                networkConnectedEventListener);
        appEventManager.registerObserver(NetworkReceiver.NetworkDisconnected.class,
                networkDisconnectedEventListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The progress listener is kept across pause and resume and removed only here. The null
        // checks cover an onCreate that failed before registering it.
        if (appEventManager != null && initializationEventListener != null) {
            appEventManager.unregisterObserver(ConfigurationsManager.InitializationEvent.class,
                    initializationEventListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        appEventManager.unregisterObserver(NetworkReceiver.NetworkConnected.class,
                networkConnectedEventListener);
        appEventManager.unregisterObserver(NetworkReceiver.NetworkDisconnected.class,
                networkDisconnectedEventListener);
    }

}
