package tv.accedo.tve.blocks.android.service.appgrid;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.error.InternalError;
import tv.accedo.tve.blocks.android.error.InvalidResponseError;
import tv.accedo.tve.blocks.android.error.NetworkError;
import tv.accedo.tve.blocks.android.error.NotFoundError;
import tv.accedo.tve.blocks.android.error.UnauthorizedError;
import tv.accedo.tve.blocks.android.error.UnknownError;
import tv.accedo.tve.blocks.android.service.AnalyticsService;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.ConfigurationService;
import tv.accedo.tve.blocks.android.service.LogService;
import tv.accedo.tve.blocks.android.service.QueueRunner;
import tv.accedo.tve.blocks.android.service.ResourceService;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.StatusService;
import tv.accedo.tve.blocks.android.service.UserSettingsService;
import tv.accedo.tve.blocks.android.util.FileCacheManager;
import tv.accedo.tve.blocks.android.util.JSONUtils;
import tv.accedo.tve.blocks.android.util.MemoryLruCacheManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;

/**
 * An implementation of {@link StatusService}, {@link AnalyticsService}, {@link ConfigurationService},
 * {@link LogService}, {@link ResourceService} and {@link UserSettingsService} which gets information
 * out of a remote server.
 * <br/>
 * JSON responses are kept in a memory cache and downloaded files in a file cache; a valid cached
 * entry is returned without making a request.
 */
public class AppGridService implements StatusService, AnalyticsService, ConfigurationService, LogService, ResourceService, UserSettingsService {


    /**
     * Facilities passed: CONFIGURATION_SERVICE for configuration, USER_SETTINGS_SERVICE for
     * settings, ANALYTICS_SERVICE for events, STATUS_SERVICE for status, RESOURCE_SERVICE for
     * resources, LOG_SERVICE for log level and log posting, UNKNOWN for the session.
     */
    private static final String DATA_TYPE_JSON_ARRAY = "arrayData";
    /**
     * Key under which CacheableResponseHandler wraps a String reply; the setters read it from
     * their reply with optString, which gives an empty string when the key is absent.
     */
    private static final String DATA_TYPE_STRING = "stringData";
    /**
     * Serves both as the path of the status request and as the key read from its reply.
     */
    private static final String STATUS = "status";
    /**
     * Base path for configuration. A single key, or a comma-joined list of keys, is appended after
     * a slash, so keys [a, b] give metadata/a,b.
     */
    private static final String CONFIG = "metadata";
    private static final String TAG = "AppGridService";
    private static final String EVENT_LOG = "event/log";
    private static final String RESOURCE_API = "asset";
    /**
     * Path read by getLevel; postLog requests it before each remote log entry.
     */
    private static final String LOG_LEVEL = "application/log/level";
    /**
     * Completed with the level name, so warn() posts to application/log/warn.
     */
    private static final String LOG = "application/log/";
    private static final String LOG_SERVICE_MESSAGE_TAG = "message";
    /**
     * User settings live under user/<uuid>[/<key>] and shared ones under group/<uuid>[/<key>]; the
     * uuid comes from getUserUuid at call time.
     */
    private static final String SETTINGS = "user";
    private static final String SHARED_SETTINGS = "group";

    /**
     * Passed as ttl by every user and shared settings read, in place of the 0 that the short get
     * overload uses; CacheableResponseHandler hands it on to cache.put and cache.update.
     */
    private static final int TTL_NEVER_CACHE = -2;

    /**
     * Header that carries the session key on every sessioned GET, download and POST.
     */
    private static final String SESSION_HEADER = "X-Session";
    private static final String SESSION_DATE_FORMAT = "yyyyMMdd'T'HH:mm:ssZ";

    /**
     * volatile because setUserUuid replaces it without taking sessionHolder; other threads still see
     * the change.
     */
    private volatile Session session;
    /**
     * Set by getSession when a fetch starts, and cleared by SessionSuccessCallback or
     * failSessionFetch. While it is true, sendSessionedRequest queues runners instead of starting
     * another fetch.
     */
    private volatile boolean sessionIsFetching;

    private final Context context;
    private final String endpoint;
    /**
     * Fallback identity that getUserUuid returns while no user uuid is set.
     */
    private final String deviceUuid;
    /**
     * cmsEndpoint replaces endpoint for GETs and downloads when fromAppgrid is off. configUrl is
     * assigned by getConfigPath just before getAllConfig downloads from it.
     */
    private String cmsEndpoint, configUrl;
    private String uuid;

    /**
     * Runners waiting for a session. SessionSuccessCallback runs them in insertion order, and
     * failSessionFetch discards them.
     */
    private final ConcurrentLinkedQueue<QueueRunner> callQueue = new ConcurrentLinkedQueue<>();

    /**
     * Failure callbacks of requests queued while a session fetch started by another request runs.
     */
    private final ConcurrentLinkedQueue<Callback<AbstractTVEError>> failureQueue = new ConcurrentLinkedQueue<>();

    /**
     * JSON replies of get, keyed by endpoint, path and params; only CacheableResponseHandler
     * writes entries.
     */
    private final MemoryLruCacheManager<String, Object> memCache = new MemoryLruCacheManager<>(MAX_CACHE_SIZE);
    /**
     * Byte replies of downloadFile, stored by the response listener together with the current
     * time.
     */
    private final FileCacheManager fileCache;

    /**
     * Lock for session, both queues and sessionIsFetching. Holders nest: SessionSuccessCallback
     * runs runners that lock it again, which works because Java monitors are reentrant.
     */
    private final Object sessionHolder = new Object();

    /**
     * A compile-time constant, so the memCache initializer above already sees 1024 even though
     * this declaration comes later.
     */
    private final static int MAX_CACHE_SIZE = 1024;

    /**
     * Paths are appended to endpoint directly, as in endpoint + "session", so endpoint must end
     * with its own separator. No request is made here; the first sessioned call triggers the
     * session fetch.
     */
    public AppGridService(Context context, String endpoint, String uuid) {
        this.endpoint = endpoint;
        this.deviceUuid = uuid;
        this.context = context;
        fileCache = new FileCacheManager(context);
    }

