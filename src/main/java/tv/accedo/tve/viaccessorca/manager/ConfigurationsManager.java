/*
 * Loads remote app configuration and resource assets once per process and serves them to the UI as
 * settings, translations, theme colours and bitmaps. initializeConfigurations drives startup:
 * fetchConfigs stores the settings map and copies single keys into fields, then fetchAllResources
 * stores the map from resource key to path, and downloadFile starts a download for each image,
 * language or theme entry. A DownloadCallback counts completions, fires an InitializationEvent for
 * each one and reports true when the count reaches the expected total. Language and theme packs
 * arrive as JSON and fall back to a bundled asset when the remote copy is missing or cannot be
 * parsed. The getters, getTranslation, getColor and fetchImageBitmap read the shared fields this
 * chain fills, so before it runs they give nulls, raw keys or bundled colours; isInitialized
 * reports whether it has run.
 */
package tv.accedo.tve.viaccessorca.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.event.EventManager;

import tv.accedo.tve.blocks.android.error.AbstractTVEError;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.blocks.android.service.LogService;
import tv.accedo.tve.blocks.android.service.ResourceService;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.StatusService;
import tv.accedo.tve.blocks.android.util.JSONUtils;
import tv.accedo.tve.blocks.android.util.MemoryLruCacheManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.model.AppInfo;
import tv.accedo.tve.viaccessorca.manager.model.Panel;
import tv.accedo.tve.viaccessorca.manager.model.PromotionBanner;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.BitmapUtils;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;

/**
 * Keeps all configuration state as mutable fields on one shared instance; each fetchConfigs or
 * fetchAllResources run overwrites the values from earlier runs.
 */
public final class ConfigurationsManager {

    private static final String TAG = "Configuration Manager";
    private static final String ERROR_BAD_CALLBACK = "Missing or invalid 'onResponse' parameter.";
    private static final String ERROR_BAD_KEY = "Missing or invalid resource key";
    private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024; // in KB, as MemoryLruCacheManager counts, so 5 GB; a Bitmap does not serialize and counts as 1 KB
    private static final int NUM_PANELS = 6;

    /**
     * Prefix of the language pack entry; downloadFile appends the current language code, e.g. "en"
     * gives asset_setting_language_en, plus ".txt" depending on a flag in Constants.
     */
    private static final String KEY_ASSET_LANGUAGE = "asset_setting_language_";
    /**
     * Prefix of the theme pack entry; the configured theme name is appended, e.g. theme "blue"
     * gives asset_setting_color_blue.
     */
    private static final String KEY_ASSET_COLOR = "asset_setting_color_";

    /*
     * Keys for default system configurations
     */
    private static final String KEY_CONFIG_LATEST_VERSION = "cfg_info_latestValidVersion";
    /**
     * Its value becomes mTheme, which selects the theme pack and the suffix for themed image keys.
     */
    private static final String KEY_CONFIG_COLOR = "cfg_setting_color";
    private static final String KEY_CONFIG_FREETEXT = "cfg_info_freeText";
    private static final String KEY_CONFIG_CONTACT_EMAIL = "cfg_info_contact_email";
    private static final String KEY_CONFIG_MENU_ROOT_CATEGORY = "MenuRootCategoryAndroid";
    private static final String KEY_CONFIG_MOVIES_ROOT_CATEGORY = "MoviesRootCategory";
    private static final String KEY_CONFIG_SERIES_ROOT_CATEGORY = "SeriesRootCategory";
    private static final String KEY_CONFIG_PROVIDERS_ROOT_CATEGORY = "ProvidersRootCategory";
    private static final String KEY_CONFIG_CONTACT_PHONE = "cfg_info_contact_phone";
    /**
     * URL and schema are joined, URL first, to build the CMS image endpoint in fetchConfigs.
     */
    private static final String KEY_CONFIG_BACKEND_URL = "BackendURL";
    private static final String KEY_CONFIG_BACKEND_SCHEMA = "BackendSchema";
    private static final String KEY_CONFIG_CONNECT = "cfg_feature_connect";
    private static final String KEY_CONFIG_HELP_URL = "WebURL_TelekomTV_Help";
    private static final String KEY_CONFIG_CONTACT_URL = "WebURL_TelekomTV_Contact";
    private static final String KEY_CONFIG_EPG_PROMO_HELP_URL = "WebURL_TelekomTV_EPGPromoHelp";
    private static final String KEY_CONFIG_PRIVACY_POLICY_URL = "WebURL_TelekomTV_Privacy_Policy";
    private static final String KEY_CONFIG_REGISTRATION_URL = "RegistrationURL";
    /**
     * Host and port are joined as host:port into mVcasString; a missing value appears as the text
     * "null" in that string.
     */
    private static final String KEY_CONFIG_VCAS_HOST_ADDRESS = "VCAS_HOST_ADDRESS";
    private static final String KEY_CONFIG_VCAS_HOST_PORT = "VCAS_HOST_PORT";
    private static final String KEY_CONFIG_SHARE_MOVIE = "WebURL_TelekomTV_Share_Movie";
    private static final String KEY_CONFIG_SHARE_EPISODE = "WebURL_TelekomTV_Share_Episode";
    private static final String KEY_CONFIG_SHARE_SEASON = "WebURL_TelekomTV_Share_Season";
    private static final String KEY_CONFIG_SHARE_CHANNEL = "WebURL_TelekomTV_Share_Channel";
    private static final String KEY_CONFIG_SUPPORT_EMAIL = "TelekomTV_Support_Email";
    private static final String KEY_CONFIG_SUPPORT_PHONE = "TelekomTV_Support_Phone";

