package tv.accedo.tve.blocks.android.service.appgrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer.Received;
import tv.accedo.tve.blocks.android.service.AnalyticsService;
import tv.accedo.tve.blocks.android.service.LogService;
import tv.accedo.tve.blocks.android.service.ServiceHolder;
import tv.accedo.tve.blocks.android.service.UserSettingsService;
import tv.accedo.tve.viaccessorca.StandIn;
import tv.accedo.tve.viaccessorca.activity.InitializationActivity;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.manager.model.Item;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;

/**
 * The configuration service's session, log posts, event logs and group settings, as
 * ServiceHolder hands the service to its callers, against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppGridJobsTest {


    @After
    public void restore() {
        StandIn.server().setAppGridSessionLength(0);
        StandIn.server().answerRequests(null, 0, null);
        UserManager users = UserManager.getInstance(RuntimeEnvironment.getApplication());
        if (users.isUserLoggedIn()) {
            boolean[] done = new boolean[1];
            // Logging out finishes asynchronously, so the callback sets a flag that is awaited for
            // up to 30 s.
            users.logOut(v -> done[0] = true);
            StandIn.runUntil(() -> done[0], 30000);
        }
    }

    /** The requests the stand-in received from index {@code from} on, with this method and path end. */
    private List<Received> received(int from, String method, String path) {
        List<Received> found = new ArrayList<>();
        List<Received> all = new ArrayList<>(StandIn.server().received());
        for (Received r : all.subList(from, all.size())) {
            // The method must match exactly, while the path only has to end with the given text.
            if (r.method.equals(method) && r.path.endsWith(path)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Waits for the first request with this method and path end from index {@code from} on. */
    private Received await(int from, String method, String path) {
        // Polls for up to 10 s and then reads the list once more to return the first match.
        StandIn.runUntil(() -> !received(from, method, path).isEmpty(), 10000);
        return received(from, method, path).get(0);
    }

    /** Lets replies still under way arrive for this long. */
    private static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        // runUntil serves as a timed wait that still processes pending work, with a 1 s margin
        // over the wait.
        StandIn.runUntil(() -> System.currentTimeMillis() > end, ms + 1000);
    }

    /**
     * Launches the app up to the point where the splash starts the main screen, and waits for the
     * sign-out that follows the failed silent sign-in (no stored account).
     */
    public static InitializationActivity started() {
        // Counting sign-in broadcasts beforehand means the wait below ends only on this launch's
        // sign-out, not on one left over from an earlier start.
        long before = StandIn.signInBroadcasts();
        InitializationActivity splash = StandIn.splash();
        // A next started activity shows that the splash has handed over to the following screen.
        StandIn.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null, 30000);
        StandIn.runUntil(() -> StandIn.signInBroadcasts() > before, 30000);
        return splash;
    }

    private UserManager.Fetcher signIn(Context context) {
        UserManager users = UserManager.getInstance(context);
        boolean[] done = new boolean[1];
        users.logIn(context, "ana.popescu", "Nord-2024", new UserManager.LoginCallback() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(SignInResult result) {
                // A failed sign-in throws from the callback, which fails the test.
                throw new AssertionError(result.getMessage());
            }
        });
        StandIn.runUntil(() -> done[0], 30000);
        // The triggers do nothing, since these tests only use the fetcher's write and read calls.
        return users.getFetcher(new UserManager.Triggers() {
            @Override
            public void onRequestError(String errorDescription) {
            }

            @Override
            public void onRequestUserLogin() {
            }
        });
    }

    @Test
    public void anErrorIsPostedWithTheSessionAndAWarningBelowTheLevelIsNot() {
        LogService log = ServiceHolder.getInstance(started()).getLogService();
        int from = StandIn.server().received().size();

        // Putting the mark in the messages makes them unique, so requests from earlier tests
        // cannot match.
        log.warn("warning " + from);
        log.error("error " + from);

        Received post = await(from, "POST", "application/log/error");
        assertEquals("{\"message\":\"error " + from + "\"}", post.body);
        assertNotNull(post.header("X-Session"));
        // Waits 300 ms so that a warn post, if one were sent, would be recorded; none is, so
        // warnings stay below the posted level.
        pump(300);
        assertTrue(received(from, "POST", "application/log/warn").isEmpty());
    }

    @Test
    public void aRequestWithoutAValidSessionGetsANewOne() throws InterruptedException {
        ServiceHolder services = ServiceHolder.getInstance(started());
        AnalyticsService analytics = services.getAnalyticsService();
        UserSettingsService settings = services.getUserSettingsService();
        // A 2000 ms session lets its expiry be tested within seconds.
        StandIn.server().setAppGridSessionLength(2000);
        // no user: drops the session the service holds, so the next call must fetch one
        settings.setUserUuid(null);
        int from = StandIn.server().received().size();

        analytics.applicationStart();
        Received start = await(from, "POST", "event/log");
        Received session = received(from, "GET", "session").get(0);
        // The session request carries the production backend's application key and the same user
        // id the settings report.
        assertEquals(ServiceHolder.BACKENDS[ServiceHolder.BACKENDS_PRODUCTION_INDEX].getAppId(), session.header("X-Application-Key"));
        assertEquals(settings.getUserUuid(), session.header("X-User-Id"));
        assertEquals("{\"eventType\":\"START\"}", start.body);

        int second = StandIn.server().received().size();
        analytics.applicationStop();
        Received stop = await(second, "POST", "event/log");
        assertEquals("{\"eventType\":\"QUIT\"}", stop.body);
        // Within the 2 s lifetime the stop reuses the start's session header, and no new session
        // is fetched.
        assertEquals("kept while valid", start.header("X-Session"), stop.header("X-Session"));
        assertTrue(received(second, "GET", "session").isEmpty());

        // Sleeping 2.1 s, past the 2000 ms lifetime, makes the next call fetch a fresh session.
        Thread.sleep(2100);
        int third = StandIn.server().received().size();
        analytics.applicationStart();
        Received again = await(third, "POST", "event/log");
        // Exactly one new session is fetched, and its header differs from the first one.
        assertEquals(1, received(third, "GET", "session").size());
        assertNotEquals(start.header("X-Session"), again.header("X-Session"));
    }

    @Test
    public void theLastWatchedChannelIsWrittenToAndReadBackFromTheGroupSettings() {
        Context context = started();
        UserManager.Fetcher fetcher = signIn(context);
        // The settings path is scoped to the user's group by the user uuid.
        String path = "group/" + ServiceHolder.getInstance(context).getUserSettingsService().getUserUuid() + "/lastWatchedChannel";
        int from = StandIn.server().received().size();

        boolean[] written = new boolean[1];
        fetcher.addLastWatchedChannel("CH_NORD", v -> written[0] = true);
        StandIn.runUntil(() -> written[0], 10000);
        // The write is reported done only after its POST is recorded, so get(0) finds it.
        Received post = received(from, "POST", path).get(0);
        assertEquals("{\"assetId\":\"CH_NORD\"}", post.body);
        assertNotNull(post.header("X-Session"));

        Item[] read = new Item[1];
        fetcher.fetchLastWatchedChannel(item -> read[0] = item);
        StandIn.runUntil(() -> read[0] != null, 10000);
        assertEquals("CH_NORD", read[0].getAssetId());
        // Exactly one GET for the read, so the value comes from the server and not from a local
        // copy.
        assertEquals(1, received(from, "GET", path).size());
    }

    @Test
    public void aSettingsWriteTheServerRefusesIsNotReportedAsDone() {
        UserManager.Fetcher fetcher = signIn(started());
        StandIn.server().answerRequests("/lastWatchedChannel", 500, "{\"message\":\"unavailable\"}");
        int from = StandIn.server().received().size();

        boolean[] written = new boolean[1];
        fetcher.addLastWatchedChannel("CH_SPORT", v -> written[0] = true);
        await(from, "POST", "/lastWatchedChannel");
        // Waits 500 ms after the refused POST to give the callback time; it must still not have
        // reported success.
        pump(500);
        assertFalse(written[0]);
    }

    @Test
    public void aSettingsReadThatFailsAnswersNull() {
        UserManager.Fetcher fetcher = signIn(started());
        // no answer at all, an error status, a body that is not JSON
        int[] statuses = {0, 503, 200};
        String[] bodies = {null, "{\"message\":\"unavailable\"}", "<html>unavailable</html>"};
        for (int i = 0; i < statuses.length; i++) {
            int status = statuses[i];
            StandIn.server().answerRequests("/lastWatchedChannel", status, bodies[i]);
            boolean[] answered = new boolean[1];
            // Seeded with a non-null item, so a null afterwards proves the callback itself passed
            // null.
            Item[] read = {new Item("before")};
            fetcher.fetchLastWatchedChannel(item -> {
                read[0] = item;
                answered[0] = true;
            });
            // A separate flag is needed because null is the expected answer and cannot signal that
            // the callback has run.
            StandIn.runUntil(() -> answered[0], 20000);
            assertNull("status " + status, read[0]);
        }
    }
}
