/*
 * Builds the account and support settings screen: onCreateView inflates the layout, fills every
 * label with translations from ConfigurationsManager, and wires click handlers for support email
 * and phone, sign-in/out, language, device name, help, contact, privacy, parental level and
 * recordings. The view fields cached in onCreateView are what updateUI later shows or hides.
 * updateUI makes the account-only rows follow the login state held by UserManager. It runs once at
 * the end of onCreateView, again from the sign-in and sign-out callbacks, and whenever an
 * Observable this fragment is registered with notifies it.
 */
package tv.accedo.tve.viaccessorca.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.tools.AppDeviceInfoTools;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang.StringUtils;

import ro.meldalio.pm.TELEKOMRO.R;

import roboguice.fragment.RoboFragment;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.activity.HelpActivity;
import tv.accedo.tve.viaccessorca.activity.RecordingSettingsActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.DeviceNameOnClickListener;
import tv.accedo.tve.viaccessorca.util.LanguageOnClickListener;
import tv.accedo.tve.viaccessorca.util.ParentalControllUtil;
import tv.accedo.tve.viaccessorca.util.ParentalLevelOnClickListener;
import tv.accedo.tve.viaccessorca.util.SignInUtil;
import tv.accedo.tve.viaccessorca.Constants;

/**
 * Implements Observer so an external Observable can ask the screen to refresh its login-dependent
 * rows.
 */
public class SettingsFragment extends RoboFragment implements Observer {
    /**
     * Holds the description of the current parental level; written by updateUI and by the
     * parental-level callback.
     */
    private TextView mParentalLevel;
    private TextView mUserName;
    private TextView mSettingsTextEmail;
    private TextView mSettingsTextPhone;
    /**
     * The same button signs in or signs out; updateUI switches its label to match the login state.
     */
    private Button mSignOutButton;
    private UserManager mUserManager;
    /**
     * Parental row and its divider are shown only while a user is logged in.
     */
    private View mparentalSettings;
    private View mparentalSettingsDiv;
    /**
     * Recording row and divider need both a login and a non-null NPVR service from SigninService.
     */
    private View mRecordingSettings;
    private View mRecordingSettingsDiv;
    private View mApplicationSettingsDiv;
    /**
     * Kept as a field because updateUI toggles the header's visibility together with the account
     * rows.
     */
    TextView settingsHeaderApplication;
    /**
     * No arguments Bundle is attached; everything the screen needs is read from singletons in
     * onCreateView.
     */
    public static SettingsFragment createInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the layout_* attributes on the XML root are not applied
        // from any container.
        View root = inflater.inflate(R.layout.frag_settings, null, false);
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
        // One preferences object is shared by the language and device-name listeners and read for
        // the current locale and device name.
        final ApplicationPreferences preferences = new ApplicationPreferences();
        // Cached for the click handlers and updateUI, which all act on the same UserManager
        // singleton.
        mUserManager = UserManager.getInstance(getActivity());
        //children views for Settings fragment
        mparentalSettings = root.findViewById(R.id.settings_content_parental_rating);
        mparentalSettingsDiv = root.findViewById(R.id.settings_divider_parental);
        mRecordingSettings = root.findViewById(R.id.settings_content_recordings);
        mRecordingSettingsDiv = root.findViewById(R.id.settings_divider_recordings);
        mApplicationSettingsDiv = root.findViewById(R.id.settings_divider_application);
        mParentalLevel = (TextView) root.findViewById(R.id.settings_text_parental_rating);
        mSignOutButton = (Button) root.findViewById(R.id.settings_btn_signOut);
        mUserName = (TextView) root.findViewById(R.id.settings_text_username);
        mSettingsTextEmail = (TextView) root.findViewById(R.id.settings_text_email);
        mSettingsTextPhone = (TextView) root.findViewById(R.id.settings_text_phone);


        mSettingsTextEmail.setText(cm.getSupportEmail());
        // The tag carries the URI that onClickOpenUrl opens; the mailto: scheme lets ACTION_VIEW
        // hand it to a mail app.
        mSettingsTextEmail.setTag("mailto:" + cm.getSupportEmail());
        mSettingsTextEmail.setOnClickListener(onClickOpenUrl);

