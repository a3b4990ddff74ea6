package app.banna.bridge;

import app.banna.mobile.BannaPushService;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.internal.ws.RealWebSocket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to one socket of the service. Each event is handled on the service's handler thread,
 * and dropped once the service has moved on to a newer socket.
 */
public final class SocketListener extends WebSocketListener {
    public final TokenInfo session;
    public final String linkId;
    public final BannaPushService service;
    /**
     * The service's request counter when this socket was opened. Events are handled only while the
     * two still match.
     */
    public final int generation;

    public SocketListener(TokenInfo session, String linkId, BannaPushService service, int generation) {
        this.session = session;
        this.linkId = linkId;
        this.service = service;
        this.generation = generation;
    }

    private void post(Runnable runnable) {
        service.handler.post(() -> {
            // OkHttp calls back on its own threads. The check runs on the handler thread, so once
            // a newer connect has raised the counter, this socket's late events are dropped.
            if (generation == service.requestCounter) {
                runnable.run();
            }
        });
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        post(() -> {
            try {
                // The socket request carries no Authorization header; this frame identifies it.
                webSocket.send(new JSONObject().put("type", "auth").put("token", session.token)
                        .put("device_id", linkId).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            service.setState("connected");
            // A successful open resets the backoff, so the next drop waits at most 1000 ms again
            // (1000 << 0).
            service.backoffExponent = 0;
        });
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        post(() -> {
            JSONObject frame = null;
            try {
                frame = new JSONObject(text);
            } catch (JSONException e) {
                // Not JSON: handed to the UI as it came.
            }
            JSONObject notification = frame != null && "notification".equals(frame.optString("type"))
                    ? frame.optJSONObject("notification") : null;
            if (notification != null) {
                service.handleNotification(notification, (RealWebSocket) webSocket, true);
                return;
            }
            // Any other frame, and text that is not JSON, reaches the UI as a raw signal. It is
            // dropped while no activity listens.
            PushResultMapper listener = BannaPushService.eventListener;
            if (listener != null) {
                listener.apply(text);
            }
        });
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answering the peer's close frame with 1000 completes the close handshake, so onClosed
        // follows.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        post(() -> BannaPushService.onSocketClosed(service, code, reason));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // 1006: the connection dropped without a close frame.
        post(() -> BannaPushService.onSocketClosed(service, 1006, String.valueOf(t.getMessage())));
    }
}
