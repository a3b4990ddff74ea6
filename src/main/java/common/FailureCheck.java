package common;

public abstract class FailureCheck {
    /**
     * The error that an outcome holds, or null when the outcome is not a Failure.
     */
    public static Throwable exceptionOrNull(Object object) {
        // A null outcome is not a Failure and gives null.
        return object instanceof Failure ? ((Failure) object).exception : null;
    }
}
