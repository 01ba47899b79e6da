// Stand-in for the platform's data-set engine: holds the cached data sets of this JVM.
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHED = new ConcurrentHashMap<>();

    private Algo() {
    }

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        CachedDataSet cached = CACHED.get(cacheId);
        if (cached == null) {
            throw new IllegalStateException("No cached data set " + cacheId);
        }
        return cached;
    }

    public static void removeCacheDataSet(String cacheId) {
        CACHED.remove(cacheId);
    }

    static CachedDataSet putCacheDataSet(DataSet dataSet) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), dataSet);
        CACHED.put(cached.getCacheId(), cached);
        return cached;
    }
}
