// Stand-in for the platform's cache factory.
package kd.bos.cache;

public class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
