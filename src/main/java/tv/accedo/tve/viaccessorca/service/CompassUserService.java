/*
 * Signs a household into a Compass backend over HTTP and keeps the session's "compass-identity"
 * cookie in a static cookie store shared by every instance. start picks the path: when a profile
 * id is given as the password, it logs in with it, loads the profile list and returns early if the
 * id matches a listed profile. When no profile id is given, or the profiled login reports an
 * error, loginWithHouseHoldId logs in by household alone, fetches or creates a profile, logs out,
 * then logs back in with the first profile's external id. getProfile and addProfile throw
 * IllegalArgumentException unless an earlier logInCompass has filled the cookie store, and
 * logOutCompass sends no request in that case. isCompassLogged and compassProfiles are set as side
 * effects and read by the later steps.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.model.ResponseWrapper;
import tv.accedo.tve.viaccessorca.service.model.signin.CompassProfile;
import tv.accedo.tve.viaccessorca.service.model.signin.ResponseBase;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResultBuilder;
import tv.accedo.tve.viaccessorca.util.Tools;

public class CompassUserService extends RiGHTvUserService {

    private static final String TAG_COMPASS = "CompassUserService";

    private static final String COMPASS_AUTH = "compass/Login";
    private static final String COMPASS_GETPROFILES = "compass/GetProfileList";
    private static final String COMPASS_ADDPROFILE = "compass/AddProfile";
    private static final String COMPASS_LOGOUT = "compass/Logout";

    /**
     * Static, so every instance in the process reads and clears the same store; logInCompass adds
     * the identity cookie here and resetCompassCookie empties it.
     */
    private static CookieManager msCookieManager = new CookieManager();

    /**
     * Set to true when logInCompass stores an identity cookie and back to false by
     * resetCompassCookie; a login that returns no such cookie leaves it unchanged.
     */
    public boolean isCompassLogged = false;

    /**
     * Filled by getProfile from the server reply, possibly with an empty list; it goes back to
     * null only through logOutCompass with eraseProfile set.
     */
    private List<CompassProfile> compassProfiles = null;

    /**
     * getProfile, addProfile and logOutCompass send this list as their session cookies and treat a
     * null or empty list as not logged in.
     */
    public List<HttpCookie> getCompassCookiesProfile() {
        if (msCookieManager != null && msCookieManager.getCookieStore() != null)
            return msCookieManager.getCookieStore().getCookies();
        else
            return null;
    }

    public List<CompassProfile> getCompassProfiles() {
        return compassProfiles;
    }

    /**
     * Clears the login flag only when the store exists, while the final log line runs in every
     * case.
     */
    private void resetCompassCookie() {
        if (msCookieManager != null && msCookieManager.getCookieStore() != null) {
            msCookieManager.getCookieStore().removeAll();
            this.isCompassLogged = false;

            Log.d(TAG_COMPASS, "Compass is logged : " + this.isCompassLogged);
        }
        Log.d(TAG_COMPASS, "Cookies has been reset");
    }

    private void resetCompassProfiles() {
        if (this.compassProfiles == null) {
            return;
        }

        Log.d(TAG_COMPASS, "Profiles has been reset");

        this.compassProfiles = null;
    }

    /**
     * An empty or null password selects the household-only path; otherwise the password is sent as
     * the profile_id. If no listed profile matches, the method returns whatever result it last
     * received rather than an explicit error.
     */
    protected SignInResult start(Context applicationContext, String username, String password, List<HttpCookie> urlCookies) {
        SignInResult signInResult = new SignInResult<>();

        try {
            if (StringUtils.isEmpty(password)) {
                return loginWithHouseHoldId(applicationContext, username, urlCookies);

            } else {
                signInResult = logInCompass(applicationContext, username, password, urlCookies);

                if (signInResult != null && signInResult.isOnSuccess()) {
                    try {
                        // A missing context, base URL or session cookie here makes start return
                        // null instead of an error result, so callers must handle null from this
                        // path.
                        signInResult = getProfile(applicationContext);

                    } catch (IllegalArgumentException e) {
                        return null;
                    }

                    if (signInResult != null && signInResult.isOnSuccess()
                            && this.compassProfiles != null && !this.compassProfiles.isEmpty()) {

                        for (CompassProfile compassProfile : this.compassProfiles) {
                            // The match against the given profile id ignores case, so "AB12"
                            // matches an external id of "ab12".
                            if (compassProfile != null && !StringUtils.isEmpty(compassProfile.getExternalId())
                                    && compassProfile.getExternalId().equalsIgnoreCase(password)) {
                                return signInResult;
                            }
                        }
                    }

                } else if (signInResult != null && signInResult.isOnError()) {
                    // A profiled login that the server rejects is retried as a household-only
                    // login with the same request cookies.
                    return loginWithHouseHoldId(applicationContext, username, urlCookies);
                }
            }

        } catch (IllegalArgumentException e) {
            // invalid arguments: report an error result
            Log.d(TAG_COMPASS, "Compass login failed: " + e.getMessage());
            // Reached when any helper throws IllegalArgumentException, including one from
            // loginWithHouseHoldId or from HttpCookie.parse on a malformed Set-Cookie header.
            signInResult = new SignInResultBuilder<>().setIsOnError(true).createSignInResult();
        }

        return signInResult;
    }

    /**
     * Flow: plain household login, then getProfile. If profiles exist, it re-logs in with the
     * first profile's external id. If getProfile fails (no reply or an empty list), it creates a
     * profile named after the household id, refetches, and re-logs in the same way. When no
     * success is returned early, the last result obtained is returned.
     */
    private SignInResult loginWithHouseHoldId(Context applicationContext, String username, List<HttpCookie> urlCookies) {
        SignInResult compassSignInResult = logInCompass(applicationContext, username, null, urlCookies);

        if (compassSignInResult.isOnSuccess()) {
            compassSignInResult = getProfile(applicationContext);

            if (compassSignInResult != null && compassSignInResult.isOnSuccess()) {

                // A successful getProfile already implies a non-empty list; the extra checks keep
                // get(0) and its external id usable for the re-login.
                if (this.compassProfiles != null && !this.compassProfiles.isEmpty()
                        && !StringUtils.isEmpty(this.compassProfiles.get(0).getExternalId())) {

                    // eraseProfile is false so compassProfiles survives the logout; with true it
                    // would be null and get(0) on the next line would throw NullPointerException.
                    logOutCompass(applicationContext, false);
                    compassSignInResult = logInCompass(applicationContext, username, this.compassProfiles.get(0).getExternalId(), urlCookies);

                    if (compassSignInResult != null && compassSignInResult.getResponse() != null && compassSignInResult.isOnSuccess())
                        return compassSignInResult;

                } else {
                    // The first profile has no external id, so the session is closed and the
                    // cached list dropped; the getProfile success result is still what gets
                    // returned.
                    logOutCompass(applicationContext, true);
                }

            } else if (compassSignInResult != null && compassSignInResult.isOnError()) {
                // The household id doubles as the new profile's external id and name, so a
                // household "H1" gets a profile with external_id=H1 and name=H1.
                compassSignInResult = addProfile(applicationContext, username);

                if (compassSignInResult != null && compassSignInResult.isOnSuccess()) {
                    compassSignInResult = getProfile(applicationContext);

                    if (compassSignInResult != null && compassSignInResult.isOnSuccess()) {

                        if (this.compassProfiles != null && !this.compassProfiles.isEmpty()
                                && !StringUtils.isEmpty(this.compassProfiles.get(0).getExternalId())) {

                            logOutCompass(applicationContext, false);
                            compassSignInResult = logInCompass(applicationContext, username, this.compassProfiles.get(0).getExternalId(), urlCookies);

                            if (compassSignInResult != null && compassSignInResult.getResponse() != null && compassSignInResult.isOnSuccess())
                                return compassSignInResult;
                        }

                    } else {
                        logOutCompass(applicationContext, true);
                    }

                } else {
                    // Profile creation failed, so the half-open household session is closed and
                    // any cached profiles are cleared.
                    logOutCompass(applicationContext, true);
                }
            }
        }

        return compassSignInResult;
    }

    /**
     * Requires the session cookie from an earlier logInCompass; success is reported only when the
     * reply status equals SUCCESS, ignoring case.
     */
    protected SignInResult addProfile(Context applicationContext, String profileId) {
        Log.d(TAG_COMPASS, "AddProfile");
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(applicationContext);
        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        // Each missing precondition is reported as IllegalArgumentException rather than an error
        // result; start turns it into an error.
        if (StringUtils.isEmpty(configurationsManager.getBaseUrl())
                || getCompassCookiesProfile() == null
                || getCompassCookiesProfile().isEmpty()) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        Response response = Tools.createRestClient(new PathUrl(COMPASS_ADDPROFILE)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("external_id", profileId)
                .addQueryParam("name", profileId)
                .addQueryParam("client", "json"))
                .setCookies(getCompassCookiesProfile())
                .connect();

        ResponseWrapper<ResponseBase> responseWrapper = response.getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        if (responseWrapper == null
                || responseWrapper.getResponse() == null
                || StringUtils.isEmpty(responseWrapper.getResponse().getStatus())
                || !Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(responseWrapper.getResponse().getStatus())) {

            return new SignInResultBuilder<>().setIsOnError(true).createSignInResult();
        }

        return new SignInResultBuilder<>().setIsOnSuccess(true).createSignInResult();
    }

    /**
     * The cookies parameter, not the shared store, is sent with the login request. The password,
     * when present, travels as the profile_id query parameter.
     */
    protected SignInResult logInCompass(Context applicationContext, String username, String password, List<HttpCookie> cookies) {
        Log.d(TAG_COMPASS, "LogIn");
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(applicationContext);
        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        // An empty username or cookie list throws before any network call is made.
        if (StringUtils.isEmpty(configurationsManager.getBaseUrl())
                || cookies == null || cookies.isEmpty()
                || StringUtils.isEmpty(username)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        PathUrl compassLoginUrl = new PathUrl(COMPASS_AUTH)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("household_id", username)
                .addQueryParam("client", "json");

        if (!StringUtils.isEmpty(password))
            compassLoginUrl.addQueryParam("profile_id", password);

        Response response = Tools.createRestClient(compassLoginUrl)
                .setCookies(cookies)
                .connect();

        ResponseWrapper<ResponseBase> responseWrapper = response.getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        if (responseWrapper == null
                || responseWrapper.getResponse() == null
                || StringUtils.isEmpty(responseWrapper.getResponse().getStatus())
                || !Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(responseWrapper.getResponse().getStatus())) {
            // A missing body, missing status or any status other than SUCCESS becomes an error
            // result, and the cookie store is left untouched.
            return new SignInResultBuilder<>().setIsOnError(true).createSignInResult();
        }

        // keep only the compass identity cookie from the login response
        Map<String, List<String>> headerFields = response.getUrlConnection().getHeaderFields();
        List<String> cookieList = headerFields.get("Set-Cookie");
        if (cookieList != null) {
            for (String cookieTemp : cookieList) {
                // HttpCookie.parse can yield several cookies from one header, and it throws
                // IllegalArgumentException on a malformed header, which propagates to the caller.
                for (HttpCookie cookie : HttpCookie.parse(cookieTemp)) {
                    if (cookie != null && !StringUtils.isEmpty(cookie.getName()) && !StringUtils.isEmpty(cookie.getValue())) {
                        if ("compass-identity".equalsIgnoreCase(cookie.getName())) {
                            // A null URI stores the cookie without tying it to a host, so
                            // getCookies on the store returns it for the later calls.
                            msCookieManager.getCookieStore().add(null, cookie);
                            this.isCompassLogged = true;

                            Log.d(TAG_COMPASS, "Compass is logged : " + this.isCompassLogged);
                        }
                    }
                }
            }
        }

        // Returned even when no identity cookie was found; a following getProfile then throws if
        // the store is still empty.
        return new SignInResultBuilder<>().setIsOnSuccess(true).createSignInResult();
    }

    /**
     * Replaces compassProfiles with whatever list the server returns. For example, a reply holding
     * an empty list sets compassProfiles to that empty list and yields an error, which sends
     * loginWithHouseHoldId into its addProfile branch.
     */
    protected SignInResult getProfile(Context applicationContext) {
        Log.d(TAG_COMPASS, "GetProfile");
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(applicationContext);
        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBaseUrl())
                || getCompassCookiesProfile() == null
                || getCompassCookiesProfile().isEmpty()) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        Response response = Tools.createRestClient(new PathUrl(COMPASS_GETPROFILES)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client", "json"))
                .setCookies(getCompassCookiesProfile())
                .connect();

        // The anonymous TypeToken subclass keeps the generic List<CompassProfile> type, so Gson
        // builds CompassProfile objects instead of untyped maps.
        ResponseWrapper<List<CompassProfile>> responseWrapper = response.getGsonParsedText(new TypeToken<ResponseWrapper<List<CompassProfile>>>() {
        });

        if (responseWrapper != null && responseWrapper.getResponse() != null) {

            this.compassProfiles = responseWrapper.getResponse();

            // Success requires at least one profile; size is safe to call here because the reply
            // was checked for null just above.
            return this.compassProfiles.size() > 0
                    ? new SignInResultBuilder<>().setIsOnSuccess(true).createSignInResult()
                    : new SignInResultBuilder<>().setIsOnError(true).createSignInResult();
        } else {

            return new SignInResultBuilder<>().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * A missing context, configuration or base URL throws first; after that, an empty cookie store
     * makes this a no-op, so neither the flag nor the profiles are reset.
     */
    protected void logOutCompass(Context applicationContext, boolean eraseProfile) {
        Log.d(TAG_COMPASS, "LogOut");
        if (applicationContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(applicationContext);
        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBaseUrl())) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        if (getCompassCookiesProfile() == null || getCompassCookiesProfile().isEmpty()) {
            return;
        }

        // The logout reply is not read, so the local cookies are cleared whatever the server
        // answers.
        Tools.createRestClient(new PathUrl(COMPASS_LOGOUT)
                .setBaseUrl(configurationsManager.getBaseUrl())
                .addQueryParam("client", "json"))
                .setCookies(getCompassCookiesProfile())
                .connect();

        resetCompassCookie();

        // With false the cached profiles are kept so the caller can still read an external id
        // after the session ends.
        if (eraseProfile) {
            resetCompassProfiles();
        }
    }
}
