package app.banna.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.banna.bridge.PushMethodCallHandler;
import app.banna.bridge.PushResultMapper;
import channel.EventChannel;

/**
 * The app's start. Its screens run in the UI engine; this activity sets up the push and update
 * channels that the engine calls, and carries the push service's events back on the push channel.
 */
public class MainActivity extends Activity {
    /** True while an open request is pending; takeOpenRequest reads and resets it. */
    public static volatile boolean openRequested = false;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public EventChannel eventChannel;
    public EventChannel updateChannel;
    public String launchOpen;
    public String launchNotificationId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventChannel = new EventChannel("app.banna/push");
        // One handler class serves both channels, told apart by the second argument.
        eventChannel.setMethodCallHandler(new PushMethodCallHandler(this, 0));
        updateChannel = new EventChannel("app.banna/update");
        updateChannel.setMethodCallHandler(new PushMethodCallHandler(this, 1));
        // Static listeners let the service reach whichever activity is live. onDestroy clears
        // them, so a destroyed activity is neither kept nor called.
        BannaPushService.notificationListener = new PushResultMapper(this, 0);
        BannaPushService.statusListener = new PushResultMapper(this, 1);
        BannaPushService.eventListener = new PushResultMapper(this, 2);
        takeLaunch(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that first
        // launched the activity.
        setIntent(intent);
        takeLaunch(intent);
    }

    @Override
    protected void onDestroy() {
        BannaPushService.notificationListener = null;
        BannaPushService.statusListener = null;
        BannaPushService.eventListener = null;
        eventChannel = null;
        super.onDestroy();
    }

    /** The notification the app was opened from, or the banna link it was opened with. */
    private void takeLaunch(Intent intent) {
        String notificationId = intent.getStringExtra("banna_notification_id");
        // A later intent without these extras leaves an earlier, untaken value in place.
        if (notificationId != null) {
            launchNotificationId = notificationId;
        }
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            launchOpen = intent.getDataString();
        }
    }
}
