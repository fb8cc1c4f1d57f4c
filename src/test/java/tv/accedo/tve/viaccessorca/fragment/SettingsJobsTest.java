/*
 * Exercises the Settings screen of MainActivity, reached through its drawer, by clicking its rows
 * and reading texts through small helpers. Those helpers all read the field main, and expected
 * strings come from ConfigurationsManager translations, so they follow whichever language pack is
 * active. Tests that need a session go through signedInSettings, which signs in and then opens
 * Settings, and enterPin needs that screen already open. After each test, leave signs out through
 * SignInJobsTest, and the parental test sets the level back to 12 in a finally block.
 */
package tv.accedo.tve.viaccessorca.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAlarmManager;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.HelpActivity;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.ParentalDialog;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;

/** The Settings screen: sign in and out, parental level, language, device name, support. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Current activity; translation, text, shown, dialog and asset read it, so it has to be set
     * before they are called.
     */
    private MainActivity main;

    /** Opens a drawer entry by its shown title, as a tap on it does. */
    public static void openMenu(MainActivity activity, String title) {
        // Only group rows are searched: getGroupView builds a fresh row for each group, and the
        // matching one goes to performItemClick with the group's position and id, as a tap would.
        ExpandableListView list = activity.findViewById(R.id.nav_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            View row = adapter.getGroupView(i, false, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.navitem_text)).getText().toString())) {
                list.performItemClick(row, i, adapter.getGroupId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no group's navitem_text equals the title.
        throw new AssertionError("no entry " + title);
    }

    /**
     * Returns the same activity so the call can sit inside an assignment to main.
     */
    private MainActivity settings(MainActivity activity) {
        openMenu(activity, translation(R.string.menu_settings));
        return activity;
    }

    /**
     * Expected texts come from the configuration's translation table for the given string id.
     */
    private String translation(int key) {
        return ConfigurationsManager.getInstance(main).getTranslation(key);
    }

    /** The bundled page a file:///android_asset/ address names. */
    private String asset(String url) throws IOException {
        try (InputStream page = main.getAssets().open(url.replace("file:///android_asset/", ""))) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown.
     */
    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the first fragment of the given type among those of main's support FragmentManager
     * and fails the test when none matches; child fragments are not searched.
     */
    private <T extends Fragment> T dialog(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private MainActivity signedInSettings() {
        main = SignInJobsTest.signIn(StandIn.launch(), "ana.popescu", "Nord-2024");
        return settings(main);
    }

    /** Types the PIN in the parental dialog the parental row opened, and confirms it. */
    private void enterPin(String pin) {
        // The parental row first asks for the PIN; the dialog fragment can only be found after the
        // looper has idled.
        main.findViewById(R.id.settings_content_parental_rating).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ParentalDialog pinDialog = dialog(ParentalDialog.class);
        ((EditText) pinDialog.getView().findViewById(R.id.parental_pin)).setText(pin);
        pinDialog.getView().findViewById(R.id.btn_parental_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leave() {
        SignInJobsTest.signOut(main);
    }

    @Test
    public void signInAndOutFromSettings() {
        main = settings(StandIn.launch());
        // Signed out, the sign-out button carries the sign-in text and the username row shows the
        // empty placeholder.
        assertEquals(translation(R.string.text_settings_signIn), text(R.id.settings_btn_signOut));
        assertEquals(translation(R.string.text_settings_empty_username), text(R.id.settings_text_username));
        assertTrue(!shown(R.id.settings_content_parental_rating) && !shown(R.id.settings_content_recordings));

        // The same button opens SigninDialog while signed out.
        main.findViewById(R.id.settings_btn_signOut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View signin = dialog(SigninDialog.class).getView();
        ((EditText) signin.findViewById(R.id.input_username)).setText("ana.popescu");
        ((EditText) signin.findViewById(R.id.input_password)).setText("Nord-2024");
        signin.findViewById(R.id.btn_signin).performClick();
        // Sign-in is asynchronous; the button turning to the sign-out text marks that it finished.
        StandIn.runUntil(() -> text(R.id.settings_btn_signOut).equals(translation(R.string.text_settings_signOut)), 30000);

        assertEquals("ana.popescu", text(R.id.settings_text_username));
        assertTrue(shown(R.id.settings_content_parental_rating) && shown(R.id.settings_divider_parental) && shown(R.id.settings_content_recordings));
        // The household's level is 12, the value theParentalLevelChangesAfterThePin restores.
        assertEquals(translation(R.string.parental_level_12), text(R.id.settings_text_parental_rating));

        // Home has gone with its receiver, so LOGIN leaves Settings up; sign out from there
        StandIn.settle(30000);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Request count before signing out, so that only the calls made by sign-out are inspected
        // below.
        int before = StandIn.server().received().size();
        main.findViewById(R.id.settings_btn_signOut).performClick();
        StandIn.runUntil(() -> text(R.id.settings_btn_signOut).equals(translation(R.string.text_settings_signIn)), 30000);

        assertEquals(translation(R.string.text_settings_empty_username), text(R.id.settings_text_username));
        assertTrue(!shown(R.id.settings_content_parental_rating) && !shown(R.id.settings_divider_parental) && !shown(R.id.settings_content_recordings));
        // credentials and entitlements gone; sign-on logout and middleware logout
        UserManager user = UserManager.getInstance(main);
        // PrefsSignin must be empty as a whole, not just lack one key.
        assertTrue(main.getSharedPreferences("PrefsSignin", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(!user.isUserRiGHTvLoggedIn() && user.getParentalPin() == null && !user.isUserSubscribedToChannel("CH_SPORT"));
        // The new requests are turned into one string so a failure message lists them all.
        String calls = StandIn.server().received().subList(before, StandIn.server().received().size()).toString();
        assertTrue(calls, calls.contains("sso/logout") && calls.contains("RTEFacade_RIGHTV/Logout"));
        // the drawer is told, and Settings stays
        assertEquals(translation(R.string.nav_btn_signin), SignInJobsTest.drawerButton(main));
        // The Favorites entry must no longer be in the drawer menu.
        assertTrue(!SignInJobsTest.menu(main).contains(translation(R.string.menu_favorites)));
        StandIn.settle(30000);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theParentalLevelChangesAfterThePin() {
        signedInSettings();
        enterPin("1234");

        // the list of levels: 1, 8, 12, 15, 18, 9998
        ListView levels = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Six entries, as listed above; index 3 is the fourth, level 15.
        assertEquals(6, levels.getCount());
        int before = StandIn.server().received().size();
        shadowOf(levels).performItemClick(3);
        try {
            // The label changes at once, while the server write is awaited separately below.
            assertEquals(translation(R.string.parental_level_15), text(R.id.settings_text_parental_rating));
            // Waits for a SetClientData request with value 15 among the requests made after the
            // click.
            StandIn.runUntil(() -> StandIn.server().received().subList(before, StandIn.server().received().size()).stream()
                    .anyMatch(r -> r.path.endsWith("/SetClientData") && "15".equals(r.query.get("value"))), 30000);
            assertEquals(Integer.valueOf(15), UserManager.getInstance(main).getParentalRatingLevel());
            // the next PIN dialog shows the new level
            main.findViewById(R.id.settings_content_parental_rating).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TextView rating = dialog(ParentalDialog.class).getView().findViewById(R.id.parental_asset_parental_rating);
            assertTrue(rating.getText().toString().endsWith(translation(R.string.parental_level_15)));
        } finally {
            // the household keeps its level for the other tests: back to 12, on a thread as the
            // app does from the main one
            Thread restore = new Thread(() -> UserManager.getInstance(main).saveParentalRatingLevel(main, 12));
            restore.start();
            try {
                // join blocks until the save has finished, so later tests start from 12; an
                // interrupt fails the test.
                restore.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void aWrongPinIsRefused() {
        signedInSettings();
        enterPin("4321");

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(translation(R.string.error_invalid_pin), shadowOf(error).getMessage().toString());
        assertEquals("", ((EditText) dialog(ParentalDialog.class).getView().findViewById(R.id.parental_pin)).getText().toString());
        assertEquals(translation(R.string.parental_level_12), text(R.id.settings_text_parental_rating));
    }

    @Test
    public void theLanguageIsStoredAndTheAppRestartsInIt() throws IOException {
        main = settings(StandIn.launch());
        // The app starts in Romanian.
        assertEquals("Română", text(R.id.settings_text_language));
        main.findViewById(R.id.settings_content_language).performClick();
        ListView languages = ShadowAlertDialog.getLatestAlertDialog().getListView();

        // SettingsUtil ends the process after scheduling the restart
        SecurityManager previous = System.getSecurityManager();
        // The replacement SecurityManager allows every permission but turns System.exit into a
        // SecurityException carrying the status, so the exit can be caught inside the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            shadowOf(languages).performItemClick(1);
            // Reached only if the item click returns without an exit.
            throw new AssertionError("no restart");
        } catch (SecurityException expected) {
            // The process must end with status 0.
            assertEquals("exit 0", expected.getMessage());
        } finally {
            // Restored in finally so the rest of the JVM runs under the previous manager.
            System.setSecurityManager(previous);
        }

        // the alarm brings back the launcher activity; texts then come from the English pack
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(main.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm();
        // The alarm's PendingIntent is unwrapped to the Intent it would send, which must target
        // the package's launch component.
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(main.getPackageManager().getLaunchIntentForPackage(main.getPackageName()).getComponent(), restart.getComponent());
        // A fresh launch plays the restart; Settings and its title now come out in English.
        main = settings(StandIn.launch());
        assertEquals("English", text(R.id.settings_text_language));
        assertEquals("Settings", main.getTitle().toString());
        // Contact opens the English page
        main.findViewById(R.id.settings_content_contact).performClick();
        String contact = shadowOf((WebView) StandIn.next(main, HelpActivity.class, 5000).findViewById(R.id.webview)).getLastLoadedUrl();
        // The contact URL loaded for English is read back from the assets and must hold the
        // English text.
        assertTrue(asset(contact).contains("<h1>Contact</h1>\n<p>For help"));
    }

    @Test
    public void theHiddenDeviceNameRowRenamesTheDevice() {
        main = settings(StandIn.launch());
        // The row is GONE, yet performClick still runs its listener, which is how the hidden
        // rename is reached.
        assertEquals(View.GONE, main.findViewById(R.id.settings_device_name).getVisibility());

        main.findViewById(R.id.settings_device_name).performClick();
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        // The rename dialog's custom view is the EditText itself.
        EditText name = (EditText) shadowOf(rename).getView();
        name.setText("Tableta bucătărie");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Tableta bucătărie", text(R.id.settings_text_device_name));
    }

    @Test
    public void helpContactAndPrivacyOpenInTheHelpScreen() throws IOException {
        main = settings(StandIn.launch());
        // pages[i] holds the URL loaded for rows[i], in the order help, contact, privacy.
        String[] pages = new String[3];
        int[] rows = {R.id.settings_content_help, R.id.settings_content_contact, R.id.settings_content_privacy};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            HelpActivity help = StandIn.next(main, HelpActivity.class, 5000);
            // Each click starts one HelpActivity, and the last URL its WebView loaded is recorded.
            pages[i] = shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl();
        }
        // help by the language, the contact page from the assets in the language, privacy from the configuration
        assertEquals(StandIn.server().getBaseUrl() + "RTEFacade_RIGHTV/images/CMS2/Mobile/user-help-ro.html", pages[0]);
        assertEquals("file:///android_asset/contactro.htm", pages[1]);
        // The Romanian contact page is read from the assets and must hold the Romanian text.
        assertTrue(asset(pages[1]).contains("<h1>Contact</h1>\n<p>Pentru ajutor"));
        assertEquals(ConfigurationsManager.getInstance(main).getPrivacyPolicyUrl(), pages[2]);
    }

    @Test
    public void supportMailAndPhoneOpenTheirAppsAndTheVersionIsShown() {
        main = settings(StandIn.launch());
        ConfigurationsManager cm = ConfigurationsManager.getInstance(main);
        assertEquals(cm.getSupportEmail(), text(R.id.settings_text_email));
        assertEquals(cm.getSupportPhone(), text(R.id.settings_text_phone));

        // getNextStartedActivity removes each intent as it returns it, so mail and phone are taken
        // in click order.
        main.findViewById(R.id.settings_text_email).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.settings_text_phone).performClick();
        Intent phone = shadowOf(main).getNextStartedActivity();

        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:" + cm.getSupportEmail(), mail.getDataString());
        // The phone row's data must be a tel: URI with the configured number.
        assertEquals("tel:" + cm.getSupportPhone(), phone.getDataString());
        // the version of the package
        assertEquals("3.0.9", text(R.id.settings_text_version));
    }
}
