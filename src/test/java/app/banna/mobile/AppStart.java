/*
 * Runs the whole push flow once under Robolectric and prints what happens. It starts a local
 * PushServer, opens MainActivity and calls the push channel's start. It then builds the service
 * from the intent that start sent and waits for the socket. Next it has the server push two
 * notifications and waits for both acks, then stops. It can run as a JUnit test or through main.
 */
package app.banna.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.banna.server.PushServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The start: Robolectric launches MainActivity, and this plays the UI's part through the push
 * channel against the push server stand-in. It prints each answer and each event the UI receives.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Runs this class with JUnit directly, prints each failure's trace and exits with 0 on success
     * and 1 otherwise.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock because the service thread and the server work in real
        // time; each pass idles the main looper so posted handler work runs, then sleeps briefly
        // before checking again.
        long end = System.currentTimeMillis() + 10_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    @Test
    public void run() throws Exception {
        PushServer server = new PushServer();
        String base = server.start();
        // The cookie that start passes must be a session the server knows;
        // anUnknownSessionSignsOut shows that an unknown one signs the service out.
        server.sessions.add("banna_session=demo");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.eventChannel.ui = (method, arguments) -> System.out.println("event " + method + ": " + arguments);

        System.out.println("start -> " + activity.eventChannel.call("start",
                Map.of("apiBase", base, "session", "banna_session=demo", "device", "banna_device=phone")));
        // Robolectric only records the start, so the recorded intent is used to create the service
        // and deliver one start command.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<BannaPushService> service =
                Robolectric.buildService(BannaPushService.class, intent).create().startCommand(0, 1);
        await(() -> !server.sockets.isEmpty() && "connected".equals(BannaPushService.state));
        System.out.println("status -> " + activity.eventChannel.call("status", null));

        server.push(new JSONObject().put("id", "n0001").put("title", "Yeni ileti").put("body", "Ayşe size yazdı")
                .put("application_id", "banna_mail").put("read_at", JSONObject.NULL));
        server.push(new JSONObject().put("id", "n0002").put("title", "Yeni oturum").put("body", "Hesabınıza giriş yapıldı")
                .put("category", "security").put("read_at", JSONObject.NULL));
        await(() -> server.acks.size() == 2);
        System.out.println("server got acks " + server.acks);

        System.out.println("stop -> " + activity.eventChannel.call("stop", null));
        service.destroy();
        // A condition that is already true idles the main looper once, running whatever the
        // destroy posted before the server shuts down.
        await(() -> true);
        server.server.shutdown();
    }
}
