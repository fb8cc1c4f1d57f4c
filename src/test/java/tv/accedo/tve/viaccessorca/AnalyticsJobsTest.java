/*
 * Checks that analytics hits reach the log under the tag GoogleAnalyticsTracker. The test opens
 * the main screen and lets it settle, then tries a sign-in with an empty user name. It gathers
 * every message logged under that tag and checks that the splash screen, the home screen and the
 * login error are among them. Other hits may be logged too; only containment is asserted.
 */
package tv.accedo.tve.viaccessorca;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import ro.meldalio.pm.TELEKOMRO.BuildConfig;
import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.blocks.android.service.appgrid.AppGridJobsTest;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;

/** The screens and events the screens send reach the GoogleAnalyticsTracker. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {

    @Test
    public void theSplashTheHomeScreenAndASignInErrorAreTracked() {
        // Waits up to 30 s for the activity AppGridJobsTest.started() launched last, fails unless
        // it is MainActivity, then builds it through create and resume.
        MainActivity main = StandIn.next(AppGridJobsTest.started(), MainActivity.class, 30000);
        // Lets the main screen's posted work, including its screen hit, run before anything is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();

        // the drawer's sign-in button, then the dialog's sign-in button with no user name
        main.findViewById(R.id.btn_signin).performClick();
        // Runs the drawer click's pending work so the sign-in dialog's fragment and view exist
        // before the loop looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the dialog's own button, which shares its id with the drawer's button; both
        // user-name and password fields stay empty.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SigninDialog) {
                f.getView().findViewById(R.id.btn_signin).performClick();
            }
        }

        // Removes the tracker id and the space after it from each message, so "<id> screen=home"
        // compares as "screen=home".
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GoogleAnalyticsTracker")) {
            hits.add(item.msg.replace(BuildConfig.GA_TRACKER_ID + " ", ""));
        }
        // The hit list is the failure message, so a miss shows every hit that was logged.
        assertTrue(hits.toString(), hits.containsAll(List.of("screen=splash", "screen=home",
                "event category=Login action=Error label=" + main.getString(R.string.username_empty))));
    }
}
