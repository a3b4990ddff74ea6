/*
 * Static helpers that build the app's notification channels, each with a fixed id and a display
 * name from the caller, plus one that turns off a channel's badge.
 */
package app.banna.bridge;

import android.app.NotificationChannel;

public abstract class PushNotificationChannels {
    public static NotificationChannel createActivityChannel(String string) {
        // Importance 4 is NotificationManager.IMPORTANCE_HIGH, which lets the activity, mail and
        // security channels show heads-up notifications.
        return new NotificationChannel("banna_activity", string, 4);
    }

    public static NotificationChannel createMailChannel(String string) {
        return new NotificationChannel("banna_mail", string, 4);
    }

    public static NotificationChannel createSecurityChannel(String string) {
        return new NotificationChannel("banna_security", string, 4);
    }

    public static NotificationChannel createConnectionChannel(String string) {
        // Importance 1 is IMPORTANCE_MIN, which keeps the connection notification quiet and
        // collapsed.
        return new NotificationChannel("banna_connection", string, 1);
    }

    public static void init() {}

    public static void hideBadge(NotificationChannel notificationChannel) {
        notificationChannel.setShowBadge(false);
    }
}
