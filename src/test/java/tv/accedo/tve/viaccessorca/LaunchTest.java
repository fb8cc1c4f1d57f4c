/*
 * Launches the app through StandIn and checks the main screen's structure. The drawer layout is
 * the direct parent of the navigation drawer view, which is hosted by a NavigationFragment. The
 * drawer is also the grandparent of the content container. The expandable menu must have more than
 * five groups.
 */
package tv.accedo.tve.viaccessorca;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.activity.MainActivity;
import tv.accedo.tve.viaccessorca.fragment.NavigationFragment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchReachesTheMainScreenWithItsDrawerAndMenu() {
        MainActivity main = StandIn.launch();
        View drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(drawer instanceof DrawerLayout);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer) instanceof NavigationFragment);
        assertSame(drawer, main.findViewById(R.id.navigation_drawer).getParent());
        // The container sits one level below the drawer, so its parent's parent must be the same
        // drawer instance.
        assertSame(drawer, ((View) main.findViewById(R.id.frameLayoutContainer).getParent()).getParent());
        ExpandableListView menu = main.findViewById(R.id.nav_list);
        assertTrue(menu.getExpandableListAdapter().getGroupCount() > 5);
    }
}
