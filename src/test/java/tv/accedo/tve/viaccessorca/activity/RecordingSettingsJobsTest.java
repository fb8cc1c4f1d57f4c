/*
 * Robolectric tests that sign in, open the Settings drawer entry and check the recording-settings
 * screen in two cases: an account with a cloud recording service and a prepaid account without
 * one. Each test signs in through signedInSettings, which stores the resulting main screen in the
 * field. translation and the @After sign-out both read that field, so both depend on a sign-in
 * having happened first.
 */
package tv.accedo.tve.viaccessorca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.fragment.RecordingsFragment;
import tv.accedo.tve.viaccessorca.fragment.SettingsJobsTest;
import tv.accedo.tve.viaccessorca.fragment.dialog.SignInJobsTest;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;

/** Recording settings: the recording service and its quota. */
@RunWith(RobolectricTestRunner.class)
public class RecordingSettingsJobsTest {

    /**
     * Set only by signedInSettings; translation looks up strings through it and leave signs out
     * through it.
     */
    private MainActivity main;

    /**
     * Launches the app, signs in and then opens the Settings entry by its translated title, not by
     * a fixed label.
     */
    private MainActivity signedInSettings(String user, String password) {
        main = SignInJobsTest.signIn(StandIn.launch(), user, password);
        SettingsJobsTest.openMenu(main, ConfigurationsManager.getInstance(main).getTranslation(R.string.menu_settings));
        return main;
    }

    /**
     * Casts to TextView, so the id must name a text view in the screen's layout or the cast
     * throws.
     */
    private static String text(RecordingSettingsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Uses the signed-in main screen as context, so it works only after signedInSettings.
     */
    private String translation(int key) {
        return ConfigurationsManager.getInstance(main).getTranslation(key);
    }

    /**
     * Runs after every test, including failed ones, so each test ends signed out.
     */
    @After
    public void leave() {
        SignInJobsTest.signOut(main);
    }

    @Test
    public void theRecordingServiceAndItsQuotaAreShown() {
        signedInSettings("ana.popescu", "Nord-2024");
        main.findViewById(R.id.settings_content_recordings).performClick();
        // Waits up to 5000 ms for the activity that the row's click starts from the main screen.
        RecordingSettingsActivity screen = StandIn.next(main, RecordingSettingsActivity.class, 5000);
        // The spinner hides once the quota has been fetched, so the assertions below read loaded
        // values, not placeholders.
        StandIn.runUntil(() -> screen.findViewById(R.id.settingsProgressBar).getVisibility() == View.GONE, 30000);

        assertEquals(String.format(translation(R.string.settings_level), "Înregistrări în cloud 20"), text(screen, R.id.settings_label_subscription));
        assertEquals(String.format(translation(R.string.quote_upto), 20), text(screen, R.id.settings_text_subscription));
        assertEquals("20 GB de înregistrări în cloud", text(screen, R.id.settings_text_quote));
        // Usage varies between runs, so only the shape is checked, for example "37 %" with a space
        // before the sign.
        assertTrue(text(screen, R.id.settings_text_used).matches("\\d+ %"));
        assertTrue(text(screen, R.id.settings_text_available1).matches("\\d+% \\| "));
        // (?s) lets .* span line breaks, so the SD and HD counts may sit on separate lines.
        assertTrue(text(screen, R.id.settings_text_available2).matches("(?s)\\d+.* SD.*\\d+.* HD"));

        // manage switches to My Recordings
        screen.findViewById(R.id.settings_content_manage).performClick();
        // The click's fragment transaction is committed only when the main looper runs, so the
        // looper is idled before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("my_recordings_fragment") instanceof RecordingsFragment);
    }

    @Test
    public void withoutARecordingServiceNotSubscribedWithZeros() {
        signedInSettings("mihai.ionescu", "Prepaid-77");
        // Precondition: the second account must be signed in and prepaid.
        assertTrue(UserManager.getInstance(main).isUserLoggedIn() && UserManager.getInstance(main).isPrepraid());
        // Settings hides the row without a recording service; the screen as the row would open it
        assertEquals(View.GONE, main.findViewById(R.id.settings_content_recordings).getVisibility());
        // The row is hidden, so the screen is built directly with the same intent the row would
        // send; setup() takes it to resumed.
        RecordingSettingsActivity screen = Robolectric.buildActivity(RecordingSettingsActivity.class,
                new Intent(main, RecordingSettingsActivity.class)).setup().get();

        assertEquals(translation(R.string.settings_not_subscribed), text(screen, R.id.settings_label_subscription));
        assertEquals(View.GONE, screen.findViewById(R.id.settings_text_subscription).getVisibility());
        // An empty quota is still formatted through the gigabytes template, with "0" as its value.
        assertEquals(String.format(translation(R.string.settings_gigabytes), "0"), text(screen, R.id.settings_text_quote));
        assertEquals("0", text(screen, R.id.settings_text_used));
        // the zeros are shown, not left behind the spinner
        assertEquals(View.GONE, screen.findViewById(R.id.settingsProgressBar).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.settingsScrollView).getVisibility());
        assertFalse(screen.isFinishing());
    }
}