    private static final String KEY_CONFIG_ORDER_BY = "Order_by";

    /**
     * volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private volatile static ConfigurationsManager sInstance;
	/**
	 * Context from the first getInstance call; used for colours, string lookups, bundled drawables
	 * and assets.
	 */
	private final Context mContext;
    /**
     * Taken from the application object; DownloadCallback fires its progress events through it.
     */
    private final EventManager eventManager;

    private final ServiceHolder mHolder;
    /**
     * Keyed by the resolved resource path from mResources, not by the logical key, so two keys
     * that map to one path share one entry.
     */
    private final MemoryLruCacheManager<String, Bitmap> mBitmapCache;

    private List<PromotionBanner> mPromoData;
    private List<Panel> mPanels;

	/**
	 * String-valued configuration from the last fetchConfigs; recastMap drops entries whose values
	 * are not strings.
	 */
	private Map<String, String> mSettings;
	/**
	 * Logical resource key to remote resource path; null until fetchAllResources succeeds, and
	 * fetchImageBitmap answers null until then.
	 */
	private Map<String, String> mResources;
	/**
	 * Translation key to text; getTranslation falls back to the key itself when a key is absent.
	 */
	private Map<String, String> mLanguagePack;
	/**
	 * Maps the lower-case hex ARGB value of a bundled colour to a replacement hex string; see
	 * getColor.
	 */
	private Map<String, String> mThemePack;
	/**
	 * Language code taken from the locale in ApplicationPreferences and refreshed on each
	 * fetchConfigs.
	 */
	private String mLanguage;
	private String mBackendUrl;
	private String mBackendSchema;
	private String mTheme;
	private String mRegistrationUrl;
	private String mMovieRootCategory;
	private String mSeriesRootCategory;
	private String mHomeRootCategory;
	private String mMenuRootCategory;
	private String mProvidersRootCategory;
	private String mContactUrl;
	private String mHelpUrl;
	private String mEpgPromoHelpUrl;
	private String mPrivacyPolicyUrl;
	private String mShareMovieUrl;
	private String mShareEpisodeUrl;
	private String mShareSeasonUrl;
	private String mShareChannelUrl;
	private String mSupportEmail;
	private String mSupportPhone;
	private String mVcasString;
	private String mOrderByAttribute;

	/**
	 * Built from the first background bitmap obtained and handed out again on every later call.
	 */
	private Drawable mBackgroundDrawable;

	/**
	 * Logical keys as they appear in mResources; the IMG_ keys contain "img", which is how
	 * downloadFile recognizes them as images.
	 */
	public final static class ResourceKey {

		public static final String IMG_MENU_HOME = "asset_img_menu_home";
		public static final String IMG_MENU_ONNOW = "asset_img_menu_onNow";
		public static final String IMG_MENU_GUIDE = "asset_img_menu_tvListing";
		public static final String IMG_MENU_SHOW = "asset_img_menu_tvShow";
		public static final String IMG_MENU_MOVIE = "asset_img_menu_movie";
		public static final String IMG_MENU_RENTALS = "asset_img_menu_rental";
		public static final String IMG_MENU_RECORDINGS = "asset_img_menu_recordings";
		public static final String IMG_MENU_FAVORITE = "asset_img_menu_favorite";
		public static final String IMG_MENU_SETTINGS = "asset_img_menu_setting";
		public static final String IMG_MENU_SIGNIN = "asset_img_menu_signIn";
		private static final String IMG_BACKGROUND = "asset_img_bg";

		private static final String TXT_SETTING_COLOR_BLUE = "asset_setting_color_blue";
		
		private ResourceKey() {
		}

