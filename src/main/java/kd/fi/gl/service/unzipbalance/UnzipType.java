package kd.fi.gl.service.unzipbalance;

/**
 * 余额记录的拆分方式
 */
public enum UnzipType {
    /** 只含一个期间，不拆分 */
    SINGLE_PERIOD,
    /** 同一年度的多个期间 */
    MUL_PERIOD,
    /** 跨年度的多个期间 */
    CROSS_YEAR
}
