/*
 * Drives the app's launch and main screen under Robolectric: from the config chooser through the
 * splash to MainActivity, then the drawer menu, sign-in and sign-out, back handling, and the
 * texts, colours and icons the launch downloads. The tests share process-wide state: the StandIn
 * server's reply rules, the UserManager login, the model and file caches, and the application's
 * records of broadcasts and started activities. For that reason restore() runs after each test and
 * ends any sign-in. Helpers read the drawer through its adapter rather than through the rows on
 * screen. Each UI step idles the main looper so that posted work has run before the assertions.
 */
package tv.accedo.tve.viaccessorca.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ro.meldalio.pm.TELEKOMRO.R;
import tv.accedo.tve.blocks.android.model.MediaCategory;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.appgrid.AppGridService;
import tv.accedo.tve.blocks.android.util.FileCacheManager;
import tv.accedo.tve.blocks.android.util.ModelCacheManager;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.epg.EpgFragment;
import tv.accedo.tve.viaccessorca.fragment.FavoritesFragment;
import tv.accedo.tve.viaccessorca.fragment.HomeFragment;
import tv.accedo.tve.viaccessorca.fragment.MovieListingFragment;
import tv.accedo.tve.viaccessorca.fragment.RecordingsFragment;
import tv.accedo.tve.viaccessorca.fragment.SettingsFragment;
import tv.accedo.tve.viaccessorca.fragment.dialog.SigninDialog;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;