		/**
		 * Builds a new map from each key to a root-relative bundled file name, e.g.
		 * asset_img_menu_home to /asset_img_menu_home.png; the language entries keep ".txt" in the
		 * key, while the blue colour entry does not.
		 */
		public static Map<String,Object> getAssetMap(){
			Map<String,Object> assetMap = new HashMap<String,Object>();
			assetMap.put(ResourceKey.IMG_MENU_HOME,"/"+ResourceKey.IMG_MENU_HOME+".png");
			assetMap.put(ResourceKey.IMG_MENU_ONNOW,"/"+ResourceKey.IMG_MENU_ONNOW+".png");
			assetMap.put(ResourceKey.IMG_MENU_GUIDE,"/"+ResourceKey.IMG_MENU_GUIDE+".png");
			assetMap.put(ResourceKey.IMG_MENU_SHOW,"/"+ResourceKey.IMG_MENU_SHOW+".png");
			assetMap.put(ResourceKey.IMG_MENU_MOVIE,"/"+ResourceKey.IMG_MENU_MOVIE+".png");
			assetMap.put(ResourceKey.IMG_MENU_RENTALS,"/"+ResourceKey.IMG_MENU_RENTALS+".png");
			assetMap.put(ResourceKey.IMG_MENU_RECORDINGS,"/"+ResourceKey.IMG_MENU_RECORDINGS+".png");
			assetMap.put(ResourceKey.IMG_MENU_FAVORITE,"/"+ResourceKey.IMG_MENU_FAVORITE+".png");
			assetMap.put(ResourceKey.IMG_MENU_SETTINGS,"/"+ResourceKey.IMG_MENU_SETTINGS+".png");
			assetMap.put(ResourceKey.IMG_MENU_SIGNIN,"/"+ResourceKey.IMG_MENU_SIGNIN+".png");
			
			assetMap.put(ResourceKey.IMG_BACKGROUND,"/"+ResourceKey.IMG_BACKGROUND+".png");
			
			assetMap.put(ResourceKey.TXT_SETTING_COLOR_BLUE,"/"+ResourceKey.TXT_SETTING_COLOR_BLUE+".txt");
			assetMap.put("asset_setting_language_en.txt","/asset_setting_language_en.txt");
			assetMap.put("asset_setting_language_ro.txt","/asset_setting_language_ro.txt");
			
			return assetMap;
		}
	}

