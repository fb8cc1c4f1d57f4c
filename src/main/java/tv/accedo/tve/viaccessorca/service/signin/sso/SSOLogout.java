/*
 * Sends the household's external id as a URL-encoded form in a POST to the sign-on server's logout
 * path, and logs the HTTP status it gets back. An I/O failure is logged and swallowed, so the
 * caller learns nothing of the outcome either way. Each call opens its own connection and
 * disconnects it in the finally block.
 */
package tv.accedo.tve.viaccessorca.service.signin.sso;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import tv.accedo.tve.viaccessorca.Constants;

/**
 * Ends the household's sign-on at the sign-on server. Blocking, so it must run off the main
 * thread; the outcome is only logged.
 */
public class SSOLogout {

    private static final String TAG = "SSOLogout";
    private static final String SSO_URL = "https://sso.example/";

    public SSOLogout() {
    }

    public void execute(Context context, String externalHouseholdId) {
        HttpURLConnection connection = null;
        try {
            // URLEncoder escapes the id so that characters such as '&' or '=' cannot split the
            // form field.
            byte[] form = ("household_id=" + URLEncoder.encode(externalHouseholdId, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(Constants.server(SSO_URL) + "sso/logout").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            Log.d(TAG, "Logout: " + connection.getResponseCode());
        } catch (IOException e) {
            Log.e(TAG, "Logout failed", e);
        } finally {
            // connection is still null when building the URL or opening the connection throws,
            // hence the check.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
