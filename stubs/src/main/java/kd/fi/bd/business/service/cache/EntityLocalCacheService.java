// Stand-in for the finance base-data module's local cache of values derived from an entity: one
// in-memory map per entity; a value is loaded once and kept (the time to live is not applied).
package kd.fi.bd.business.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class EntityLocalCacheService<T> {

    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> cache;

    public EntityLocalCacheService(String entityName) {
        this.cache = CACHES.computeIfAbsent(entityName, name -> new ConcurrentHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public T getOrLoadSync(String key, Supplier<T> loader, int timeToLiveSeconds) {
        return (T) cache.computeIfAbsent(key, k -> loader.get());
    }
}
