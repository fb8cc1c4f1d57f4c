/*
 * Robolectric tests that sign in through MainActivity's drawer and the SigninDialog, then check
 * the UserManager singleton, the "PrefsSignin" shared preferences and the requests recorded by
 * StandIn.server(). A test launches MainActivity into the field main, opens the dialog with
 * openSignIn, fills and submits it with submit, and waits for UserManager to notify its observers.
 * UserManager keeps the signed-in state between tests, so leave() signs out after each one through
 * that same field. The static helpers signIn, signOut, menu and drawerButton are public so that
 * other test classes can reach a signed-in state and read the drawer.
 */
package tv.accedo.tve.viaccessorca.fragment.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ro.meldalio.pm.TELEKOMRO.R;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;

import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;

/**
 * Sign-in from the drawer and its error paths, the silent sign-in, the
 * entitlement data kept after sign-in and the cast terminal. {@link #launch},
 * {@link #signIn} and {@link #signOut} are the short way for other tests to get a signed-in state
 * through the UI, and to leave it again.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    /**
     * Set by each test and read by translation, assertRefused and leave(); it stays null if a test
     * fails before launching, and signOut then returns at once.
     */
    private MainActivity main;

    /**
     * Signs in through the drawer's button and the sign-in dialog, and returns the MainActivity that
     * HomeFragment's LOGIN receiver opens on Home. Call {@link #signOut} before the test ends: the
     * app's singletons keep the sign-in across tests.
     */
    public static MainActivity signIn(MainActivity main, String user, String password) {
        // A one-element array, because the observer lambda can only capture an effectively final
        // variable, yet it must still change the flag.
        boolean[] told = {false};
        // Any notification from UserManager sets the flag, whatever its argument, so a
        // notification that is not the sign-in would also end the wait.
        Observer observer = (o, arg) -> told[0] = true;
        // The observer is added before the submit, so a notification sent while the click is
        // handled is not missed.
        UserManager.getInstance(main).addObserver(observer);
        submit(openSignIn(main), user, password);
        // Blocks until the observer has fired, with a 30000 limit passed to StandIn.runUntil.
        StandIn.runUntil(() -> told[0], 30000);
        // Removed again because UserManager is a singleton; a left-over observer would keep
        // writing into this call's array in later tests.
        UserManager.getInstance(main).deleteObserver(observer);
        // The result is the next MainActivity that StandIn.next sees started from main, not main
        // itself, so callers can check both screens.
        return StandIn.next(main, MainActivity.class, 5000);
    }

    /** Signs out as Settings does (UserManager.logOut), if signed in, and waits for it. */
    public static void signOut(Activity activity) {
        // Nothing to undo when no activity was launched or nobody is signed in, so logOut is only
        // called on a real sign-in.
        if (activity == null || !UserManager.getInstance(activity).isUserLoggedIn()) {
            return;
        }
        boolean[] done = {false};
        // The logOut callback sets the flag; the wait below returns once it has run.
        UserManager.getInstance(activity).logOut(v -> done[0] = true);
        StandIn.runUntil(() -> done[0], 30000);
    }

    /**
     * Clicks the drawer's sign-in button, lets the main looper run the fragment transaction, then
     * scans the fragment manager for the SigninDialog; with no dialog found it throws an
     * AssertionError rather than returning null.
     */
    private static SigninDialog openSignIn(MainActivity main) {
        main.findViewById(R.id.btn_signin).performClick();
        // Without idling the main looper the dialog fragment would not yet be in getFragments()
        // and the search would always fail.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SigninDialog) {
                return (SigninDialog) f;
            }
        }
        throw new AssertionError("no sign-in dialog");
    }

    /**
     * Fills both fields and clicks the dialog's own btn_signin, looked up in the dialog's view so
     * it cannot hit the drawer button with the same id; the dialog's view must already exist.
     */
    private static void submit(SigninDialog dialog, String user, String password) {
        ((EditText) dialog.getView().findViewById(R.id.input_username)).setText(user);
        ((EditText) dialog.getView().findViewById(R.id.input_password)).setText(password);
        dialog.getView().findViewById(R.id.btn_signin).performClick();
    }

    /** The titles of the drawer's entries. */
    public static List<String> menu(MainActivity activity) {
        // Reads the adapter behind nav_list; only group rows are counted, child rows are never
        // read.
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.nav_list)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Each group row is built with getGroupView and null for both the recycled view and
            // the parent, and its navitem_text is read, so the titles come from the adapter, not
            // from what is on screen.
            titles.add(((TextView) adapter.getGroupView(i, false, null, null).findViewById(R.id.navitem_text)).getText().toString());
        }
        return titles;
    }

    /** The text of the drawer's sign-in button: the user name when signed in. */
    public static String drawerButton(MainActivity activity) {
        // navitem_text is looked up inside btn_signin, since the drawer rows use the same id.
        return ((TextView) activity.findViewById(R.id.btn_signin).findViewById(R.id.navitem_text)).getText().toString();
    }

    /**
     * Expected texts are fetched through ConfigurationsManager for the same key the app uses, so
     * assertions compare against whatever translation is loaded rather than fixed strings.
     */
    private String translation(int key) {
        return ConfigurationsManager.getInstance(main).getTranslation(key);
    }

    /** A refused sign-in: its toast, and nothing kept. */
    private void assertRefused(String user, String password, int message) {
        // Submits, then waits for any toast; the reset at the end makes the next call in the same
        // test wait for a new toast instead of finding this one.
        submit(openSignIn(main), user, password);
        StandIn.runUntil(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals(translation(message), ShadowToast.getTextOfLatestToast());
        assertFalse(UserManager.getInstance(main).isUserLoggedIn());
        // An empty preferences file shows that no credentials were kept for the silent sign-in.
        assertTrue(main.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE).getAll().isEmpty());
        ShadowToast.reset();
    }

    @After
    public void leave() {
        // Runs after every test, even a failed one, so the next test starts signed out.
        signOut(main);
    }

    @Test
    public void signInFromTheDrawerKeepsTheUserAndHisEntitlements() {
        // Before sign-in the drawer button shows the translated sign-in label and Favorites is
        // missing from the menu.
        main = StandIn.launch();
        assertEquals(translation(R.string.nav_btn_signin), drawerButton(main));
        assertFalse(menu(main).contains(translation(R.string.menu_favorites)));

        MainActivity home = signIn(main, "ana.popescu", "Nord-2024");

        // the drawer of both screens shows the user and the signed-in entries
        assertEquals("ana.popescu", drawerButton(main));
        assertEquals("ana.popescu", drawerButton(home));
        List<String> entries = menu(main);
        // The signed-in entries must sit next to each other in this order: with Favorites at index
        // 3, Rentals must be at 4 and Recordings at 5.
        assertEquals(entries.indexOf(translation(R.string.menu_favorites)) + 1, entries.indexOf(translation(R.string.menu_rentals)));
        assertEquals(entries.indexOf(translation(R.string.menu_rentals)) + 1, entries.indexOf(translation(R.string.menu_recordings)));
        // sign-on, middleware with this device registered, compass; the credentials for the silent login
        UserManager user = UserManager.getInstance(main);
        assertTrue(user.isUserRiGHTvLoggedIn() && user.isUserCompassLoggedIn() && user.isTerminalRegistered());
        // The credentials and profile are read straight from the preferences file, as the silent
        // sign-in at the next start will read them.
        Map<String, ?> kept = main.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE).getAll();
        assertEquals("ana.popescu", kept.get("username"));
        assertEquals("Nord-2024", kept.get("password"));
        assertEquals("HH-1001-P1", kept.get("profileId"));
        // household, parental level and PIN, packages and services
        assertEquals("HH-1001", user.getUserProfile().getOttid());
        assertEquals(Integer.valueOf(12), user.getParentalRatingLevel());
        assertEquals("1234", user.getParentalPin());
        assertFalse(user.isPrepraid());
        assertTrue(user.isUserSubscribedToChannel("CH_SPORT"));
        assertFalse(user.isUserSubscribedToChannel("CH_CINEMA"));
        // The NPVR service is read from SigninService's singleton, which sign-in filled from the
        // account's services.
        assertEquals("NPVR_20", SigninService.getInstance().getNpvrService(main).getExternalId());
    }

    @Test
    public void theKeptCredentialsSignInSilentlyAtTheNextStart() {
        MainActivity home = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        // Counts the requests so far; only those from here on belong to the next start and are
        // examined below.
        int before = StandIn.server().received().size();

        // StandIn.splash() starts the app again from its splash screen, and the test waits for the
        // MainActivity it opens.
        main = StandIn.next(StandIn.splash(), MainActivity.class, 30000);
        // The list of new requests is turned into one string and searched; the compass login is
        // the step waited for, and the sign-on and middleware calls are checked after it.
        StandIn.runUntil(() -> StandIn.server().received().subList(before, StandIn.server().received().size())
                .toString().contains("compass/Login"), 30000);

        String calls = StandIn.server().received().subList(before, StandIn.server().received().size()).toString();
        // The request list is the assertion message, so a failure shows what was actually called.
        assertTrue(calls, calls.contains("sso/token") && calls.contains("RTEFacade_RIGHTV/Login"));
        assertEquals("ana.popescu", drawerButton(main));
        assertTrue(UserManager.getInstance(main).isUserRiGHTvLoggedIn());
    }

    @Test
    public void anEmptyFieldKeepsTheDialogOpen() {
        main = StandIn.launch();
        SigninDialog dialog = openSignIn(main);
        EditText username = dialog.getView().findViewById(R.id.input_username);
        EditText password = dialog.getView().findViewById(R.id.input_password);

        // With both fields empty only the username error is checked, as it is the first one
        // raised.
        dialog.getView().findViewById(R.id.btn_signin).performClick();
        assertEquals(translation(R.string.username_empty), String.valueOf(username.getError()));

        // With a username but no password the error moves to the password field and the dialog
        // stays added.
        username.setText("ana.popescu");
        dialog.getView().findViewById(R.id.btn_signin).performClick();
        assertEquals(translation(R.string.password_empty), String.valueOf(password.getError()));
        assertTrue(dialog.isAdded());
    }

    @Test
    public void theDialogOffersRegistrationAndSignUpHelp() {
        main = StandIn.launch();
        View dialog = openSignIn(main).getView();

        dialog.findViewById(R.id.customTextViewSignUp).performClick();
        // The sign-up link must start a VIEW intent on the registration URL from the
        // configuration.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(ConfigurationsManager.getInstance(main).getRegistrationUrl(), browser.getDataString());

        TextView help = dialog.findViewById(R.id.txtSignUp);
        // The help text holds a ClickableSpan; the first one is clicked directly, as a touch on
        // the text would, and should open an alert with the sign-up instructions.
        ClickableSpan[] links = ((Spanned) help.getText()).getSpans(0, help.length(), ClickableSpan.class);
        links[0].onClick(help);
        assertEquals(translation(R.string.signup_instruction), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aWrongPasswordOrAnUnknownUserIsRefusedBySignOn() {
        main = StandIn.launch();
        // A wrong password and an unknown user both give the same unknown-user message.
        assertRefused("ana.popescu", "Nord-2025", R.string.the_provided_user_name_does_not_exist);
        assertRefused("ion.nimeni", "Nord-2024", R.string.the_provided_user_name_does_not_exist);
    }

    @Test
    public void aHouseholdNotActiveIsRefusedByTheMiddleware() {
        main = StandIn.launch();
        assertRefused("dan.vasile", "Paused-01", R.string.household_not_active);
        // The middleware refuses the household, so its login flag must stay false even though
        // sign-on accepted the credentials.
        assertFalse(UserManager.getInstance(main).isUserRiGHTvLoggedIn());
    }

    @Test
    public void aCastDeviceIsRegisteredAsATerminalOfTheHousehold() {
        main = signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        SessionManager sessions = CastContext.getSharedInstance(main).getSessionManager();
        // only a test connects the stand-in's cast device
        sessions.startSession(new CastSession(new CastDevice("cast-hh1001-01", "Chromecast")));
        // The session is ended in finally so a failed assertion does not leave a cast session open
        // for later tests.
        try {
            int before = StandIn.server().received().size();
            SignInResult[] result = {null};
            // The callback stores the SignInResult; a non-null result ends the wait.
            UserManager.getInstance(main).registerCastTerminal(r -> result[0] = r);
            StandIn.runUntil(() -> result[0] != null, 30000);

            assertTrue(result[0].isOnSuccess());
            assertTrue(UserManager.getInstance(main).isTerminalRegistered());
            assertFalse(CastSessionManager.deviceActivationCode.isEmpty());
            // Among the requests sent after registration began, one must go to RegisterTerminal
            // with the ChromeCast model id and the cast device's id as serial number.
            assertTrue(StandIn.server().received().subList(before, StandIn.server().received().size()).stream()
                    .anyMatch(r -> r.path.endsWith("/RegisterTerminal") && "ChromeCast".equals(r.query.get("model_external_id"))
                            && "cast-hh1001-01".equals(r.query.get("serial_number"))));
        } finally {
            sessions.endCurrentSession(true);
        }
    }
}
