package kd.fi.gl.service;

import java.util.Collection;
import java.util.Map;

import com.google.common.collect.Table;

/**
 * 凭证集成：跨租户同步的凭证关系
 */
public interface VoucherIntegrationService {

    /** @return 凭证是否有同步关系 */
    boolean isSynchronization(long voucherId);

    /** @return 对方凭证ID，无同步关系时为0 */
    long getRelationVoucherId(long voucherId);

    /** @return 凭证ID -> targetVoucherId、targetTenantId、targetAccountId */
    Table<Long, String, Object> getRelationByIds(Collection<Long> voucherIds);

    /** @return 公共维度字段 -> (维度值ID -> 编码) */
    Map<String, Map<Long, String>> getComAssistNumByIds(long orgId, long bookTypeId, Collection<Long> comAssistIds);
}