    @Override
    public void getStatus(final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // Without the remote backend no request is made and the status is reported as active.
        if (Constants.fromAppgrid) {
            get(STATUS, AbstractTVEError.Facility.STATUS_SERVICE, null, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    try {
                        // The reply must hold a status key; otherwise the failure callback
                        // receives InvalidResponseError with facility STATUS_SERVICE.
                        onSuccess.execute(e.getString(STATUS));
                    } catch (JSONException exception) {
                        onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.STATUS_SERVICE,
                                "Cannot find status key in response JSON when getting application status", exception));
                    }
                }
            }, onFailure);
        } else {
            onSuccess.execute("active");
        }
    }

    @Override
    public void getMessage(final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(STATUS, AbstractTVEError.Facility.STATUS_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                    // Uses the same path and params as getStatus, so both share one cache key. An
                    // absent message key yields an empty string rather than a failure.
                    onSuccess.execute(e.optString("message", ""));
            }
        }, onFailure);
    }

    @Override
    public void applicationStart() {
        // Fire-and-forget: logApplicationEvent posts with null callbacks, so neither outcome
        // reaches the caller.
        logApplicationEvent("START");
    }

    @Override
    public void applicationStop() {
        logApplicationEvent("QUIT");
    }

    @Override
    public void getConfig(final String key, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(CONFIG + "/" + key, AbstractTVEError.Facility.CONFIGURATION_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    // The reply must map the requested key to a value. A missing key raises
                    // JSONException, which is passed on as InvalidResponseError.
                    onSuccess.execute(e.getString(key));
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                            "Cannot parse JSON when getting all the metadata from server", exception));
                }
            }
        }, onFailure);
    }

    /**
     * Works like the single-key getConfig, except that a transport or HTTP error delivers
     * defaultValue through onSuccess. A reply that lacks the key still goes to onFailure.
     */
    @Override
    public void getConfig(final String key, final String defaultValue, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(CONFIG + "/" + key, AbstractTVEError.Facility.CONFIGURATION_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    onSuccess.execute(e.getString(key));
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                            "Cannot parse JSON when getting all the metadata from server.", exception));
                }
            }
        }, new Callback<AbstractTVEError>() {
            @Override
            public void execute(AbstractTVEError e) {
                    onSuccess.execute(defaultValue);
                }
        });
    }

    /**
     * Asks for several keys in one request. The whole reply object is converted to the map, so a
     * key missing from the reply is simply missing from the map rather than being an error.
     */
    @Override
    public void getConfig(List<String> keys, final Callback<Map<String, Object>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(CONFIG + "/" + StringUtils.join(keys, ','), AbstractTVEError.Facility.CONFIGURATION_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    onSuccess.execute(JSONUtils.toMap(e));
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                            "Cannot parse JSON when getting the specified metadata from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void getConfig(List<String> keys, final String defaultValues[], final Callback<Map<String, Object>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // defaultValues must not be longer than keys, because each index i pairs keys.get(i) with
        // defaultValues[i].
        String urlPath = CONFIG + "/" + StringUtils.join(keys, ',');

        // Seeded with the defaults and then overlaid by the reply: keys [a, b], defaults [1, 2]
        // and a reply {a: x} deliver {a: x, b: 2}. A failed request still calls onFailure, not
        // onSuccess with the defaults.
        final Map metadataMap = new HashMap();
        // Load the default value of metadata
        for (int i = 0, len = defaultValues.length; i < len; i++) {
            metadataMap.put(keys.get(i), defaultValues[i]);
        }

        get(urlPath, AbstractTVEError.Facility.CONFIGURATION_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    metadataMap.putAll(JSONUtils.toMap(e));
                    onSuccess.execute(metadataMap);
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                        "Cannot parse JSON when getting the specified metadata from server", exception));
                }
            }
        }, onFailure);
    }

    /**
     * Read only for GETs and downloads while fromAppgrid is off; a null value falls back to
     * endpoint.
     */
    public void setCmsEndpoint(String cmsEndpoint) {
        this.cmsEndpoint = cmsEndpoint;
    }

    @Override
    public void getAllConfig(final Callback<Map<String, Object>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // Off the remote backend, the config file is downloaded from configUrl. No bytes,
        // unparsable JSON or a download error each fall back to the bundled asset, so onFailure is
        // reached only if that asset cannot be parsed either.
        if (!Constants.fromAppgrid) {
            // getConfigPath must run before getResource reads configUrl, because it is the method
            // that assigns that field.
            final String config = getConfigPath();
            getResource(configUrl,
                new Callback<byte[]>() {
                    @Override
                    public void execute(byte[] e) {
                        if (e == null) {
                            loadLocalConfiguration(onSuccess, onFailure, config);
                        } else {
                            // The downloaded bytes are decoded as UTF-8 before they are parsed.
                            String jsonStr = new String(e, Charset.forName("UTF-8"));
                            try {
                                Map<String, Object> result = JSONUtils.toMap(new JSONObject(jsonStr));
                                Log.d("ConfigurationService", "Get configuration file from remote backend success");
                                onSuccess.execute(result);
                            } catch (JSONException exception) {
                                Log.d("ConfigurationService", "Get configuration file from remote backend failure");
                                loadLocalConfiguration(onSuccess, onFailure, config);
                            }
                        }
                    }
                },
                new Callback<AbstractTVEError>() {
                    @Override
                    public void execute(AbstractTVEError e) {
                        loadLocalConfiguration(onSuccess, onFailure, config);
                    }
                }
            );
        } else {
            get(CONFIG, AbstractTVEError.Facility.CONFIGURATION_SERVICE, null, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    // On the backend path the whole metadata object becomes the map, with no local
                    // fallback.
                    try {
                        onSuccess.execute(JSONUtils.toMap(e));
                    } catch (JSONException exception) {
                        onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                                "Cannot parse JSON when getting all the metadata from server", exception));
                    }
                }
            }, onFailure);
        }
    }


    /**
     * Reads the bundled asset named by config; a parse failure is reported with facility
     * CONFIGURATION_SERVICE.
     */
    private void loadLocalConfiguration(final Callback<Map<String, Object>> onSuccess, final Callback<AbstractTVEError> onFailure, String config) {
        // Only JSONException is handled here; it is reported with facility CONFIGURATION_SERVICE.
        try {
            Log.d("ConfigurationService", "Get configuration file from local");
            JSONObject newObj = new JSONObject(JSONUtils.loadJSONFromAsset(config, context));
            Log.d("ConfigurationService", "Load configuration file from local success");
            onSuccess.execute(JSONUtils.toMap(newObj));
        } catch (JSONException e) {
            Log.d("ConfigurationService", "Load configuration file from local on error " + e.getStackTrace());
            onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.CONFIGURATION_SERVICE,
                "Cannot parse JSON when getting all the metadata from server", e));
        }
    }

    /**
     * Has a side effect: it stores the remote config location in configUrl and returns the name of
     * the bundled asset that is used as the fallback.
     */
    private String getConfigPath() {
        configUrl = Constants.server("https://config.example/RTEFacade_RIGHTV/images/CMS2/Mobile/Production_config_V2.1.json");
        return "Production_config.json";
    }

    @Override
    public void getLevel(final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(LOG_LEVEL, AbstractTVEError.Facility.LOG_SERVICE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    // The level string is later given to LogLevel.fromString, which accepts debug,
                    // warn, error or off in any letter case.
                    onSuccess.execute(e.getString("level"));
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.LOG_SERVICE,
                            "Cannot parse JSON when getting application log level", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void debug(String message) {
        // Each call first triggers a getLevel request; the entry is posted only if
        // LogLevel.canLogToAppGrid allows it.
        postLog("debug", message);
    }

    @Override
    public void warn(String message) {
        postLog("warn", message);
    }

    @Override
    public void error(String message) {
        postLog("error", message);
    }

    @Override
    public void getResource(String key, final Callback<byte[]> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // Downloads with ttl -1 and no params. A key that starts with / is appended to the current
        // endpoint; any other key is used as a full URL.
        downloadFile(key, AbstractTVEError.Facility.RESOURCE_SERVICE, -1, null, new Callback<byte[]>() {
            @Override
            public void execute(byte[] e) {
                    onSuccess.execute(e);
                }
        }, onFailure);
    }


    @Override
    public void getAllResources(final Callback<Map<String, Object>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        if (!Constants.fromAppgrid) {
            // Off the remote backend, the resource map comes from ConfigurationsManager instead of
            // a request.
            onSuccess.execute(ConfigurationsManager.ResourceKey.getAssetMap());
        } else {
            get(RESOURCE_API, AbstractTVEError.Facility.RESOURCE_SERVICE, null, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    try {
                        Log.d(TAG, "language:" + e);
                        Map<String, Object> map = JSONUtils.toMap(e);
                        onSuccess.execute(map);
                    } catch (JSONException exception) {
                        onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.RESOURCE_SERVICE,
                                "Cannot parse JSON when getting all the resources from server", exception));
                    }
                }
            }, onFailure);
        }
    }

    @Override
    public String getUserUuid() {
        // A set user uuid takes priority. While it is null, the device uuid stands in, so settings
        // paths use the device id until a user is set.
        return uuid == null ? deviceUuid : uuid;
    }

    @Override
    public void setUserUuid(String uuid) {
        // An empty string is treated like null and returns getUserUuid to the device uuid. The
        // replacement Session keeps the old key but sets its expiration to the current time, and
        // isSessionValid needs the current time to be strictly earlier than that, so the session
        // fails the check at once.
        if (TextUtils.isEmpty(uuid)) {
            this.uuid = null;
        } else {
            this.uuid = uuid;
        }
        // Expiring the session makes the next sessioned request fetch a new one, sent with the new
        // X-User-Id, since getSession uses getUserUuid().
        session = session != null ? new Session(session.getKey(), null) : null;
    }

    @Override
    public void getSetting(final String key, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(SETTINGS + "/" + getUserUuid() + "/" + key, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null,
                new Callback<JSONObject>() {
                    @Override
                    public void execute(JSONObject e) {
                        try {
                            // A reply that holds an arrayData key yields that array's JSON text;
                            // any other reply is returned as the JSON text of the whole object.
                            if (e.has(DATA_TYPE_JSON_ARRAY)) {
                                onSuccess.execute(e.getJSONArray(DATA_TYPE_JSON_ARRAY).toString());
                            } else {
                                onSuccess.execute(e.toString());
                            }
                        } catch (JSONException exception) {
                            onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                                    "Cannot parse JSON when getting the user settings for the key from server", exception));
                        }
                    }
                }, onFailure);
    }

    @Override
    public void getSetting(String key, final String defaultValue, final Callback<String> onSuccess) {
            // Any failure, including a reply that cannot be read, delivers defaultValue through
            // onSuccess, so the caller never receives an error.
            getSetting(key, onSuccess, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError e) {
                    onSuccess.execute(defaultValue);
                }
            });
    }

    @Override
    public void getSettings(final List<String> keys, final Callback<Map<String, String>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(SETTINGS + "/" + getUserUuid(), AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    // Every requested key must be in the reply. A single missing key turns the
                    // whole call into InvalidResponseError rather than a partial map.
                    Map<String, String> map = new HashMap<>(keys.size());
                    for (String key : keys) {
                        map.put(key, e.getString(key));
                    }
                    onSuccess.execute(map);
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                            "Cannot parse JSON when getting the specified settings from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void getSettings(final List<String> keys, final Map<String, String> defaultValues, final Callback<Map<String, String>> onSuccess) {
            // On any failure the caller receives the full defaultValues map, not a merge with the
            // keys that were found.
            getSettings(keys, onSuccess, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError e) {
                    onSuccess.execute(defaultValues);
                }
            });
    }

    @Override
    public void getAllSettings(final Callback<Map<String, String>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(SETTINGS + "/" + getUserUuid(), AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    Map<String, String> map = new HashMap<>();
                    // Copies every top-level key of the settings object into the map, reading each
                    // value with getString.
                    for (Iterator<String> iterator = e.keys(); iterator.hasNext(); ) {
                        String k = iterator.next();
                        map.put(k, e.getString(k));
                    }
                    onSuccess.execute(map);
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                            "Cannot parse JSON when getting all the settings from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void setSetting(String key, String value, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        final String urlPath = SETTINGS + "/" + getUserUuid() + "/" + key;

        try {
            // The value is sent as the raw body, UTF-8 encoded and not wrapped in JSON; post adds
            // Content-Type application/json.
            StringEntity entity = new StringEntity(value, "UTF-8");
            post(urlPath, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, entity, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    // Reports the reply's stringData value, or an empty string when the reply has
                    // none.
                    onSuccess.execute(e.optString(DATA_TYPE_STRING));
                }
            }, onFailure);
        } catch (UnsupportedEncodingException e) {
            onFailure.execute(new UnknownError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE, e));
        }
    }

    @Override
    public void setAllSettings(Map<String, String> settings, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        final String path = SETTINGS + "/" + getUserUuid();

        JSONObject jsonObject = new JSONObject();

        try {
            // Each entry becomes one string member of a single JSON object, and the object is
            // posted in one request.
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            post(path, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, entity, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    onSuccess.execute(e.optString(DATA_TYPE_STRING));
                }
            }, onFailure);
        } catch (JSONException | UnsupportedEncodingException e) {
            // A failure while building the body is reported as UnknownError, and no request is
            // made.
            onFailure.execute(new UnknownError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE, e));
        }
    }

    @Override
    public void getSharedSetting(final String key, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        // Same lookup as getSetting, but under the group path instead of the user path.
        String sharedUrl = SHARED_SETTINGS + "/" + getUserUuid() + "/" + key;
        get(sharedUrl, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    if (e.has(DATA_TYPE_JSON_ARRAY)) {
                        onSuccess.execute(e.getJSONArray(DATA_TYPE_JSON_ARRAY).toString());
                    } else {
                        onSuccess.execute(e.toString());
                    }
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                            "Cannot parse JSON when getting the shared settings for the key from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void getSharedSetting(String key, final String defaultValue, final Callback<String> onSuccess) {
            // Any failure delivers defaultValue through onSuccess, as in the user-setting variant.
            getSharedSetting(key, onSuccess, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError e) {
                    onSuccess.execute(defaultValue);
                }
            });
    }

    /**
     * Reads the whole group object and requires every requested key in it; one missing key fails
     * the whole call.
     */
    @Override
    public void getSharedSettings(final List<String> keys, final Callback<Map<String, String>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(SHARED_SETTINGS + "/" + getUserUuid(), AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    Map<String, String> map = new HashMap<>(keys.size());
                    for (String key : keys) {
                        map.put(key, e.getString(key));
                    }
                    onSuccess.execute(map);
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                            "Cannot parse JSON when getting the specified shared settings from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void getSharedSettings(final List<String> keys, final Map<String, String> defaultValues, final Callback<Map<String, String>> onSuccess) {
            // On any failure the full defaultValues map is delivered, not a merge with the keys
            // that were found.
            getSharedSettings(keys, onSuccess, new Callback<AbstractTVEError>() {
                @Override
                public void execute(AbstractTVEError e) {
                    onSuccess.execute(defaultValues);
                }
            });
    }

    @Override
    public void getAllSharedSettings(final Callback<Map<String, String>> onSuccess, final Callback<AbstractTVEError> onFailure) {
        get(SHARED_SETTINGS + "/" + getUserUuid(), AbstractTVEError.Facility.USER_SETTINGS_SERVICE, TTL_NEVER_CACHE, null, new Callback<JSONObject>() {
            @Override
            public void execute(JSONObject e) {
                try {
                    Map<String, String> map = new HashMap<>();
                    for (Iterator<String> iterator = e.keys(); iterator.hasNext(); ) {
                        String k = iterator.next();
                        map.put(k, e.getString(k));
                    }
                    onSuccess.execute(map);
                } catch (JSONException exception) {
                    onFailure.execute(new InvalidResponseError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE,
                            "Cannot parse JSON when getting all the shared settings from server", exception));
                }
            }
        }, onFailure);
    }

    @Override
    public void setSharedSetting(String key, String value, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        final String urlPath = SHARED_SETTINGS + "/" + getUserUuid() + "/" + key;

        try {
            // The value is posted as the raw UTF-8 body to group/<uuid>/<key>.
            StringEntity entity = new StringEntity(value, "UTF-8");
            post(urlPath, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, entity, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    onSuccess.execute(e.optString(DATA_TYPE_STRING));
                }
            }, onFailure);
        } catch (UnsupportedEncodingException e) {
            onFailure.execute(new UnknownError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE, e));
        }
    }

    @Override
    public void setAllSharedSettings(Map<String, String> settings, final Callback<String> onSuccess, final Callback<AbstractTVEError> onFailure) {
        final String path = SHARED_SETTINGS + "/" + getUserUuid();

        try {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, String> entry : settings.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }

            StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
            post(path, AbstractTVEError.Facility.USER_SETTINGS_SERVICE, entity, new Callback<JSONObject>() {
                @Override
                public void execute(JSONObject e) {
                    onSuccess.execute(e.optString(DATA_TYPE_STRING));
                }
            }, onFailure);
        } catch (JSONException | UnsupportedEncodingException e) {
            onFailure.execute(new UnknownError(AbstractTVEError.Facility.USER_SETTINGS_SERVICE, e));
        }
    }

    /**
     * Posts {eventType: event} to event/log. Body-building errors are only logged, and the null
     * callbacks mean the server reply is ignored.
     */
    private void logApplicationEvent(String event) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("eventType", event);
            StringEntity stringEntity = new StringEntity(obj.toString(), "UTF-8");
            post(EVENT_LOG, AbstractTVEError.Facility.ANALYTICS_SERVICE, stringEntity, null, null);
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e(TAG, "Failed to create post body when sending application event: " + e.getMessage());
        }
    }

    /**
     * Tries to fetch a valid session for the current user of the current application.
     *  @param onFailure Callback to inform when an unrecoverable error has occurred.
     *
     */
    protected void getSession(final Callback<AbstractTVEError> onFailure) {
        // Don't run this again if a session is valid, or we're already looking for a new one.
        if (!isSessionValid() && !sessionIsFetching) {
            // Set before the asynchronous call, so a request that arrives meanwhile is queued
            // instead of starting a second fetch.
            sessionIsFetching = true;
            // The session request carries the application key and the user id as headers, and no
            // X-Session header.
            RestClient client = new RestClient(endpoint + "session");
            client.addHeader("X-Application-Key", getAppKey())
                    .addHeader("X-User-Id", getUserUuid())
                    .connectAsync(new RestClient.OnResponse() {
                        @Override
                        public void onResponse(Response response) {
                            try {
                                // Any parsed reply, even an error object, goes to
                                // SessionSuccessCallback, which reports a missing sessionKey or
                                // expiration as a failure.
                                JSONObject ret = new JSONObject(response.getText());
                                new SessionSuccessCallback(onFailure).execute(ret);
                            } catch (Exception e) {
                                Log.e(TAG, "Unable to parse response from get Session");
                                // A reply that is not JSON never reaches SessionSuccessCallback,
                                // so the fetch is ended here as well; without this,
                                // sendSessionedRequest would never start another session fetch.
                                failSessionFetch(onFailure, new UnknownError(AbstractTVEError.Facility.UNKNOWN, "Unable to fetch session key.", e));
                            }
                        }
                    });
        }
    }

    /**
     * Ends a failed session fetch: the queued runners are dropped, and the caller that started the
     * fetch and each caller that waited for it are told of the failure.
     */
    private void failSessionFetch(Callback<AbstractTVEError> first, AbstractTVEError error) {
        List<Callback<AbstractTVEError>> waiting;
        // The queues and the flag are reset inside this block, and the callbacks are invoked after
        // it, so each waiting caller hears of the failure exactly once.
        synchronized (sessionHolder) {
            callQueue.clear();
            waiting = new ArrayList<>(failureQueue);
            failureQueue.clear();
            sessionIsFetching = false;
        }
        // first is null when the request that started the fetch had no failure callback, or when
        // the weak reference in SessionSuccessCallback has been cleared.
        if (first != null) {
            first.execute(error);
        }
        for (Callback<AbstractTVEError> callback : waiting) {
            callback.execute(error);
        }
    }

    private String getAppKey() {
        // The stored backend index selects an entry of ServiceHolder.BACKENDS, so it must be
        // within the bounds of that array.
        int index = new ApplicationPreferences().getBackendIndex();
        return ServiceHolder.BACKENDS[index].getAppId();
    }

    private boolean isSessionValid() {
        synchronized (sessionHolder) {
            // A session is valid only while the current time is strictly before its expiration, so
            // a Session built with a null date is invalid at once.
            return session != null && System.currentTimeMillis()  < session.getExpiration();
        }
    }

    /**
     * Short form that passes a ttl of 0.
     */
    protected void get(String url, int errorCode, final RequestParams params, final Callback<JSONObject> onSuccessCallback, final Callback<AbstractTVEError> onFailureCallback) {
        get(url, errorCode, 0, params, onSuccessCallback, onFailureCallback);
    }

    protected void get(final String url, final int errorCode, final Integer ttl, final RequestParams params, final Callback<JSONObject> onSuccessCallback, final Callback<AbstractTVEError> onFailureCallback) {
        // The endpoint is resolved when the call is made, so a later setCmsEndpoint does not
        // change the URL of a runner that is already queued.
        final String below = getFinalEndpoint();
        final String key = MemoryLruCacheManager.generateCacheKey(below, url, params);

        // Check for an entry in the cache
        if (memCache.isValid(key)) {
            // A cache hit calls back synchronously on the caller's thread and makes no request,
            // whether or not a session exists.
            onSuccessCallback.execute((JSONObject) memCache.get(key));
            return;
        }

        QueueRunner runner = new QueueRunner() {
            @Override
            public void execute() {
                // The lastCachedDate is not null if If-Modified-Since Header has to be checked
                long creationTime = memCache.getCreationTime(key);
                Date lastCachedDate = null;
                // creationTime 0 means there is no cached entry. Otherwise the entry's time is
                // turned back into a Date, and If-Modified-Since is sent only if that parse
                // succeeds.
                if (creationTime != 0) {
                    try {
                        Date date = new Date(creationTime);
                        lastCachedDate = DateUtils.parseDate(date.toString(), new String[] { "MM/dd/yyyy HH:mm:ss" });
                    } catch (ParseException e) {
                        Log.d(TAG, "Parsing for lastCachedDate failed. Hence the If-Modified-Since header can be ignored");
                    }
                }

                // AsyncHttpClient.getUrlWithQueryString appends the params to the URL as a query
                // string.
                RestClient restClient = new RestClient(AsyncHttpClient.getUrlWithQueryString(below + url, params));
                if (Constants.fromAppgrid) {
                    for (Header header : generateRequestHeaders(lastCachedDate)) {
                        restClient.addHeader(header.getName(), header.getValue());
                    }
                }

                restClient.connectAsync(new RestClient.OnResponse() {
                    @Override
                    public void onResponse(Response response) {
                        // A handler is made for each response. Its creationTime is taken at this
                        // moment and becomes the time stored with the cache entry.
                        CacheableResponseHandler responseHandler = new CacheableResponseHandler(errorCode, key, ttl, memCache, onSuccessCallback, onFailureCallback);
                        try {
                            // Non-success responses are turned into HttpResponseException so that
                            // fail can map the status code, for example 404 to NotFoundError.
                            if (!response.isSuccess()) {
                                throw new HttpResponseException(response.getCode(), response.getText());
                            }
                            // Only a JSON object body is accepted here. An array or plain text
                            // fails to parse and is reported with status 0 as UnknownError.
                            JSONObject ret = new JSONObject(response.getText());
                            responseHandler.handleSuccessJsonMessage(response.getCode(), ret);
                        } catch (Exception e) {
                            responseHandler.handleFailureMessage(e, response.getText());
                        }
                    }
                });
            }
        };

        // With the backend flag set, the runner waits for a session; otherwise it runs at once.
        if (Constants.fromAppgrid) {
            sendSessionedRequest(runner, onFailureCallback);
        } else {
            sendRequest(runner, onFailureCallback);
        }
    }

    private String getFinalEndpoint()  {
        // Backend mode always uses endpoint; otherwise cmsEndpoint is used when it has been set.
        return Constants.fromAppgrid ? endpoint : (cmsEndpoint != null ? cmsEndpoint : endpoint);
    }

    protected void post(final String url, final int errorCode, final HttpEntity httpEntity, final Callback<JSONObject> onSuccessCallback, final Callback<AbstractTVEError> onFailureCallback) {
        QueueRunner runner = new QueueRunner() {
            @Override
            public void execute() {
                // Runs under sessionHolder, the lock that guards session; sendSessionedRequest
                // lets the runner execute only once a session has been stored.
                synchronized (sessionHolder) {
                    // Send the entity's content as the request body
                    String output;
                    try {
                        // The entity is read fully into a string for RestClient. If reading fails,
                        // the entity's toString is sent instead.
                        output = EntityUtils.toString(httpEntity);
                    } catch (IOException e) {
                        output = httpEntity.toString();
                    }

                    // POSTs always go to endpoint with the session key and a JSON content type,
                    // even when fromAppgrid is off.
                    RestClient client = new RestClient(endpoint + url)
                            .setMethod(RestClient.Method.POST)
                            .addHeader(SESSION_HEADER, session.getKey())
                            .addHeader("Content-Type", "application/json")
                            .setOutput(output);

                    client.connectAsync(new RestClient.OnResponse() {
                        @Override
                        public void onResponse(Response response) {
                            // The short constructor leaves cacheKey and cache null, so POST
                            // replies are never cached.
                            CacheableResponseHandler responseHandler = new CacheableResponseHandler(errorCode, onSuccessCallback, onFailureCallback);
                            try {
                                if (!response.isSuccess()) {
                                    throw new HttpResponseException(response.getCode(), response.getText());
                                }
                                JSONObject ret = new JSONObject(response.getText());
                                responseHandler.handleSuccessJsonMessage(response.getCode(), ret);
                            } catch (Exception e) {
                                responseHandler.handleFailureMessage(e, response.getText());
                            }
                        }
                    });
                }
            }
        };

        // POSTs always wait for a session, whatever the value of Constants.fromAppgrid.
        sendSessionedRequest(runner, onFailureCallback);
    }

    protected void downloadFile(final String url, final int errorCode, final Integer ttl, final RequestParams params, final Callback<byte[]> onSuccessCallback, final Callback<AbstractTVEError> onFailureCallback) {

        final String below = getFinalEndpoint();
        final String key = FileCacheManager.generateCacheKey(below, url, params);
        // url must not be empty, because charAt(0) is read. A relative path gains the current
        // endpoint as prefix, and anything else is used as a full URL.
        final String finalUrl = url.charAt(0) == '/' ? below + url : url;

        // Check for an entry in the cache
        if (fileCache.isValid(key)) {
            // A valid file-cache entry is returned synchronously, with no request.
            onSuccessCallback.execute(fileCache.get(key));
            return;
        }

        QueueRunner runner = new QueueRunner() {
            @Override
            public void execute() {
                Log.d("NIK", "Runner start");
                // The lastCachedDate is not null if If-Modified-Since Header has to be checked
                long creationTime = fileCache.getCreationTime(key);
                Date lastCachedDate = null;
                if (creationTime != 0) {
                    try {
                        Date date = new Date(creationTime);
                        lastCachedDate = DateUtils.parseDate(date.toString(), new String[] { "MM/dd/yyyy HH:mm:ss" });
                    } catch (ParseException e) {
                        Log.d(TAG, "Parsing for lastCachedDate failed. Hence the If-Modified-Since header can be ignored");
                    }
                }

                // The params are appended after a ? using their toString, unlike get, which uses
                // getUrlWithQueryString.
                String path = params != null ? finalUrl + "?" + params.toString() : finalUrl;

                RestClient restClient = new RestClient(path);
                if (Constants.fromAppgrid) {
                    for (Header header : generateRequestHeaders(lastCachedDate)) {
                        restClient.addHeader(header.getName(), header.getValue());
                    }
                }

                restClient.connectAsync(new RestClient.OnResponse() {
                    @Override
                    public void onResponse(Response response) {
                        // A successful response with a body is stored with the current time and
                        // passed on. A 304 or an empty body goes to the branch below.
                        if (response.isSuccess() && response.getRawResponse() != null) {
                            Log.d("NIK", "Runner RestClient done with RESPONSE");
                            byte[] data = response.getRawResponse();
                            fileCache.put(key, data, System.currentTimeMillis());
                            onSuccessCallback.execute(data);
                        } else {
                            Log.d("NIK", "Runner RestClient done with NULL for key " + url);
                            // Off the backend, a failed download delivers null as a success, which
                            // getAllConfig takes as the cue to load the local file. On the backend
                            // it becomes an InvalidResponseError with the given facility.
                            if (!Constants.fromAppgrid) {
                                onSuccessCallback.execute(null);
                            } else {
                                onFailureCallback.execute(new InvalidResponseError(errorCode, "Error"));
                            }
                        }
                    }
                });
            }
        };

        if (Constants.fromAppgrid) {
            sendSessionedRequest(runner, onFailureCallback);
        } else {
            sendRequest(runner, onFailureCallback);
        }
    }

    private Header[] generateRequestHeaders(Date lastCachedDate) {
        // Reads session.getKey(), so a session must exist. Callers reach this method only with
        // fromAppgrid set, where runners execute only after sendSessionedRequest has a valid
        // session.
        synchronized (sessionHolder) {
            if (lastCachedDate != null) {
                Header[] headers = {
                        new BasicHeader(SESSION_HEADER, session.getKey()),
                        new BasicHeader("If-Modified-Since", lastCachedDate.toString())
                };
                return headers;
            } else {
                Header[] headers = {
                        new BasicHeader(SESSION_HEADER, session.getKey())
                };
                return headers;
            }
        }
    }

    private void sendSessionedRequest(final QueueRunner runner, final Callback<AbstractTVEError> onFailureCallback) {
        synchronized (sessionHolder) {
            // The check and the enqueue happen under one lock, so a runner cannot be queued after
            // SessionSuccessCallback has drained the queue and then wait without a fetch.
            if (isSessionValid()) {
                runner.execute();
            } else {
                callQueue.add(runner);
                if (!sessionIsFetching) {
                    // The first caller's onFailure goes to getSession and is told there if the
                    // fetch fails. Later callers' callbacks wait in failureQueue, which is simply
                    // cleared on success.
                    getSession(onFailureCallback);
                } else if (onFailureCallback != null) {
                    failureQueue.add(onFailureCallback);
                }
            }
        }
    }

    /**
     * Runs the runner immediately on the calling thread; errors reach callers through the handlers
     * inside the runner.
     */
    private void sendRequest(final QueueRunner runner, final Callback<AbstractTVEError> onFailureCallback) {
        runner.execute();
    }

    private void postLog(final String level, final String message) {
        // Each log call first makes a level request, which is served from memCache while the entry
        // is valid. A failing level request silently drops the entry.
        getLevel(new Callback<String>() {
            @Override
            public void execute(String appGridLevel) {
                // fromString throws IllegalArgumentException if the server returns a level string
                // it does not know.
                if (LogLevel.canLogToAppGrid(level, appGridLevel)) {
                    logToAppGrid(level, message);
                }
            }
        }, new NoopErrorCallback());
    }

    private void logToConsole(String level, String message) {
        // Maps the level to the matching android.util.Log call. OFF writes nothing, and an unknown
        // string throws from fromString.
        switch (LogLevel.fromString(level)) {
            case DEBUG:
                Log.d(TAG, message);
                break;
            case WARN:
                Log.w(TAG, message);
                break;
            case ERROR:
                Log.e(TAG, message);
                break;
        }
    }

    private void logToAppGrid(String level, String message) {
        // The level becomes the last path segment, and the body is {message: text}.
        String urlPath = LOG + level;
        StringEntity entity = null;
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put(LOG_SERVICE_MESSAGE_TAG, message);
            entity = new StringEntity(jsonObject.toString(), "UTF-8");
        } catch (JSONException | UnsupportedEncodingException e) {
            Log.d(TAG, e.toString());
        }

        post(urlPath, AbstractTVEError.Facility.LOG_SERVICE, entity, null, null);
    }

    /**
     * Discards every error; postLog uses it so that a failed level lookup reaches no caller.
     */
    private final static class NoopErrorCallback implements Callback<AbstractTVEError> {
        @Override
        public void execute(AbstractTVEError e) {
        }
    }

    /**
     * A listener which stores a new session when a session request returns
     * successfully and runs the queued requests.
     *
     */
    private final class SessionSuccessCallback implements Callback<JSONObject> {
        /**
         * Held weakly, so the failure callback may be gone when the session reply arrives;
         * failSessionFetch accepts a null first callback.
         */
        private final WeakReference<Callback<AbstractTVEError>> onFailure;

        public SessionSuccessCallback(Callback<AbstractTVEError> onFailure) {
            this.onFailure = new WeakReference<>(onFailure);
        }

        @Override
        public void execute(final JSONObject jsonObject) {
            synchronized (sessionHolder) {
                try {
                    // Session reads sessionKey and expiration. A missing field or a bad date
                    // throws and goes straight to the catch, and the queue stays untouched until
                    // failSessionFetch clears it.
                    session = new Session(jsonObject);
                    // Callbacks waiting on this fetch are dropped on success, because their
                    // runners are about to run.
                    failureQueue.clear();
                    // The queued runners execute in insertion order on this response thread while
                    // sessionHolder is held.
                    while (!callQueue.isEmpty()) {
                        callQueue.poll().execute();
                    }
                } catch (JSONException | ParseException e) {
                    Log.e(TAG, "Unexpected parsing exception", e);
                    failSessionFetch(onFailure.get(), new UnknownError(AbstractTVEError.Facility.UNKNOWN, "Unable to parse session key.", e));
                } finally {
                    // Cleared in every outcome, including a session reply that cannot be parsed,
                    // so a later sessioned request can start a fresh fetch. On failure the queued
                    // runners are dropped and their callers are told of the failure.
                    sessionIsFetching = false;
                }
            }
        }
    }

    /*
     * Simple Object class to hold a given X-Session ID & expiry.
     */
    private final static class Session {
        private final String key;
        private final long expiration;

        public Session(JSONObject jsonObject) throws JSONException, ParseException {
            // sessionKey is required; a reply without it throws JSONException.
            key = jsonObject.getString("sessionKey");
            // The expiration text must match SESSION_DATE_FORMAT: a compact date, a literal T, the
            // time and a numeric zone offset such as +0100. Otherwise ParseException reaches
            // SessionSuccessCallback, which reports facility UNKNOWN.
            Date expire = DateUtils.parseDate(jsonObject.getString("expiration"), new String[]{SESSION_DATE_FORMAT});
            expiration = expire.getTime();
        }

        /**
         * A null expire sets the expiration to the current time, which isSessionValid already
         * treats as expired.
         */
        public Session(String key, Date expire) {
            this.key = key;
            if (expire != null) {
                this.expiration = expire.getTime();
            } else {
                this.expiration = System.currentTimeMillis();
            }
        }

        public String getKey() {
            return key;
        }

        public long getExpiration() {
            return expiration;
        }
    }

    /**
     * The log levels used for logging to AppGrid.
     * The log levels are in an ascending order, meaning an entry with a specific level is logged
     * only if the current log level is equal with or higher than the entry's.
     * <p/>
     * eg. if currentLogLevel = LogLevel.DEBUG, all types of logs will be sent
     * if currentLogLevel = LogLevel.ERROR, only the error logs entries will be sent
     */
    public enum LogLevel {
        /**
         * The numeric order of these values drives canLogToAppGrid.
         */
        DEBUG(1),
        WARN(2),
        ERROR(3),
        OFF(4);

        private final int level;

        LogLevel(int level) {
            this.level = level;
        }

        /**
         * Names match case-insensitively, so warn and WARN both give WARN; null or any other text
         * throws IllegalArgumentException.
         */
        public static LogLevel fromString(String text) {
            if (text != null) {
                for (LogLevel b : LogLevel.values()) {
                    if (text.equalsIgnoreCase(b.toString())) {
                        return b;
                    }
                }
            }
            throw new IllegalArgumentException("No value found for level: " + text);
        }

        /**
         * Checks if the current log level for the application (that is configured on AppGrid)
         * allows logging the message.
         *
         * @param messageLevel The level of the message being logged
         * @param appGridLevel The current level for the application; this value is fetched from AppGrid
         * @return true if the message can be logged, false otherwise
         */
        public static boolean canLogToAppGrid(String messageLevel, String appGridLevel) {
            // A warn message (2) is sent when the app level is debug (1) but not when it is error
            // (3), and app level OFF (4) blocks all three message levels.
            LogLevel mLevel = LogLevel.fromString(messageLevel);
            LogLevel appLevel = LogLevel.fromString(appGridLevel);
            return mLevel.getLevel() >= appLevel.getLevel();
        }

        public int getLevel() {
            return level;
        }
    }

    private static final class CacheableResponseHandler extends JsonHttpResponseHandler {
        /**
         * Held weakly, so the handler does not keep the cache alive; a cleared reference or a null
         * cache turns caching off.
         */
        private final WeakReference<MemoryLruCacheManager<String, Object>> memCache;
        private final Callback<JSONObject> onSuccessCallback;
        private final Callback<AbstractTVEError> onFailureCallback;
        private final int facility;
        private final String cacheKey;
        private final Integer ttl;
        /**
         * Taken at construction, when the response arrives, and stored as the time of the cache
         * entry.
         */
        private final long creationTime;

        public CacheableResponseHandler(int facility, String cacheKey, Integer ttl, MemoryLruCacheManager<String, Object> cache, Callback<JSONObject> onSuccessCallback, Callback<AbstractTVEError> onFailureCallback) {
            super();
            creationTime = new Date().getTime();
            this.facility = facility;
            this.onSuccessCallback = onSuccessCallback;
            this.onFailureCallback = onFailureCallback;
            this.cacheKey = cacheKey;
            this.ttl = ttl;
            this.memCache = new WeakReference<>(cache);
        }

        public CacheableResponseHandler(int facility, Callback<JSONObject> onSuccessCallback, Callback<AbstractTVEError> onFailureCallback) {
            // No cache key, a ttl of 0 and no cache: this is the form post uses, so its replies
            // are only passed on.
            this(facility, null, 0, null, onSuccessCallback, onFailureCallback);
        }

        @Override
        protected void handleSuccessJsonMessage(int statusCode, Object response) {
            try {
                JSONObject jsonObject = null;
                // Array and string replies are wrapped into objects under arrayData and
                // stringData, so success callbacks always receive a JSONObject.
                if (response instanceof JSONArray) {
                    jsonObject = new JSONObject();
                    jsonObject.put(DATA_TYPE_JSON_ARRAY, response);
                } else if (response instanceof  String) {
                    jsonObject = new JSONObject();
                    jsonObject.putOpt(DATA_TYPE_STRING, response);
                } else if (response instanceof JSONObject) {
                    jsonObject = (JSONObject) response;
                } else {
                    // Any other type fails with a JSONException. jsonObject stays null, so nothing
                    // is cached and onSuccess is not called.
                    fail(new JSONException("Unexpected type: " + response.getClass().getName()));
                }


                if (jsonObject != null) {
                    MemoryLruCacheManager<String, Object> cache = memCache.get();
                    if (cacheKey != null && cache != null) {
                        // A 304 reply keeps the stored object and only refreshes its time and ttl;
                        // any other success replaces the object.
                        if (statusCode != 304) {
                            cache.put(cacheKey, jsonObject, creationTime, ttl);
                        } else {
                            cache.update(cacheKey, creationTime, ttl);
                        }
                    }

                    // Null callbacks, as fire-and-forget posts pass them, are skipped.
                    if (onSuccessCallback != null) {
                        onSuccessCallback.execute(jsonObject);
                    }
                }
            } catch (JSONException e) {
                fail(e);
            }
        }

        @Override
        protected void handleFailureMessage(Throwable error, String content) {
            fail(error);
        }

        private void fail(Throwable error) {
            // Only HttpResponseException carries a status. Parse errors and all other throwables
            // count as 0 and end up as UnknownError.
            int status = error instanceof  HttpResponseException ? ((HttpResponseException) error).getStatusCode() : 0;
            AbstractTVEError tveError;
            // 401 and 403 both become UnauthorizedError with different messages, 404 becomes
            // NotFoundError, 500 InternalError and 504 NetworkError; any other code, such as 502,
            // becomes UnknownError.
            switch (status) {
                case 401:
                    tveError = new UnauthorizedError(facility, "Authentication failed.", error);
                    break;
                case 403:
                    tveError = new UnauthorizedError(facility, "Forbidden. Access is denied.", error);
                    break;
                case 404:
                    tveError = new NotFoundError(facility, "The requested item is not found.", error);
                    break;
                case 500:
                    tveError = new InternalError(facility, "Internal Server Error.", error);
                    break;
                case 504:
                    tveError = new NetworkError(facility, "Gateway timeout occured.", error);
                    break;
                default :
                    tveError = new UnknownError(facility, "Unable to connect to remote service.", error);
            }

            if (onFailureCallback != null) {
                onFailureCallback.execute(tveError);
            }
        }
    }

    private static final class BinaryResponseHandler extends BinaryHttpResponseHandler {
        /**
         * Passed to BinaryHttpResponseHandler as the content types it accepts.
         */
        private static final String[] ALLOWED_CONTENT_TYPES = { "image/jpeg", "image/png", "text/plain", "text/plain; charset=UTF-8", "application/json" };

        private final FileCacheManager cache;
        private final long creationTime;
        private final Callback<byte[]> onSuccessCallback;
        private final Callback<AbstractTVEError> onFailureCallback;
        private final int facility;
        private final String cacheKey;
        private final Integer ttl;

        public BinaryResponseHandler(FileCacheManager cache, int facility, String cacheKey, Integer ttl, Callback<byte[]> onSuccessCallback, Callback<AbstractTVEError> onFailureCallback) {
            super(ALLOWED_CONTENT_TYPES);
            creationTime = new Date().getTime();
            this.cache = cache;
            this.onSuccessCallback = onSuccessCallback;
            this.onFailureCallback = onFailureCallback;
            this.facility = facility;
            this.cacheKey = cacheKey;
            this.ttl = ttl;
        }

        @Override
        protected void handleSuccessMessage(int statusCode, byte[] response) {
            // Caching happens only when a key is present. A 304 refreshes the time and ttl; any
            // other status stores the bytes.
            if (cacheKey != null) {
                if (statusCode != 304) {
                    cache.put(cacheKey, response, creationTime, ttl);
                } else {
                    cache.update(cacheKey, creationTime, ttl);
                }
            }

            if (onSuccessCallback != null) {
                onSuccessCallback.execute(response);
            }
        }

        @Override
        protected void handleFailureMessage(Throwable error, byte[] responseBody) {
            // Uses the same status mapping as CacheableResponseHandler.fail.
            int status = error instanceof  HttpResponseException ? ((HttpResponseException) error).getStatusCode() : 0;
            AbstractTVEError tveError;
            switch (status) {
                case 401:
                    tveError = new UnauthorizedError(facility, "Authentication failed.", error);
                    break;
                case 403:
                    tveError = new UnauthorizedError(facility, "Forbidden. Access is denied.", error);
                    break;
                case 404:
                    tveError = new NotFoundError(facility, "The requested item is not found.", error);
                    break;
                case 500:
                    tveError = new InternalError(facility, "Internal Server Error.", error);
                    break;
                case 504:
                    tveError = new NetworkError(facility, "Gateway timeout occurred.", error);
                    break;
                default :
                    tveError = new UnknownError(facility, "Unable to connect to remote service.", error);
            }

            if (onFailureCallback != null) {
                onFailureCallback.execute(tveError);
            }
        }
    }

    /**
     * Returns the base endpoint given at construction, not the cmsEndpoint that getFinalEndpoint
     * may prefer.
     */
    public String getEndpoint() {
        return endpoint;
    }
}
