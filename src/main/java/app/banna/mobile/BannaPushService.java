/*
 * Runs a foreground Android service that keeps a WebSocket open to a push backend and turns
 * incoming items into system notifications. Start requests and timers are posted to one handler
 * thread. There, connect checks the stored settings, gets or reuses a short-lived token using the
 * session cookie, registers the device, and only then opens the socket. Failures go through
 * scheduleReconnect with jittered exponential backoff, while 401 answers and repeated 4003 closes
 * lead to onSignedOut. Static state and listener fields expose status to other components, and
 * requestCounter, guarded by the service lock, keeps a connect overlapping onDestroy from leaving
 * a socket open.
 */
package app.banna.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import app.banna.bridge.PushPrefs;

import okhttp3.RequestBody;

import kotlin.Pair;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import app.banna.bridge.NetworkWatcher;
import app.banna.bridge.PushResultMapper;
import app.banna.bridge.ServiceTask;
import app.banna.bridge.SocketListener;
import app.banna.bridge.TokenInfo;

import okhttp3.Request;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import app.banna.bridge.Support;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.internal.ws.RealWebSocket;

import java.io.IOException;
import java.time.OffsetDateTime;
import java.util.concurrent.TimeUnit;

/**
 * Foreground servis — webview kapansa da push alır.
 */
public final class BannaPushService extends Service {

    /**
     * Read by other components across threads; only setState writes it, and onDestroy leaves
     * "signed_out" in place.
     */
    public static volatile String state = "stopped";

    // Durum değişikliklerini dinleyen köprü.
    public static volatile PushResultMapper statusListener = null;

    /**
     * Preference key for the newest notification id seen, used to skip items already shown.
     */
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";

    // Gelen bildirimleri dinleyen köprü.
    public static volatile PushResultMapper notificationListener = null;

    // Olayları dinleyen köprü.
    public static volatile PushResultMapper eventListener = null;

    /**
     * Channel ids chosen in handleNotification: the security category first, then mail by
     * application_id, then activity for everything else; Support.ensureChannels runs in onCreate
     * before any is used.
     */
    private static final String C_MAIL = "banna_mail";
    private static final String C_ACTIVITY = "banna_activity";
    private static final String C_SECURITY = "banna_security";
    /**
     * Caps the shift in scheduleReconnect: 1000 << 6 is 64000 ms, which the 60000 ms ceiling
     * already cuts, so larger exponents would add nothing.
     */
    private static final int MAX_BACKOFF_EXPONENT = 6;

    public PushPrefs prefs;
    public HandlerThread thread;
    public Handler handler;
    /**
     * Current socket; cleared by onSocketClosed and by onDestroy under the service lock.
     */
    public volatile RealWebSocket webSocket;
    /**
     * Bumped by onDestroy and by each socket opened in connect; see the generation check there.
     */
    public volatile int requestCounter = 0;
    /**
     * Grows on each backoff-driven retry; failureCount is raised only by 4003 closes.
     */
    public int backoffExponent = 0;
    public int failureCount = 0;
    /**
     * Cached token; connect reuses it until it is within 60 seconds of expiresAt, and a 401 on
     * registration or close codes 4001 to 4003 null it to force a new token.
     */
    public TokenInfo session;
    public NetworkWatcher networkCallback;

    /**
     * Blocking calls run on the push thread; the 45 second ping interval makes OkHttp ping the
     * WebSocket so a silently dropped connection fails instead of hanging.
     */
    public final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .pingInterval(45, TimeUnit.SECONDS)
            .build();

    /**
     * Kept as fixed instances so removeCallbacks can cancel a pending post before a new one is
     * queued.
     */
    public final ServiceTask reconnectTask = new ServiceTask(this, 1);

    public final ServiceTask heartbeatTask = new ServiceTask(this, 2);

    public final ServiceTask startupTask = new ServiceTask(this, 3);

