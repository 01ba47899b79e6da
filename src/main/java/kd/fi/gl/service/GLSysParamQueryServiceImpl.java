/*
 * Checks the org, book type and book date, then asks the cash flow original-currency service
 * whether that option is enabled for them and returns its answer.
 */
package kd.fi.gl.service;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.interfaces.service.cf.ICashFlowOriginalCurrencyService;

/**
 * 总账系统参数查询服务
 */
public class GLSysParamQueryServiceImpl implements GLSysParamQueryService {
    
    @Override
    public boolean enableCFOriginalCurrency(Long orgId, Long bookTypeId, Date bookDate) {
        // A null or 0 id, or a null date, raises a business error before the service is called.
        if (orgId == null || orgId.longValue() == 0 || bookTypeId == null || bookTypeId.longValue() == 0 || bookDate == null) {
            throw new KDBizException(ResManager.loadKDString("接口“参数”不能为空。", "GLSysParamQueryServiceImpl_0", "fi-gl-mservice"));
        }

        ICashFlowOriginalCurrencyService service = GLServiceFactory.getService(ICashFlowOriginalCurrencyService.class);
        return service.enableState(orgId, bookTypeId, bookDate);
    }
}
