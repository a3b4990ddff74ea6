/*
 * Drives BannaPushService end to end under Robolectric against a local PushServer, with the
 * service started through the real push channel of a MainActivity. Each test starts the server
 * with one known session and resets the static state. start() calls the channel's start and builds
 * the service from the intent it recorded. await polls the main looper while the service thread
 * talks to the server. Handler delays are driven by advancing the shadow clock, and UI events are
 * collected as "method arguments" strings.
 */
package app.banna.mobile;

import static app.banna.mobile.AppStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import app.banna.server.PushServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/** The push service, created by Robolectric from the intent that the push channel's start sends. */
@RunWith(RobolectricTestRunner.class)
public class BannaPushServiceTest {
    private static final String SESSION = "banna_session=s1";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PushServer server = new PushServer();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final SharedPreferences prefs = app.getSharedPreferences("banna_push", 0);
    private MainActivity activity;
    private ServiceController<BannaPushService> controller;
    private BannaPushService service;

    @Before
    public void setUp() throws Exception {
        server.start();
        server.sessions.add(SESSION);
        // state is static and outlives a test; resetting it keeps a previous test's connected or
        // signed_out value from satisfying this test's waits.
        BannaPushService.state = "stopped";
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.eventChannel.ui = (method, arguments) -> events.add(method + " " + arguments);
    }

    @After
    public void tearDown() throws Exception {
        // The destroy is skipped once the service thread has ended, as in tests that destroy the
        // service themselves or see it stop.
        if (controller != null && service.thread.isAlive()) controller.destroy();
        server.server.shutdown();
    }

    private void start() {
        activity.eventChannel.call("start", Map.of("apiBase", server.base(), "session", SESSION, "device", "banna_device=d1"));
        controller = Robolectric.buildService(BannaPushService.class, shadowOf(app).getNextStartedService());
        // The intent recorded by the channel's start is the only way the service gets its start
        // command here.
        service = controller.create().startCommand(0, 1).get();
    }

    private void connected(int tokens) throws Exception {
        // The exact token count makes each call also assert that no extra token was fetched;
        // connected(2) fails if a reconnect fetched two.
        await(() -> server.tokenRequests.get() == tokens && server.sockets.size() == 1
                && "connected".equals(BannaPushService.state));
    }

    private void advance(long millis) {
        // Handler posts that fall due by the new time run on the next looper idle, which await
        // performs.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static JSONObject notification(String id) throws Exception {
        return new JSONObject().put("id", id).put("title", "t" + id).put("body", "b" + id);
    }

    private Notification shown(String tag, int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(tag, id);
    }

    private void waitingThenAdvance(long millis) throws Exception {
        // Waiting for the queued reconnectTask as well as the state makes sure the delay is
        // scheduled before the clock moves; advancing first would leave the reconnect pending.
        await(() -> "waiting".equals(BannaPushService.state)
                && service.handler.hasCallbacks(service.reconnectTask));
        advance(millis);
    }