    @Override public void onCreate() {
        super.onCreate();
        // Preferences and channels come first, then the push thread, so handler exists before
        // anything posts to it.
        prefs = new PushPrefs(this);
        Support.ensureChannels(this);
        thread = new HandlerThread("banna-push");
        thread.start();
        handler = new Handler(thread.getLooper());

        // Goes foreground at once with the connecting text; the network callback is registered
        // only after the handler exists.
        startForegroundNotification(getString(R.string.push_connecting));
        registerNetworkCallback();

        // Runs on the push thread 30 seconds after creation unless onDestroy removes it first.
        handler.postDelayed(startupTask, 30_000);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Calling startForeground on every start meets the platform rule that a service started
        // with startForegroundService must call it promptly.
        startForegroundNotification(getString(R.string.push_connecting));
        SharedPreferences p = prefs.preferences;
        String apiBase = p.getString("api_base", null);
        String cookie = p.getString("session_cookie", null);
        // Same check as in connect: disabled, or a missing or empty API base or cookie, stops the
        // service and asks the system not to recreate it.
        if (!p.getBoolean("enabled", false) || apiBase == null || apiBase.isEmpty()
                || cookie == null || cookie.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The work is handed to the push thread so onStartCommand returns without blocking;
        // START_STICKY lets the system recreate the service after it is killed.
        handler.post(new ServiceTask(this, 0));
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // Clears every pending task and message on the push thread before the socket is torn down.
        handler.removeCallbacksAndMessages(null);
        // The lock keeps a connect on the push thread from opening a socket in between.
        synchronized (this) {
            // Raising the counter makes a connect still in progress fail its check and marks the
            // current socket's generation as stale.
            requestCounter++;
            RealWebSocket ws = webSocket;
            // 1000 is the WebSocket normal-closure code.
            if (ws != null) ws.close(1000, "service_stopped");
            webSocket = null;
        }
        // Set only when registration succeeded in registerNetworkCallback.
        if (networkCallback != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
            } catch (Throwable ignored) {}
        }
        // quitSafely lets messages already due run, then ends the thread.
        thread.quitSafely();
        // Keeps "signed_out" visible after onSignedOut stops the service; any other state becomes
        // "stopped".
        if (!state.equals("signed_out")) setState("stopped");
        super.onDestroy();
    }

    // MARK: - Connect

