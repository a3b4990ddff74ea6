package common;

/**
 * The outcome of a call that threw: holds the thrown error.
 */
public final class Failure {
    /**
     * May be null, and then FailureCheck cannot tell it from a non-failure.
     */
    public final Throwable exception;

    public Failure(Throwable throwable) {
        this.exception = throwable;
    }
}
