package kd.fi.gl.cache;

/**
 * 总账缓存键前缀
 */
public enum CacheKeyPrefix {
    /** 余额拆分：期间类型的全部期间 */
    UNZIP_BALANCE_PERIOD
}