    public final void connect() {
        // A counter that has moved on by the time the socket opens means onDestroy ran meanwhile.
        int startCounter = requestCounter;
        try {
            // Settings are read again because this may run long after onStartCommand checked them.
            SharedPreferences p0 = prefs.preferences;
            String apiBase = p0.getString("api_base", null);
            String cookie = p0.getString("session_cookie", null);
            if (!p0.getBoolean("enabled", false) || apiBase == null || apiBase.isEmpty()
                    || cookie == null || cookie.isEmpty()) {
                stopSelf();
                return;
            }
            setState("connecting");

            TokenInfo s = session;
            // expiresAt is in seconds: with expiresAt 1000 and now 950 s, 50 <= 60, so a new token
            // is fetched; with 1100, the cached one is reused.
            if (s == null || (s.expiresAt - System.currentTimeMillis() / 1000) <= 60) {
                s = null;
                String tokenBase = p0.getString("api_base", null);
                if (tokenBase != null) {
                    // POST with an empty body, authenticated only by the session cookie; the reply
                    // carries the token, its expiry, the API and socket URLs and the installation
                    // id.
                    Request tokenRequest = new Request.Builder()
                            .url(tokenBase + "/notify/token")
                            .header("Cookie", prefs.cookieHeader())
                            .header("User-Agent", userAgent())
                            .post(RequestBody.create(new byte[0], null))
                            .build();
                    try (Response res = client.newCall(tokenRequest).execute()) {
                        if (res.code() == 200) {
                            JSONObject j = new JSONObject(res.body().string());
                            s = new TokenInfo(
                                    j.getString("accessToken"),
                                    j.getLong("expiresAt"),
                                    j.getString("apiBaseUrl"),
                                    j.getString("wsUrl"),
                                    j.getJSONObject("device").getString("installationId"));
                            // Cached only on success; the other branches leave s null, so the
                            // method stops at the check below.
                            session = s;
                        } else if (res.code() == 503) {
                            // Servis kapalıyken 15 dk sonra yeniden denenir.
                            setState("disabled");
                            handler.postDelayed(reconnectTask, 900_000);
                        } else if (res.code() == 401) {
                            // A 401 means the cookie is no longer accepted, so no retry is
                            // scheduled.
                            onSignedOut();
                        } else {
                            Log.w("BannaPush", "belirteç alınamadı: " + res.code());
                            scheduleReconnect(null);
                        }
                    } catch (IOException e) {
                        Log.w("BannaPush", "belirteç isteği başarısız: " + e.getMessage());
                        scheduleReconnect(null);
                        s = null;
                    }
                }
            }
            // In the failing branches above, a retry, the 15 minute wait or sign-out has already
            // been arranged.
            if (s == null) return;

            // The device name is trimmed, so an empty manufacturer or model leaves no stray space.
            String body = new JSONObject()
                    .put("installation_id", s.installationId)
                    .put("platform", "android")
                    .put("name", (Build.MANUFACTURER + " " + Build.MODEL).trim())
                    .put("app_version", "1.4.5")
                    .toString();
            Request registerRequest = new Request.Builder()
                    .url(s.apiBaseUrl + "/v1/devices/register")
                    .header("Authorization", "Bearer " + s.token)
                    .post(RequestBody.create(body, MediaType.get("application/json")))
                    .build();
            String linkId = null;
            try (Response res = client.newCall(registerRequest).execute()) {
                int code = res.code();
                if (code >= 200 && code < 300) {
                    linkId = new JSONObject(res.body().string()).getString("id");
                    // Stores the server's device id; onSocketClosed clears it on close code 4003.
                    p0.edit().putString("notify_device_id", linkId).apply();
                } else {
                    Log.w("BannaPush", "cihaz kaydı başarısız: " + code);
                    // A rejected token is dropped so the retry fetches a fresh one instead of
                    // reusing it.
                    if (code == 401) session = null;
                    scheduleReconnect(null);
                }
            } catch (IOException e) {
                Log.w("BannaPush", "cihaz kaydı isteği başarısız: " + e.getMessage());
                scheduleReconnect(null);
                linkId = null;
            }
            // Cihaz kaydı olmadan bağlanılmaz.
            if (linkId == null) return;

            // Each socket gets a new number from requestCounter. onDestroy also bumps the counter,
            // so a listener holding an older value no longer matches the current one, and a
            // service stopped while the calls above blocked opens no socket.
            synchronized (this) {
                if (requestCounter != startCounter) return;
                // The incremented value becomes this socket's generation: with startCounter 4, the
                // socket gets 5 and the counter stays 5.
                int generation = ++requestCounter;
                Request socketRequest = new Request.Builder()
                        .url(s.wsUrl)
                        .header("User-Agent", userAgent())
                        .build();
                // newWebSocket returns at once and connects in the background; the listener
                // receives the token, device id, service and generation.
                webSocket = (RealWebSocket) client.newWebSocket(socketRequest,
                        new SocketListener(s, linkId, this, generation));
            }
        } catch (JSONException e) {
            // A 2xx answer that is not the expected JSON (a network's login page, say) is retried
            // like a failed call.
            Log.w("BannaPush", "geçersiz yanıt: " + e.getMessage());
            // This catch also covers a token reply missing any expected field.
            scheduleReconnect(null);
        }
    }

