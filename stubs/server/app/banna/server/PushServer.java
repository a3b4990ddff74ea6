// Stand-in for the push server, which is not part of this project: a small working replacement on
// okhttp3's MockWebServer, bound to 127.0.0.1 only, for the tests and the start. Every answer is
// computed from its own state: the sessions it accepts, the tokens and devices it issued, and the
// notifications it was given.
package app.banna.server;

import okhttp3.HttpUrl;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class PushServer extends okhttp3.mockwebserver.Dispatcher {
    public final MockWebServer server = new MockWebServer();
    /** Session cookies (name=value) that get a token. */
    public final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** While false, tokens are refused with 503. */
    public volatile boolean enabled = true;
    public volatile long tokenLifetimeSeconds = 3600;
    public final AtomicInteger tokenRequests = new AtomicInteger();
    /** Identified sockets. */
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public final List<String> acks = new CopyOnWriteArrayList<>();
    public final List<JSONObject> notifications = new CopyOnWriteArrayList<>();
    private final Map<String, String> tokenSessions = new ConcurrentHashMap<>();
    private final Map<String, Long> tokenExpiry = new ConcurrentHashMap<>();
    private final Map<String, String> installations = new ConcurrentHashMap<>();
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final AtomicInteger deviceCount = new AtomicInteger();

    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        return base();
    }

    public String base() {
        return "http://127.0.0.1:" + server.getPort();
    }

    /** Pushes a notification to every identified socket and holds it for catch-up and summary. */
    public void push(JSONObject notification) throws JSONException {
        notifications.add(notification);
        send(new JSONObject().put("type", "notification").put("notification", notification).toString());
    }

    public void send(String frame) {
        for (WebSocket socket : sockets) socket.send(frame);
    }

    public void close(int code) {
        for (WebSocket socket : sockets) socket.close(code, "closed by server");
        sockets.clear();
    }

    /** Forgets a session and every token issued to it. */
    public void revoke(String cookie) {
        sessions.remove(cookie);
        tokenSessions.values().removeIf(cookie::equals);
    }

    private boolean valid(String token) {
        Long expiry = token == null ? null : tokenExpiry.get(token);
        return expiry != null && expiry > System.currentTimeMillis() / 1000
                && sessions.contains(String.valueOf(tokenSessions.get(token)));
    }

    private static String bearer(RecordedRequest request) {
        String header = request.getHeader("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    private static MockResponse json(Object body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            String token = bearer(request);
            switch (url.encodedPath()) {
                case "/notify/token": {
                    tokenRequests.incrementAndGet();
                    if (!enabled) return new MockResponse().setResponseCode(503);
                    String cookie = null;
                    for (String pair : String.valueOf(request.getHeader("Cookie")).split("; ")) {
                        if (sessions.contains(pair)) cookie = pair;
                    }
                    if (cookie == null) return new MockResponse().setResponseCode(401);
                    String issued = UUID.randomUUID().toString();
                    long expiresAt = System.currentTimeMillis() / 1000 + tokenLifetimeSeconds;
                    tokenSessions.put(issued, cookie);
                    tokenExpiry.put(issued, expiresAt);
                    String installation = installations.computeIfAbsent(cookie, c -> UUID.randomUUID().toString());
                    return json(new JSONObject().put("accessToken", issued).put("expiresAt", expiresAt)
                            .put("apiBaseUrl", base()).put("wsUrl", "ws://127.0.0.1:" + server.getPort() + "/socket")
                            .put("device", new JSONObject().put("installationId", installation)));
                }
                case "/v1/devices/register": {
                    if (!valid(token)) return new MockResponse().setResponseCode(401);
                    String id = "dev-" + deviceCount.incrementAndGet();
                    devices.put(id, token);
                    return json(new JSONObject().put("id", id));
                }
                case "/socket":
                    return new MockResponse().withWebSocketUpgrade(new SocketSide());
                case "/v1/notifications": {
                    if (!valid(token)) return new MockResponse().setResponseCode(401);
                    String after = url.queryParameter("after");
                    JSONArray missed = new JSONArray();
                    for (JSONObject item : notifications) {
                        if (after == null || item.getString("id").compareTo(after) > 0) missed.put(item);
                    }
                    return json(missed);
                }
                case "/v1/notifications/summary": {
                    if (!valid(token)) return new MockResponse().setResponseCode(401);
                    int unread = 0;
                    String latest = null;
                    for (JSONObject item : notifications) {
                        if (item.isNull("read_at") && item.isNull("archived_at")) unread++;
                        latest = item.getString("id");
                    }
                    return json(new JSONObject().put("unread", unread).put("latest_id", latest));
                }
                default:
                    return new MockResponse().setResponseCode(404);
            }
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    /** The server's side of one socket: the first frame must name a valid token and its device. */
    private final class SocketSide extends WebSocketListener {
        @Override
        public void onMessage(WebSocket socket, String text) {
            JSONObject frame;
            try {
                frame = new JSONObject(text);
            } catch (JSONException e) {
                socket.close(4000, "bad frame");
                return;
            }
            if ("auth".equals(frame.optString("type"))) {
                String token = frame.optString("token");
                if (valid(token) && token.equals(devices.get(frame.optString("device_id")))) sockets.add(socket);
                else socket.close(4001, "unauthorized");
            } else if ("ack".equals(frame.optString("type")) && sockets.contains(socket)) {
                acks.add(frame.optString("notification_id"));
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            sockets.remove(socket);
            socket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket socket, Throwable t, okhttp3.Response response) {
            sockets.remove(socket);
        }
    }
}
