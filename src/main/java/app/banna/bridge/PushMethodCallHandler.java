/*
 * Answers platform-channel method calls in two groups chosen by kind. Kind 0 covers the push
 * service: start, stop, status, permission and battery requests, deep links and one-shot launch
 * values. Any other kind covers app updates: version info, the seen-notes code, cache cleanup and
 * APK install. Each branch reads its arguments from the MethodCall and works with the banna_push,
 * banna_summary and banna_update preference files or the updates cache folder. It then replies
 * through the MethodResult, or with notImplemented for an unknown method name. Checked exceptions
 * escape through sneakyThrow instead of becoming error replies.
 */
package app.banna.bridge;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.banna.mobile.BannaPushService;
import app.banna.mobile.MainActivity;
import call.MethodCall;
import common.Failure;
import common.FailureCheck;
import dispatch.MethodCallHandler;
import reply.MethodResult;
import service.ServiceStarter;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

public final class PushMethodCallHandler implements MethodCallHandler {
    /**
     * 0 selects the push-service methods; any other value selects the update methods.
     */
    public final int kind;
    public final MainActivity activity;

    public PushMethodCallHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodResult methodResult) {
        try {
            // Starts at 0. In openUri it becomes 1 only after a successful launch, and in cleanup
            // it serves as the loop counter.
            int index = 0;
            switch (this.kind) {
                case 0: {
                    MainActivity mainActivity = this.activity;
                    // Stays Unit unless a startActivity call throws; it then holds a Failure that
                    // the later checks test for.
                    Object outcome = Unit.INSTANCE;
                    // Mode 0 is MODE_PRIVATE. banna_push holds the enabled flag, the API base,
                    // both cookies and the notify device id read below.
                    SharedPreferences preferences = mainActivity.getApplicationContext()
                            .getSharedPreferences("banna_push", 0);
                    switch ((String) methodCall.method) {
                        case "openUri": {
                            String string = (String) methodCall.argument("uri");
                            if (string != null) {
                                // Only the app's own deep-link schemes may be opened.
                                Pattern pattern = Pattern.compile("^banna[a-z]*://[A-Za-z0-9/_-]*$");
                                if (pattern.matcher(string).matches()) {
                                    try {
                                        mainActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(string))
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                    } catch (Throwable e) {
                                        outcome = new Failure(e);
                                    }
                                    // Reports true only when the pattern matched and startActivity
                                    // did not throw; a null or rejected uri also yields false.
                                    if (!(outcome instanceof Failure)) {
                                        index = 1;
                                    }
                                }
                            }
                            methodResult.success(index != 0);
                            return;
                        }
                        case "status": {
                            // Reports the service's static state and the stored enabled flag
                            // (false when never set). It also reports whether notifications are
                            // allowed, whether battery optimization is ignored, and the stored
                            // device id or null.
                            methodResult.success(MapsKt.mapOf(
                                    new Pair<>("state", BannaPushService.state),
                                    new Pair<>("enabled", preferences.getBoolean("enabled", false)),
                                    new Pair<>("notificationsAllowed",
                                            NotificationManagerCompat.from(mainActivity).areNotificationsEnabled()),
                                    new Pair<>("batteryUnrestricted", mainActivity.getSystemService(PowerManager.class)
                                            .isIgnoringBatteryOptimizations(mainActivity.getPackageName())),
                                    new Pair<>("notifyDeviceId", preferences.getString("notify_device_id", null))));
                            return;
                        }
                        case "requestNotificationPermission":
                            // The runtime notification permission exists only from API 33, and a
                            // result other than 0 (PERMISSION_GRANTED) means it is not granted
                            // yet. The reply does not wait for the user's answer, which reaches
                            // the activity's permission callback with request code 1.
                            if (Build.VERSION.SDK_INT >= 33
                                    && ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                                ActivityCompat.requestPermissions(mainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
                            }
                            methodResult.success(null);
                            return;
                        case "stop": {
                            // Stops the service first, then clears all of banna_push (enabled
                            // flag, API base, cookies, device id) and all of banna_summary.
                            mainActivity.stopService(new Intent(mainActivity, BannaPushService.class));
                            preferences.edit().clear().apply();
                            mainActivity.getSharedPreferences("banna_summary", 0).edit().clear().apply();
                            try {
                                // The broadcast goes only to the launcher package and only to
                                // receivers that hold the read-summary permission.
                                mainActivity.sendBroadcast(new Intent("app.banna.SUMMARY_CHANGED")
                                        .setPackage("app.banna.launcher"), "app.banna.permission.READ_SUMMARY");
                            } catch (Throwable e) {
                                // The launcher may be missing; the local state is already cleared.
                            }
                            methodResult.success(null);
                            return;
                        }
                        case "start": {
                            String apiBase = (String) methodCall.argument("apiBase");
                            // Each value is written with its own apply. A missing argument gives
                            // null, and putString with null removes that key.
                            preferences.edit().putString("api_base", apiBase).apply();
                            String session = (String) methodCall.argument("session");
                            preferences.edit().putString("session_cookie", session).apply();
                            String device = (String) methodCall.argument("device");
                            preferences.edit().putString("device_cookie", device).apply();
                            // apply updates the in-memory preferences at once, so readers in this
                            // process see the new values and enabled=true before
                            // ServiceStarter.start runs.
                            preferences.edit().putBoolean("enabled", true).apply();
                            ServiceStarter.start(mainActivity);
                            methodResult.success(null);
                            return;
                        }
                        case "requestBatteryUnrestricted":
                            // If the app is already exempt, nothing is opened and the reply is
                            // still null.
                            if (!mainActivity.getSystemService(PowerManager.class)
                                    .isIgnoringBatteryOptimizations(mainActivity.getPackageName())) {
                                try {
                                    mainActivity.startActivity(new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
                                            .setData(Uri.parse("package:" + mainActivity.getPackageName())));
                                } catch (Throwable e) {
                                    outcome = new Failure(e);
                                }
                                // Fall back to the general settings list when the direct request fails.
                                if (FailureCheck.exceptionOrNull(outcome) != null) {
                                    // This fallback startActivity is not inside a try, so a throw
                                    // here leaves through the outer catch with no reply sent.
                                    mainActivity.startActivity(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
                                }
                            }
                            methodResult.success(null);
                            return;
                        case "openAppSettings":
                            mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                                    .setData(Uri.parse("package:" + mainActivity.getPackageName())));
                            methodResult.success(null);
                            return;
                        case "takeLaunchOpen":
                            // One-shot read: the value is returned and then cleared, so a second
                            // call returns null unless it is set again.
                            methodResult.success(mainActivity.launchOpen);
                            mainActivity.launchOpen = null;
                            return;
                        case "takeLaunchNotificationId":
                            // Same take-and-clear pattern for the launch notification id.
                            methodResult.success(mainActivity.launchNotificationId);
                            mainActivity.launchNotificationId = null;
                            return;
                        default:
                            break;
                    }
                    // Reached only through break, for an unknown method name.
                    methodResult.notImplemented();
                    return;
                }
                default: {
                    MainActivity mainActivity = this.activity;
                    String string = (String) methodCall.method;
                    // Arguments that are not a Map count as absent, so the keyed lookups below
                    // fall back to their defaults.
                    Object object = methodCall.arguments;
                    Map<?, ?> map;
                    if (object instanceof Map) {
                        map = (Map<?, ?>) object;
                    } else {
                        map = null;
                    }
                    switch (string) {
                        case "takeOpenRequest": {
                            // Reads and resets the static flag so each open request is reported
                            // once; notification id 4 with no tag is cancelled only when a request
                            // was pending.
                            boolean openRequested = MainActivity.openRequested;
                            MainActivity.openRequested = false;
                            if (openRequested) {
                                NotificationManagerCompat.from(mainActivity).cancel(null, 4);
                            }
                            methodResult.success(openRequested);
                            return;
                        }
                        case "markNotesSeen": {
                            Object value;
                            if (map != null) {
                                value = map.get("versionCode");
                            } else {
                                value = null;
                            }
                            Number number;
                            // Any Number is accepted and narrowed with longValue, while a missing
                            // key or a non-number stores 0. Example: Integer 42 stores 42L, but
                            // the string "42" stores 0.
                            if (value instanceof Number) {
                                number = (Number) value;
                            } else {
                                number = null;
                            }
                            long l2 = number != null ? number.longValue() : 0L;
                            mainActivity.getSharedPreferences("banna_update", 0).edit().putLong("notes_seen_code", l2)
                                    .apply();
                            methodResult.success(null);
                            return;
                        }
                        case "openInstallPermission":
                            // The per-app unknown-sources screen exists from API 26; on older
                            // versions nothing opens and the reply is null.
                            if (Build.VERSION.SDK_INT >= 26) {
                                mainActivity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES")
                                        .setData(Uri.parse("package:" + mainActivity.getPackageName())));
                            }
                            methodResult.success(null);
                            return;
                        case "info": {
                            PackageInfo packageInfo = mainActivity.getPackageManager()
                                    .getPackageInfo(mainActivity.getPackageName(), 0);
                            int sdk = Build.VERSION.SDK_INT;
                            // getLongVersionCode exists from API 28. Earlier versions use the int
                            // versionCode widened to long, so the reply value is always a long.
                            long versionCode = sdk >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                            String versionName = packageInfo.versionName;
                            long notesSeenCode = mainActivity.getSharedPreferences("banna_update", 0)
                                    .getLong("notes_seen_code", 0L);
                            // Below API 26 installs need no per-app permission, so canInstall is
                            // true there.
                            boolean canInstall = sdk < 26 || mainActivity.getPackageManager().canRequestPackageInstalls();
                            File file = new File(mainActivity.getCacheDir(), "updates");
                            // Created so the reported updatesDir path exists. mkdirs returns false
                            // when the folder is already there, and that result is ignored.
                            file.mkdirs();
                            methodResult.success(MapsKt.mapOf(
                                    new Pair<>("versionName", versionName == null ? "" : versionName),
                                    new Pair<>("versionCode", versionCode),
                                    new Pair<>("firstInstallTime", packageInfo.firstInstallTime),
                                    new Pair<>("lastUpdateTime", packageInfo.lastUpdateTime),
                                    new Pair<>("notesSeenCode", notesSeenCode),
                                    new Pair<>("canInstall", canInstall),
                                    new Pair<>("updatesDir", file.getAbsolutePath())));
                            return;
                        }
                        case "cleanup": {
                            File file = new File(mainActivity.getCacheDir(), "updates");
                            file.mkdirs();
                            // listFiles returns null on an I/O failure, and then nothing is
                            // deleted. File.delete fails on a non-empty subdirectory, and failed
                            // deletes are not reported.
                            File[] files = file.listFiles();
                            if (files != null) {
                                int length = files.length;
                                // index still holds 0 from its declaration, because this branch
                                // never changes it.
                                for (; index < length; index++) {
                                    files[index].delete();
                                }
                            }
                            methodResult.success(null);
                            return;
                        }
                        case "install": {
                            Object value;
                            if (map != null) {
                                value = map.get("path");
                            } else {
                                value = null;
                            }
                            String path;
                            if (value instanceof String) {
                                path = (String) value;
                            } else {
                                path = null;
                            }
                            File file;
                            if (path != null) {
                                file = new File(path);
                            } else {
                                file = null;
                            }
                            // Created first so the folder exists when its canonical form is
                            // resolved for the comparison.
                            File updatesDir = new File(mainActivity.getCacheDir(), "updates");
                            updatesDir.mkdirs();
                            File canonicalFile = updatesDir.getCanonicalFile();
                            // Only packages placed directly in the updates cache folder are installed.
                            if (file != null && file.isFile()
                                    && Objects.equals(file.getCanonicalFile().getParentFile(), canonicalFile)) {
                                // From API 26 the app must be allowed to install packages; without
                                // that permission the reply is "needs_permission" and nothing is
                                // launched.
                                if (Build.VERSION.SDK_INT >= 26
                                        && !mainActivity.getPackageManager().canRequestPackageInstalls()) {
                                    methodResult.success("needs_permission");
                                    return;
                                }
                                // The authority must match a FileProvider declared under the
                                // package name plus ".updates". The read-grant flag lets the
                                // installer open the content uri.
                                Uri uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".updates", file);
                                Intent intent = new Intent("android.intent.action.VIEW")
                                        .setDataAndType(uri, "application/vnd.android.package-archive")
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // Written to banna_update before startActivity, so the time is
                                // saved even if the update replaces the running process.
                                mainActivity.getSharedPreferences("banna_update", 0).edit()
                                        .putLong("relaunch_at", System.currentTimeMillis()).apply();
                                mainActivity.startActivity(intent);
                                methodResult.success("started");
                                return;
                            }
                            // A null, missing, non-file or out-of-folder path ends here with code
                            // BAD_FILE.
                            methodResult.error("BAD_FILE", "G\u00fcncelleme dosyas\u0131 bulunamad\u0131", null);
                            return;
                        }
                        default:
                            break;
                    }
                    methodResult.notImplemented();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Catches everything, including the checked NameNotFoundException from getPackageInfo
            // and the IOException from getCanonicalFile, and rethrows it unchanged. The throw
            // keyword only marks this path as ending, since sneakyThrow never returns.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (package lookup, canonical paths) unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
