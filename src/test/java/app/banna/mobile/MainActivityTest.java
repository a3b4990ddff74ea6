/*
 * Checks each job of MainActivity's push and update channels under Robolectric by calling the
 * channels as the UI would. It then inspects what the app recorded: started activities and
 * services, broadcasts, stored preferences, posted notifications and files in the cache. Push
 * calls go through push(), which also asserts the call was answered. Update calls return the whole
 * MethodResult so tests can check error codes and not-implemented results.
 */
package app.banna.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import reply.MethodResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.Map;

/** The push and update channels' jobs, called through MainActivity's channels as the UI calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void launch() {
        // Package installs start out not allowed, so info reports canInstall false and install
        // answers needs_permission until a test allows them.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object push(String method, Object arguments) {
        MethodResult result = activity.eventChannel.call(method, arguments);
        // Every push-channel call in these tests must be answered; a missing answer fails here
        // rather than showing up as a null value.
        assertTrue(result.answered);
        return result.value;
    }

    private MethodResult update(String method, Object arguments) {
        return activity.updateChannel.call(method, arguments);
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertOpenedForThePackage(String action) {
        Intent opened = nextActivity();
        assertEquals(action, opened.getAction());
        assertEquals("package:app.banna.mobile", opened.getDataString());
    }

    @Test
    public void openUriOpensOnlyBannaLinks() {
        // Only a plain banna link is opened, as a new-task activity. An https link, a banna link
        // with a query and null arguments all answer false and start nothing.
        assertEquals(true, push("openUri", Map.of("uri", "banna://mail/inbox")));
        Intent opened = nextActivity();
        assertEquals(Uri.parse("banna://mail/inbox"), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(false, push("openUri", Map.of("uri", "https://banna.app/x")));
        assertEquals(false, push("openUri", Map.of("uri", "banna://mail?q=1")));
        assertEquals(false, push("openUri", null));
        assertNull(nextActivity());
    }

    @Test
    public void statusReportsStateSettingsAndDevice() {
        app.getSharedPreferences("banna_push", 0).edit().putBoolean("enabled", true)
                .putString("notify_device_id", "dev-7").commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Map<?, ?> status = (Map<?, ?>) push("status", null);
        // List.copyOf of the key set checks key order as well as content, so the status map must
        // keep its insertion order.
        assertEquals(List.of("state", "enabled", "notificationsAllowed", "batteryUnrestricted", "notifyDeviceId"),
                List.copyOf(status.keySet()));
        // state mirrors the static BannaPushService.state and notifyDeviceId the stored
        // notify_device_id.
        assertEquals(List.of(BannaPushService.state, true, true, true, "dev-7"), List.copyOf(status.values()));
    }

    @Test
    public void requestNotificationPermissionAsksOnlyWhenNotGranted() {
        push("requestNotificationPermission", null);
        assertEquals("android.permission.POST_NOTIFICATIONS",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A fresh activity is needed because the last requested permission stays recorded on the
        // first one.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS");
        push("requestNotificationPermission", null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void startStoresSettingsAndStartsTheService() {
        push("start", Map.of("apiBase", "http://127.0.0.1:1", "session", "s=1", "device", "d=2"));
        Map<String, ?> settings = app.getSharedPreferences("banna_push", 0).getAll();
        // The stored settings are exactly these four entries, with enabled set to true.
        assertEquals(Map.of("api_base", "http://127.0.0.1:1", "session_cookie", "s=1", "device_cookie", "d=2",
                "enabled", true), settings);
        assertEquals(BannaPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void stopClearsSettingsAndTellsTheLauncher() {
        app.getSharedPreferences("banna_push", 0).edit().putBoolean("enabled", true).commit();
        app.getSharedPreferences("banna_summary", 0).edit().putLong("unread", 3).commit();
        // stop stops the service, empties both banna_push and banna_summary, and broadcasts
        // SUMMARY_CHANGED to the launcher package.
        push("stop", null);
        assertEquals(BannaPushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(app.getSharedPreferences("banna_push", 0).getAll().isEmpty());
        assertTrue(app.getSharedPreferences("banna_summary", 0).getAll().isEmpty());
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("app.banna.SUMMARY_CHANGED", broadcast.getAction());
        assertEquals("app.banna.launcher", broadcast.getPackage());
    }

    @Test
    public void batteryRequestOpensOnlyWhileRestricted() {
        push("requestBatteryUnrestricted", null);
        // While battery optimisation still applies, the request opens the system screen for this
        // package; once the app is exempt, nothing opens.
        assertOpenedForThePackage("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        push("requestBatteryUnrestricted", null);
        assertNull(nextActivity());
    }

    @Test
    public void settingsScreensOpenForThePackage() {
        push("openAppSettings", null);
        assertOpenedForThePackage("android.settings.APPLICATION_DETAILS_SETTINGS");
        update("openInstallPermission", null);
        assertOpenedForThePackage("android.settings.MANAGE_UNKNOWN_APP_SOURCES");
    }

    @Test
    public void launchLinkAndNotificationAreTakenOnce() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("banna://mail/42"))).setup();
        activity = controller.get();
        // Each launch value is handed out once and then reads as null; a later intent carrying
        // banna_notification_id fills the notification slot through onNewIntent.
        assertEquals("banna://mail/42", push("takeLaunchOpen", null));
        assertNull(push("takeLaunchOpen", null));
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("banna_notification_id", "n7"));
        assertEquals("n7", push("takeLaunchNotificationId", null));
        assertNull(push("takeLaunchNotificationId", null));
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        // Unknown method names on either channel come back as not implemented, not as errors.
        assertTrue(activity.eventChannel.call("reboot", null).notImplemented);
        assertTrue(update("reboot", null).notImplemented);
    }

    @Test
    public void infoReadsBackTheNotesSeen() {
        Map<?, ?> info = (Map<?, ?>) update("info", null).value;
        // Before markNotesSeen, notesSeenCode reads 0. Storing 146 reads back as 146, and a call
        // without versionCode brings it back to 0.
        assertEquals("1.4.5", info.get("versionName"));
        assertEquals(145L, info.get("versionCode"));
        assertEquals(0L, info.get("notesSeenCode"));
        assertEquals(false, info.get("canInstall"));
        // The updates folder exists as a directory by the time info is read.
        assertTrue(new File((String) info.get("updatesDir")).isDirectory());
        update("markNotesSeen", Map.of("versionCode", 146));
        assertEquals(146L, ((Map<?, ?>) update("info", null).value).get("notesSeenCode"));
        update("markNotesSeen", Map.of());
        assertEquals(0L, ((Map<?, ?>) update("info", null).value).get("notesSeenCode"));
    }

    @Test
    public void cleanupEmptiesTheUpdatesFolder() throws Exception {
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        assertTrue(new File(updates, "old.apk").createNewFile());
        // cleanup deletes old.apk and leaves the folder itself in place, so list() returns an
        // empty array.
        update("cleanup", null);
        assertEquals(0, updates.list().length);
    }

    @Test
    public void installTakesOnlyFilesInTheUpdatesFolder() throws Exception {
        File updates = new File(app.getCacheDir(), "updates");
        updates.mkdirs();
        File apk = new File(updates, "app.apk");
        assertTrue(apk.createNewFile());
        File outside = new File(app.getCacheDir(), "app.apk");
        assertTrue(outside.createNewFile());
        // A path is refused with BAD_FILE when the file does not exist or lies outside
        // cache/updates. It is also refused when it climbs out with "..", even though
        // updates/../app.apk names the existing outside file.
        assertEquals("BAD_FILE", update("install", Map.of("path", new File(updates, "none.apk").getPath())).errorCode);
        assertEquals("BAD_FILE", update("install", Map.of("path", outside.getPath())).errorCode);
        assertEquals("BAD_FILE", update("install", Map.of("path", updates + "/../app.apk")).errorCode);
        // An accepted file answers needs_permission while installs are disallowed, and started
        // once they are allowed.
        assertEquals("needs_permission", update("install", Map.of("path", apk.getPath())).value);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("started", update("install", Map.of("path", apk.getPath())).value);
        Intent installer = nextActivity();
        // The installer receives a content URI under the app.banna.mobile.updates authority, with
        // read permission granted, and relaunch_at is recorded in banna_update.
        assertEquals("content://app.banna.mobile.updates/updates/app.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(app.getSharedPreferences("banna_update", 0).contains("relaunch_at"));
    }

    @Test
    public void openRequestIsTakenOnceAndCancelsItsNotification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.notify(4, new Notification());
        // With no request pending the answer is false and notification 4 stays. A pending request
        // answers true once, cancels that notification and resets the flag.
        assertEquals(false, update("takeOpenRequest", null).value);
        assertEquals(1, shadowOf(manager).size());
        MainActivity.openRequested = true;
        assertEquals(true, update("takeOpenRequest", null).value);
        assertEquals(0, shadowOf(manager).size());
        assertEquals(false, update("takeOpenRequest", null).value);
    }
}
