/*
 * Starts the push service as a foreground service through ContextCompat, which uses a plain start
 * on platforms without foreground-service starts.
 */
package service;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.banna.mobile.BannaPushService;

public abstract class ServiceStarter {
    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, BannaPushService.class));
    }
}
