/*
 * Keeps one process-wide holder of service objects built from an Android Context. The constructor
 * fetches an installation id, builds one AppGridService with it, then has RoboGuice inject the VOD
 * content field. The analytics, configuration, log, resource, status and user-settings getters
 * each return that same AppGridService, so all six share one object and its state. Only the
 * Context passed to the first getInstance call is used.
 */
package tv.accedo.tve.blocks.android.service;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import roboguice.RoboGuice;

import tv.accedo.tve.blocks.android.service.appgrid.AppGridService;
import tv.accedo.tve.blocks.android.util.UniqueIdGenerator;
import tv.accedo.tve.viaccessorca.service.VOContentServiceImpl;
import tv.accedo.tve.viaccessorca.service.model.Backend;
import tv.accedo.tve.viaccessorca.Constants;

@Singleton
public final class ServiceHolder {

    public static final String ACCEDO_APPGRID_DEV_ENDPOINT = Constants.server("https://appgrid-api.cloud.accedo.tv/");

    public static final String BACKEND_PRODUCTION = "Production";

    public static final String BACKEND_ROMANIA_TEST_LAB = "Romania Test-lab";

    public static final String BACKEND_ISRAEL_TEST_LAB = "Israel Test-lab";

    /**
     * Picks the first BACKENDS entry, the one built with BACKEND_PRODUCTION.
     */
    public static final int BACKENDS_PRODUCTION_INDEX = 0;

    public static final Backend[] BACKENDS = { new Backend(BACKEND_PRODUCTION, "YOUR_PRODUCTION_APP_ID", true, false),
            new Backend(BACKEND_ROMANIA_TEST_LAB, "YOUR_ROMANIA_TEST_LAB_APP_ID", true, false),
            new Backend(BACKEND_ISRAEL_TEST_LAB, "YOUR_ISRAEL_TEST_LAB_APP_ID", true, false) };

    private static volatile ServiceHolder instance;

    private final String deviceUuid;
    private AppGridService defaultAppGridService;
    private AnalyticsService analyticsService;
    private ConfigurationService configurationService;
    private LogService logService;
    private ResourceService resourceService;
    private StatusService statusService;
    private UserSettingsService userSettingsService;
    /**
     * Filled by RoboGuice during construction, not by an assignment here.
     */
    @Inject
    private VOContentServiceImpl voContentService;

    private ServiceHolder(final Context context) {
        // The id must be fetched first because the AppGridService constructor takes it.
        this.deviceUuid = UniqueIdGenerator.fetchInstallationUUID(context);
        this.defaultAppGridService = new AppGridService(context, ACCEDO_APPGRID_DEV_ENDPOINT, deviceUuid);
        // Injection runs last, so the injected field is set once the constructor returns.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
    }

    /**
     * Double-checked locking: the unlocked read skips the lock once built, and the second read
     * inside the lock stops two threads from both constructing. The volatile field makes the
     * finished holder visible to other threads.
     */
    public static ServiceHolder getInstance(final Context context) {
        ServiceHolder i = instance;
        if (i == null) {
            synchronized (ServiceHolder.class) {
                i = instance;
                if (i == null) {
                    i = new ServiceHolder(context);
                    instance = i;
                }
            }
        }
        return i;
    }

    public AppGridService getDefaultAppGridService() {
        return defaultAppGridService;
    }

    /**
     * On the first call the field is null and takes the default AppGridService; later calls return
     * that same object. The following getters work the same way.
     */
    public AnalyticsService getAnalyticsService() {
        if (analyticsService == null) {
            analyticsService = defaultAppGridService;
        }
        return analyticsService;
    }

    public ConfigurationService getConfigurationService() {
        if (configurationService == null) {
            configurationService = defaultAppGridService;
        }
        return configurationService;
    }

    public LogService getLogService() {
        if (logService == null) {
            logService = defaultAppGridService;
        }
        return logService;
    }

    public ResourceService getResourceService() {
        if (resourceService == null) {
            resourceService = defaultAppGridService;
        }
        return resourceService;
    }

    public StatusService getStatusService() {
        if (statusService == null) {
            statusService = defaultAppGridService;
        }
        return statusService;
    }

    public UserSettingsService getUserSettingsService() {
        if (userSettingsService == null) {
            userSettingsService = defaultAppGridService;
        }
        return userSettingsService;
    }

    /**
     * Returns the injected field, which is typed through the VODContentService interface.
     */
    public VODContentService getVodContentService() {
        return voContentService;
    }
}
