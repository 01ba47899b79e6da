package kd.fi.gl.service;

import java.util.Date;

/**
 * 总账系统参数查询服务
 */
public interface GLSysParamQueryService {

    /**
     * 现金流量是否按原币指定
     * @param orgId 核算组织ID
     * @param bookTypeId 账簿类型ID
     * @param bookDate 记账日期
     */
    boolean enableCFOriginalCurrency(Long orgId, Long bookTypeId, Date bookDate);
}
