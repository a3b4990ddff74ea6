package common;

public final class MapEntry {
    public final Object key;
    public final Object value;

    public MapEntry(Object object, Object object2) {
        this.key = object;
        this.value = object2;
    }
}
