package collect;

import common.MapEntry;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class MapBuilder {
    /**
     * A map of the entries in the order given.
     */
    public static Map<Object, Object> mapOf(MapEntry[] entries) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (MapEntry entry : entries) {
            map.put(entry.key, entry.value);
        }
        return map;
    }
}
