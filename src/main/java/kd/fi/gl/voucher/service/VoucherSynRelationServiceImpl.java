/*
 * Reads sync relations from gl_voucher_synrelation in two passes, first matching the given IDs as
 * source voucher IDs, then as target voucher IDs. Each relation is returned once, with its source
 * and target tenant and account.
 */
package kd.fi.gl.voucher.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.ctsy.api.CtsyTenant;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.voucher.vo.VoucherSynRelationEntity;

/**
 * 凭证同步关系：gl_voucher_synrelation，每张源凭证一条
 */
public class VoucherSynRelationServiceImpl implements IVoucherSynRelationService {

    @Override
    public List<VoucherSynRelationEntity> getVoucherSynRelationEntityById(Collection<Long> voucherIds) {
        // Keyed by relation ID, so a relation matched in both passes, when its source and target
        // are both requested, appears once, in the position of its first match.
        Map<Long, VoucherSynRelationEntity> relations = new LinkedHashMap<>();
        for (String side : new String[] {"id", "targetvoucherid"}) {
            for (DynamicObject row : QueryServiceHelper.query("gl_voucher_synrelation",
                    "id, targetvoucherid, sourcetenant, sourceaccount, targettenant, targetaccount", new QFilter(side, "in", voucherIds).toArray())) {
                relations.put(row.getLong("id"), new VoucherSynRelationEntity(row.getLong("id"), row.getLong("targetvoucherid"),
                        new CtsyTenant(row.getString("sourcetenant"), row.getString("sourceaccount")),
                        new CtsyTenant(row.getString("targettenant"), row.getString("targetaccount"))));
            }
        }
        return new ArrayList<>(relations.values());
    }
}
