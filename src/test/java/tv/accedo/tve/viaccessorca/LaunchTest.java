package tv.accedo.tve.viaccessorca;

import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.viaccessorca.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchReachesTheMainScreenWithItsMenu() {
        MainActivity main = StandIn.launch();
        ExpandableListView menu = main.findViewById(R.id.nav_list);
        assertTrue(menu.getExpandableListAdapter().getGroupCount() > 5);
    }
}
