/*
 * Reads a single cash-flow item by its ID from gl_cashflowitem, fetching only its id, number and
 * name.
 */
package kd.fi.gl.voucher.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 凭证工具
 */
public class VoucherUtils {

    /**
     * @return 组织可用的现金流量项目（各组织共用），不存在时为 null
     */
    public static DynamicObject getCFitem(Long orgId, Long cfItemId) {
        return QueryServiceHelper.queryOne("gl_cashflowitem", "id, number, name", new QFilter("id", "=", cfItemId).toArray());
    }
}