    public static void onSocketClosed(BannaPushService service, int code, String reason) {
        // Static, so the service is passed in; the finished socket is dropped before the close
        // code is handled.
        service.webSocket = null;
        Log.i("BannaPush", "bağlantı kapandı: " + code + " " + reason);
        switch (code) {
            // 4001: token dropped, retried with normal backoff.
            case 4001:
                service.session = null;
                service.scheduleReconnect(null);
                break;
            // 4002: token dropped and a reconnect posted with no delay, without advancing backoff.
            case 4002:
                service.session = null;
                service.scheduleReconnect(0L);
                break;
            // 4003: token and stored device id both cleared so connect registers again; on the
            // third such close (3 > 2) the session is signed out, before that a retry follows
            // after one second.
            case 4003:
                service.session = null;
                service.prefs.preferences.edit()
                        .putString("notify_device_id", null).apply();
                service.failureCount++;
                if (service.failureCount > 2) service.onSignedOut();
                else service.scheduleReconnect(1000L);
                break;
            // Any other code, including a normal close, retries with backoff.
            default:
                service.scheduleReconnect(null);
        }
    }

    /** Geleni dahil eder; yeni kalemlerde push bildirimi üretir. */
    public final void handleNotification(JSONObject notification, RealWebSocket webSocket, boolean sendAck) {
        try {
            // Items without an id are ignored entirely: nothing is saved, forwarded, timed or
            // acknowledged.
            String id = notification.optString("id");
            if (id.isEmpty()) return;
            SharedPreferences prefs = this.prefs.preferences;
            String lastId = prefs.getString(KEY_LAST_NOTIFICATION_ID, null);
            // Shown only when newer than the saved id and neither read nor archived; ids compare
            // as strings, so with saved id "b" an incoming "a9" counts as old.
            if (!(lastId != null && id.compareTo(lastId) <= 0) && notification.isNull("read_at")
                    && notification.isNull("archived_at")) {
                NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                // With notifications disabled the item is still recorded, forwarded and
                // acknowledged below.
                if (nm.areNotificationsEnabled()) {
                    String notiId = notification.getString("id");
                    String category = notification.optString("category");
                    boolean isSecurity = category.equals("security");
                    String title = notification.optString("title");
                    String body = notification.optString("body");
                    long when;
                    try {
                        // created_at must parse as an ISO-8601 offset time; a missing value parses
                        // as an empty string and fails, so the current time is used.
                        when = OffsetDateTime.parse(notification.optString("created_at"))
                                .toInstant().toEpochMilli();
                    } catch (Throwable ignored) {
                        when = System.currentTimeMillis();
                    }
                    String channelId;
                    if (isSecurity) channelId = C_SECURITY;
                    else if (notification.optString("application_id").equals("banna_mail")) channelId = C_MAIL;
                    else channelId = C_ACTIVITY;
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_banna)
                            .setContentTitle(title)
                            .setContentText(body)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setWhen(when)
                            .setShowWhen(true)
                            .setAutoCancel(true)
                            .setCategory(isSecurity
                                    ? Notification.CATEGORY_ERROR
                                    : Notification.CATEGORY_MESSAGE)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setGroup(notification.optString("application_id", "banna"));
                    // The id's hash serves as the PendingIntent request code, so distinct items
                    // usually get separate intents instead of FLAG_UPDATE_CURRENT rewriting one
                    // shared intent's extra.
                    int deepLinkId = notiId.hashCode();
                    PendingIntent pi = PendingIntent.getActivity(this, deepLinkId,
                            new Intent(this, MainActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    .putExtra("banna_notification_id", notiId),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    builder.setContentIntent(pi);
                    Notification notification2 = builder.build();
                    // The tag is the notification id and the number is fixed at 100, so a posting
                    // replaces only an earlier one with the same id.
                    try { NotificationManagerCompat.from(this).notify(notiId, 100, notification2); } catch (Throwable ignored) {}
                }
            }
            // Saved even when nothing was shown, so a read or archived item still advances the
            // marker.
            saveLastNotificationId(id);
            // Dinleyici varsa bildirim ona da iletilir.
            PushResultMapper l = notificationListener;
            if (l != null) l.apply(notification);
            // Each delivered item restarts the 600 ms heartbeat timer.
            scheduleHeartbeat();
            if (sendAck) {
                webSocket.send(new JSONObject().put("type", "ack").put("notification_id", id).toString());
            }
        } catch (JSONException e) {
            // A JSONException from put or getString leaves as an unchecked exception through
            // rethrow.
            throw rethrow(e);
        }
    }

    public final void saveLastNotificationId(String id) {
        SharedPreferences p = prefs.preferences;
        String lastId = p.getString(KEY_LAST_NOTIFICATION_ID, null);
        // Yalnız daha yeni kimlik kaydedilir.
        if (lastId != null && id.compareTo(lastId) <= 0) return;
        p.edit().putString(KEY_LAST_NOTIFICATION_ID, id).apply();
    }

    /** Başarısızlıkta boş dizi döner. */
    public final JSONArray fetchJsonArray(String url, Pair header) {
        // The pair gives one header name and value, both cast to String; a bad cast, network
        // error, non-2xx status or unparsable body all lead to the empty result.
        JSONArray array;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header((String) header.getFirst(), (String) header.getSecond())
                    .header("User-Agent", userAgent())
                    .build();
            try (Response res = client.newCall(request).execute()) {
                int code = res.code();
                array = code >= 200 && code < 300 ? new JSONArray(res.body().string()) : null;
            }
        } catch (Throwable ignored) {
            array = null;
        }
        return array == null ? new JSONArray() : array;
    }

