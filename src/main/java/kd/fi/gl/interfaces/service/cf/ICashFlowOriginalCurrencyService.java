package kd.fi.gl.interfaces.service.cf;

import java.util.Date;

/**
 * 现金流量按原币指定的启用状态
 */
public interface ICashFlowOriginalCurrencyService {

    /**
     * @return 该组织、账簿类型在记账日期是否已启用现金流量按原币指定
     */
    boolean enableState(Long orgId, Long bookTypeId, Date bookDate);
}