    @Test
    public void startWithoutSettingsStopsItself() {
        // Without the channel's start no settings are stored, so the service stops itself before
        // asking for a token.
        controller = Robolectric.buildService(BannaPushService.class);
        service = controller.create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, server.tokenRequests.get());
    }

    @Test
    public void startShowsTheStatusNotificationAndConnects() throws Exception {
        start();
        assertEquals("banna_connection", shadowOf(service).getLastForegroundNotification().getChannelId());
        connected(1);
        // The first request carries both stored cookies joined by "; ", the second a bearer token
        // and the third no Authorization header; the device id the server handed out is then kept
        // as notify_device_id.
        assertEquals(SESSION + "; banna_device=d1", server.server.takeRequest().getHeader("Cookie"));
        assertTrue(server.server.takeRequest().getHeader("Authorization").startsWith("Bearer "));
        assertNull(server.server.takeRequest().getHeader("Authorization"));
        assertEquals("dev-1", prefs.getString("notify_device_id", null));
    }

    @Test
    public void tokenIsReusedUntilSixtySecondsBeforeItExpires() throws Exception {
        // A 30 s token lies inside the 60 s margin, so the first reconnect fetches a second token;
        // that one lasts 3600 s, so the next reconnect reuses it and the count stays at 2.
        server.tokenLifetimeSeconds = 30;
        start();
        connected(1);
        server.tokenLifetimeSeconds = 3600;
        server.close(1000);
        // onOpen reset backoffExponent to 0, so the first retry comes between 500 and 1000 ms and
        // advancing 1000 ms always reaches it.
        waitingThenAdvance(1000);
        connected(2);
        server.close(1000);
        waitingThenAdvance(1000);
        await(() -> server.sockets.size() == 1 && "connected".equals(BannaPushService.state));
        assertEquals(2, server.tokenRequests.get());
    }

    @Test
    public void notificationsAreShownOncePerNewUnreadIdAndAllAcked() throws Exception {
        start();
        connected(1);
        // Four frames: n0002 goes to the mail channel by application_id, n0003 to the security
        // channel by category, n0001 arrives after n0002, and n0004 is already read.
        server.push(notification("n0002").put("application_id", "banna_mail"));
        server.push(notification("n0003").put("category", "security"));
        server.push(notification("n0001"));
        server.push(notification("n0004").put("read_at", "2026-01-01T00:00:00Z"));
        await(() -> server.acks.size() == 4);
        // Every frame is acked in arrival order, shown or not. Only n0002 and n0003 appear, each
        // tagged with its id and numbered 100. The read n0004 still becomes last_notification_id.
        assertEquals(List.of("n0002", "n0003", "n0001", "n0004"), server.acks);
        assertEquals("banna_mail", shown("n0002", 100).getChannelId());
        assertEquals("banna_security", shown("n0003", 100).getChannelId());
        assertNull(shown("n0001", 100));
        assertNull(shown("n0004", 100));
        assertEquals("n0004", prefs.getString("last_notification_id", null));
        await(() -> events.stream().filter(e -> e.startsWith("notificationReceived")).count() == 4);
    }

    @Test
    public void statesAndSignalsReachTheUI() throws Exception {
        start();
        connected(1);
        // The UI sees both connecting and connected, and the status notification (null tag, id 1)
        // shows the push_connected text.
        await(() -> events.containsAll(List.of("stateChanged connecting", "stateChanged connected")));
        assertEquals(app.getString(R.string.push_connected),
                shown(null, 1).extras.getString(Notification.EXTRA_TEXT));
        // A frame that is not a notification reaches the UI unchanged as a signal event.
        server.send("{\"type\":\"typing\"}");
        await(() -> events.contains("signal {\"type\":\"typing\"}"));
    }

    @Test
    public void closeCodesDropTheTokenAndTheDevice() throws Exception {
        start();
        connected(1);
        // The test expects 4001 to lead to a wait and a fresh token, and 4002 to a fresh token
        // with no wait. 4003 clears notify_device_id, so the next connect registers dev-4. The
        // third 4003 ends in signed_out with the service stopped.
        server.close(4001);
        waitingThenAdvance(1000);
        connected(2);
        server.close(4002);
        connected(3);
        server.close(4003);
        await(() -> prefs.getString("notify_device_id", null) == null);
        waitingThenAdvance(1000);
        connected(4);
        assertEquals("dev-4", prefs.getString("notify_device_id", null));
        server.close(4003);
        waitingThenAdvance(1000);
        connected(5);
        server.close(4003);
        await(() -> "signed_out".equals(BannaPushService.state) && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aNetworkThatComesBackEndsTheWait() throws Exception {
        start();
        connected(1);
        server.close(1000);
        await(() -> "waiting".equals(BannaPushService.state));
        // Calling onAvailable on every registered callback acts as a returning network;
        // connected(1) then passes with no clock advance and no second token, so the wait ended at
        // once and the token was reused.
        shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()
                .forEach(callback -> callback.onAvailable(null));
        connected(1);
    }

    @Test
    public void backoffDelaysLieBetweenHalfTheCapAndTheCap() {
        controller = Robolectric.buildService(BannaPushService.class);
        service = controller.create().get();
        // Removing startupTask leaves the reconnect as the next scheduled task, so that task's
        // time gives the delay.
        service.handler.removeCallbacks(service.startupTask);
        for (int exponent = 0; exponent < 9; exponent++) {
            // The cap doubles from 1000 ms and stops at 60000. Exponent 0 allows 500 to 1000 ms,
            // exponent 5 allows 16000 to 32000 ms, and exponent 6 and later allow 30000 to 60000
            // ms. Each call also raises the exponent by one.
            long cap = Math.min(60_000, 1000L << exponent);
            service.backoffExponent = exponent;
            service.scheduleReconnect(null);
            long delay = shadowOf(service.handler.getLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertTrue(delay + " for cap " + cap, delay >= cap / 2 && delay <= cap);
            assertEquals(exponent + 1, service.backoffExponent);
        }
    }

    @Test
    public void aDisabledServerIsRetriedInFifteenMinutes() throws Exception {
        server.enabled = false;
        start();
        await(() -> "disabled".equals(BannaPushService.state));
        server.enabled = true;
        // At 899 s no second token request has been made; the short real sleep gives the service
        // thread time to make one if it were already due. The last second reaches 900 s, fifteen
        // minutes, and the service connects.
        advance(899_000);
        Thread.sleep(200);
        assertEquals(1, server.tokenRequests.get());
        advance(1000);
        connected(2);
    }

    @Test
    public void aLoginPageInsteadOfTheTokenOrTheDeviceIsRetried() throws Exception {
        Set<String> pages = ConcurrentHashMap.newKeySet();
        server.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                // The first request to each path other than the socket gets an HTML login page,
                // and later ones go to the server. The token page causes the first retry, capped
                // at 1000 ms. The device page comes after one token was counted and causes the
                // second retry, capped at 2000 ms.
                boolean page = !request.getPath().equals("/socket") && pages.add(request.getPath());
                return page ? new MockResponse().setBody("<html>login</html>") : server.dispatch(request);
            }
        });
        start();
        waitingThenAdvance(1000);
        await(() -> server.tokenRequests.get() == 1);
        waitingThenAdvance(2000);
        connected(1);
    }

    @Test
    public void anUnknownSessionSignsOut() throws Exception {
        // A summary stored beforehand shows that signing out empties it and broadcasts the change.
        app.getSharedPreferences("banna_summary", 0).edit().putLong("unread", 2).commit();
        server.revoke(SESSION);
        start();
        // The revoked session makes the service stop itself. It disables push, drops the session
        // cookie and empties the summary. It also posts a notification (null tag, id 2) on the
        // security channel.
        await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("signed_out", BannaPushService.state);
        assertFalse(prefs.getBoolean("enabled", true));
        assertNull(prefs.getString("session_cookie", null));
        assertTrue(app.getSharedPreferences("banna_summary", 0).getAll().isEmpty());
        assertEquals("app.banna.SUMMARY_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertEquals("banna_security", shown(null, 2).getChannelId());
        // Destroying afterwards keeps signed_out rather than switching to the stopped state.
        controller.destroy();
        assertEquals("signed_out", BannaPushService.state);
    }

    @Test
    public void startupCatchesUpWithoutAck() throws Exception {
        // The server holds n0001 and n0002 and the device has already seen n0001, so only n0002 is
        // missed.
        server.notifications.add(notification("n0001"));
        server.notifications.add(notification("n0002"));
        prefs.edit().putString("last_notification_id", "n0001").commit();
        start();
        connected(1);
        // Moving the clock 30 s lets the delayed catch-up run; it reports n0002 to the UI once and
        // sends no ack, unlike notifications from the socket.
        advance(30_000);
        String missed = "notificationReceived " + notification("n0002");
        await(() -> events.contains(missed));
        assertEquals(1, events.stream().filter(e -> e.startsWith("notificationReceived")).count());
        assertTrue(server.acks.isEmpty());
    }

    @Test
    public void heartbeatStoresTheSummaryForTheLauncher() throws Exception {
        start();
        connected(1);
        server.push(notification("n0001"));
        server.push(notification("n0002").put("read_at", "2026-01-01T00:00:00Z"));
        await(() -> server.acks.size() == 2);
        // After both acks, advancing 600 ms lets the summary refresh run. The stored summary names
        // n0002 as latest and counts the one unread notification, n0001, and the launcher gets the
        // broadcast.
        advance(600);
        SharedPreferences summary = app.getSharedPreferences("banna_summary", 0);
        await(() -> "n0002".equals(summary.getString("latest_id", null))
                && !shadowOf(app).getBroadcastIntents().isEmpty());
        assertEquals(1, summary.getLong("unread", -1));
        assertEquals("app.banna.SUMMARY_CHANGED", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void stopClosesTheSocketAndUnregisters() throws Exception {
        start();
        connected(1);
        // Destroying closes the socket, reports stopped to the UI and unregisters the network
        // callback.
        controller.destroy();
        await(() -> server.sockets.isEmpty() && events.contains("stateChanged stopped"));
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void aStopDuringTheTokenCallOpensNoSocket() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // The token request blocks on the latch until after the service is destroyed, so its
        // answer only arrives after the stop.
        server.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getPath().equals("/notify/token")) stopped.await();
                return server.dispatch(request);
            }
        });
        start();
        await(() -> server.server.getRequestCount() == 1);
        controller.destroy();
        stopped.countDown();
        // Joining the service thread waits for that late answer to be handled; the test expects no
        // socket to be opened from it.
        service.thread.join(10_000);
        assertNull(service.webSocket);
    }
}