        mSettingsTextPhone.setText(cm.getSupportPhone());
        // A tel: URI with ACTION_VIEW opens the dialer with the number filled in rather than
        // placing the call.
        mSettingsTextPhone.setTag("tel:" + cm.getSupportPhone());
        mSettingsTextPhone.setOnClickListener(onClickOpenUrl);


        //Sign out button
        mSignOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // When logged out the button starts a login flow; success refreshes as logged in
                // and failure as logged out, though updateUI rechecks UserManager either way.
                if (!mUserManager.isUserLoggedIn()) {
                    SignInUtil.executeActionWithLogin(getActivity(), "profile.account", new Callback<SSOProfile>() {
                        @Override
                        public void execute(SSOProfile ssoProfile) {
                            updateUI(true);
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void execute(Exception obj) {
                            updateUI(false);
                        }
                    }
                    );
                } else {
                    // The dialog is shown before logout begins and dismissed only in the logout
                    // callback, so it stays up for the whole request.
                    final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), null, cm.getTranslation(R.string.text_loading));
                    //Google analytics sign out event
                    try {
                        // Any exception while building or sending the sign-out event is logged and
                        // swallowed, so tracking problems never stop the logout below.
                        GoogleAnalyticsTracker.getInstance().
                                trackEvents("Login", "Sign Out", UserManager.getInstance(getActivity()).getUserProfile().getOttid(),
                                        getActivity(), new int[0], new String[0]);
                    } catch (Exception e) {
                        L.e(getClass().getSimpleName(), e.getMessage());
                    }
                    //Google analytics end
                    mUserManager.logOut(new Callback<Void>() {
                        @Override
                        public void execute(Void v) {
                            progressDialog.dismiss();
                            updateUI(false);
                        }
                    });
                }
            }
        });


        //Translating all the other labels and buttons
        TextView headerAccount = (TextView) root.findViewById(R.id.settings_header_account);
        TextView labelUsername = (TextView) root.findViewById(R.id.settings_label_username);
        TextView labelParentalRating = (TextView) root.findViewById(R.id.settings_label_parental_rating);
        TextView labelRecordings = (TextView) root.findViewById(R.id.settings_label_recordings);
        settingsHeaderApplication = (TextView) root.findViewById(R.id.settings_header_application);
        TextView labelVersion = (TextView) root.findViewById(R.id.settings_label_version);
        TextView labelLanguage = (TextView) root.findViewById(R.id.settings_label_language);
        TextView labelDeviceName = (TextView) root.findViewById(R.id.settings_label_device_name);
        TextView headerSupport = (TextView) root.findViewById(R.id.settings_header_support);
        TextView labelEmail = (TextView) root.findViewById(R.id.settings_label_email);
        TextView labelPhone = (TextView) root.findViewById(R.id.settings_label_phone);
        TextView labelHelp = (TextView) root.findViewById(R.id.settings_label_help);
        TextView labelContact = (TextView) root.findViewById(R.id.settings_label_contact);
        TextView labelCurrentVersion = (TextView) root.findViewById(R.id.settings_label_current_version);
        TextView labelNewVersion = (TextView) root.findViewById(R.id.settings_label_new_version);
        TextView labelDeviceId = (TextView) root.findViewById(R.id.settings_label_deviceId);
        TextView labelPrivacy = (TextView) root.findViewById(R.id.settings_label_privacy);
        TextView textVersion = (TextView) root.findViewById(R.id.settings_text_version);

        headerAccount.setText(cm.getTranslation(R.string.text_settings_account));

        settingsHeaderApplication.setText(cm.getTranslation(R.string.text_settings_current_version));
        labelUsername.setText(cm.getTranslation(R.string.text_settings_username));

        labelVersion.setText(cm.getTranslation(R.string.text_settings_version));
        labelLanguage.setText(cm.getTranslation(R.string.text_settings_language));
        labelDeviceName.setText(cm.getTranslation(R.string.text_settings_device_name));

        headerSupport.setText(cm.getTranslation(R.string.text_settings_support));

        labelEmail.setText(cm.getTranslation(R.string.text_settings_email));
        labelPhone.setText(cm.getTranslation(R.string.text_settings_phone));

        labelHelp.setText(cm.getTranslation(R.string.text_settings_help));
        labelContact.setText(cm.getTranslation(R.string.text_settings_contact));

        labelParentalRating.setText(cm.getTranslation(R.string.text_settings_parental_control));
        labelRecordings.setText(cm.getTranslation(R.string.text_settings_recordings));

        labelCurrentVersion.setText(cm.getTranslation(R.string.text_settings_current_version));
        labelNewVersion.setText(cm.getTranslation(R.string.text_settings_new_version));
        labelDeviceId.setText(cm.getTranslation(R.string.text_settings_deviceId));
        labelPrivacy.setText(cm.getTranslation(R.string.text_settings_privacy_policy));

        textVersion.setText(AppDeviceInfoTools.getApplicationVersionName(getActivity()));
        // Placeholder username for the logged-out state; updateUI replaces it with the real name
        // when a user is logged in.
        mUserName.setText(cm.getTranslation(R.string.text_settings_empty_username));

        //Language button
        root.findViewById(R.id.settings_content_language).setOnClickListener(new LanguageOnClickListener(getActivity(), preferences));
        TextView textLanguage = (TextView) root.findViewById(R.id.settings_text_language);
        Locale locale = preferences.getLocale();
        // The language name is rendered in its own locale and capitalized, since
        // getDisplayLanguage can return a lowercase name.
        textLanguage.setText(StringUtils.capitalize(locale.getDisplayLanguage(locale)));
        //Device name button - the row is hidden
        final TextView deviceName = (TextView) root.findViewById(R.id.settings_text_device_name);
        deviceName.setText(preferences.getDeviceName());
        root.findViewById(R.id.settings_device_name).setVisibility(View.GONE);
        // The callback keeps the label in step after the listener stores a new device name.
        root.findViewById(R.id.settings_device_name).setOnClickListener(new DeviceNameOnClickListener(getActivity(), preferences, new DeviceNameOnClickListener.OnDeviceNameChangedCallback() {
            @Override
            public void onDeviceNameChanged(String name) {
                deviceName.setText(name);
            }
        }));

        //Help button
        root.findViewById(R.id.settings_content_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.getInstance().
                        trackScreensAndDimensions(getActivity(), "profile.help", new int[0], new String[0]);

                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                //the help page depends on the app language
                String url = null;
                // A fresh preferences read on each click picks up a language changed since the
                // screen was built.
                String language = new ApplicationPreferences().getLocale().getLanguage();

                // Only the language code "ro" selects the first page; every other language falls
                // back to the second.
                if("ro".equals(language)) {
                    url = Constants.server("http://apps.example/RTEFacade_RIGHTV/images/CMS2/Mobile/user-help-ro.html");
                } else {
                    url = Constants.server("http://apps.example/RTEFacade_RIGHTV/images/CMS2/Mobile/user-help-en.html");
                }
                HelpActivity.startActivity(getActivity(), cm.getTranslation(R.string.text_settings_help), url);
            }
        });

        //Contact button
        root.findViewById(R.id.settings_content_contact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GoogleAnalyticsTracker.getInstance().
                        trackScreensAndDimensions(getActivity(), "profile.contact", new int[0], new String[0]);

                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                // The contact page is loaded from the app's bundled assets, so it needs no network
                // or configuration value.
                HelpActivity.startActivity(getActivity(), cm.getTranslation(R.string.text_settings_contact), "file:///android_asset/contact");
            }
        });

        //Privacy policy button
        root.findViewById(R.id.settings_content_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This click is tracked under the "profile.faq" screen name while it opens the
                // privacy policy URL from configuration.
                GoogleAnalyticsTracker.getInstance().
                        trackScreensAndDimensions(getActivity(), "profile.faq", new int[0], new String[0]);

                ConfigurationsManager cm = ConfigurationsManager.getInstance(getActivity());
                HelpActivity.startActivity(getActivity(), cm.getTranslation(R.string.text_settings_privacy_policy), cm.getPrivacyPolicyUrl());
            }
        });
        //Parental level button
        root.findViewById(R.id.settings_content_parental_rating).setOnClickListener(new ParentalLevelOnClickListener(getActivity(),
                new ParentalLevelOnClickListener.ParentalLevelChangedCallback() {
                    @Override
                    public void onParentalLevelChangedCallback(Integer parentalLevel) {
                        // The new level is persisted first and then shown, so the label always
                        // reflects the stored value.
                        mUserManager.saveParentalRatingLevel(getActivity(), parentalLevel);
                        mParentalLevel.setText(ParentalControllUtil.getParentalLevelDescription(parentalLevel, ConfigurationsManager.getInstance(getActivity())));
                    }
                }));
        //Recordings button
        root.findViewById(R.id.settings_content_recordings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Launches the recording settings screen; the row is only visible when updateUI
                // found an NPVR service.
                startActivity(new Intent(getActivity(), RecordingSettingsActivity.class));

            }
        });

        //Update the UI according to login status
        updateUI(mUserManager.isUserLoggedIn());

        //Google analytics implementations
        GoogleAnalyticsTracker.getInstance().
                trackScreensAndDimensions(getActivity(), "profile.account", new int[0], new String[0]);
        //Google analytics implementations end

        return root;
    }

    /**
     * Updating the UI according to the user login status
     */

    private void updateUI(boolean isLoggedIn) {

        // Sign-in and sign-out callbacks can arrive after the fragment is detached; returning here
        // avoids touching views with no context.
        if (getContext() == null) {
            return;
        }
        // The branch is chosen from UserManager's current state, not from the boolean argument, so
        // callers that pass true or false get the same result.
        if (UserManager.getInstance(getContext()).isUserLoggedIn()) {
            mUserName.setText(mUserManager.getUsername());
            mSignOutButton.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_settings_signOut));
            mparentalSettings.setVisibility(View.VISIBLE);
            mparentalSettingsDiv.setVisibility(View.VISIBLE);
            mApplicationSettingsDiv.setVisibility(View.VISIBLE);
            settingsHeaderApplication.setVisibility(View.VISIBLE);
            // Recordings appear only when the sign-in service returns an NPVR service for this
            // activity.
            if (SigninService.getInstance().getNpvrService(getActivity()) != null) {
                mRecordingSettings.setVisibility(View.VISIBLE);
                mRecordingSettingsDiv.setVisibility(View.VISIBLE);
            } else {
                mRecordingSettings.setVisibility(View.GONE);
                mRecordingSettingsDiv.setVisibility(View.GONE);
            }
            // The level stored in UserManager is turned into display text through
            // ParentalControllUtil using the current translations.
            mParentalLevel.setText(ParentalControllUtil.getParentalLevelDescription(mUserManager.getParentalRatingLevel(), ConfigurationsManager.getInstance(getActivity())));
        } else {
            // The logged-out branch hides every account-only row and divider and resets the
            // username and button labels.
            mparentalSettings.setVisibility(View.GONE);
            mparentalSettingsDiv.setVisibility(View.GONE);
            mRecordingSettings.setVisibility(View.GONE);
            mApplicationSettingsDiv.setVisibility(View.GONE);
            settingsHeaderApplication.setVisibility(View.GONE);
            mRecordingSettingsDiv.setVisibility(View.GONE);
            mUserName.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_settings_empty_username));
            mSignOutButton.setText(ConfigurationsManager.getInstance(getActivity()).getTranslation(R.string.text_settings_signIn));
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observable and data are not read; updateUI decides visibility from UserManager
        // itself.
        updateUI(true);
    }

    /**
     * Shared by the email and phone rows; each row's tag supplies the URI to open.
     */
    private View.OnClickListener onClickOpenUrl = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Views whose tag is not a String are ignored, so no intent is sent for them.
            if (view.getTag() != null && view.getTag() instanceof String) {
                getActivity().startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse((String) view.getTag())));
            }
        }
    };

}
