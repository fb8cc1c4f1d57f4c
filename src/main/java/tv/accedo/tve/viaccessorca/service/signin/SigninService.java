/*
 * Runs the user's sign-in life cycle on top of CompassUserService. signIn picks the configured
 * backend, gets a profile through two single sign-on steps or a mock household id, signs in to
 * RiGHTV and then Compass, and stores the credentials under three keys in the PrefsSignin
 * preferences. isSignedIn, silentSignIn and signOut read or clear those same keys. The profile
 * kept in userProfile is reused by checkCCTerminal, setParentalRatingLevel and signOut, so signIn
 * has to run first. The service and subscription lookups filter the inherited service lists by
 * model, external id or extra fields.
 */
package tv.accedo.tve.viaccessorca.service.signin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.CompassUserService;
import tv.accedo.tve.viaccessorca.service.model.Backend;
import tv.accedo.tve.viaccessorca.service.model.PackageChannel;
import tv.accedo.tve.viaccessorca.service.model.SecurityGroup;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResultBuilder;
import tv.accedo.tve.viaccessorca.service.signin.sso.SSOLogout;
import tv.accedo.tve.viaccessorca.service.signin.sso.SSOphase1tokenRequest;
import tv.accedo.tve.viaccessorca.service.signin.sso.SSOphase2authorization;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;

/**
 * This is a singleton class to handle sign in like sign in ,sign out, sso sign in operation.
 *
 */
@Singleton
public class SigninService extends CompassUserService {

    private static final String TAG_SIGNIN = "SigninService";
    /**
     * Volatile, so a thread that reads a non-null instance outside the lock sees a fully built
     * object.
     */
    private static volatile SigninService instance = null;
    private static final Object lock = new Object();
    /**
     * Set by each signIn call to the single sign-on result or to a profile that holds only the
     * mock household id; it is null until then.
     */
    private SSOProfile userProfile;


    protected SigninService() {
        super();
        this.userProfile = null;
    }

    public static SigninService getInstance() {
        // Double-checked locking: the first read skips the lock once the instance exists, and the
        // second read inside the lock stops two threads that both saw null from each creating one.
        SigninService singleton = instance;
        if (singleton == null) {
            synchronized (lock) {
                singleton = instance;
                if (singleton == null) {
                    instance = singleton = new SigninService();
                }
            }
        }
        return singleton;
    }

    public boolean GetAddDeviceId() {
        return isAddDeviceId();
    }

    /**
     * @return the sso user profile
     */
    public SSOProfile getSSOUserProfile() {
        return userProfile;
    }