    /**
     * Gets a singleton of {@link ConfigurationsManager}
     *
     * @param context
     * @return
     */
	public static ConfigurationsManager getInstance(Context context) {
        // Reading the volatile field once into a local avoids a second volatile read on the common
        // path, where the instance already exists.
        ConfigurationsManager localInstance = sInstance;
        if (localInstance == null) {
            // The second check under the class lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (ConfigurationsManager.class) {
                localInstance = sInstance;
                if (localInstance == null) {
                    // The first caller's context is kept for the life of the singleton; contexts
                    // passed in later calls are ignored.
                    sInstance = localInstance = new ConfigurationsManager(context);
                }
            }
        }
        return localInstance;
	}

    /**
     * Instantiates a {@link ConfigurationsManager}
     *
     * @param context
     */
	private ConfigurationsManager(Context context) {
		mBitmapCache = new MemoryLruCacheManager<String, Bitmap>(MAX_CACHE_SIZE);
        mHolder = ServiceHolder.getInstance(context);
		mContext = context;
		// The application object must be a VIAccessOrca; any other type makes this cast throw
		// ClassCastException.
		eventManager = ((VIAccessOrca) context.getApplicationContext())
				.getEventManager();
	}
	
	public boolean isInitialized () {
		// True only after fetchConfigs has set settings, language and theme and fetchAllResources
		// has set the resource map; an empty language or theme string also counts as not
		// initialized.
		return mSettings != null && mResources != null && !TextUtils.isEmpty(mLanguage) && !TextUtils.isEmpty(mTheme);
	}

	/**
	 * Fetches the back-end status; delivers "" when active, the maintenance
	 * message when in maintenance, and null otherwise
	 */
	public void fetchStatus(final Callback<String> onResponse) {
		// A missing callback fails fast here, before any request starts.
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}

		final StatusService service = mHolder.getStatusService();
		// One error wrapper serves both the status and the message request, so either failure
		// answers null and logs the error text.
		final NullResponseCallback<String> nullCallback = new NullResponseCallback<String>(
				onResponse, mHolder.getLogService());
		service.getStatus(new Callback<String>() {
			@Override
			public void execute(String status) {
				// Matching ignores case, so "Maintenance" and "ACTIVE" both match; any other
				// value, null included, yields null.
				if ("maintenance".equalsIgnoreCase(status)) {
					// Maintenance needs a second request for its text, so the answer arrives only
					// after fetchMessage completes.
					fetchMessage(service,onResponse,nullCallback);
				}else if( "active".equalsIgnoreCase(status) ){
					onResponse.execute("");
				}else{
					onResponse.execute(null);
				}
			}
		}, nullCallback);
	}
	
	private void fetchMessage(StatusService service, final Callback<String> onResponse, Callback<AbstractTVEError> nullCallback) {
		service.getMessage(new Callback<String>() {
			@Override
			public void execute(String message) {
				// An empty message becomes null, so the caller gets the same answer as for an
				// unknown status.
				if (TextUtils.isEmpty(message)) {
					onResponse.execute(null);
				}else{
					onResponse.execute(message);
				}
			}
		}, nullCallback);
		
	}

	/**
	 * Runs configuration first, then resources; onResponse gets false when the configuration
	 * request fails or yields null, and otherwise whatever the resource stage reports.
	 */
	public void initializeConfigurations(final Callback<Boolean> onResponse) {
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}
		Log.d("Dev", "Fetching configs");
		fetchConfigs(new Callback<Map<String, String>>() {
			@Override
			public void execute(Map<String, String> configurations) {
				// Only a non-null configuration moves on to the resource download stage.
				if (configurations == null) {
					Log.d("Dev", "Fetch configs success");
					onResponse.execute(false);
				} else {
					Log.d("Dev", "Fetch configs null, call fetchAllResources()");
					fetchAllResources(onResponse);
				}
			}
		}, new Callback<AbstractTVEError>() {
			@Override
			public void execute(AbstractTVEError obj) {
				Log.d("Dev", "Fetch configs fail");
				onResponse.execute(false);
			}
		});
	}

	/**
	 * Returns the color for a color resource, overridden by the theme pack if present
	 * 
	 * @param resId
	 *            color resource identifier
	 */
	public int getColor(int resId) {
		// The colour is resolved first so that its value, not the resource id, becomes the theme
		// key: e.g. 0xFF336699 becomes "ff336699" through toHexString.
		int res = mContext.getResources().getColor(resId);
		String id = Integer.toHexString(res);

		if (mThemePack != null && (mThemePack.containsKey(id))) {
			String colorString = mThemePack.get(id);
			try {
				// Theme values are stored without '#', so it is prefixed here; e.g. "ff0000"
				// parses to opaque red.
				return Color.parseColor("#" + colorString);
			} catch (IllegalArgumentException e) {
                // A theme value that cannot be parsed is logged, and the bundled colour is
                // returned instead.
                mHolder.getLogService().error("[Android] Unable to parse color value" +
                        " in theme-" + mTheme + ": " + colorString);
			}
		}

		return res;
	}

	public void fetchImageBitmap(String resourceKey, Callback<Bitmap> onResponse) {
		// Unthemed and unscaled, and decoded on the thread that delivers the download result.
		fetchImageBitmap(resourceKey, onResponse, false, 0, 0, false);
	}

	public void fetchImageBitmap(String resourceKey,
			Callback<Bitmap> onResponse, int width, int height) {
		// Scaling applies only when both width and height are positive; see processImage.
		fetchImageBitmap(resourceKey, onResponse, false, width, height, false);
	}

	public void fetchBackgroundDrawable(final Resources res,final Callback<Drawable> onResponse) {
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}
		
		// Once built, the drawable is reused, so a later call with another Resources object still
		// gets the first drawable.
		if(mBackgroundDrawable!=null){
			onResponse.execute(mBackgroundDrawable);
		}else{
			DisplayMetrics metrics = res.getDisplayMetrics();
			int size_width =metrics.widthPixels;
			int size_height =metrics.heightPixels;
			DeviceIdentifier.isTabletType();
			
			// Requests half the screen size in each dimension, e.g. 1080x1920 is decoded toward
			// 540x960, and decodes off the main thread.
			fetchImageBitmap(ResourceKey.IMG_BACKGROUND,new Callback<Bitmap>(){

				@Override
				public void execute(Bitmap bitmap) {
					if(bitmap==null){
						    // Fall back to the bundled background drawable
						    try{
								// When no remote background exists, the bundled drawable with the
								// same name is decoded; if it cannot be found or decoded, the
								// answer is null.
								bitmap = BitmapFactory.decodeResource(mContext.getResources(), mContext.getResources().getIdentifier(ConfigurationsManager.ResourceKey.IMG_BACKGROUND, "drawable", mContext.getPackageName()));
						        if(bitmap != null) {
						            mBackgroundDrawable = new BitmapDrawable(res, bitmap);
						            onResponse.execute(mBackgroundDrawable);
								} else {
									onResponse.execute(null);
								}
						    }catch(IllegalArgumentException ile){
						    	onResponse.execute(null);
						    }
					}else{
						mBackgroundDrawable = new BitmapDrawable(res, bitmap);
						onResponse.execute(mBackgroundDrawable);
					}
					
					
				}
				
			},false,size_width/2,size_height/2,true);
			
			
		}
		
		
	}

	private void fetchImageBitmap(String resourceKey,
			final Callback<Bitmap> onResponse, boolean applyTheme, int width,
			int height, boolean fireAndForget) {
		// An empty key and a missing callback are caller errors and throw, unlike a key with no
		// resource, which answers null.
		if (TextUtils.isEmpty(resourceKey)) {
			throw new IllegalArgumentException(ERROR_BAD_KEY);
		}
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}
		// Before resources are fetched there is no path to resolve, so the answer is null rather
		// than an error.
		if (mResources == null) {
			onResponse.execute(null);
			return;
		}

		StringBuilder key = new StringBuilder(resourceKey);
		// Themed lookups append the theme, e.g. asset_img_bg with theme blue looks up
		// asset_img_bg_blue.
		if (applyTheme) {
			key.append("_").append(mTheme);
		}
		// Translates the logical key to the remote resource path, which also serves as the cache
		// key.
		final String resourceKey_final = mResources.get(key.toString());

		if (TextUtils.isEmpty(resourceKey_final)) {
			onResponse.execute(null);
			return;
		}
		
		// If there is already bitmap data in cache
		if (mBitmapCache.contains(resourceKey_final) && mBitmapCache.get(resourceKey_final)!=null) {
			// Then there is no need to download
			onResponse.execute(mBitmapCache.get(resourceKey_final));
			return;
		}

		// Download errors answer null without logging, since no log service is passed.
		final NullResponseCallback<Bitmap> nullCallback = new NullResponseCallback<Bitmap>(onResponse);

		mHolder.getResourceService().getResource(resourceKey_final,
				new Callback<byte[]>() {
					@Override
					public void execute(final byte[] response) {
						// If data returned by request is null
						if (response == null) {
							// Then bitmap is not available
							onResponse.execute(null);
							return;
						}

						// Decoding in the background returns its result through onPostExecute on
						// the main thread.
						if (fireAndForget) {
							processImageOffThread(response, width, height, resourceKey_final, onResponse);
							return;
						}
						
						// Otherwise decoding runs at once on whatever thread delivers the resource
						// bytes.
						Bitmap decodedImage = processImage(response, width,
									height, resourceKey_final);
						onResponse.execute(decodedImage);
					}

				}, nullCallback);
	}

	private void processImageOffThread(final byte[] response, final int width, final int height, 
			final String resourceKey, final Callback<Bitmap> onResponse) {
		// AsyncTask runs doInBackground on a worker thread and onPostExecute on the main thread.
		new AsyncTask<Void, Void, Bitmap>(){
			@Override
			protected Bitmap doInBackground(Void... params) {
				return processImage(response, width, height, resourceKey);
			}
			
			@Override
			protected void onPostExecute(Bitmap bitmap) {
				onResponse.execute(bitmap);
			}
		}.execute();
	}

	private Bitmap processImage(byte[] response, int width, int height, String resourceKey) {
		Bitmap decodedImage;
		// Both bounds must be positive to scale; a zero in either one decodes the image at full
		// size.
		if (width > 0 && height > 0) {
			decodedImage = BitmapUtils.decodeAndScaleImage(response,
					width, height);
		} else {
			// decodeByteArray returns null for bytes it cannot decode.
			decodedImage = BitmapFactory.decodeByteArray(response, 0,
					response.length);
		}
		// The result is stored under the resource path with the current time, whether or not
		// decoding succeeded.
		mBitmapCache.put(resourceKey, decodedImage, System.currentTimeMillis());
		return decodedImage;
	}
	
	
	public String getTranslation(int resId) {
		// The string resource's value serves as the translation key, not as the text shown.
		String resourceKey = mContext.getString(resId);
		return getTranslation(resourceKey);
	}

	public String getTranslation(String resourceKey) {
		if (TextUtils.isEmpty(resourceKey)) {
			throw new IllegalArgumentException(ERROR_BAD_KEY);
		}

		// Defaults to the key itself, so an untranslated key still shows some text.
		String ret = resourceKey;
		if(mLanguagePack!=null && mLanguagePack.containsKey(resourceKey)){
			ret = mLanguagePack.get(resourceKey);
		}
		// Rewrites %@ placeholders to %s for String.format, e.g. "Hello %@" becomes "Hello %s".
		ret = ret.replaceAll("%@", "%s");
		return ret;
	}

	public void fetchAppInfo(final Callback<AppInfo> onResponse) {
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}

		// Runs a full fetchConfigs, so every setting field is refreshed as a side effect.
		fetchConfigs(new Callback<Map<String, String>>() {
			@Override
			public void execute(Map<String, String> configuration) {
				String latestVersion = configuration
						.get(KEY_CONFIG_LATEST_VERSION);
				String freeText = configuration.get(KEY_CONFIG_FREETEXT);
				String contactEmail = configuration
						.get(KEY_CONFIG_CONTACT_EMAIL);
				String contactPhone = configuration
						.get(KEY_CONFIG_CONTACT_PHONE);
				// A missing key leaves the matching AppInfo value null.
				onResponse.execute(new AppInfo(latestVersion, freeText,
						contactEmail, contactPhone));
			}
		}, new NullResponseCallback<AppInfo>(onResponse));
	}


	
	public void canUseAccedoConnect(final Callback<Boolean> onResponse) {
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}

		fetchConfigs(new Callback<Map<String, String>>() {
			@Override
			public void execute(Map<String, String> configuration) {
				// Reads cfg_feature_connect; a missing or empty value yields null, and
				// parseBoolean gives true only for "true" in any case, so "yes" yields false.
				String ret = configuration.get(KEY_CONFIG_CONNECT);
				if (TextUtils.isEmpty(ret)) {
					onResponse.execute(null);
				}else {
					onResponse.execute(Boolean.parseBoolean(ret));
				}
			}
		}, new NullResponseCallback<Boolean>(onResponse));
	}

	/**
	 * This getter and the ones below return fields set by fetchConfigs and give null before it
	 * first succeeds.
	 */
	public String getBaseUrl() {
		return mBackendUrl;
	}

	public String getBackendSchema() {
		return mBackendSchema;
	}
	
	public String getRegistrationUrl() {
		return mRegistrationUrl;
	}
	
	public String getVcasString(){
		return mVcasString;
	}
	
	public String getMovieRootCategory(){
		return mMovieRootCategory;
	}

	public String getSeriesRootCategory(){
		return mSeriesRootCategory;
	}
	
	public String getHomeRootCategory(){
		return mHomeRootCategory;
	}
	
	public String getMenuRootCategory(){
		return mMenuRootCategory;
	}

	public String getProvidersRootCategory(){
		return mProvidersRootCategory;
	}
	
	public String getHelpUrl() {
		return mHelpUrl;
	}

	public String getEpgPromoHelpUrl() {
		return mEpgPromoHelpUrl;
	}
	
	public String getContactUrl() {
		return mContactUrl;
	}
	
	public String getPrivacyPolicyUrl() {
		return mPrivacyPolicyUrl;
	}
	
	public String getShareMovieUrl() {
		return mShareMovieUrl;
	}
	
	public String getShareEpisodeUrl() {
		return mShareEpisodeUrl;
	}
	
	public String getShareSeasonUrl() {
		return mShareSeasonUrl;
	}
	
	public String getShareChannelUrl() {
		return mShareChannelUrl;
	}

	public String getSupportEmail() {
		return mSupportEmail;
	}

	public String getSupportPhone() {
		return mSupportPhone;
	}
	
	public String getOrderByAttribute() {
		return mOrderByAttribute;
	}	


	private void fetchConfigs(final Callback<Map<String, String>> onResponse,
			final Callback<AbstractTVEError> errorCallback) {
		
		mHolder.getConfigurationService().getAllConfig(new Callback<Map<String, Object>>() {

			@Override
			public void execute(Map<String, Object> map) {
				// Replaces the settings as a whole; keys with values that are not strings are
				// dropped.
				mSettings = recastMap(map);

				// The language comes from local preferences, not from the server configuration.
				mLanguage = new ApplicationPreferences().getLocale().getLanguage();
				mBackendUrl = mSettings.get(KEY_CONFIG_BACKEND_URL);
				mBackendSchema = mSettings.get(KEY_CONFIG_BACKEND_SCHEMA);
				mContactUrl = mSettings.get(KEY_CONFIG_CONTACT_URL);
				mHelpUrl = mSettings.get(KEY_CONFIG_HELP_URL);
				mEpgPromoHelpUrl = mSettings.get(KEY_CONFIG_EPG_PROMO_HELP_URL);
				mPrivacyPolicyUrl = mSettings.get(KEY_CONFIG_PRIVACY_POLICY_URL);
				mShareMovieUrl = mSettings.get(KEY_CONFIG_SHARE_MOVIE);
				mShareEpisodeUrl = mSettings.get(KEY_CONFIG_SHARE_EPISODE);
				mShareSeasonUrl = mSettings.get(KEY_CONFIG_SHARE_SEASON);
				mShareChannelUrl = mSettings.get(KEY_CONFIG_SHARE_CHANNEL);
				mSupportEmail = mSettings.get(KEY_CONFIG_SUPPORT_EMAIL);
				mSupportPhone = mSettings.get(KEY_CONFIG_SUPPORT_PHONE);
				mRegistrationUrl = mSettings.get(KEY_CONFIG_REGISTRATION_URL);
				mTheme = mSettings.get(KEY_CONFIG_COLOR);
				mMovieRootCategory = mSettings.get(KEY_CONFIG_MOVIES_ROOT_CATEGORY);
				mSeriesRootCategory = mSettings.get(KEY_CONFIG_SERIES_ROOT_CATEGORY);
				mMenuRootCategory = mSettings.get(KEY_CONFIG_MENU_ROOT_CATEGORY);
				mProvidersRootCategory = mSettings.get(KEY_CONFIG_PROVIDERS_ROOT_CATEGORY);
				String vcasIp =mSettings.get(KEY_CONFIG_VCAS_HOST_ADDRESS);
				String vcasPort  =mSettings.get(KEY_CONFIG_VCAS_HOST_PORT);
				// E.g. host h and port 80 give "h:80"; a missing value shows up as "null" in its
				// place.
				mVcasString  = String.format("%s:%s", vcasIp,vcasPort) ;
				// Joins URL, schema and "/images/CMS2/Mobile" with no separator added, so any
				// slashes must already be in the configured URL and schema.
				mHolder.getDefaultAppGridService().setCmsEndpoint(getBaseUrl() + getBackendSchema() + "/images/CMS2/Mobile");
				mOrderByAttribute = mSettings.get(KEY_CONFIG_ORDER_BY);
				
				// The callback receives the same map instance that mSettings now holds.
				onResponse.execute(mSettings);
			}
			
		}, errorCallback);
	}
	
	
	private void fetchAllResources(final Callback<Boolean> onResponse) {
		if (onResponse == null) {
			throw new IllegalArgumentException(ERROR_BAD_CALLBACK);
		}

		Log.d("Dev", "Fetching all resources");
		final ResourceService service = mHolder.getResourceService();

		final NullResponseCallback<Boolean> nullCallback = new NullResponseCallback<Boolean>(onResponse);

		service.getAllResources(new Callback<Map<String, Object>>() {
			@Override
			public void execute(Map<String, Object> map) {
				Log.d("Dev", "Gotz the list of resources to download. Length: " + map.values().size());
				// Must be set before downloadFile, which sizes its counter from this map.
				mResources = recastMap(map);
				downloadFile(service, onResponse);
			}
		}, nullCallback);
	}
	
	private void downloadFile(final ResourceService service, final Callback<Boolean> onResponse){
		// The expected count starts at the number of resource entries; an empty map makes the
		// DownloadCallback constructor throw IllegalArgumentException.
		final DownloadCallback downloadCallback = new DownloadCallback(mResources.size(), onResponse, eventManager);
		for (  Map.Entry<String,String> entry : mResources.entrySet()) {
			String entryKey = entry.getKey();
			// A key containing "img" anywhere counts as an image.
			if (entryKey.contains("img")){
				Log.d("Dev", "Downloading img: " + entry.getKey());
				downloadImage(service, entry.getValue(), downloadCallback);
			}else if((KEY_ASSET_LANGUAGE+mLanguage+(Constants.fromAppgrid ? "" : ".txt")).equalsIgnoreCase(entryKey)){
				Log.d("Dev", "Downloading language: " + entry.getKey());
				downloadLanguagePack(service, entry.getValue(), downloadCallback);
			}else if((KEY_ASSET_COLOR+mTheme).equalsIgnoreCase(entryKey)){
				Log.d("Dev", "Downloading color: " + entry.getKey());
				downloadThemePack(service, entry.getValue(), downloadCallback);
			}else{
				Log.d("Dev", "Downloading nothing, reducing entries.");
				// A skipped entry lowers the expected total, so e.g. 10 entries with 7 skipped
				// finish after 3 ticks.
				downloadCallback.reduceEntries();
			}
			
		}
		
	}

    private void downloadImage(ResourceService service, String resourceKey, final DownloadCallback callback) {
        // Bytes from a success go straight to DownloadCallback.execute; an error is passed on as
        // null bytes.
        service.getResource(resourceKey, callback, new Callback<AbstractTVEError>() {
            @Override
            public void execute(AbstractTVEError obj) {
                callback.execute(null);
            }
        });
	}

    private void downloadLanguagePack(final ResourceService service, final String resourceKey, final DownloadCallback callback) {
        downloadJsonData(service, resourceKey, new Callback<Map<String, String>>() {
            @Override
            public void execute(Map<String, String> obj) {
                // A loaded pack ticks directly and skips the byte checks in execute; a null pack
                // goes through execute(null).
                if (obj != null) {
                    mLanguagePack = obj;
                    callback.tick();
                } else {
                    callback.execute(null);
                }
            }
        });
	}

    private void downloadThemePack(final ResourceService service, final String resourceKey, final DownloadCallback callback) {
        downloadJsonData(service, resourceKey, new Callback<Map<String, String>>() {
			@Override
			public void execute(Map<String, String> obj) {
				if (obj != null) {
					mThemePack = obj;
					callback.tick();
				} else {
					callback.execute(null);
				}
			}
		});
	}

    /**
     * Downloads JSON data from the resource service, falling back to the local asset
     *
     * @param service
     * @param resourceKey
     * @param onResponse
     */
    private void downloadJsonData(final ResourceService service, final String resourceKey, final Callback<Map<String, String>> onResponse) {

		service.getResource(resourceKey, new Callback<byte[]>() {

			@Override
			public void execute(byte[] response) {
				if (response == null) {
					// Null remote bytes, a JSON parse error and a request error all fall back to
					// the bundled asset.
					loadJsonFromAsset(resourceKey,onResponse);
				}else{
					// The remote bytes are read as UTF-8 text before they are parsed as a JSON
					// object.
					String json = new String(response, Charset.forName("UTF-8"));
					try {
						Log.d("ConfigurationManager", "Load Key from remote " + resourceKey);
						Map<String, Object> jsonMap = JSONUtils.toMap(new JSONObject(json));
						Log.d("ConfigurationManager", "Load Key from success " + resourceKey);
						onResponse.execute(recastMap(jsonMap));
					} catch (JSONException e) {
						loadJsonFromAsset(resourceKey,onResponse);
					}
				}
			}
		}, new Callback<AbstractTVEError>() {

			@Override
			public void execute(AbstractTVEError obj) {
				loadJsonFromAsset(resourceKey,onResponse);
			}
		});
	}

    /**
     * Load JSON values from a local "asset" resource
     *
     * @param resourceKey
     * @param onResponse
     */
    private void loadJsonFromAsset(String resourceKey, Callback<Map<String, String>> onResponse) {
		try {
			String assetName;
			// Slashes are removed to form a flat asset name, e.g. "/asset_setting_language_en.txt"
			// becomes "asset_setting_language_en.txt"; every slash is removed, not only the first.
			if(resourceKey.contains("/")){
				assetName = resourceKey.replace("/", "");	
			}else{
				assetName = resourceKey;
			}
			Log.d("ConfigurationManager", "Exception Load Key from remote " + assetName);
			Log.d("ConfigurationManager", "Load Key from local " + assetName);
			Map<String, Object> jsonMap = JSONUtils.toMap(new JSONObject(JSONUtils.loadJSONFromAsset(assetName, mContext)));
			Log.d("ConfigurationManager", "Exception Load Key from locate success " + assetName);
			onResponse.execute(recastMap(jsonMap));
		} catch (Exception e) {
			Log.d("ConfigurationManager", "Exception Load Key from locate failure " + resourceKey);
			onResponse.execute(null);
		}
	}

    /**
     * Error callback that answers the wrapped callback with null and logs the error message
     */
    private static final class NullResponseCallback<T> implements Callback<AbstractTVEError> {

		private final Callback<T> mCallback;
		/**
		 * Optional; when null, the error is only answered and not logged.
		 */
		private final LogService mLogService;

        /**
         * Instantiates a {@link NullResponseCallback} object
         *
         * @param callback
         */
		public NullResponseCallback(Callback<T> callback) {
			this(callback, null);
		}

        /**
         * Instantiates a {@link NullResponseCallback} object
         *
         * @param callback
         * @param logService
         */
		public NullResponseCallback(Callback<T> callback, LogService logService) {
			mCallback = callback;
			mLogService = logService;
		}

		@Override
		public void execute(AbstractTVEError obj) {
			Log.d("Dev", "Generic nullpointer response. Don't know where it came from. This is pretty lame and pointless.");  
			// The wrapped callback runs before logging, so an exception thrown by it prevents the
			// log.
			mCallback.execute(null);
			// Logs only when a log service was given and the error carries a non-empty message.
			if (mLogService != null && obj != null &&!StringUtils.isEmpty(obj.getMessage())) {
				mLogService.error(obj.getMessage());
			}
		}	
	}


    /**
     * Track the progress of the file that is being downloaded
     */
    private final static class DownloadCallback implements Callback<byte[]> {

		private final Callback<Boolean> mCallback;
		/**
		 * Expected number of completions; reduceEntries lowers it for entries that are skipped.
		 */
		private int mSize;
		/**
		 * Completions so far, counted by tick.
		 */
		private int mCount;
		private EventManager eventManager;

        /**
         * Instantiates a {@link DownloadCallback} object
         *
         * @param size
         * @param callback
         * @param eventManager
         */
		public DownloadCallback(int size, Callback<Boolean> callback, EventManager eventManager) {
			this.eventManager = eventManager;
			// With zero entries no tick could ever match the total, so such a callback is rejected
			// up front.
			if (size <= 0) {
				throw new IllegalArgumentException("Size must be greater than 0");
			}
			mSize = size;
			mCallback = callback;
		}

		@Override
		public void execute(byte[] bytes) {
			Log.d("Dev", "Callback at least called?");
			// Non-empty bytes count as one completion.
			if (bytes != null && bytes.length > 0) {
				Log.d("Dev",String.format("Ticking download (%d size %d count)",mSize,mCount));
				tick();
			} else {
				Log.d("Dev",String.format("Return false? To whom? What? Where? (%d size %d count)",mSize,mCount));
				// Empty or failed downloads still count when the Constants flag is false; when it
				// is true they answer false at once while the remaining downloads keep ticking.
				if(!Constants.fromAppgrid){
					tick();
				}else{
					mCallback.execute(false);
				}
			}
		}
		
		public void reduceEntries() {
			mSize--;
			Log.d(TAG,"Size decreased: "+mCount+" / "+mSize);
			// Checked here as well because the last outstanding entry may be a skipped one, e.g. 3
			// ticks done and the size dropping from 4 to 3 completes.
			if (mCount == mSize) {
				Log.d(TAG,"Executing callback...");
				mCallback.execute(true);
			}
		}

		public void tick() {
			mCount++;
			Log.d(TAG,"Count incremented: "+mCount+" / "+mSize);
			// Reports progress for every completion, e.g. InitializationEvent(2, 5) after the
			// second of five.
			this.eventManager.fire(new InitializationEvent(mCount,mSize));
			// Equality, not >=, so true is sent when the count first reaches the total.
			if (mCount == mSize) {
				Log.d(TAG,"Executing callback...");
				mCallback.execute(true);
			}
		}

	}


    /**
     * Recasts a Map of objects to a Map of strings, keeping only string values
     * @param original
     * @return
     */
    private Map<String,String> recastMap(Map<String,Object> original){
        // Values that are not strings are dropped rather than converted, e.g. {"a":"x","b":1}
        // keeps only a.
        Map<String, String> map = new HashMap<String, String>(original.size());
        for(Map.Entry<String, Object> entry: original.entrySet()) {
            Object value = entry.getValue();
            if(value instanceof String) {
                map.put(entry.getKey(), (String) value);
            }
        }
        return map;
    }

    /**
     * Event fired while the app is still being initialized
     */
    public static class InitializationEvent{
		/**
		 * Number of completions when the event was fired.
		 */
		private int current;
		/**
		 * Expected total at that moment, which can still shrink as entries are skipped.
		 */
		private int count;
		
		public InitializationEvent(int current,int count){
			this.current = current;
			this.count = count;
		}

		public int getCurrent() {
			return current;
		}

		public int getCount() {
			return count;
		}
		
	}
}
