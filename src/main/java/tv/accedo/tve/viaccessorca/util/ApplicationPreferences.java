package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.inject.Inject;

import java.util.Locale;

import tv.accedo.tve.viaccessorca.VIAccessOrca;

/**
 * Values the user or the launcher chose that outlive the process: the content language, the
 * device name, the backend entry and the mock household id.
 * <p/>
 * Every instance reads and writes the same {@code SharedPreferences} file through the application
 * context, so instances may be created freely with {@code new} or injected.
 */
public class ApplicationPreferences {

    private static final String PREFERENCES_NAME = "ApplicationPreferences";

    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_DEVICE_NAME = "deviceName";
    private static final String KEY_BACKEND_INDEX = "backendIndex";
    private static final String KEY_MOCK_HOUSEHOLD_ID = "mockHouseholdId";

    /**
     * Language used until the user picks one in the settings.
     */
    private static final String DEFAULT_LANGUAGE = "ro";

    @Inject
    public ApplicationPreferences() {
    }

    /**
     * The file is looked up on every access, so an instance made before the application was
     * created still works once it is.
     */
    private SharedPreferences getPreferences() {
        return VIAccessOrca.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the locale of the chosen content language; only its language part is stored
     */
    public Locale getLocale() {
        return new Locale(getPreferences().getString(KEY_LANGUAGE, DEFAULT_LANGUAGE));
    }

    /**
     * Stores the language of the given locale. It takes effect for requests and texts built after
     * the call; {@link LanguageOnClickListener} restarts the application for that reason.
     *
     * @param locale the new content locale
     */
    public void setLocale(Locale locale) {
        getPreferences().edit().putString(KEY_LANGUAGE, locale.getLanguage()).apply();
    }

    /**
     * @return the stored device name, or manufacturer and model when none was stored
     */
    public String getDeviceName() {
        return getPreferences().getString(KEY_DEVICE_NAME, Build.MANUFACTURER + " " + Build.MODEL);
    }

    public void setDeviceName(String deviceName) {
        getPreferences().edit().putString(KEY_DEVICE_NAME, deviceName).apply();
    }

    /**
     * @return the index into {@code ServiceHolder.BACKENDS}; 0 when none was chosen
     */
    public int getBackendIndex() {
        return getPreferences().getInt(KEY_BACKEND_INDEX, 0);
    }

    public void setBackendIndex(int backendIndex) {
        getPreferences().edit().putInt(KEY_BACKEND_INDEX, backendIndex).apply();
    }

    /**
     * The household id used instead of the SSO profile when the backend has SSO disabled.
     *
     * @return the stored id, or {@code null} when none was entered
     */
    public String getMockHouseholdId() {
        return getPreferences().getString(KEY_MOCK_HOUSEHOLD_ID, null);
    }

    public void setMockHouseholdId(String mockHouseholdId) {
        getPreferences().edit().putString(KEY_MOCK_HOUSEHOLD_ID, mockHouseholdId).apply();
    }
}
