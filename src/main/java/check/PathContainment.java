package check;

public abstract class PathContainment {
    /**
     * Null-safe equality.
     */
    public static boolean areEqual(Object object, Object object2) {
        return object == null ? object2 == null : object.equals(object2);
    }
}
