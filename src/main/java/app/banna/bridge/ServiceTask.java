/*
 * Runs one push-service job on whatever thread executes it, with the job picked by kind. The
 * connect job is skipped while a socket exists, and the reconnect job always connects. The summary
 * job copies the server's JSON answer into the banna_summary preferences and tells the launcher.
 * The catch-up job asks for notifications after the last stored id and passes each one through the
 * service's notification handling. Any other kind stops the service.
 */
package app.banna.bridge;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.banna.mobile.BannaPushService;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Kind 0 connects unless a socket is open, 1 reconnects, 2 refreshes the launcher summary, 3
 * catches up on missed notifications and any other kind stops the service.
 */
public final class ServiceTask implements Runnable {
    public final int kind;
    public final BannaPushService service;

    public ServiceTask(BannaPushService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        // Read once, so every branch works with the same session even if the service replaces its
        // field meanwhile; the two network jobs do nothing while it is null.
        TokenInfo session = service.session;
        switch (this.kind) {
            case 0:
                if (service.webSocket == null) {
                    service.connect();
                }
                return;
            case 1:
                service.connect();
                return;
            case 2: {
                if (session == null) {
                    return;
                }
                JSONObject summary = service.fetchJsonObject(session.apiBaseUrl + "/v1/notifications/summary",
                        new Pair<>("Authorization", "Bearer " + session.token));
                if (summary == null) {
                    return;
                }
                // clear() comes first, so the stored summary holds exactly the latest answer: keys
                // the server no longer sends are removed rather than left behind.
                SharedPreferences.Editor editor = service.getSharedPreferences("banna_summary", Context.MODE_PRIVATE).edit().clear();
                for (Iterator<String> keys = summary.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = summary.opt(key);
                    // Numbers are kept as longs, so {"unread": 3} is read back with
                    // getLong("unread") as 3; anything else, nested objects and JSON null
                    // included, is stored as its string form.
                    if (value instanceof Number) {
                        editor.putLong(key, ((Number) value).longValue());
                    } else {
                        editor.putString(key, String.valueOf(value));
                    }
                }
                editor.apply();
                try {
                    // The broadcast is addressed to the launcher package only, and only receivers
                    // holding the READ_SUMMARY permission get it.
                    service.sendBroadcast(new Intent("app.banna.SUMMARY_CHANGED")
                            .setPackage("app.banna.launcher"), "app.banna.permission.READ_SUMMARY");
                } catch (Throwable e) {
                    // The launcher may be missing; the summary is already stored.
                }
                return;
            }
            case 3: {
                if (session == null) {
                    return;
                }
                String lastId = service.prefs.preferences.getString("last_notification_id", null);
                // With no stored id the whole list is asked for; otherwise the id is URL-encoded
                // into after=, so n0001 gives /v1/notifications?after=n0001.
                String url = session.apiBaseUrl + "/v1/notifications"
                        + (lastId == null ? "" : "?after=" + Uri.encode(lastId));
                JSONArray missed = service.fetchJsonArray(url, new Pair<>("Authorization", "Bearer " + session.token));
                for (int index = 0; index < missed.length(); index++) {
                    JSONObject item = missed.optJSONObject(index);
                    if (item != null) {
                        // This path passes false, where the socket path passes true;
                        // startupCatchesUpWithoutAck expects no acks from it.
                        service.handleNotification(item, service.webSocket, false);
                    }
                }
                return;
            }
            default:
                service.stopSelf();
                return;
        }
    }
}
