package tv.accedo.tve.viaccessorca;

import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide switches, defaults and the small enums shared by services and screens.
 */
public final class Constants {

    /**
     * True selects AppGrid mode: session, headers, status and remote config come from AppGrid.
     * False, the production setting, reads the config JSON and bundled resources instead and shows
     * the splash spinner rather than the progress bar.
     */
    public static final boolean fromAppgrid = false;

    /**
     * Parental level used while no one is signed in, and stored for a household that has none.
     * Content rated strictly above it counts as adult, so with 18 only the "Adult" level (9998)
     * does. It must be one of the levels offered in settings: 1, 8, 12, 15, 18, 9998.
     */
    public static final Integer defaultParentalLevel = 18;

    /**
     * Sign-in shortcuts: a user name found here is replaced by the (user name, password) pair it
     * maps to. Empty in this build.
     */
    public static final Map<String, Pair<String, String>> debugAccounts = new HashMap<String, Pair<String, String>>();

    /**
     * The setting that points every server the app calls at one other host, as "http://host:port/".
     * Unset, each URL stays the default the code gives.
     */
    public static final String SERVER_URL_SETTING = "server.url";

    private Constants() {
    }

    /**
     * Returns the default URL with its scheme and host replaced by the {@link #SERVER_URL_SETTING}
     * setting, when one is set.
     */
    public static String server(String defaultUrl) {
        String base = System.getProperty(SERVER_URL_SETTING);
        if (base == null || base.isEmpty()) {
            return defaultUrl;
        }
        return base + defaultUrl.substring(defaultUrl.indexOf('/', defaultUrl.indexOf("://") + 3) + 1);
    }

    /**
     * Values of the "status" field of the middleware replies, compared ignoring case through
     * toString().
     */
    public enum ResponseStatus {
        SUCCESS,
        FAILURE
    }

    /**
     * Household types, compared ignoring case with the "Allowed_HH_Type" extra field of a service.
     */
    public enum AccountType {
        ANONYMOUS,
        PREPAID,
        POSTPAID
    }

    /**
     * Kind of content an image or a share is made for.
     */
    public enum assetType {
        MOVIE,
        TV_SHOW,
        TV_EPISODE,
        LIVE,
        PROGRAM,
        RECORDING,
        HOME,
        BACKGROUND
    }

    /**
     * How a channel stream is requested: live, catch-up of a past program, or a network recording.
     */
    public enum LivePlaybackType {
        LIVE,
        CATCHUP,
        NPVR
    }

    /**
     * The middleware a piece of content came from.
     */
    public enum Backend {
        RIGHTV,
        COMPASS
    }
}
