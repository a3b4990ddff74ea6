// Stand-in for the UI engine's method call (Flutter's embedding, which no registry serves).
package call;

import java.util.Map;

public class MethodCall {
    public final Object method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named value of a map argument, or null. */
    public Object argument(String key) {
        // Non-map arguments give null, unlike Flutter.
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