/**
 * The launch with its failure paths, the main shell with
 * its drawer, the reaction to sign-in and sign-out, back, and the texts, colours and icons the
 * launch downloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class LaunchJobsTest {

    /**
     * Drawer group titles in adapter order with nobody signed in; tests take group positions from
     * it, e.g. indexOf("Filme") is 3, so the order must match the adapter's.
     */
    private static final List<String> SIGNED_OUT_MENU = Arrays.asList("Acasă", "Acum la TV", "Ghid TV", "Filme", "Seriale",
            "Televiziune", "Adulți", "Înregistrările mele", "Setări");

    @After
    public void restore() {
        // Calls these with nulls, the same calls the tests use to set failing or canned replies,
        // before the sign-out below talks to the server.
        StandIn.server().failRequests(null);
        StandIn.server().answerRequests(null, 0, null);
        // the screens are done with: their receivers must not restart them on the LOGOUT below
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Swaps each receiver inside Robolectric's wrapper for an empty one, so any broadcast
            // sent from here on reaches no screen.
            wrapper.broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }
        // A test that signed in would leave the stored login in place, and the next launch would
        // then sign in silently (see theLaunchSignsInSilentlyWithTheStoredCredentials).
        if (UserManager.getInstance(RuntimeEnvironment.getApplication()).isUserLoggedIn()) {
            // A one-element array because the callback lambda can only capture an effectively
            // final local; logOut finishes asynchronously and sets it.
            boolean[] done = new boolean[1];
            UserManager.getInstance(RuntimeEnvironment.getApplication()).logOut(ignored -> done[0] = true);
            StandIn.runUntil(() -> done[0], 30000);
        }
    }

    /**
     * Runs the tasks already due on the paused main looper without moving the clock, so posted UI
     * work happens before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Actions of the broadcasts recorded since the application's list was last cleared, in send
     * order; LOGIN and LOGOUT are looked for in it.
     */
    private static List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Follows the splash to the main screen once the silent login has ended, as StandIn.launch
     * does; nobody being signed in, it ends with a LOGOUT.
     */
    private static MainActivity home(InitializationActivity splash) {
        // With no user stored, the silent login ends in a LOGOUT broadcast; waiting for it comes
        // first so MainActivity is taken only after the login has ended.
        StandIn.runUntil(() -> broadcasts().contains("LOGOUT"), 30000);
        MainActivity main = StandIn.next(splash, MainActivity.class, 30000);
        idle();
        return main;
    }

    private static ExpandableListView menu(MainActivity main) {
        return main.findViewById(R.id.nav_list);
    }

    private static String groupTitle(ExpandableListView list, int group) {
        // Builds a fresh group row from the adapter with no convertView, so a title can be read
        // even when that row is not laid out or is scrolled off.
        View row = list.getExpandableListAdapter().getGroupView(group, false, null, list);
        return String.valueOf(((TextView) row.findViewById(R.id.navitem_text)).getText());
    }

    private static List<String> menuTitles(MainActivity main) {
        List<String> titles = new ArrayList<>();
        // The group count is read on each pass, so a menu that changes between calls is read at
        // its current size.
        for (int g = 0; g < menu(main).getExpandableListAdapter().getGroupCount(); g++) {
            titles.add(groupTitle(menu(main), g));
        }
        return titles;
    }

    /** Taps the drawer row with the given text, as a finger on the list does. */
    private static void tapMenu(MainActivity main, String title) {
        ExpandableListView list = menu(main);
        // An unknown title gives -1, and the assertion then fails with the title as its message.
        int group = menuTitles(main).indexOf(title);
        assertTrue(title, group >= 0);
        // ExpandableListView expects a packed position plus the adapter's id; a group's packed
        // form is built here and turned into a flat index in tap().
        tap(list, ExpandableListView.getPackedPositionForGroup(group), list.getExpandableListAdapter().getGroupId(group));
    }

    private static void tap(ExpandableListView list, long packedPosition, long id) {
        // The flat position counts the expanded children before it: with "Filme" (group 3) open on
        // 6 children, group 4 sits at flat 4 + 6 = 10.
        int flat = list.getFlatListPosition(packedPosition);
        // getChildAt indexes only the rows laid out, so the first visible position is subtracted
        // to turn the flat index into a child index.
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, id);
        idle();
    }

    private static Fragment content(MainActivity main) {
        // The section on show is whichever fragment currently fills frameLayoutContainer.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayoutContainer);
    }

    private static String signInButtonText(MainActivity main) {
        // The sign-in button reuses the drawer row layout, so its label is in navitem_text:
        // "Autentificare" when signed out, the user name when signed in.
        return String.valueOf(((TextView) main.findViewById(R.id.btn_signin).findViewById(R.id.navitem_text)).getText());
    }

    /** Signs in with the drawer's button and follows the app to the Home it reopens on LOGIN. */
    private static MainActivity signIn(MainActivity main) {
        // The click opens a SigninDialog; the loop below finds it among the fragment manager's
        // fragments.
        main.findViewById(R.id.btn_signin).performClick();
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SigninDialog) {
                ((EditText) fragment.getView().findViewById(R.id.input_username)).setText("ana.popescu");
                ((EditText) fragment.getView().findViewById(R.id.input_password)).setText("Nord-2024");
                // This btn_signin is looked up in the dialog's own view, not the drawer button
                // that has the same id.
                fragment.getView().findViewById(R.id.btn_signin).performClick();
            }
        }
        // LOGIN comes before the sign-in has ended, so Home is followed once it has
        StandIn.runUntil(() -> UserManager.getInstance(main).isUserLoggedIn(), 30000);
        // The Home that LOGIN starts is the next MainActivity started from the current one.
        MainActivity home = StandIn.next(main, MainActivity.class, 30000);
        return home;
    }

    /** Lets the drawer's slide run to its end by drawing frames while the clock moves on. */
    private static void slide(DrawerLayout drawer) {
        // The whole window is drawn onto an ARGB_8888 bitmap of its size, so the drawer's slide
        // steps the way it would on screen.
        View window = drawer.getRootView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // Each pass moves the clock 16 ms, about one frame, and draws; the loop stops once the
        // drawer is shut or after 60 frames, about 960 ms.
        for (int i = 0; i < 60 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            window.draw(canvas);
        }
    }

    @Test
    public void launchGoesThroughTheSplashToHomeWithTheMenu() {
        StandIn.server();
        ConfigChooserActivity chooser = Robolectric.buildActivity(ConfigChooserActivity.class).setup().get();
        // The chooser finishes during setup, after starting the splash, which is then taken from
        // its started activities within 1000 ms.
        assertTrue(chooser.isFinishing());
        InitializationActivity splash = StandIn.next(chooser, InitializationActivity.class, 1000);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_spinner_indicator).getVisibility());
        // While the launch runs, the spinner shows and the error text stays hidden.
        assertEquals(View.GONE, splash.findViewById(R.id.splash_error).getVisibility());

        MainActivity main = home(splash);
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals("Home", main.getTitle());
        assertEquals(SIGNED_OUT_MENU, menuTitles(main));
        // the Movies entry lists the sub-categories of the movie root the launch prefetched
        ExpandableListAdapter adapter = menu(main).getExpandableListAdapter();
        // The Movies group's children are the six sub-categories of the prefetched movie root.
        assertEquals(6, adapter.getChildrenCount(SIGNED_OUT_MENU.indexOf("Filme")));
        assertEquals("Autentificare", signInButtonText(main));
        // The launch also creates the app's notification channel.
        assertNotNull(main.getSystemService(NotificationManager.class).getNotificationChannel("ro.meldalio.pm.TELEKOMRO"));
    }

    /** The menu categories have expired from memory and the server fails them: the drawer still shows its fixed entries. */
    @Test
    public void aFailedMenuCategoryRequestLeavesTheFixedMenu() {
        MainActivity main = StandIn.launch();
        // the menu root the launch prefetched expires from memory, so the drawer asks the server
        ModelCacheManager.getInstance().update(ModelCacheManager.generateCacheKey(MediaCategory.class.getName(),
                ConfigurationsManager.getInstance(main).getMenuRootCategory(), null), 0, 0);
        // The category request now gets a 500 with an empty body, so the drawer has no categories
        // to add.
        StandIn.server().answerRequests("GetUnifiedList", 500, "");
        // Home reopens, as after a sign-in or sign-out
        MainActivity.startNewInstance(main, "Home", null, null);
        // The Home started above is taken from main's started activities; settle then waits for
        // its pending work to end.
        MainActivity home = StandIn.next(main, MainActivity.class, 30000);
        StandIn.settle(30000);

        assertNotNull(menu(home).getExpandableListAdapter());
        // Only the category entries drop out (Seriale, Televiziune, Adulți); Filme stays with the
        // fixed entries.
        assertEquals(Arrays.asList("Acasă", "Acum la TV", "Ghid TV", "Filme", "Înregistrările mele", "Setări"), menuTitles(home));
    }

    @Test
    public void theLaunchSignsInSilentlyWithTheStoredCredentials() {
        // The first sign-in stores the credentials; clearing the broadcast record leaves only the
        // second launch's broadcasts to check.
        signIn(StandIn.launch());
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();

        MainActivity main = StandIn.launch();
        assertTrue(broadcasts().contains("LOGIN"));
        assertFalse(broadcasts().contains("LOGOUT"));
        assertEquals("ana.popescu", signInButtonText(main));
        // Favorite appears in the menu only for a signed-in user.
        assertTrue(menuTitles(main).contains("Favorite"));
    }

    @Test
    public void withoutConnectionTheSplashSaysSoAndAReconnectRestartsTheLaunch() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the splash sees no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        InitializationActivity splash = StandIn.splash();
        idle();
        TextView error = splash.findViewById(R.id.splash_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("No Internet connection", error.getText().toString());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_spinner_indicator).getVisibility());
        // Nothing is started while offline: the launch waits at the splash.
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The connectivity broadcast reaches the splash's receiver, which restarts the launch with
        // the network now connected.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_spinner_indicator).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.splash_error).getVisibility());
        // The restarted launch then runs through to the main screen.
        home(splash);
    }

    @Test
    public void aFailedRootCategoryShowsTheGeoBlockTextWithoutHeader() {
        // a new process starts without the categories in memory
        ModelCacheManager.getInstance().clear();
        // With the category cache cleared, the root category has to come from the server, and that
        // request fails.
        StandIn.server().failRequests("GetUnifiedList");
        InitializationActivity splash = StandIn.splash();
        // The maintenance views are polled for because they only exist once the failure has been
        // handled.
        StandIn.runUntil(() -> splash.findViewById(R.id.maintenance_message) != null, 30000);

        // This failure shows the region text alone, with the maintenance header hidden.
        assertEquals(View.GONE, splash.findViewById(R.id.maintenance_header).getVisibility());
        assertEquals("Acest serviciu nu este disponibil în regiunea ta.",
                ((TextView) splash.findViewById(R.id.maintenance_message)).getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void withoutConfigurationAtTheFirstStartTheDefaultMaintenanceTextShows() throws Exception {
        // a first start: nothing downloaded yet (the configuration is kept on disk once fetched)
        Field fileCache = AppGridService.class.getDeclaredField("fileCache");
        // The cache field is private, so reflection opens it in order to clear the stored
        // configuration.
        fileCache.setAccessible(true);
        ((FileCacheManager) fileCache.get(ServiceHolder.getInstance(RuntimeEnvironment.getApplication())
                .getDefaultAppGridService())).clear();
        // Failing the configuration file leaves the launch with no configuration at all, which
        // leads to the default maintenance texts.
        StandIn.server().failRequests("Production_config_V2.1.json");
        InitializationActivity splash = StandIn.splash();
        StandIn.runUntil(() -> splash.findViewById(R.id.maintenance_message) != null, 30000);

        ConfigurationsManager texts = ConfigurationsManager.getInstance(splash);
        TextView header = splash.findViewById(R.id.maintenance_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // Expected texts come through ConfigurationsManager.getTranslation, so they follow
        // whatever pack is loaded.
        assertEquals(texts.getTranslation(R.string.text_header_maintenance), header.getText().toString());
        assertEquals(texts.getTranslation(R.string.text_default_maintenance),
                ((TextView) splash.findViewById(R.id.maintenance_message)).getText().toString());
        assertNull(shadowOf(splash).peekNextStartedActivity());
    }

    @Test
    public void textsColoursAndMenuIconsComeFromTheDownloadedPacks() {
        MainActivity main = StandIn.launch();
        // "Home" through the Romanian pack; the row passes that text through again, unknown there
        assertEquals("Acasă", menuTitles(main).get(0));
        // The sign-in label also comes from the downloaded Romanian texts.
        assertEquals("Autentificare", signInButtonText(main));
        // the blue theme replaces the highlight colour
        assertEquals(0xFF1E88E5, ConfigurationsManager.getInstance(main).getColor(R.color.telekom_highlight));

        // Group 0 is the Home row; its icon is read from a fresh row built by the adapter.
        View home = menu(main).getExpandableListAdapter().getGroupView(0, false, null, menu(main));
        // Robolectric records a scaled bitmap's source and a decoded bitmap's bytes; the check
        // below follows this bitmap to its source and then to those bytes.
        Bitmap icon = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.navitem_icon)).getDrawable()).getBitmap();
        // the downloaded image, scaled to the icon size, not the bundled drawable
        assertTrue(shadowOf(shadowOf(icon).getCreatedFromBitmap()).getCreatedFromBytes().length > 0);
    }

    @Test
    public void theDrawerMenuSwitchesTheSection() {
        MainActivity main = StandIn.launch();
        tapMenu(main, "Ghid TV");
        assertTrue(content(main) instanceof EpgFragment);
        // The activity title follows the chosen section.
        assertEquals("Ghid TV", main.getTitle());

        ExpandableListView list = menu(main);
        int movies = SIGNED_OUT_MENU.indexOf("Filme");
        tapMenu(main, "Filme");
        // Tapping a group that has children expands it instead of switching the section.
        assertTrue(list.isGroupExpanded(movies));
        // Child 0 of Movies opens a movie listing titled with that category's label followed by
        // "Filme".
        tap(list, ExpandableListView.getPackedPositionForChild(movies, 0), list.getExpandableListAdapter().getChildId(movies, 0));
        assertTrue(content(main) instanceof MovieListingFragment);
        assertEquals("Acțiune Filme", main.getTitle());

        tapMenu(main, "Setări");
        assertTrue(content(main) instanceof SettingsFragment);
    }

    @Test
    public void signInReopensHomeAndSignOutChangesTheMenu() {
        MainActivity home = signIn(StandIn.launch());
        assertTrue(content(home) instanceof HomeFragment);
        assertEquals("ana.popescu", signInButtonText(home));
        List<String> signedIn = new ArrayList<>(SIGNED_OUT_MENU);
        // Signing in inserts two entries at index 7, before "Înregistrările mele", so Favorite is
        // 7, Închirierile mele is 8 and Setări becomes 10.
        signedIn.addAll(7, Arrays.asList("Favorite", "Închirierile mele"));
        assertEquals(signedIn, menuTitles(home));

        tapMenu(home, "Favorite");
        assertTrue(content(home) instanceof FavoritesFragment);
        tapMenu(home, "Setări");
        // The sign-out button belongs to the Settings fragment just opened.
        home.findViewById(R.id.settings_btn_signOut).performClick();
        StandIn.runUntil(() -> !UserManager.getInstance(home).isUserLoggedIn(), 30000);
        StandIn.settle(30000);
        // Home has gone with its receiver, so Settings stays
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(content(home) instanceof SettingsFragment);
        assertEquals("Autentificare", signInButtonText(home));
        assertEquals(SIGNED_OUT_MENU, menuTitles(home));
    }

    @Test
    public void backClosesTheDrawerThenReturnsHomeThenLeaves() {
        MainActivity main = StandIn.launch();
        tapMenu(main, "Ghid TV");
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opens the drawer without animation; back then closes it with an animation, which slide()
        // runs to its end.
        drawer.openDrawer(GravityCompat.START, false);
        idle();
        main.onBackPressed();
        slide(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the drawer and leaves the section as it was.
        assertTrue(content(main) instanceof EpgFragment);

        // Back from any section other than Home goes to Home rather than leaving.
        main.onBackPressed();
        idle();
        assertTrue(content(main) instanceof HomeFragment);
        assertEquals("Home", main.getTitle());

        tapMenu(main, "Înregistrările mele");
        assertTrue(content(main) instanceof RecordingsFragment);
        main.onBackPressed();
        idle();
        assertTrue(content(main) instanceof HomeFragment);

        // Back on Home finishes the activity.
        main.onBackPressed();
        idle();
        assertTrue(main.isFinishing());
    }
}
