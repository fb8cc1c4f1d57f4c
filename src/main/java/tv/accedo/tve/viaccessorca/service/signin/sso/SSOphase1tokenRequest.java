/*
 * Posts a password-grant form with the user name and password to the sign-on server's token path,
 * and turns the JSON reply into an SSOphase3Response through Gson. Every failure returns null and
 * is logged: a status other than 200, a reply that parses to null or has no access token, an I/O
 * error, or malformed JSON. The caller only has to test for null before using the token. Each call
 * opens its own connection and disconnects it.
 */
package tv.accedo.tve.viaccessorca.service.signin.sso;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import tv.accedo.tve.viaccessorca.Constants;

/**
 * First sign-on step: exchanges the user name and password for an access token at the sign-on
 * server. Blocking, so it must run off the main thread.
 */
public class SSOphase1tokenRequest {

    private static final String TAG = "SSOphase1tokenRequest";
    private static final String SSO_URL = "https://sso.example/";

    public SSOphase1tokenRequest() {
    }

    /**
     * @return the token reply, or null when the credentials are refused or the server cannot be reached
     */
    public SSOphase3Response execute(String username, String password) {
        HttpURLConnection connection = null;
        try {
            // Both values are URL-encoded so that '&', '=' or spaces in a password stay inside
            // their own field.
            byte[] form = ("grant_type=password&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(Constants.server(SSO_URL) + "sso/token").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form);
            }
            // Checked before reading because getInputStream throws IOException for error statuses;
            // a 401, for example, is logged here and yields null instead of reaching the catch.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Token refused: " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                SSOphase3Response response = new Gson().fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), SSOphase3Response.class);
                // An empty body makes Gson return null, and a reply without access_token leaves
                // the field null; both are treated as a refusal.
                return response != null && !TextUtils.isEmpty(response.getAccessToken()) ? response : null;
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Token request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The token reply of the sign-on server.
     */
    public static class SSOphase3Response {

        /**
         * Maps the JSON key access_token onto the camel-case field.
         */
        @SerializedName("access_token")
        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }
    }
}
