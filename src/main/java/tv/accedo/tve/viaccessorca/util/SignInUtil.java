/*
 * Runs a caller's action only once a user is signed in. If the user is already logged in, the
 * success callback gets the current profile at once; otherwise a sign-in dialog is shown, its
 * credentials go to the user manager while a progress dialog is on screen, and the login result
 * goes to either the success or the failure callback. Either callback may be null.
 */
package tv.accedo.tve.viaccessorca.util;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;

public class SignInUtil {

    /**
     * The page type is used only for the analytics sign-in event after a successful dialog login;
     * the already-logged-in path records nothing.
     */
    public static void executeActionWithLogin(final FragmentActivity activity, final String mpageType, final Callback<SSOProfile> onSuccess, final Callback<Exception> onFailure) {
        final UserManager userManager = UserManager.getInstance(activity);

        if (userManager.isUserLoggedIn()) {
            if (onSuccess != null) {
                onSuccess.execute(userManager.getUserProfile());
            }
        } else {
            final SigninDialog dialog = new SigninDialog();

            dialog.setOnEventListener(new SigninDialog.OnEventListener() {
                @Override
                public void onSignIn(final CharSequence username, final CharSequence password) {
                    final ProgressDialog progressDialog = ProgressDialog.show(activity, null, ConfigurationsManager.getInstance(activity).getTranslation(R.string.text_loading));

                    userManager.logIn(activity, username.toString(), password.toString(), new UserManager.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            // The progress dialog is dismissed before any callback runs, in both
                            // outcomes, so a callback that opens new UI does not sit under it.
                            progressDialog.dismiss();
                            if (onSuccess != null) {
                                onSuccess.execute(userManager.getUserProfile());
                            }

                            GoogleAnalyticsTracker.getInstance().registerSignIn(activity, mpageType);
                        }

                        @Override
                        public void onError(SignInResult error) {
                            progressDialog.dismiss();
                            // The error text is shown to the user and also wrapped in a plain
                            // Exception for onFailure, so the caller gets only the message, not
                            // the SignInResult.
                            Toast.makeText(activity, error.getMessage(), Toast.LENGTH_SHORT).show();

                            if (onFailure != null) {
                                onFailure.execute(new Exception(error.getMessage()));
                            }
                        }
                    });
                }

                @Override
                public void onForgotPassword() {

                }
            });

            dialog.show(activity.getSupportFragmentManager(), null);
        }
    }
}
