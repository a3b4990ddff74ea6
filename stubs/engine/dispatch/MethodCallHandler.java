// Stand-in for the UI engine's method call handler (Flutter's embedding, which no registry serves).
package dispatch;

import call.MethodCall;
import reply.MethodResult;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, MethodResult result);
}
