package tv.accedo.tve.viaccessorca.service.signin.sso;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;

/**
 * Second sign-on step: reads the signed-in user's profile with the access token; its ottid is the
 * household the middleware knows. Blocking, so it must run off the main thread.
 */
public class SSOphase2authorization {

    private static final String TAG = "SSOphase2authorization";
    private static final String SSO_URL = "https://sso.example/";

    public SSOphase2authorization() {
    }

    /**
     * @return the profile, or null when the token is refused or the server cannot be reached
     */
    public SSOProfile execute(Context context, String accessToken) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(Constants.server(SSO_URL) + "sso/userinfo").openConnection();
            connection.setRequestProperty("Authorization", "Bearer " + accessToken);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "Profile refused: " + connection.getResponseCode());
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                SSOProfile profile = new Gson().fromJson(IOUtils.toString(in, StandardCharsets.UTF_8), SSOProfile.class);
                return profile != null && !TextUtils.isEmpty(profile.getOttid()) ? profile : null;
            }
        } catch (IOException | JsonParseException e) {
            Log.e(TAG, "Profile request failed", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
