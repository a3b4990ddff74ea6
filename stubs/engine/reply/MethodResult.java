// Stand-in for the UI engine's method result (Flutter's embedding, which no registry serves): it
// keeps the answer for the caller on the UI side.
package reply;

public class MethodResult {
    /** A result that this one answers through, where the platform hands one on. */
    public Object delegate;
    public boolean answered;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    public void success(Object value) {
        this.answered = true;
        this.value = value;
    }

    /**
     * Drops details, which Flutter hands to the UI side.
     */
    public void error(String code, String message, Object details) {
        this.answered = true;
        this.errorCode = code;
        this.errorMessage = message;
    }

    public void notImplemented() {
        this.answered = true;
        this.notImplemented = true;
    }

    @Override
    public String toString() {
        if (errorCode != null) return "error " + errorCode + ": " + errorMessage;
        return notImplemented ? "notImplemented" : String.valueOf(value);
    }
}
