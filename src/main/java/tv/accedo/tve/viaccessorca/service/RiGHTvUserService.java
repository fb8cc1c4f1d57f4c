/*
 * Signs a household in to the RiGHTv backend over REST and keeps the session state that the rest
 * of the app reads: cookies, household profile, parental level, the package-to-channel map and the
 * subscribed services. start runs the sequence: executeLogIn makes two login attempts and may
 * register the terminal, then the household profile, parental level, package channels and
 * household services are loaded. A required step that fails ends in logOutRiGHTv or resetRiGHTv.
 * Each request after login carries the stored identity and timestamp cookies and the household id
 * headers, and carries the device id header only while addDeviceId is true. A separate path
 * registers a cast receiver as its own terminal.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Singleton;
import com.telvinex.accedo.AppCommonPlayerHelper;
import com.telvinex.accedo.CommonFunc;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;
import hu.sydator.commons.tools.Parser;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.TVChannel;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.IdWrapper;
import tv.accedo.tve.viaccessorca.service.model.PackageChannel;
import tv.accedo.tve.viaccessorca.service.model.ResponseWrapper;
import tv.accedo.tve.viaccessorca.service.model.SearchAsset;
import tv.accedo.tve.viaccessorca.service.model.Terminal;
import tv.accedo.tve.viaccessorca.service.model.TerminalList;
import tv.accedo.tve.viaccessorca.service.model.signin.ResponseBase;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVProfile;
import tv.accedo.tve.viaccessorca.service.model.signin.RightsTVService;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResultBuilder;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Guice keeps one instance per injector, so the profile, service lists, terminal flags and
 * parental level are shared by every caller that gets this service injected. The cookie manager
 * and the package data are static and are shared even beyond that instance.
 */
@Singleton
public class RiGHTvUserService {

    /**
     * Endpoint paths. Each request appends one of them to getBaseUrl() + getBackendSchema() from
     * ConfigurationsManager.
     */
    private static final String RIGHTS_TV_GET_CLIENT_DATA = "/GetClientData";
    private static final String RIGHTS_TV_HOUSEHOLD_PACKAGES = "/GetHouseholdPackageList";
    private static final String RIGHTS_TV_HOUSEHOLD_PACKAGE_CHANNELS = "/GetPackageChannelList";
    private static final String RIGHTS_TV_HOUSEHOLD_PROFILE = "/GetHousehold";
    private static final String RIGHTS_TV_HOUSEHOLD_SERVICES = "/GetHouseholdServiceList";
    private static final String RIGHTS_TV_LOGIN = "/Login";
    private static final String RIGHTS_TV_LOGOUT = "/Logout";
    private static final String RIGHTS_TV_REGISTER_TERMINAL = "/RegisterTerminal";
    private static final String RIGHTS_TV_SERVICE_LIST = "/GetServiceList";
    private static final String RIGHTS_TV_SET_CLIENT_DATA = "/SetClientData";
    private static final String RIGHTS_TV_TERMINAL_LIST = "/GetTerminalList";
    private static final String RIGHTS_TV_UNREGISTER_TERMINAL = "/UnregisterTerminal";
    private static final String TAG = "RiGHTvUserService";
    /**
     * Holds only the identity and timestamp cookies that logInRiGHTv picks from the login
     * response. They are stored without a URI, so getCookies returns them for every later request.
     * resetRiGHTv empties the store.
     */
    private static CookieManager msCookieManager = new CookieManager();
    /**
     * Becomes true only when a login response carries an identity cookie. resetRiGHTv sets it back
     * to false.
     */
    public boolean isRiGHTvLogged = false;
    private List<RightsTVService> householdServices = null;
    private RightsTVProfile rightsTVProfile = null;
    private List<RightsTVService> rightsTVServices = null;
    /**
     * Maps a household package id to the channels that package contains.
     * executeGetHouseholdPackageChannel builds the map and start stores it here, so the static
     * channel filters can read it without an instance.
     */
    private static HashMap<String, List<PackageChannel>> householdPackageChannels = null;
    /**
     * Decides whether requests add the X_RTC_DEVICE_ID header. It starts true, is set false before
     * login phase 2 and after a successful terminal register or unregister, and is set back to
     * true by phase 1 success and by resetRiGHTv.
     */
    private boolean addDeviceId = true;
    /**
     * True only while one of the household packages has the external id TV_ONLINE_M or
     * TV_ONLINE_L. While it is false, every channel passes the package filters.
     */
    public static boolean isPackageEnabledChannelsList = false;

    /**
     * Builds the terminal name sent to RegisterTerminal. For example, manufacturer "Acme", model
     * "X1" and identifier "ab12" give "Acme X1_ab12".
     */
    private static String getDeviceName(String pIdentifier) {
        return String.format("%s %s_%s", Build.MANUFACTURER, Build.MODEL, pIdentifier);
    }

    /**
     * isTerminalRegistered covers the phone and isCastTerminalRegistered covers the cast receiver.
     * isTerminalRegistered() picks between them depending on whether a cast session is active.
     */
    private boolean isTerminalRegistered = false;
    private boolean isCastTerminalRegistered = false;
    /**
     * Stays null until start or setParentalLimit assigns it. getParentalRatingLevel falls back to
     * Constants.defaultParentalLevel while it is null.
     */
    private Integer parentalLevel = null;

    /**
     * Returns the live cookie list, which is empty rather than null after a reset. Callers treat
     * null as a reason to reject the request.
     */
    protected List<HttpCookie> getRightsTVCookies() {
        if (msCookieManager != null && msCookieManager.getCookieStore() != null) {
            return msCookieManager.getCookieStore().getCookies();
        } else {
            return null;
        }
    }

