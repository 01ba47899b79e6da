/*
 * Process-wide map from CacheKey to objects, with no expiry or size limit. get casts to the
 * requested type, returning null on a miss and throwing ClassCastException on a type mismatch.
 */
package kd.fi.gl.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本地缓存：本进程内的对象缓存
 */
public class LocalCacheHelper {

    private static final Map<CacheKey, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(CacheKey key, Class<T> type) {
        return type.cast(CACHE.get(key));
    }

    public static void put(CacheKey key, Object value) {
        CACHE.put(key, value);
    }
}
