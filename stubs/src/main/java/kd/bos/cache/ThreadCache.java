// Stand-in for the platform's per-thread cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static Object get(String key, Supplier<?> factory) {
        return VALUES.get().computeIfAbsent(key, k -> factory.get());
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }
}
