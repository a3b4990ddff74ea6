// Stand-in for the UI engine's method channel (Flutter's embedding, which no registry serves).
// It plays the engine's part and no more: the UI side's calls reach the handler registered on the
// channel, and invokeMethod hands an event to the UI side.
package channel;

import call.MethodCall;
import dispatch.MethodCallHandler;
import reply.MethodResult;

import java.util.function.BiConsumer;

public class EventChannel {
    public final String name;
    public MethodCallHandler handler;
    /** The UI side: takes each event's method and arguments. */
    public BiConsumer<String, Object> ui;

    public EventChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** A call from the UI side; the returned result keeps the platform's answer. */
    public MethodResult call(String method, Object arguments) {
        MethodResult result = new MethodResult();
        handler.onMethodCall(new MethodCall(method, arguments), result);
        return result;
    }

    /**
     * Callback is ignored; Flutter would pass it the UI side's reply.
     */
    public void invokeMethod(String method, Object arguments, Object callback) {
        if (ui != null) ui.accept(method, arguments);
    }
}