    /** Başarısızlıkta null döner; boş gövde boş nesne sayılır. */
    public final JSONObject fetchJsonObject(String url, Pair header) {
        JSONObject object;
        try {
            Request request = new Request.Builder()
                    .url(url)
                    .header((String) header.getFirst(), (String) header.getSecond())
                    .header("User-Agent", userAgent())
                    .build();
            try (Response res = client.newCall(request).execute()) {
                int code = res.code();
                if (code >= 200 && code < 300) {
                    String text = res.body().string();
                    // A 2xx reply with an empty body, such as a 204, gives an empty object instead
                    // of a parse failure.
                    object = new JSONObject(text.length() == 0 ? "{}" : text);
                } else {
                    object = null;
                }
            }
        } catch (Throwable ignored) {
            object = null;
        }
        return object;
    }

    public static String userAgent() {
        // Sent on the token, socket and fetch requests; device registration carries only the
        // bearer header.
        return "BannaAndroid/1.4.5 (Linux; Android " + android.os.Build.VERSION.RELEASE
                + "; " + android.os.Build.MODEL + ")";
    }

    // MARK: - Reconnect / heartbeat

    public final void scheduleReconnect(Long delayOverride) {
        // Any pending retry is cancelled first, so at most one reconnect is queued through this
        // method.
        handler.removeCallbacks(reconnectTask);
        long delay;
        if (delayOverride != null) {
            // An override skips backoff and leaves backoffExponent unchanged.
            delay = delayOverride;
        } else {
            // Exponent 0 gives cap 1000 and a delay of 500 to 1000 ms; exponent 3 gives cap 8000
            // and 4000 to 8000 ms; from 6 on, cap is 60000 and the delay 30000 to 60000 ms.
            long cap = Math.min(60_000, 1_000L << Math.min(backoffExponent, MAX_BACKOFF_EXPONENT));
            backoffExponent++;
            // Thundering herd önlemi: yarım gecikmenin üzerine rastgele
            // jitter (ortalama ~0,75×cap).
            long half = cap / 2;
            // nextLong(half + 1) yields 0 through half inclusive, so the delay spans half up to
            // cap.
            delay = half + kotlin.random.Random.Default.nextLong(half + 1);
        }
        // Each retry also shows the waiting text in the status notification.
        setState("waiting");
        Log.i("BannaPush", "yeniden bağlanma " + delay + "ms sonra");
        handler.postDelayed(reconnectTask, delay);
    }

    public final void scheduleHeartbeat() {
        // Repeated calls push the timer back, so a burst of items fires the heartbeat once, 600 ms
        // after the last.
        handler.removeCallbacks(heartbeatTask);
        handler.postDelayed(heartbeatTask, 600);
    }

