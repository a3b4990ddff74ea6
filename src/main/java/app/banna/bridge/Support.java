/*
 * Sets up the app's notification channels and builds the ongoing status notification.
 * ensureChannels registers the activity, mail, security and connection channels, titled from
 * string resources, and hides the badge on the connection channel. The status notification uses
 * the banna_connection channel id and opens MainActivity when tapped.
 */
package app.banna.bridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.banna.mobile.MainActivity;
import app.banna.mobile.R;

public abstract class Support {
    public static void ensureChannels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(PushNotificationChannels.createActivityChannel(context.getString(R.string.channel_activity)));
        manager.createNotificationChannel(PushNotificationChannels.createMailChannel(context.getString(R.string.channel_mail)));
        manager.createNotificationChannel(PushNotificationChannels.createSecurityChannel(context.getString(R.string.channel_security)));
        NotificationChannel connection = PushNotificationChannels.createConnectionChannel(context.getString(R.string.channel_connection));
        // The badge is hidden on the channel object before it is registered, because that object
        // is what the manager stores.
        PushNotificationChannels.hideBadge(connection);
        manager.createNotificationChannel(connection);
    }

    /**
     * The ongoing status notification, opening MainActivity.
     */
    public static Notification buildStatusNotification(Context context, String text) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent across calls.
        // SINGLE_TOP hands the intent to an already open MainActivity through onNewIntent instead
        // of stacking a new one, and NEW_TASK lets a non-activity context start it.
        PendingIntent pending = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setOngoing keeps the user from swiping the notification away; the text is the only part
        // that changes from call to call.
        return new NotificationCompat.Builder(context, "banna_connection")
                .setSmallIcon(R.drawable.ic_stat_banna)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(pending)
                .build();
    }
}