    /**
     * Runs the whole sign-in. The order matters because each later call needs the cookies that
     * login stores. A failure in the profile, package-channel or household-service step logs out
     * and returns that step's result. A failed parental-level fetch does not stop sign-in. An
     * IllegalArgumentException or NullPointerException thrown by a helper resets all state and
     * returns a plain error result.
     */
    protected SignInResult start(final Context pContext, final String appId, String emailAddress, String password) {
        try {
            final SignInResult signInResult = executeLogIn(pContext, appId, emailAddress, password);

            // A result that is an error but is flagged to stay logged in comes from terminal
            // registration or listing. Its message is shown to the user as a long toast, and the
            // sign-in then carries on.
            if (signInResult != null && signInResult.isBeLoggedEvenOnError() && !StringUtils.isEmpty(signInResult.getMessage()) && signInResult.isOnError()) {
                // A Toast must be shown on the main thread. When start runs on a worker thread,
                // the toast is posted to the main looper through a Handler.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    Toast.makeText(pContext, signInResult.getMessage(), Toast.LENGTH_LONG).show();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(pContext, signInResult.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            // Only a hard error, one not flagged beLoggedEvenOnError, resets and stops here. A
            // soft error, such as a failed terminal registration, lets loading continue with a
            // logged-in session.
            if (signInResult.isOnError() && !signInResult.isBeLoggedEvenOnError()) {
                resetRiGHTv(pContext);
                return signInResult;
            }
            // The household profile is required. Without it the session is logged out on the
            // server and reset through logOutRiGHTv.
            SignInResult signInResultRightsTVProfile = getHousehold(pContext, appId);
            if (signInResultRightsTVProfile != null && signInResultRightsTVProfile.getResponse() != null && signInResultRightsTVProfile.isOnSuccess()) {
                rightsTVProfile = (RightsTVProfile) signInResultRightsTVProfile.getResponse();
            } else {
                logOutRiGHTv(pContext, appId);
                return signInResultRightsTVProfile;
            }
            // The parental level is optional. If the fetch gives no integer, for example because
            // the text did not parse, parentalLevel keeps its current value, which
            // setParentalLimit may already have set to the default.
            SignInResult result = executeParentalLimit(pContext, appId);
            if (result != null && result.getResponse() != null) {
                parentalLevel = (Integer) result.getResponse();
            }
            // Filling the package-channel map also sets isPackageEnabledChannelsList and sends the
            // "LOGIN" broadcast, so it must run after the profile has been loaded successfully.
            SignInResult signInResultHousehouldPackageChannelList = executeGetHouseholdPackageChannel(pContext, appId);

            if (signInResultHousehouldPackageChannelList != null && signInResultHousehouldPackageChannelList.getResponse() != null && signInResultHousehouldPackageChannelList.isOnSuccess()) {
                householdPackageChannels = (HashMap<String, List<PackageChannel>>) signInResultHousehouldPackageChannelList.getResponse();
            } else {
                logOutRiGHTv(pContext, appId);
                return signInResultHousehouldPackageChannelList;
            }

            // The household's subscribed services are matched against the full service catalog. An
            // empty catalog or a failed household call is a hard failure and logs out.
            SignInResult signInResultHousehouldList = executeHouseholdList(pContext, appId);

            if (signInResultHousehouldList != null && signInResultHousehouldList.getResponse() != null && signInResultHousehouldList.isOnSuccess()) {
                householdServices = (ArrayList<RightsTVService>) signInResultHousehouldList.getResponse();
            } else {
                logOutRiGHTv(pContext, appId);
                return signInResultHousehouldList;
            }

            // The success result carries no payload. The loaded data is read back through the
            // getters.
            return new SignInResultBuilder<RightsTVProfile>().setIsOnSuccess(true).createSignInResult();
        } catch (IllegalArgumentException e) {
            Log.i(TAG, e.getMessage());
        } catch (NullPointerException e) {
            Log.i(TAG, e.getMessage());
        }
        resetRiGHTv(pContext);
        return new SignInResultBuilder().setIsOnError(true).createSignInResult();

    }

    /**
     * Every read is logged at verbose level, so the header decision for each request can be traced
     * in the log.
     */
    protected boolean isAddDeviceId() {
        Log.v("RestClient", "************************** isAddDeviceId: " + addDeviceId);
        return addDeviceId;
    }

    /**
     * Private so that only the login and terminal flows change the header policy. Each change is
     * logged.
     */
    private void setAddDeviceId(boolean addDeviceId) {
        Log.v("RestClient", "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ setAddDeviceId: " + addDeviceId);
        this.addDeviceId = addDeviceId;
    }

    /**
     * Returns the level loaded at sign-in, or Constants.defaultParentalLevel before any level is
     * known.
     */
    public Integer getParentalRatingLevel() {
        return (parentalLevel == null) ? Constants.defaultParentalLevel : parentalLevel;
    }

    /**
     * Returns the static map itself, so changes made by a caller are seen by the channel filters.
     */
    public HashMap<String, List<PackageChannel>> getHouseholdPackageChannels() {
        return householdPackageChannels;
    }

    public RightsTVProfile getRightsTVProfile() {
        return rightsTVProfile;
    }

    public List<RightsTVService> gethouseholdServices() {
        return householdServices;
    }

    public List<RightsTVService> getRightsTVServices() {
        return rightsTVServices;
    }

    /**
     * While a cast session exists this reports the cast receiver's registration rather than the
     * phone's.
     */
    public boolean isTerminalRegistered() {
        if (CastSessionManager.getInstance().getCastSession() != null) {
            return isCastTerminalRegistered;
        } else
            return isTerminalRegistered;
    }

    /**
     * Clears only the phone flag. Server-side registration and the cast flag are left untouched.
     */
    public void unRegisterTerminalForApp() {
        isTerminalRegistered = false;
    }

    public boolean hasRiGHTvProfile() {
        return getRightsTVProfile() != null;
    }

    /**
     * Returns the service to its signed-out state: the profile, the service lists and the package
     * map are dropped, the stored cookies are removed, the device id header is turned back on, and
     * the parental level goes back to the default. Clearing EpgService.allChannelsCache makes the
     * channel list rebuild without the package filter.
     */
    private void resetRiGHTv(Context pContext) {

        if (getRightsTVProfile() != null) {
            rightsTVProfile = null;
        }

        if (gethouseholdServices() != null) {
            householdServices = null;
        }

        if (getRightsTVServices() != null) {
            rightsTVServices = null;
        }

        // Removing every cookie means later requests go out without the identity cookie until the
        // next login.
        if (msCookieManager != null) {
            if (msCookieManager.getCookieStore() != null) {
                msCookieManager.getCookieStore().removeAll();
            }
        }

        if (getHouseholdPackageChannels() != null) {
            householdPackageChannels = null;
        }
        setAddDeviceId(true);
        parentalLevel = Constants.defaultParentalLevel;
        isTerminalRegistered = false;
        isRiGHTvLogged = false;
        // Reset together with the package map. The static filters read the map only while this
        // flag is true.
        isPackageEnabledChannelsList = false;
        EpgService.allChannelsCache = null;
        Log.d(TAG, "RiGHTv is logged : " + isRiGHTvLogged);
        Log.d(TAG, "RiGHTvUserService has been reset");
    }

    /**
     * Decides how the phone terminal gets registered. If the terminal list is empty or cannot be
     * read, it registers. If an entry has this serial and this model, it sets up DRM and marks the
     * terminal registered. If an entry has this serial but a different model, it unregisters and
     * then registers again. If no entry matches the serial, it registers. Checks made before the
     * try block throw to the caller; failures inside it end in a soft error with a translated
     * message.
     */
    private SignInResult checkTerminalRegistration(final Context pContext, final String appId, List<HttpCookie> cookies, boolean addDeviceId) {
        Log.d(TAG, "check terminal registration");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }
        try {
            // The analytics tracker reports under the same device UUID that is used as the
            // terminal serial number.
            GoogleAnalyticsTracker.terminalSerialNumber = deviceId;
            String deviceModels = VOContentServiceImpl.getDeviceModel();

            if (StringUtils.isEmpty(deviceModels)) {
                throw new IllegalArgumentException("Illegal deviceModel");
            }

            SignInResult<TerminalList> terminalListSignInResult = getTerminalList(pContext, deviceId, appId, cookies, addDeviceId);

            // getTerminalList returns an error for an empty list too, so a household with no
            // terminals goes straight to registration.
            if (terminalListSignInResult != null && terminalListSignInResult.isOnError()) {
                return registerTerminal(pContext, deviceId, appId, cookies, addDeviceId);
            }

            if (terminalListSignInResult.getResponse() != null && terminalListSignInResult.isOnSuccess()) {
                for (Terminal terminal : terminalListSignInResult.getResponse().getTerminals()) {
                    // The serial is compared case-insensitively and the model exactly. For
                    // example, a serial "AB12" on file matches device id "ab12", but model "x1"
                    // does not match "X1".
                    if (terminal.getSerialNumber().equalsIgnoreCase(deviceId) && terminal.getModel().getExternalId().equals(deviceModels)) {
                        AppCommonPlayerHelper.getInstance(pContext).setupDRM();
                        Log.d("VideoPlayer", "Setup Player DRM");
                        isTerminalRegistered = true;
                        Log.d(TAG, "device already registered");
                        return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
                    } else if (terminal.getSerialNumber().equalsIgnoreCase(deviceId) && !terminal.getModel().getExternalId().equals(deviceModels)) {
                        // The serial is already registered under another model, so that entry is
                        // removed before the terminal is registered again. If removal fails, its
                        // error result is returned, and the MAX_TERMINAL_REMOVALS_EXCEEDED code is
                        // mapped to a message.
                        SignInResult sign = unRegisterTerminal(pContext, deviceId, appId, cookies, addDeviceId);

                        if (sign != null && !sign.isOnError()) {
                            return registerTerminal(pContext, deviceId, appId, cookies, addDeviceId);
                        } else {
                            return sign;
                        }
                    }
                }

                // No terminal in the household has this device's serial.
                return registerTerminal(pContext, deviceId, appId, cookies, addDeviceId);
            }

        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }

        // Reached after a caught IllegalArgumentException, or when the list result is neither an
        // error nor a success with a response. The result is flagged so that start keeps the
        // session and shows the message.
        return new SignInResultBuilder().setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available)).setBeLoggedEvenOnError(true).setIsOnError(true).createSignInResult();
    }

    /**
     * Registers the phone with its serial, generated name and model id. Success sets up player
     * DRM, marks the terminal registered and stops sending the device id header. Every failure
     * comes back flagged beLoggedEvenOnError, so the user stays signed in and only sees the
     * message.
     */
    private SignInResult registerTerminal(final Context pContext, String deviceNumber, String appId, List<HttpCookie> cookies, boolean addDeviceId) {
        Log.d(TAG, "Register Terminal");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        // The device model has to be known before the request is built, because it is sent as
        // model_external_id.
        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || StringUtils.isEmpty(deviceNumber) || cookies == null || StringUtils.isEmpty(appId) || StringUtils.isEmpty(VOContentServiceImpl.getDeviceModel())) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String deviceName = getDeviceName(deviceNumber);
        String deviceModelName = VOContentServiceImpl.getDeviceModel();

        if (StringUtils.isEmpty(deviceName)) {
            throw new IllegalArgumentException("Illegal deviceName");
        }

        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_REGISTER_TERMINAL).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("serial_number", deviceNumber).addQueryParam("name", deviceName).addQueryParam("model_external_id", deviceModelName).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(cookies);

        if (restClient == null) {
            throw new IllegalArgumentException("RestClient as an illegal null value");
        }

        // The device id header follows the current field value rather than the addDeviceId
        // argument.
        if (isAddDeviceId()) {
            Log.d(TAG, "RegisterTerminal is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext));
        }
        ResponseWrapper<ResponseBase> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        // The status must equal the name of ResponseStatus.SUCCESS, ignoring case, for the
        // registration to count.
        if (response != null && response.getResponse() != null && !StringUtils.isEmpty(response.getResponse().getStatus()) && Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(response.getResponse().getStatus())) {
            Log.d(TAG, "Terminal registered successfully");
            Log.d("VideoPlayer", "Setup Player DRM");
            AppCommonPlayerHelper.getInstance(pContext).setupDRM();
            setAddDeviceId(false);
            isTerminalRegistered = true;
            return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
        } else if (response != null && response.getResponse() != null && Constants.ResponseStatus.FAILURE.toString().equalsIgnoreCase(response.getResponse().getStatus()) && response.getResponse().getCode() != null) {
            SignInResult unlockedResult = new SignInResult();
            unlockedResult.setisOnError(true);
            unlockedResult.setBeLoggedEvenOnError(true);

            // Known backend codes map to their own translated strings. Any other code gets the
            // generic "service not available" text.
            switch (response.getResponse().getCode()) {
                case "TERMINAL_NAME_ALREADY_EXISTS":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.TERMINAL_NAME_ALREADY_EXISTS));
                    break;
                case "MAX_TERMINAL_REMOVALS_EXCEEDED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.MAX_TERMINAL_REMOVALS_EXCEEDED));
                    break;
                case "DIFFERENT_TERMINAL_MODEL":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.DIFFERENT_TERMINAL_MODELS));
                    break;
                case "INVALID_TERMINAL_MODEL":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.INVALID_TERMINAL_MODEL));
                    break;
                case "MAX_TERMINALS_EXCEEDED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.MAX_TERMINALS_EXCEEDED));
                    break;
                default:
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available));
                    break;
            }
            Log.d(TAG, "Terminal Not registered");

            return unlockedResult;
        } else {
            Log.d(TAG, "Terminal Not registered");
            return new SignInResultBuilder().setIsOnError(true).setBeLoggedEvenOnError(true).setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available)).createSignInResult();
        }
    }

    /**
     * Reads the household's terminals. Success is returned only when the list has at least one
     * entry. Any other response gives a soft error, which the registration checks read as
     * "register this device".
     */
    private SignInResult<TerminalList> getTerminalList(final Context pContext, String deviceNumber, String appId, List<HttpCookie> cookies, boolean addDeviceId) {
        Log.d(TAG, "GetTerminalList");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || StringUtils.isEmpty(deviceNumber) || cookies == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        // The request sends no serial number. The whole household list comes back, and callers
        // search it for the device.
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_TERMINAL_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(cookies);

        if (restClient == null) {
            throw new IllegalArgumentException("RestClient as an illegal null value");
        }
        if (isAddDeviceId()) {
            Log.d(TAG, "GetTerminalList is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext));
        }
        ResponseWrapper<TerminalList> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<TerminalList>>() {
        });

        // A null body, a null list and an empty list are all treated the same way.
        if (response != null && response.getResponse() != null && response.getResponse().getTerminals() != null && response.getResponse().getTerminals().size() > 0) {
            return new SignInResultBuilder<TerminalList>().setResult(response.getResponse()).setIsOnSuccess(true).createSignInResult();
        } else {
            Log.d(TAG, "GetTerminalList response is null or empty");
        }

        return new SignInResultBuilder().setIsOnError(true).setBeLoggedEvenOnError(true).createSignInResult();
    }

    /**
     * Removes the terminal with the given serial from the household. On success the phone flag is
     * cleared and the device id header is dropped for later calls. Failure codes map to translated
     * messages, and every failure is flagged so the user stays signed in.
     */
    private SignInResult unRegisterTerminal(final Context pContext, String deviceNumber, String appId, List<HttpCookie> cookies, boolean addDeviceId) {
        Log.d(TAG, "UnRegisterTerminal");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || StringUtils.isEmpty(deviceNumber) || cookies == null || StringUtils.isEmpty(appId) || StringUtils.isEmpty(VOContentServiceImpl.getDeviceModel())) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String deviceName = getDeviceName(deviceNumber);
        if (StringUtils.isEmpty(deviceName)) {
            throw new IllegalArgumentException("Illegal deviceName");
        }

        // Only the serial number identifies the terminal to remove. The name and model are not
        // sent.
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_UNREGISTER_TERMINAL).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("serial_number", deviceNumber).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(cookies);

        if (restClient == null) {
            throw new IllegalArgumentException("RestClient as an illegal null value");
        }

        if (isAddDeviceId()) {
            Log.d(TAG, "UnRegisterTerminal is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext));
        }
        ResponseWrapper<ResponseBase> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        if (response != null && response.getResponse() != null && !StringUtils.isEmpty(response.getResponse().getStatus()) && Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(response.getResponse().getStatus())) {
            Log.d(TAG, "Terminal Successfully unregistered");
            isTerminalRegistered = false;
            setAddDeviceId(false);
            return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
        } else if (response != null && response.getResponse() != null && Constants.ResponseStatus.FAILURE.toString().equalsIgnoreCase(response.getResponse().getStatus()) && !StringUtils.isEmpty(response.getResponse().getCode())) {
            SignInResult unlockedResult = new SignInResult();
            unlockedResult.setisOnError(true);
            unlockedResult.setBeLoggedEvenOnError(true);

            switch (response.getResponse().getCode()) {
                case "MAX_TERMINAL_REMOVALS_EXCEEDED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.MAX_TERMINAL_REMOVALS_EXCEEDED));
                    break;
                case "INVALID_TERMINAL_MODEL":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.INVALID_TERMINAL_MODEL));
                    break;
                default:
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available));
                    break;
            }
            Log.d(TAG, "Terminal unregistered failed");

            return unlockedResult;
        } else {
            return new SignInResultBuilder().setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available)).setBeLoggedEvenOnError(true).setIsOnError(true).createSignInResult();
        }
    }

    /**
     * Calls Login and, on success, copies the identity and timestamp cookies from the raw
     * Set-Cookie headers into the shared cookie manager. With sendCredentials false, no username
     * or password is put in the query, and the household id headers (plus the device id header
     * while it is enabled) are the only identification sent. Failure codes map to messages, and
     * some of them set continueLogin, which executeLogIn uses to decide whether to try again.
     */
    private SignInResult logInRiGHTv(final Context pContext, String email, String password, String appId, boolean sendCredentials) {

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);
        Log.d(TAG, "DEVICE ID IS: " + deviceId);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }
        RestClient restClient = null;
        if (sendCredentials) {
            restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_LOGIN).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("username", email).addQueryParam("password", password).addQueryParam("client", "json"));
        } else {
            restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_LOGIN).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json"));
        }

        // Both header names carry the same household id (appId).
        restClient.addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId);

        if (restClient == null) {
            throw new IllegalArgumentException("RestClient as an illegal null value");
        }

        if (isAddDeviceId()) {
            Log.d(TAG, "LogIn is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        // The raw Response is kept because the cookies have to be read from its underlying URL
        // connection after the body is parsed.
        Response onlyResponse = restClient.connect();
        ResponseWrapper<ResponseBase> response = onlyResponse.getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        // Only a SUCCESS status reaches the cookie copy below. Cookies from a failed login are
        // never stored.
        if (response != null && response.getResponse() != null && !StringUtils.isEmpty(response.getResponse().getStatus()) && Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(response.getResponse().getStatus())) {

            Map<String, List<String>> headerFields = onlyResponse.getUrlConnection().getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            // Each Set-Cookie value can hold several cookies, and HttpCookie.parse splits them.
            // Cookies other than identity and timestamp are ignored.
            for (String cookieHeaderValue : cookiesHeader) {
                List<HttpCookie> cookies = HttpCookie.parse(cookieHeaderValue);

                for (HttpCookie cookie : cookies) {
                    if ("identity".equalsIgnoreCase(cookie.getName())) {
                        // Storing with a null URI leaves the cookie tied to no host, so getCookies
                        // includes it for every later request.
                        msCookieManager.getCookieStore().add(null, cookie);
                        isRiGHTvLogged = true;
                    } else if ("timestamp".equalsIgnoreCase(cookie.getName())) {
                        msCookieManager.getCookieStore().add(null, cookie);
                    }

                }
            }

            // continueLogin is false here; executeLogIn decides what to do with a success from the
            // success flag and the stored cookies.
            return new SignInResultBuilder().setIsOnSuccess(true).setContinueLogin(false).createSignInResult();
        } else if (response != null && response.getResponse() != null && !StringUtils.isEmpty(response.getResponse().getStatus()) && !StringUtils.isEmpty(response.getResponse().getCode()) && Constants.ResponseStatus.FAILURE.toString().equalsIgnoreCase(response.getResponse().getStatus())) {
            SignInResult unlockedResult = new SignInResult();
            unlockedResult.setisOnError(true);
            // NOT_AUTHENTICATED sets continueLogin to true, so executeLogIn moves on to phase 2
            // without the device id header. HOUSEHOLD_NOT_ACTIVE and HOUSEHOLD_NOT_FOUND set it to
            // false. INVALID_CREDENTIALS and unknown codes keep SignInResult's default value.
            switch (response.getResponse().getCode()) {
                case "INVALID_CREDENTIALS":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.the_provided_user_name_does_not_exist));
                    break;
                case "NOT_AUTHENTICATED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.terminal_beyond_another_household));
                    unlockedResult.setContinueLogin(true);
                    break;
                case "HOUSEHOLD_NOT_ACTIVE":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.household_not_active));
                    unlockedResult.setContinueLogin(false);
                    break;
                case "HOUSEHOLD_NOT_FOUND":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.household_not_found));
                    unlockedResult.setContinueLogin(false);
                    break;
                default:
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.the_provided_user_name_does_not_exist));
                    break;
            }
            Log.d(TAG, "Login Failure");

            return unlockedResult;
        } else {
            Log.d(TAG, "Login Failure");
            // Reached when the body cannot be parsed or has no status. It is a hard error, so
            // start resets.
            return new SignInResultBuilder().setMessage(configurationsManager.getTranslation(R.string.the_provided_user_name_does_not_exist)).setIsOnError(true).createSignInResult();
        }
    }

    /**
     * Logs out without fetching the service catalog afterwards.
     */
    protected void logOutRiGHTv(final Context pContext, final String appId) {
        logOutRiGHTv(pContext, appId, false);
    }

    /**
     * Sends Logout with the stored cookies and then resets local state, in that order, so the
     * request still carries the identity cookie. Android forbids network calls on the main thread,
     * so on that thread the request and the reset run on a new thread and this method returns
     * before they finish. A failed validation is only logged, and nothing is sent or reset.
     */
    protected void logOutRiGHTv(final Context pContext, final String appId, boolean callgetServiceList) {
        Log.d(TAG, "Logout");
        try {
            if (pContext == null) {
                throw new IllegalArgumentException("Context should be not null");
            }

            final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

            if (configurationsManager == null) {
                throw new IllegalArgumentException("ConfigurationsManager should be not null");
            }

            // A cookie store that returns null makes the method give up before any request is
            // built.
            if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null) {
                throw new IllegalArgumentException("Illegal or inappropriate argument");
            }

            PathUrl pathUrl = new PathUrl(RIGHTS_TV_LOGOUT).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json");
            // On the main thread, the work moves to a background thread because a network call
            // there would throw NetworkOnMainThreadException.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        if (isAddDeviceId()) {
                            Tools.createRestClient(pathUrl).setCookies(getRightsTVCookies()).addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext)).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).addHeader("X_RTC_HH_ID", appId).connect();
                        } else {
                            Tools.createRestClient(pathUrl).setCookies(getRightsTVCookies()).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).addHeader("X_RTC_HH_ID", appId).connect();
                        }
                        // The reset runs only after connect() returns, so the logout request still
                        // has the cookies it needs.
                        resetRiGHTv(pContext);
                    }
                }).start();

            } else {
                if (isAddDeviceId()) {
                    Tools.createRestClient(pathUrl).setCookies(getRightsTVCookies()).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext)).connect();
                } else {
                    Tools.createRestClient(pathUrl).setCookies(getRightsTVCookies()).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).addHeader("X_RTC_HH_ID", appId).connect();
                }
                resetRiGHTv(pContext);

            }

            // When requested, the catalog is fetched right after the logout. On the main-thread
            // branch this fetch does not wait for the background logout and reset to finish.
            if (callgetServiceList)
                getServiceList(pContext);
        } catch (IllegalArgumentException e) {
            // Validation failures are swallowed here, so callers never see an exception from
            // logout.
            Log.d(TAG, "Logout on Catch");
        }

    }

    /**
     * <p>
     * Execute login detail of rightsTV
     * STEP 1 : Login function will be used. If the result isOnSuccess = TRUE and the cookies of RightsTV are found, the login is done.
     * STEP 2 : Otherwise login is called again without the device id header and the terminal registration is checked.
     *
     * @param pContext  Context
     * @param appId     AppId
     * @param userName  UserName
     * @param password  Password
     * @return isOnSuccess =  True or False
     * @throws IllegalArgumentException if something is wrong

     */
    private SignInResult executeLogIn(final Context pContext, final String appId, String userName, String password) throws IllegalArgumentException {
        // Both phases pass sendCredentials false, so Login sees only the headers and never the
        // username or password query parameters.
        Log.d(TAG, "executeLogIn");
        Log.d(TAG, "status of addDeviceId : " + isAddDeviceId());

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        final ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);
        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        SignInResult result = null;
        try {
            Log.d(TAG, "Login Phase 1");
            result = logInRiGHTv(pContext, userName, password, appId, false);
            // A hard failure that does not allow another attempt, such as HOUSEHOLD_NOT_FOUND,
            // ends the login at once.
            if (result != null && result.isOnError() && !result.isContinueLogin()) {
                return result;
            } else if (result != null && result.isOnSuccess() && getRightsTVCookies() != null) {
                Log.d(TAG, "Login Success Phase 1");
                setAddDeviceId(true);
                Log.i(TAG, "addDeviceId : " + isAddDeviceId());
                AppCommonPlayerHelper.getInstance(pContext).setupDRM();
                Log.d("VideoPlayer", "Setup Player DRM");

                isTerminalRegistered = true;
                return result;
            }
            // Turning the header off here affects every later request, including the terminal
            // checks, until something sets it back.
            setAddDeviceId(false);
            Log.i(TAG, "addDeviceId : " + isAddDeviceId());

            Log.d(TAG, "Login Phase 2");
            result = logInRiGHTv(pContext, userName, password, appId, false);

            if (result != null && result.isOnError() && !result.isContinueLogin()) {
                return result;
            } else if (result != null && result.isOnSuccess() && !result.isBeLoggedEvenOnError() && getRightsTVCookies() != null) {
                Log.d(TAG, "Login Success Phase 2");

                return checkTerminalRegistration(pContext, appId, getRightsTVCookies(), isAddDeviceId());

            }

        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }
        // Returns the last login result when neither phase returned, for example a phase 2 error
        // with continueLogin true. A new hard error is built only when no result was produced at
        // all.
        return result == null ? new SignInResultBuilder().setIsOnError(true).setContinueLogin(false).setMessage(configurationsManager.getTranslation(R.string.the_provided_user_name_does_not_exist)).createSignInResult() : result;
    }

    /**
     * <p>
     * Execute getHousehold of rightsTV
     * @param pContext  Context
     * @param appId     AppId
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult<RightsTVProfile> getHousehold(final Context pContext, final String appId) throws IllegalArgumentException {
        // Any parsed non-null body counts as success. No status field is checked.
        Log.d(TAG, "getHousehold");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();

        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_HOUSEHOLD_PROFILE).setBaseUrl(base + backendSchema).addQueryParam("client", "json"));

        // Headers and cookies are added after the client is built, unlike the terminal calls,
        // which chain them in one expression.
        restClient.setCookies(getRightsTVCookies()).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId);

        if (isAddDeviceId()) {
            Log.d(TAG, "getHousehold is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        ResponseWrapper<RightsTVProfile> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<RightsTVProfile>>() {
        });

        if (response != null && response.getResponse() != null) {
            Log.d(TAG, "getHousehold success");
            return new SignInResultBuilder<RightsTVProfile>().setIsOnSuccess(true).setResult(response.getResponse()).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * <p>
     * get ParentalLimit function : Hierarchy of Parental Limit is as below
     * 1. get current household level( this call begins)
     * 2. set the default value (only if the 1st level fails)
     * 3. default value fixed value
     *
     * @param pContext  Context
     * @param appId     AppId
     * @return isOnSuccess =  True or False
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult getParentalLimit(final Context pContext, final String appId) throws IllegalArgumentException {
        // Reads the household parental level from the household_pr_level client-data key. The body
        // is not JSON: the ClientData tags are stripped and the rest is parsed as an integer, so
        // "<ClientData>12</ClientData>" gives 12. Text that does not parse gives a success with a
        // null result. An error comes back only when there is no response or no text.
        Log.d(TAG, "getParentalLimit");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();

        // This request has no client=json parameter, which is why the body is handled as tagged
        // text rather than through Gson.
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_GET_CLIENT_DATA).setBaseUrl(base + backendSchema).addQueryParam("client_code", appId).addQueryParam("key", "household_pr_level"));

        restClient.setCookies(getRightsTVCookies()).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId);

        if (isAddDeviceId()) {
            Log.d(TAG, "getParentalLimit is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        Response response = restClient.connect();

        if (response != null && response.getText() != null) {
            Integer parentResult = Parser.tryParseInteger(response.getText().replaceAll("<ClientData>", "").replaceAll("</ClientData>", ""), null);

            return new SignInResultBuilder().setIsOnSuccess(true).setResult(parentResult).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * Writes the parental level to the household_pr_level key. A null setValue reuses the current
     * parentalLevel, so setValue and parentalLevel must not both be null, because Integer.toString
     * needs an int. The local parentalLevel is updated before the request is sent, so it keeps the
     * new value even if the server call fails.
     */
    protected SignInResult setParentalLimit(final Context pContext, final String appId, Integer setValue) throws IllegalArgumentException {
        Log.d(TAG, "setParentalLimit");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();

        Integer locallySetValue = setValue != null ? setValue : parentalLevel;
        parentalLevel = locallySetValue;

        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_SET_CLIENT_DATA).setBaseUrl(base + backendSchema).addQueryParam("client_code", appId).addQueryParam("key", "household_pr_level").addQueryParam("value", Integer.toString(locallySetValue)));

        restClient.setCookies(getRightsTVCookies()).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId);

        if (isAddDeviceId()) {
            Log.d(TAG, "setParentalLimit is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        Response response = restClient.connect();

        // Either 200 or 204 counts as a stored value. Any other code, or no response, is an error.
        if (response != null && (response.getCode() == 200 || response.getCode() == 204)) {
            return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * When reading the level fails, the default level is written to the server, and
     * setParentalLimit also sets it locally. Its result has no response, so start's check leaves
     * parentalLevel at that default. Exceptions from either call reach start's catch blocks.
     */
    private SignInResult executeParentalLimit(final Context pContext, final String appId) {

        SignInResult result = getParentalLimit(pContext, appId);

        if (result != null && result.isOnError()) {
            result = setParentalLimit(pContext, appId, Constants.defaultParentalLevel);
        }
        return result;

    }

    /**
     * <p>
     * get Household package function: Get the household of user.
     *
     * @param pContext  Context
     * @param appId     AppId
     * @return isOnSuccess =  True or False
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult getHouseholdPackageChannels(final Context pContext, final String appId) throws IllegalArgumentException {
        // Returns the ids of the household's packages. Each id is later passed to
        // getPackageChannelList.
        Log.d(TAG, "GetHouseholdPackageList");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_HOUSEHOLD_PACKAGES).setBaseUrl(base + backendSchema).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(getRightsTVCookies());

        if (isAddDeviceId()) {
            Log.d(TAG, "GetHouseholdPackageList is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        ResponseWrapper<List<IdWrapper>> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<List<IdWrapper>>>() {
        });

        if (response != null && response.getResponse() != null) {
            return new SignInResultBuilder<List<IdWrapper>>().setIsOnSuccess(true).setResult(response.getResponse()).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * Fetches the channel list for each household package and keys it by package id. Packages
     * whose fetch fails are left out without failing the whole step. For example, packages A
     * (external id TV_ONLINE_M) and B, where B's fetch fails, give {A: channels} with the filter
     * flag set to true. The "LOGIN" broadcast is sent on every success, even when the map ends up
     * empty.
     */
    private SignInResult<HashMap<String, List<PackageChannel>>> executeGetHouseholdPackageChannel(final Context pContext, final String appId) {
        SignInResult signInResultHouseholdPackageChannelList = getHouseholdPackageChannels(pContext, appId);

        if (signInResultHouseholdPackageChannelList != null && signInResultHouseholdPackageChannelList.getResponse() != null && signInResultHouseholdPackageChannelList.isOnSuccess()) {
            HashMap<String, List<PackageChannel>> hashMap = new HashMap<String, List<PackageChannel>>();

            List<IdWrapper> idWrappers = (List<IdWrapper>) signInResultHouseholdPackageChannelList.getResponse();
            // The flag is cleared before the loop, so a flag from an earlier session cannot
            // survive unless a current package sets it again.
            isPackageEnabledChannelsList = false;
            for (IdWrapper idWrapper : idWrappers) {
                SignInResult<List<PackageChannel>> signInResultListSignInResult = getPackageChannelList(pContext, appId, idWrapper);
                if (idWrapper.getExternalId().equals("TV_ONLINE_M") || idWrapper.getExternalId().equals("TV_ONLINE_L")) {
                    isPackageEnabledChannelsList = true;
                    // The cached EPG channel list is dropped so that it is rebuilt with package
                    // filtering applied.
                    EpgService.allChannelsCache = null;
                }

                if (signInResultListSignInResult != null && signInResultListSignInResult.getResponse() != null && signInResultListSignInResult.isOnSuccess()) {
                    hashMap.put(idWrapper.getId(), signInResultListSignInResult.getResponse());
                }
            }
            // The broadcast goes out before start stores this map in householdPackageChannels.
            // Receivers that read the map at once may still see the previous value.
            pContext.sendBroadcast(new Intent("LOGIN"));
            return new SignInResultBuilder<HashMap<String, List<PackageChannel>>>().setIsOnSuccess(true).setResult(hashMap).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * <p>
     * check the channel is package subscribed.
     *
     * @param channel  Channel of which is selected.
     * isPackageEnabledChannelsList - this is true only if the household has the TV_ONLINE_M or TV_ONLINE_L package
     * @return true if the channel is in one of the household packages or no package filtering is active
     */
    public static boolean isChannelPackageEnabled(Channel channel) {
        // While filtering is on, this scans every package's channels and compares each external id
        // exactly with the channel's external channel id, stopping at the first match.
        boolean isSubscribed = false;

        if (!isPackageEnabledChannelsList)
            return true;

        // Relies on householdPackageChannels being set whenever the flag is true. start assigns
        // both in the same sign-in, and resetRiGHTv clears both.
        Iterator it = householdPackageChannels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<PackageChannel>> pair = (Map.Entry) it.next();
            List<PackageChannel> list = pair.getValue();

            for (PackageChannel given_channel : list) {
                if (given_channel.getExternalId().equals(channel.getExternalChannelId())) {
                    isSubscribed = true;
                    break;
                }
            }
            if (isSubscribed)
                break;
        }
        return isSubscribed;
    }

    /**
     * <p>
     * check the channel is package subscribed.
     *
     * @param channel   Channel of which is selected.
     * isPackageEnabledChannelsList - this is true only if the household has the TV_ONLINE_M or TV_ONLINE_L package
     * @return true if the channel is in one of the household packages or no package filtering is active
     */
    public static boolean isChannelPackageEnabled(TVChannel channel) {
        // Same scan as the Channel version, but the package channel's external id is compared with
        // the TVChannel's getId().
        boolean isSubscribed = false;

        if (!isPackageEnabledChannelsList)
            return true;

        Iterator it = householdPackageChannels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<PackageChannel>> pair = (Map.Entry) it.next();
            List<PackageChannel> list = pair.getValue();

            for (PackageChannel given_channel : list) {
                if (given_channel.getExternalId().equals(channel.getId())) {
                    isSubscribed = true;
                    break;
                }
            }
            if (isSubscribed)
                break;
        }
        return isSubscribed;
    }


    /**
     * Same package filter for search results. It returns true while filtering is off; otherwise it
     * returns true only if the asset's external channel id appears, by exact match, in some
     * household package's channel list.
     */
    public static boolean isSearchAssetChannelPackageEnabled(SearchAsset channel) {
        boolean isSubscribed = false;

        if (!isPackageEnabledChannelsList)
            return true;

        Iterator it = householdPackageChannels.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<PackageChannel>> pair = (Map.Entry) it.next();
            List<PackageChannel> list = pair.getValue();

            for (PackageChannel given_channel : list) {
                if (given_channel.getExternalId().equals(channel.getExternalChannelId())) {
                    isSubscribed = true;
                    break;
                }
            }
            if (isSubscribed)
                break;
        }
        return isSubscribed;
    }

    /**
     * <p>
     * get a package of particular Id
     *
     * @param pContext  Context of which is selected.
     * @param appId     AppId
     * @param idWrapper idWrapper
     * @return isOnSuccess =  True or False
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult<List<PackageChannel>> getPackageChannelList(final Context pContext, final String appId, IdWrapper idWrapper) throws IllegalArgumentException {
        // Fetches the channels of one package, passing idWrapper.getId() as package_id. A null
        // idWrapper throws before any other check.
        Log.d(TAG, "GetHouseholdPackageList");

        if (idWrapper == null) {
            throw new IllegalArgumentException("idWrapper should be not null");
        }

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_HOUSEHOLD_PACKAGE_CHANNELS).setBaseUrl(base + backendSchema).addQueryParam("client", "json").addQueryParam("package_id", idWrapper.getId())).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(getRightsTVCookies());

        if (isAddDeviceId()) {
            Log.d(TAG, "GetHouseholdPackageList is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        ResponseWrapper<List<PackageChannel>> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<List<PackageChannel>>>() {
        });

        if (response != null && response.getResponse() != null) {
            return new SignInResultBuilder<List<PackageChannel>>().setIsOnSuccess(true).setResult(response.getResponse()).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * <p>
     * get household service list of RightsTV
     *
     * @param pContext  Context of which is selected.
     * @param appId     AppId
     * @return isOnSuccess =  True or False
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult<ArrayList<RightsTVService>> executeHouseholdList(final Context pContext, final String appId) {
        // Refreshes the full service catalog, then keeps only the catalog entries whose ids appear
        // in the household's subscribed list. Ids are matched ignoring case, ids missing from the
        // catalog are dropped, and the output follows the household order. For example, catalog
        // [S1, S2, S3] and household ids ["s3", "X"] give [S3]. An empty catalog or a failed
        // household call is an error.
        Log.d(TAG, "executeHouseholdList");
        // getServiceList changes rightsTVServices only on a parsed response. After a failed call,
        // the catalog left from an earlier fetch, or null after a reset, is used instead.
        getServiceList(pContext);
        SignInResult signInResultHouseholdServices = getHouseholdServiceList(pContext, appId);

        if (getRightsTVServices() != null && !getRightsTVServices().isEmpty()) {
            if (signInResultHouseholdServices != null && signInResultHouseholdServices.getResponse() != null && signInResultHouseholdServices.isOnSuccess()) {
                List<IdWrapper> idWrappers = (List<IdWrapper>) signInResultHouseholdServices.getResponse();
                ArrayList<RightsTVService> toBeAddedServices = new ArrayList<RightsTVService>();
                for (IdWrapper idWrapper : idWrappers) {
                    int index = 0;
                    // Linear search through the catalog. An index equal to the catalog size means
                    // no entry has that id.
                    while (index < getRightsTVServices().size() && !idWrapper.getId().equalsIgnoreCase(getRightsTVServices().get(index).getId())) {
                        index = index + 1;
                    }
                    if (index < getRightsTVServices().size()) {
                        toBeAddedServices.add(getRightsTVServices().get(index));
                    }
                }

                return new SignInResultBuilder<ArrayList<RightsTVService>>().setIsOnSuccess(true).setResult(toBeAddedServices).createSignInResult();
            } else {
                return new SignInResultBuilder().setIsOnError(true).createSignInResult();
            }

        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * <p>
     * get Service List of RightsTV
     *
     * @param pContext Context of which is selected.
     * @throws IllegalArgumentException if something is wrong
     */
    protected void getServiceList(final Context pContext) throws IllegalArgumentException {
        // Fetches every service the backend offers, with no cookies or household headers, and
        // stores it in rightsTVServices. A failed or empty response leaves the previous list in
        // place, and nothing is returned.
        Log.d(TAG, "GetServiceList");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_SERVICE_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json"));

        ResponseWrapper<List<RightsTVService>> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<List<RightsTVService>>>() {
        });

        if (response != null && response.getResponse() != null) {
            Log.d(TAG, "GetServiceList Success");
            rightsTVServices = response.getResponse();
        }
    }

    /**
     * <p>
     * get Service List of household(list of services subscribed)
     *
     * @param pContext Context
     * @param appId    AppId
     * @throws IllegalArgumentException if something is wrong
     */
    private SignInResult<List<IdWrapper>> getHouseholdServiceList(final Context pContext, final String appId) throws IllegalArgumentException {
        // Returns the ids of the services the household subscribes to. executeHouseholdList
        // resolves them against the catalog.
        Log.d(TAG, "GetHouseholdServiceList");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(CommonFunc.getDeviceUUID(pContext))) {
            throw new IllegalArgumentException("Illegal or inappropriate device UUID");
        }

        String deviceId = CommonFunc.getDeviceUUID(pContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || getRightsTVCookies() == null || StringUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String base = configurationsManager.getBaseUrl();
        String backendSchema = configurationsManager.getBackendSchema();
        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_HOUSEHOLD_SERVICES).setBaseUrl(base + backendSchema).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(getRightsTVCookies());

        if (isAddDeviceId()) {
            Log.d(TAG, "GetHouseholdServiceList is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", deviceId);
        }

        ResponseWrapper<List<IdWrapper>> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<List<IdWrapper>>>() {
        });

        if (response != null && response.getResponse() != null) {
            return new SignInResultBuilder<List<IdWrapper>>().setIsOnSuccess(true).setResult(response.getResponse()).createSignInResult();
        } else {
            return new SignInResultBuilder().setIsOnError(true).createSignInResult();
        }
    }

    /**
     * Registers the cast receiver as its own terminal, using CastSessionManager.deviceId as the
     * serial and the cast model for matching. An exact match stores that terminal's activation
     * code in CastSessionManager. A model mismatch unregisters the entry and falls through to
     * registration. After registering, the list is read again so the new activation code can be
     * found; if it is not found, the generic soft error is returned.
     */
    public SignInResult checkTerminalRegistrationCC(final Context pContext, final String appId, List<HttpCookie> cookies) {
        Log.d(TAG, "check terminal registration");

        boolean addDeviceId = false;
        String deviceId = CastSessionManager.deviceId;
        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        if (StringUtils.isEmpty(deviceId)) {
            throw new IllegalArgumentException("Illegal or inappropriate cast device ID");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }
        try {
            String deviceModels = VOContentServiceImpl.getDeviceModelCC();

            if (StringUtils.isEmpty(deviceModels)) {
                throw new IllegalArgumentException("Illegal deviceModel");
            }

            // As on the phone path, an empty or unreadable list is treated as "not registered" and
            // goes straight to registration.
            SignInResult<TerminalList> terminalListSignInResult = getTerminalList(pContext, deviceId, appId, cookies, addDeviceId);

            if (terminalListSignInResult != null && terminalListSignInResult.isOnError()) {
                return registerTerminalCC(pContext, deviceId, appId, cookies, addDeviceId);
            }

            if (terminalListSignInResult.getResponse() != null && terminalListSignInResult.isOnSuccess()) {
                for (Terminal terminal : terminalListSignInResult.getResponse().getTerminals()) {
                    if (terminal.getSerialNumber().equalsIgnoreCase(deviceId) && terminal.getModel().getExternalId().equals(deviceModels)) {
                        isCastTerminalRegistered = true;
                        CastSessionManager.getInstance().setActivationCode(terminal.getActivationCode());
                        Log.d(TAG, "device already registered");
                        return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
                    } else if (terminal.getSerialNumber().equalsIgnoreCase(deviceId) && !terminal.getModel().getExternalId().equals(deviceModels)) {
                        SignInResult sign = unRegisterTerminal(pContext, deviceId, appId, cookies, this.addDeviceId);

                        if (sign != null && !sign.isOnError()) {
                            // Breaking out, rather than registering inside the loop, lets the code
                            // after the loop register the terminal and then look up the activation
                            // code.
                            break;
                        } else {
                            return sign;
                        }
                    }
                }
                // The cast flag is cleared before registering, so a failed registration leaves it
                // false.
                isCastTerminalRegistered = false;
                SignInResult registerTerminalSignInResult = registerTerminalCC(pContext, deviceId, appId, cookies, this.addDeviceId);

                if (registerTerminalSignInResult == null || registerTerminalSignInResult.isOnError()) {
                    return registerTerminalSignInResult;
                } else {
                    // The terminal is now registered, so the terminal list is read again to get the activation code.
                    SignInResult<TerminalList> terminalListSignInResultReturn = getTerminalList(pContext, deviceId, appId, cookies, addDeviceId);

                    // Only an entry that matches both the serial and the cast model supplies the
                    // activation code. If no entry matches, the method goes on to the error result
                    // below.
                    if (terminalListSignInResultReturn.getResponse() != null && terminalListSignInResultReturn.isOnSuccess()) {
                        for (Terminal terminal : terminalListSignInResultReturn.getResponse().getTerminals()) {
                            if (terminal.getSerialNumber().equalsIgnoreCase(deviceId) && terminal.getModel().getExternalId().equals(deviceModels)) {
                                isCastTerminalRegistered = true;
                                CastSessionManager.getInstance().setActivationCode(terminal.getActivationCode());
                                Log.d(TAG, "device already registered");
                                return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
                            }
                        }

                    }
                }
            }
        } catch (IllegalArgumentException e) {
            Log.d(TAG, e.getMessage());
        }

        // Reached after a caught IllegalArgumentException, or when no activation code could be
        // found after registering. The result keeps the user signed in.
        return new SignInResultBuilder().setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available)).setBeLoggedEvenOnError(true).setIsOnError(true).createSignInResult();
    }

    /**
     * Registers the cast receiver under the name held in CastSessionManager.deviceName and the
     * fixed model id "ChromeCast". Success sets up DRM and sets isCastTerminalRegistered. Unlike
     * registerTerminal, it leaves addDeviceId unchanged. Failure codes map to the same messages as
     * the phone registration, and every failure is flagged so the user stays signed in.
     */
    private SignInResult registerTerminalCC(final Context pContext, String deviceNumber, String appId, List<HttpCookie> cookies, boolean addDeviceId) {
        Log.d(TAG, "Register Terminal");

        if (pContext == null) {
            throw new IllegalArgumentException("Context should be not null");
        }

        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(pContext);

        if (configurationsManager == null) {
            throw new IllegalArgumentException("ConfigurationsManager should be not null");
        }

        if (StringUtils.isEmpty(configurationsManager.getBackendSchema()) || StringUtils.isEmpty(configurationsManager.getBaseUrl()) || StringUtils.isEmpty(deviceNumber) || cookies == null || StringUtils.isEmpty(appId) || StringUtils.isEmpty(VOContentServiceImpl.getDeviceModel())) {
            throw new IllegalArgumentException("Illegal or inappropriate argument");
        }

        String deviceName = CastSessionManager.deviceName;

        if (StringUtils.isEmpty(deviceName)) {
            throw new IllegalArgumentException("Illegal deviceName");
        }

        String deviceModelName = "ChromeCast";

        RestClient restClient = Tools.createRestClient(new PathUrl(RIGHTS_TV_REGISTER_TERMINAL).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("serial_number", deviceNumber).addQueryParam("name", deviceName).addQueryParam("model_external_id", deviceModelName).addQueryParam("client", "json")).addHeader("X_RTC_HH_ID", appId).addHeader("HOUSEHOLD_EXTERNAL_ID", appId).setCookies(cookies);

        if (restClient == null) {
            throw new IllegalArgumentException("RestClient as an illegal null value");
        }

        // When the header is sent, it carries the phone's UUID, not the cast device id that is
        // used as the serial.
        if (isAddDeviceId()) {
            Log.d(TAG, "RegisterTerminal is called with the header X_RTC_DEVICE_ID");
            restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(pContext));
        }
        ResponseWrapper<ResponseBase> response = restClient.connect().getGsonParsedText(new TypeToken<ResponseWrapper<ResponseBase>>() {
        });

        if (response != null && response.getResponse() != null && !StringUtils.isEmpty(response.getResponse().getStatus()) && Constants.ResponseStatus.SUCCESS.toString().equalsIgnoreCase(response.getResponse().getStatus())) {
            Log.d(TAG, "Terminal registered successfully");
			Log.d("VideoPlayer", "Setup Player DRM");
			AppCommonPlayerHelper.getInstance(pContext).setupDRM();
            // Only the cast flag is set here. The phone's isTerminalRegistered is not touched.
            isCastTerminalRegistered = true;
            return new SignInResultBuilder().setIsOnSuccess(true).createSignInResult();
        } else if (response != null && response.getResponse() != null && Constants.ResponseStatus.FAILURE.toString().equalsIgnoreCase(response.getResponse().getStatus()) && response.getResponse().getCode() != null) {
            SignInResult unlockedResult = new SignInResult();
            unlockedResult.setisOnError(true);
            unlockedResult.setBeLoggedEvenOnError(true);

            switch (response.getResponse().getCode()) {
                case "TERMINAL_NAME_ALREADY_EXISTS":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.TERMINAL_NAME_ALREADY_EXISTS));
                    break;
                case "MAX_TERMINAL_REMOVALS_EXCEEDED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.MAX_TERMINAL_REMOVALS_EXCEEDED));
                    break;
                case "DIFFERENT_TERMINAL_MODEL":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.DIFFERENT_TERMINAL_MODELS));
                    break;
                case "INVALID_TERMINAL_MODEL":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.INVALID_TERMINAL_MODEL));
                    break;
                case "MAX_TERMINALS_EXCEEDED":
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.MAX_TERMINALS_EXCEEDED));
                    break;
                default:
                    unlockedResult.setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available));
                    break;
            }
            Log.d(TAG, "Terminal Not registered");

            return unlockedResult;
        } else {
            Log.d(TAG, "Terminal Not registered");
            return new SignInResultBuilder().setIsOnError(true).setBeLoggedEvenOnError(true).setMessage(configurationsManager.getTranslation(R.string.terminal_registration_failed_service_not_available)).createSignInResult();
        }
    }

}
