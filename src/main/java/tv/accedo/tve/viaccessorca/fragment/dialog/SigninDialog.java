/*
 * Shows a sign-in dialog with username and password fields and a sign-up link, checks the fields,
 * and passes the entered credentials to a registered OnEventListener before closing itself.
 * Callers use runIfLoggedInWithLoginDialogIfNeeded as the entry point. It runs the given task at
 * once when UserManager reports a logged-in user. Otherwise it shows this dialog together with a
 * loading ProgressDialog and, on sign-in, asks UserManager to log in, running the task only on
 * success. The progress dialog sits in a static field so that the static helper, its login
 * callbacks and onCancel can all dismiss it.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.util.Dialogs;
import tv.accedo.tve.viaccessorca.view.CustomTextView;

public class SigninDialog extends AbstractDialog {
    private OnEventListener mListener;
    private static final int SHOW_INPUT_DELAY = 100;
    /**
     * Static, so it is shared by every instance: it is set by runIfLoggedInWithLoginDialogIfNeeded
     * and dismissed by the login callbacks or by onCancel, and only the most recently shown
     * progress dialog can be reached through it.
     */
    private static ProgressDialog progressDialog;
    /**
     * Assigned in onCreateView and read later by the click handlers and MyClickableSpan, so those
     * must not run before the view is created.
     */
    private ConfigurationsManager cm;

    public void setOnEventListener(OnEventListener l) {
        mListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        cm= ConfigurationsManager.getInstance(inflater.getContext());
        View view = inflater.inflate(R.layout.dialog_signin, container, false);
        final EditText mEmailView = (EditText) view.findViewById(R.id.input_username);
        final EditText mPasswordEdit = (EditText) view.findViewById(R.id.input_password);
        final Button btnSignin = (Button) view.findViewById(R.id.btn_signin);
        CustomTextView txtViewSign = (CustomTextView)view. findViewById(R.id.customTextViewNotSignedUp);
        CustomTextView txtViewSignUp = (CustomTextView)view. findViewById(R.id.customTextViewSignUp);
        CustomTextView txtSignUp = (CustomTextView)view. findViewById(R.id.txtSignUp);
        // The singupmsg translation is a format string whose placeholder receives the click-here
        // translation; that same text is then searched for in the result and made clickable.
        String text= String.format(cm.getTranslation(R.string.singupmsg),cm.getTranslation(R.string.singupclickhere));

        mEmailView.setHint(cm.getTranslation(R.string.dialog_signin_input_username));
        mPasswordEdit.setHint(cm.getTranslation(R.string.dialog_signin_input_password));
        btnSignin.setText(cm.getTranslation(R.string.dialog_signin_btn_signIn));
        txtViewSign.setText(cm.getTranslation(R.string.dialog_signin_not_registered));
        txtViewSignUp.setText(cm.getTranslation(R.string.dialog_signin_register));



        setLinkableTextView(text,cm.getTranslation(R.string.singupclickhere),txtSignUp);
        btnSignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateSignin(mEmailView,mPasswordEdit);
            }
        });
        txtViewSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Opens the configured registration URL in whatever app handles ACTION_VIEW;
                    // any exception, such as no app being able to handle the intent, is turned
                    // into a toast.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(cm.getRegistrationUrl())));
                } catch (Exception e) {
                    Toast.makeText(view.getContext(),cm.getTranslation(R.string.error_no_browser),Toast.LENGTH_LONG).show();
                }
            }
        });

        // Waits 100 ms so the dialog window is attached before the keyboard is requested; the
        // activity check covers the fragment being detached in the meantime.
        mEmailView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEmailView, 0);
                }
            }
        }, SHOW_INPUT_DELAY);

        // Any editor action, including Done or Enter on the password field, runs the same
        // validation as the button, and returning true consumes the action.
        mPasswordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateSignin(mEmailView,mPasswordEdit);
                return true;
            }
        });

        hideTitleBar();

        // A zero colour is fully transparent, so only the layout's own background is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        return view;
    }

    /**
     * Checks the username first and the password second, and stops at the first empty field,
     * showing a translated error on it and logging an analytics event. Only when both fields are
     * filled does it pass their texts to the listener. The dialog then dismisses itself even when
     * no listener is set.
     */
    private void validateSignin(EditText mEmailView,EditText mPasswordEdit) {
        // If the typed username is a key in Constants.debugAccounts, both fields are overwritten
        // with the pair's first and second values before the empty checks run.
        if(mEmailView.getText()!=null&&Constants.debugAccounts.containsKey(mEmailView.getText().toString())) {
            Pair<String,String> pair = Constants.debugAccounts.get(mEmailView.getText().toString());
            mEmailView.setText(pair.first);
            mPasswordEdit.setText(pair.second);
        }
        if (TextUtils.isEmpty(mEmailView.getText())) {
                mEmailView.setError(ConfigurationsManager.getInstance(getActivity())
                        .getTranslation(R.string.username_empty));
            // The analytics label uses the untranslated resource string, while the field error
            // uses the translation.
            GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error",
                    getActivity().getString(R.string.username_empty), getActivity(), new int[0], new String[0]);
            return;
        }
        if (TextUtils.isEmpty(mPasswordEdit.getText())) {
                mPasswordEdit.setError(ConfigurationsManager.getInstance(getActivity())
                        .getTranslation(R.string.password_empty));
            GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error",
                    getActivity().getString(R.string.password_empty), getActivity(), new int[0], new String[0]);
                return;
        }
        if (mListener != null) {
            mListener.onSignIn(mEmailView.getText(), mPasswordEdit.getText());
        }
        this.dismiss();
    }

    /**
     * Needs a logged-in user before running runnable. The runnable runs on the caller's thread if
     * already logged in, or after a successful login otherwise. It is not run when the login fails
     * or the dialog is cancelled.
     */
    public static void runIfLoggedInWithLoginDialogIfNeeded(final Context context, FragmentManager fragmentManager, final String pageType, final Runnable runnable) {
        if (UserManager.getInstance(context).isUserLoggedIn()) {
            runnable.run();
        } else {
            SigninDialog signinDialog = new SigninDialog();
            // The loading dialog appears at the same moment as the sign-in dialog, before anything
            // is typed, and stays until a login callback or onCancel dismisses it.
            progressDialog = ProgressDialog.show(context, null, ConfigurationsManager.getInstance(context).getTranslation(R.string.text_loading));
            signinDialog.setOnEventListener(new SigninDialog.OnEventListener() {
                @Override
                public void onSignIn(final CharSequence userName, final CharSequence password) {
                    UserManager.getInstance(context).logIn(context, userName.toString(), password.toString(), new UserManager.LoginCallback() {
                        @Override
                        public void onSuccess() {
                            progressDialog.dismiss();
                            runnable.run();
                            GoogleAnalyticsTracker.getInstance().registerSignIn(context, pageType);
                        }

                        @Override
                        public void onError(SignInResult value) {
                            progressDialog.dismiss();
                            Toast.makeText(context, value.getMessage(), Toast.LENGTH_SHORT).show();
                            // The analytics event always carries the same fixed label, whatever
                            // message the SignInResult holds.
                            GoogleAnalyticsTracker.getInstance().trackEvents("Login", "Error",
                                    context.getString(R.string.the_provided_user_name_does_not_exist), context, new int[0], new String[0]);
                        }
                    });
                }

                @Override
                public void onForgotPassword() {
                }
            });
            signinDialog.show(fragmentManager, null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the sign-in dialog, for example with back, also removes the shared loading
        // dialog, which no login callback would dismiss in that case.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        dialog.dismiss();
    }



    public interface OnEventListener {
        void onSignIn(CharSequence userName, CharSequence password);

        void onForgotPassword();
    }
    /**
     * handleHashstring is compiled as a regular expression, so any pattern characters in the
     * translation are treated as regex syntax. Every match gets its own clickable span.
     * LinkMovementMethod is required for the TextView to deliver clicks to those spans.
     */
    private  void setLinkableTextView(String src, String handleHashstring, CustomTextView textView){

        SpannableString spannableString = new SpannableString(src);
        Pattern pattern = Pattern.compile(handleHashstring);
        Matcher matcher = pattern.matcher(spannableString);
        while(matcher.find()){
            spannableString.setSpan(new  MyClickableSpan(), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(spannableString);
        textView.setMovementMethod( LinkMovementMethod.getInstance());
    }

    /**
     * Clicking the span opens a message dialog with the sign-up instructions. Any exception it
     * throws, for example with no attached activity, is swallowed so the click does nothing.
     */
    class MyClickableSpan extends ClickableSpan {
        String clicked;
        public MyClickableSpan(){

        }


        @Override
        public void onClick(View widget) {

            try {
                Dialogs.showMessageDialogwithOk(getActivity(),cm.getTranslation(R.string.signup_instruction),cm.getTranslation(R.string.create_new_account));

            } catch (Exception e) {

            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Replaces the default link look, removing the underline and using the highlight
            // colour instead.
            ds.setUnderlineText(false);
            ds.setColor(getResources().getColor(R.color.telekom_highlight));
        }

    }
}
