/*
 * Each constant names a JVM system property read through Boolean.getBoolean, so it is true only
 * when the property equals "true", ignoring case.
 */
package kd.fi.gl.business.service.olap;

/**
 * 多维取数配置：系统属性，缺省关闭
 */
public enum OlapConfigService {
    /** 取数结果排序并保留两位小数 */
    OLAP_RESULT_CHECK("fi.gl.olap.result.check");

    private final String key;

    OlapConfigService(String key) {
        this.key = key;
    }

    public boolean getBoolean() {
        return Boolean.getBoolean(key);
    }
}
