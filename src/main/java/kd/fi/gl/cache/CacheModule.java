package kd.fi.gl.cache;

/**
 * 总账缓存模块：每个模块一个缓存区域
 */
public enum CacheModule {
    /** 余额查询 */
    Balance,
    /** 凭证列表开放API */
    RestFull_Voucher_List
}