    public RightsTVService getNpvrService(Context context) {
        RightsTVService result = null;
        // Returns the first household service whose model is NPVR in any case. The result is null
        // when isSignedIn is false, when the list is null or empty, or when nothing matches.
        if (isSignedIn(context)) {
            List<RightsTVService> services = gethouseholdServices();
            if (services != null && !services.isEmpty()) {
                for (RightsTVService service : services) {
                    if (service != null && !StringUtils.isEmpty(service.getModel())  && "NPVR".equalsIgnoreCase(service.getModel()) == true) {
                        result = service;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return the user service for provided video's security group
     */
    public List<RightsTVService> getServiceListbyVideo(List<SecurityGroup> relatedSecurityGroupForVideo) {

        // Uses the household services when that list exists, and otherwise the RiGHTV service
        // list.
        List<RightsTVService> result = gethouseholdServices();
        if (result == null) {
            result = getRightsTVServices();
        }

        // Filtering happens only when both lists are non-empty; otherwise the unfiltered list,
        // possibly null, is returned. Groups form the outer loop, so the output follows group
        // order and a service matching two groups is added twice. For example, groups A and B with
        // a service A whose SVOD_Page_Visible is TRUE and a service C give a list holding only
        // service A.
        if (result != null && !result.isEmpty() && relatedSecurityGroupForVideo != null && !relatedSecurityGroupForVideo.isEmpty()) {
            List<RightsTVService> filterdServices = new ArrayList<>();
            for (SecurityGroup securityGroup : relatedSecurityGroupForVideo) {
                for (RightsTVService service : result) {
                    if (securityGroup != null && service != null && !StringUtils.isEmpty(service.getExternalId()) && !StringUtils.isEmpty(securityGroup.getExternalId())) {
                        if (service.getExternalId().equalsIgnoreCase(securityGroup.getExternalId())) {
                            // only included if SVOD_Page_Visible flag is true
                            if (service.getExtrafields() != null && service.getExtrafields().size() > 0
                                    && service.getExtraFieldValueByName("SVOD_Page_Visible") != null
                                    && service.getExtraFieldValueByName("SVOD_Page_Visible").equalsIgnoreCase("true")) {
                                filterdServices.add(service);
                            }
                        }
                    }
                }
            }
            result = filterdServices;
        }
        return result;
    }

    /**
     * @param securityGroupList
     * @return services list for provided securityGroup list. Service has external ID, corresponds to security group with same external ID and has extrafields; null if none matches.
     */
    public List<RightsTVService> getServiceListForSecurityGroup(List<SecurityGroup> securityGroupList) {
        List<RightsTVService> result = null;
        // Unlike getServiceListbyVideo, only the RiGHTV list is searched. External ids are
        // compared ignoring case, and a service that matches several groups appears once per
        // group.
        if (securityGroupList != null && !securityGroupList.isEmpty() && getRightsTVServices() != null && !getRightsTVServices().isEmpty()) {
            List<RightsTVService> filterdServices = new ArrayList<>();
            if (securityGroupList != null) {
                for (SecurityGroup securityGroup : securityGroupList) {
                    for (RightsTVService service : getRightsTVServices()) {
                        if (securityGroup != null && service != null && !StringUtils.isEmpty(service.getExternalId()) && !StringUtils.isEmpty(securityGroup.getExternalId())) {
                            if (service.getExternalId().equalsIgnoreCase(securityGroup.getExternalId())) {
                                // only included if the service has extrafields
                                if (service.getExtrafields() != null && service.getExtrafields().size() > 0) {
                                    filterdServices.add(service);
                                }
                            }
                        }
                    }
                }
            }
            result = filterdServices.isEmpty() ? null : filterdServices;
        }
        return result;
    }

    /**
     * @param channelId
     * @return true ,if the user has an active subscription for packages that has channel id
     */
    public boolean subscriptionCheck(String channelId) {
        if (StringUtils.isEmpty(channelId)) {
            return false;
        }
        // Searches every channel list in the household package map, whatever package key holds it;
        // the first external id that matches, ignoring case, returns true.
        HashMap<String, List<PackageChannel>> res = getHouseholdPackageChannels();
        if (res != null && !res.isEmpty()) {
            for (List<PackageChannel> lst : res.values()) {
                for (PackageChannel c : lst) {
                    if (channelId.equalsIgnoreCase(c.getExternalId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @param securityGroup list
     * @return true, if the user services includes given security group otherwise only returns false
     */
    public boolean subscriptionCheck(List<SecurityGroup> securityGroup) {
        // Returns true as soon as any household service's external id equals any group's, ignoring
        // case; returns false when the household list is null or empty.
        List<RightsTVService> result = gethouseholdServices();
        if (result != null && !result.isEmpty()) {
            for (RightsTVService service : result) {
                for (SecurityGroup group : securityGroup) {
                    if (service.getExternalId() != null && service.getExternalId().equalsIgnoreCase(group.getExternalId())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Función principal de Sign In, realiza el sign-in del usuario a partir de su username, password y profileId
     *
     * @param username
     * @param password
     * @param profileId
     * @return
     */
    public SignInResult signIn(String username, String password, String profileId) {

        // log calls made on the main thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Log.d(TAG_SIGNIN, "Main Thread call");
        }

        SignInResult result = null;
        Context context = VIAccessOrca.getContext();
        // The backend is the BACKENDS entry at the index stored in preferences; a null entry ends
        // sign-in with the maintenance message.
        Backend backend = ServiceHolder.BACKENDS[new ApplicationPreferences().getBackendIndex()];
        ApplicationPreferences preferences = new ApplicationPreferences();

        if (backend == null) {
            result = new SignInResultBuilder()
                    .setMessage(ConfigurationsManager.getInstance(VIAccessOrca.getContext()).getTranslation(R.string.text_default_maintenance))
                    .setIsOnError(true)
                    .createSignInResult();

            return result;
        }

        HttpContext localContext = new BasicHttpContext();
        CookieStore cookieStore = new BasicCookieStore();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // With single sign-on, a null token response or a null profile each stop sign-in with the
        // user-name-not-found message after an analytics event is sent. Without it, the profile
        // holds only the mock household id from preferences.
        boolean isSSOEnabled = backend.isSsoEnabled();
        if (isSSOEnabled) {

            // Step 1
            SSOphase1tokenRequest token = new SSOphase1tokenRequest();
            SSOphase1tokenRequest.SSOphase3Response response = token.execute(username, password);

            if (response == null) {
                // Send a google analytics event
                sendAnalytics("Failed to get token", context);

                result = new SignInResultBuilder()
                        .setIsOnError(true)
                        .setMessage(ConfigurationsManager.getInstance(context).getTranslation(R.string.the_provided_user_name_does_not_exist))
                        .createSignInResult();

                return result;
            }

            // Step 2
            SSOphase2authorization tokenAuth = new SSOphase2authorization();
            // Overwrites the previous profile, so a failed authorization leaves userProfile null
            // for later calls.
            userProfile = tokenAuth.execute(context, response.getAccessToken());

            if (userProfile == null) {

                // Send a google analytics event
                sendAnalytics("Authorization failed", context);

                result = new SignInResultBuilder()
                        .setMessage(ConfigurationsManager.getInstance(context).getTranslation(R.string.the_provided_user_name_does_not_exist))
                        .setIsOnError(true)
                        .createSignInResult();
                return result;
            }
        } else {
            userProfile = new SSOProfile(preferences.getMockHouseholdId());
        }

        // A null or empty household id ends sign-in with the user-name-not-found error.
        if (!StringUtils.isEmpty(userProfile.getOttid())) {

            // Start RiGHTV Sign in
            result = start(context, userProfile.getOttid(), username, password);

            // Only a RiGHTV error stops here; a null result goes on to the Compass step.
            if (result != null && result.isOnError()) {
                return (result);
            }

            // Start Compass Sign in
            SignInResult resultRightTV = start(context, userProfile.getOttid(), profileId, getRightsTVCookies());

            if (resultRightTV != null) {
                Log.d(TAG_SIGNIN, "Compass login Status : " + resultRightTV.isOnSuccess());
            }

            //save the username password and profile Id for auto logIn
            SharedPreferences prefs = context.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE);
            // The profileId stored here is the first Compass profile's externalId, not the
            // profileId argument, and it is written only when profiles exist. Because isSignedIn
            // needs all three keys, a sign-in without Compass profiles does not count as signed
            // in.
            if(getCompassProfiles() != null && !getCompassProfiles().isEmpty()) {
                Log.d(TAG_SIGNIN, "Saving Username Password and ProfileId");
                prefs.edit().putString("username", username)
                        .putString("password", password)
                        .putString("profileId", getCompassProfiles().get(0).getExternalId()).apply();
            } else {
                Log.d(TAG_SIGNIN, "Saving Username Password");
                prefs.edit().putString("username", username)
                        .putString("password", password).apply();
            }
        } else {
            result = new SignInResultBuilder()
                    .setMessage(ConfigurationsManager.getInstance(context).getTranslation(R.string.the_provided_user_name_does_not_exist))
                    .setIsOnError(true)
                    .createSignInResult();
        }

        return result;
    }

    /**
     * Checks the terminal registration for the signed in household.
     *
     * @return
     */
    public SignInResult checkCCTerminal() {

        // log calls made on the main thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            Log.d(TAG_SIGNIN, "Main Thread call");
        }

        SignInResult result = null;
        Context context = VIAccessOrca.getContext();
        Backend backend = ServiceHolder.BACKENDS[new ApplicationPreferences().getBackendIndex()];

        if (backend == null) {
            result = new SignInResultBuilder()
                    .setMessage(ConfigurationsManager.getInstance(VIAccessOrca.getContext()).getTranslation(R.string.text_default_maintenance))
                    .setIsOnError(true)
                    .createSignInResult();

            return result;
        }

        HttpContext localContext = new BasicHttpContext();
        CookieStore cookieStore = new BasicCookieStore();
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        HttpClient httpClient = new DefaultHttpClient();
        httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);

        // Relies on userProfile from an earlier signIn; if its household id is empty, the
        // user-name-not-found error is returned instead of calling checkTerminalRegistrationCC.
        if (!StringUtils.isEmpty(userProfile.getOttid())) {

            result = checkTerminalRegistrationCC(context, userProfile.getOttid(), getRightsTVCookies());

        } else {
            result = new SignInResultBuilder()
                    .setMessage(ConfigurationsManager.getInstance(context).getTranslation(R.string.the_provided_user_name_does_not_exist))
                    .setIsOnError(true)
                    .createSignInResult();
        }

        return result;

    }

    /**
     * @param label
     * @param context
     */
    private void sendAnalytics(String label, Context context) {
        // Each sign-in failure is tracked under category Login and action Error, with the label
        // naming the failed step and two empty extra arrays.
        GoogleAnalyticsTracker.getInstance().trackEvents("Login",
                "Error",
                label, context, new int[]{}, new String[]{});

    }

    /**
     * @param context
     * @param parentalRatingLevel
     */
    public void setParentalRatingLevel(final Context context, final Integer parentalRatingLevel) {
        // The profile is captured at call time, so the background thread uses the profile that was
        // current when the method was called. Nothing happens when the level is null or the
        // inherited isRiGHTvLogged flag is false.
        final SSOProfile userProfile = getSSOUserProfile();
        if (parentalRatingLevel != null && isRiGHTvLogged) {
            // On the main thread setParentalLimit runs on a new thread and the method returns at
            // once; on any other thread it runs inline and blocks.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        setParentalLimit(context, userProfile.getOttid(), parentalRatingLevel);
                    }
                }).start();
            } else {
                setParentalLimit(context, userProfile.getOttid(), parentalRatingLevel);
            }
        }
    }


    /**
     * @return SignInResult for a silent sign in. If the user is not signed in yet we then set the
     * setBeLoggedEvenOnError(false) and isOnError(true).
     * if the user is signed in we just fetch the username, password and profileId from shared preferences
     * and call the signIn method.
     */
    public SignInResult silentSignIn(Context context) {
        if (!isSignedIn(context)) {
            return new SignInResultBuilder().setIsOnError(true).setBeLoggedEvenOnError(false).createSignInResult();
        }
        SharedPreferences prefs = context.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE);
        // Replays signIn with the stored values; the stored profileId is the Compass profile
        // externalId written by the previous sign-in.
        return signIn(prefs.getString("username", null),
                prefs.getString("password", null),
                prefs.getString("profileId", null));
    }

    /**
     * @param context
     * @return method checks username, password and profileId in Shared preferences and tells if
     * currently the user is signed in or not.
     */
    public boolean isSignedIn(Context context) {
        // A null context counts as signed out.
        if(context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE);
        // Only the presence of the keys is checked, not their values, so stored empty strings
        // still count as signed in.
        return prefs.contains("username") && prefs.contains("password")
                && prefs.contains("profileId");
    }

    /**
     * @param context - the application context
     * @param forceLogout - log out even if the user is not signed in
     *                Function that allows signOut and calls two different methods depending on the sso
     */
    public void signOut(final Context context, boolean forceLogout) {

        // Both branches do the same logout. On the main thread the work goes to a new thread, and
        // on any other thread it runs inline before the broadcast.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            if (isSignedIn(context) || forceLogout) {
                // A profile with a household id selects single sign-on logout plus RiGHTV logout;
                // otherwise the service list is loaded and Compass logout runs.
                if (getSSOUserProfile() != null && getSSOUserProfile().getOttid() != null) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The profile is read again inside the thread, at the moment the
                            // thread runs.
                            String externalHouseholdId = getSSOUserProfile().getOttid();
                            // SSO logOut
                            new SSOLogout().execute(context, externalHouseholdId);

                            // RightTV logOut
                            logOutRiGHTv(context, externalHouseholdId, true);
                            // LOGOUT is broadcast only after both logout calls return.
                            context.sendBroadcast(new Intent("LOGOUT"));
                        }
                    }).start();
                } else {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            getServiceList(context);
                            // Compass logOut
                            logOutCompass(context, true);
                            context.sendBroadcast(new Intent("LOGOUT"));
                        }
                    }).start();
                }
            }

        } else {
            if (isSignedIn(context) || forceLogout) {
                if (getSSOUserProfile() != null && getSSOUserProfile().getOttid() != null) {
                    String externalHouseholdId = getSSOUserProfile().getOttid();

                    // SSO logOut
                    new SSOLogout().execute(context, externalHouseholdId);

                    // RightTV logOut
                    logOutRiGHTv(context, externalHouseholdId, true);

                } else {
                    getServiceList(context);
                    // Compass logOut
                    logOutCompass(context, true);
                }

                context.sendBroadcast(new Intent("LOGOUT"));
            }
        }

        //remove the username and password from shared preferences as the user is signed out.
        SharedPreferences prefs = context.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE);
        // Runs whether or not any logout happened, and on the main thread it does not wait for the
        // background logout, so isSignedIn turns false at once.
        prefs.edit().remove("username").remove("password")
                .remove("profileId").apply();
    }

    public void signOut(final Context context) {
        // Logs out only when isSignedIn is true, while the stored credentials are cleared either
        // way.
        signOut(context, false);
    }
}