    public final void setState(String s) {
        // Published before the listener call, so the listener and readers of state see the same
        // value.
        state = s;
        PushResultMapper listener = statusListener;
        if (listener != null) listener.apply(s);
        // Yalnız bu durumlar için durum bildirimi güncellenir.
        int resId = 0;
        switch (s) {
            case "connecting": resId = R.string.push_connecting; break;
            case "connected": resId = R.string.push_connected; break;
            case "waiting": resId = R.string.push_waiting; break;
            case "disabled": resId = R.string.push_disabled; break;
            default: break;
        }
        if (resId != 0) {
            String text = getString(resId);
            NotificationManagerCompat m = NotificationManagerCompat.from(this);
            if (m.areNotificationsEnabled()) {
                // Replaces the foreground notification in place because it shares NOTIFICATION_ID
                // with startForegroundNotification.
                try { m.notify(NOTIFICATION_ID, Support.buildStatusNotification(this, text)); }
                catch (Throwable ignored) {}
            }
        }
    }

    public final void onSignedOut() {
        // Cached summary data is wiped and the launcher package is told it changed; only a
        // receiver holding the named permission gets the broadcast.
        getSharedPreferences("banna_summary", MODE_PRIVATE).edit().clear().apply();
        try {
            sendBroadcast(new Intent("app.banna.SUMMARY_CHANGED")
                    .setPackage("app.banna.launcher"), "app.banna.permission.READ_SUMMARY");
        } catch (Throwable ignored) {}
        Log.i("BannaPush", "oturum geçersiz — servis durduruluyor");
        // With the flag off and the cookie gone, later onStartCommand and connect calls stop the
        // service instead of retrying.
        prefs.preferences.edit().putBoolean("enabled", false).apply();
        prefs.preferences.edit().putString("session_cookie", null).apply();
        // Set before the service stops so onDestroy keeps this state.
        setState("signed_out");
        NotificationManagerCompat mgr = NotificationManagerCompat.from(this);
        if (mgr.areNotificationsEnabled()) {
            Intent intent = new Intent(this, MainActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Fixed request code 1 with FLAG_UPDATE_CURRENT reuses one intent for every sign-out
            // notice.
            PendingIntent pending = PendingIntent.getActivity(this, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification n = new NotificationCompat.Builder(this, C_SECURITY)
                    .setSmallIcon(R.drawable.ic_stat_banna)
                    .setContentTitle(getString(R.string.signed_out_title))
                    .setContentText(getString(R.string.signed_out_body))
                    .setAutoCancel(true)
                    .setContentIntent(pending)
                    .build();
            // Posted on the security channel under its own id, so status updates do not replace
            // it.
            try { mgr.notify(NOTIFY_SECURITY_ID, n); } catch (Throwable ignored) {}
        }
        // Posted to the main thread rather than the push thread.
        new Handler(Looper.getMainLooper()).post(new ServiceTask(this, 4));
    }

    // MARK: - Channels & notifications

    private static final int NOTIFY_SECURITY_ID = 2;
    /**
     * Shared by the foreground notification and the status updates in setState; NOTIFY_SECURITY_ID
     * keeps the sign-out notice separate.
     */
    private static final int NOTIFICATION_ID = 1;

    public final void startForegroundNotification(String text) {
        Notification n = Support.buildStatusNotification(this, text);
        // From API 34 the special-use foreground type is passed; below it, 0 means no type.
        int type = Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
        ServiceCompat.startForeground(this, NOTIFICATION_ID, n, type);
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        NetworkWatcher watcher = new NetworkWatcher(this);
        try {
            // If registration throws, networkCallback stays null and onDestroy skips
            // unregistering.
            cm.registerDefaultNetworkCallback(watcher);
            networkCallback = watcher;
        } catch (Throwable ignored) {}
    }

    // Denetlenen istisnaları sarmadan yeniden fırlatır.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Type erasure makes the cast unchecked, so a checked exception escapes without a throws
        // clause; the RuntimeException return type lets callers write throw rethrow(e) so the
        // compiler sees the path end.
        throw (T) thrown;
    }

}
