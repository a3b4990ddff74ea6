package app.banna.bridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The banna_push settings that the push channel writes.
 */
public final class PushPrefs {
    public final SharedPreferences preferences;

    public PushPrefs(Context context) {
        this.preferences = context.getApplicationContext().getSharedPreferences("banna_push", Context.MODE_PRIVATE);
    }

    /**
     * The stored session cookie, then the device cookie when there is one, as name=value pairs.
     */
    public String cookieHeader() {
        String session = preferences.getString("session_cookie", null);
        String device = preferences.getString("device_cookie", null);
        // With no device cookie the session cookie is returned alone, or null when none is stored;
        // "s=1" and "d=2" give "s=1; d=2".
        return device == null || device.isEmpty() ? session : session + "; " + device;
    }
}
