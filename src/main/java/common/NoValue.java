package common;

/**
 * The value of a call that has nothing to return.
 */
public final class NoValue {
    public static final NoValue INSTANCE = new NoValue();

    private NoValue() {}
}
