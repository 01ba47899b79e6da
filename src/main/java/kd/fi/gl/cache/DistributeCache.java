/*
 * Thin string-to-string view over a SharedCache region named "fi-gl-" plus the module name, e.g.
 * fi-gl-Balance; get, put and remove go straight to the region.
 */
package kd.fi.gl.cache;

import java.util.Map;

import kd.bos.cache.SharedCache;

/**
 * 按模块隔离的分布式缓存
 */
public class DistributeCache {

    private final Map<String, String> region;

    /**
     * Package-private, so code outside this package gets instances through CacheHelper.
     */
    DistributeCache(CacheModule module) {
        this.region = SharedCache.getRegion("fi-gl-" + module.name());
    }

    public String get(String key) {
        return region.get(key);
    }

    public void put(String key, String value) {
        region.put(key, value);
    }

    public void remove(String key) {
        region.remove(key);
    }
}
