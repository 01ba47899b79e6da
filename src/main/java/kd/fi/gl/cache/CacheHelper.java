/*
 * Builds a new DistributeCache view over the module's region on every call.
 */
package kd.fi.gl.cache;

/**
 * 总账缓存入口
 */
public class CacheHelper {

    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
