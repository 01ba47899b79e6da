/*
 * Looks up voucher synchronization relations and maps common assist item IDs to their numbers. The
 * single-voucher queries ask VoucherIntegrationUtil about one ID. getRelationByIds asks
 * IVoucherSynRelationService for relation entities and turns each one into rows keyed by voucher
 * ID, giving the voucher, tenant and account on the other side. getComAssistNumByIds runs one ID
 * query per configured assist value source entity and groups the results by assist field name.
 */
package kd.fi.gl.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.business.GLServiceFactory;
import kd.fi.gl.util.CommonAssistUtil;
import kd.fi.gl.util.voucher.VoucherIntegrationUtil;
import kd.fi.gl.voucher.service.IVoucherSynRelationService;
import kd.fi.gl.voucher.vo.VoucherSynRelationEntity;
import kd.fi.gl.voucher.vo.VoucherSynRelationVO;

public class VoucherIntegrationServiceImpl implements VoucherIntegrationService {

    @Override
    public boolean isSynchronization(long voucherId) {
        Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(Collections.singleton(voucherId));
        // A voucher counts as synchronized when the lookup returns any entry at all for it.
        return !synVoucherRelation.isEmpty();
    }

    @Override
    public long getRelationVoucherId(long voucherId) {
        Map<Long, VoucherSynRelationVO> synVoucherRelation = VoucherIntegrationUtil.getSynVoucherRelationVO(Collections.singleton(voucherId));
        VoucherSynRelationVO voucherSynRelationVO = synVoucherRelation.get(voucherId);
        // Zero stands for "no relation", so callers can't tell a missing relation from a stored ID
        // of 0.
        return Objects.isNull(voucherSynRelationVO) ? 0: voucherSynRelationVO.getRelationVchId();
    }

    @Override
    public Table<Long, String, Object> getRelationByIds(Collection<Long> voucherIds) {
        Table<Long, String, Object> voucherRelationTable = HashBasedTable.create();

        IVoucherSynRelationService voucherSynRelationService = GLServiceFactory.getService(IVoucherSynRelationService.class);
        List<VoucherSynRelationEntity> relationList = voucherSynRelationService.getVoucherSynRelationEntityById(voucherIds);

        // Each relation is read from both ends, and the "target" columns always mean the
        // counterpart. For relation 10→20, asking for {20} gives row 20 with targetVoucherId 10
        // and the source tenant's IDs; asking for {10, 20} fills both rows. A later relation for
        // the same voucher overwrites earlier cells.
        relationList.forEach(voucherSynRelationEntity -> {
            long sourceVoucherId = voucherSynRelationEntity.getId();
            long targetVoucherId = voucherSynRelationEntity.getTargetVoucherId();
            if (voucherIds.contains(sourceVoucherId)) {
                CtsyTenant targetTenant = voucherSynRelationEntity.getTargetTenant();
                voucherRelationTable.put(sourceVoucherId, "targetVoucherId", targetVoucherId);
                voucherRelationTable.put(sourceVoucherId, "targetTenantId", targetTenant.getTenantId());
                voucherRelationTable.put(sourceVoucherId, "targetAccountId", targetTenant.getAccountId());
            }
            if (voucherIds.contains(targetVoucherId)) {
                CtsyTenant sourceTenant = voucherSynRelationEntity.getSourceTenant();
                voucherRelationTable.put(targetVoucherId, "targetVoucherId", sourceVoucherId);
                voucherRelationTable.put(targetVoucherId, "targetTenantId", sourceTenant.getTenantId());
                voucherRelationTable.put(targetVoucherId, "targetAccountId", sourceTenant.getAccountId());
            }
        });
        return voucherRelationTable;
    }

    /**
     * 根据辅助核算项Id获取对应的Number
     * <br/>KEY:辅助核算字段名称
     * <br/>Map:KEY值为辅助核算项ID，VALUE值为辅助核算项number
     * @param orgId         业务组织ID
     * @param bookTypeId    账簿类型Id
     * @return 返回辅助核算项ID与公共辅助核算项Number
     */
    @Override
    public Map<String, Map<Long,String>> getComAssistNumByIds(long orgId, long bookTypeId, Collection<Long> comAssistIds) {
        Map<String, Map<Long, String>> comAssistIdToNumMap = new HashMap<>();
        List<String> comAssistValSource = CommonAssistUtil.getComAssistValSource(orgId, bookTypeId);
        // The loop index matters: source i is stored under getComassistField(i + 1), so the first
        // source (i = 0) is keyed by field 1.
        for (int i = 0; i < comAssistValSource.size(); i++) {
            //执行查询,将ID对应的Number存入comAssistIdToNumMap中
            try(DataSet dataSet = queryDataSetById(comAssistValSource.get(i), comAssistIds)) {
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    // A field key is created only when its query returns rows, so sources with no
                    // matching IDs are absent from the result.
                    Map<Long, String> idToNumMap = comAssistIdToNumMap.computeIfAbsent(CommonAssistUtil.getComassistField(i + 1),k -> new HashMap<>());
                    // Within one field, a repeated ID keeps the last number read.
                    idToNumMap.put(row.getLong("id"), row.getString("number"));
                }
            }
        }
        return comAssistIdToNumMap;
    }

    private DataSet queryDataSetById(String entityName, Collection<Long> ids){
        // Only id and number are selected, filtered by an "in" list of the given IDs, with no
        // ordering; the class name is passed as the query's algo key.
        return QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                entityName,
                "id, number",
                new QFilter("id", "in", ids).toArray(),
                null,
                -1);
    }

}
