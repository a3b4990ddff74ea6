package app.banna.bridge;

import android.net.ConnectivityManager;
import android.net.Network;

import app.banna.mobile.BannaPushService;

/**
 * A network that comes back while the service waits to reconnect makes it reconnect at once.
 */
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final BannaPushService service;

    public NetworkWatcher(BannaPushService service) {
        this.service = service;
    }

    @Override
    public void onAvailable(Network network) {
        if ("waiting".equals(BannaPushService.state)) {
            // Removing the queued reconnect before posting it keeps it from running twice, once
            // now and again when its delay ends.
            service.handler.removeCallbacks(service.reconnectTask);
            service.handler.post(service.reconnectTask);
        }
    }
}
