/*
 * Carries the resolved org, book type and period ID sets of a voucher list query, along with its
 * select-field tree, filters, assist filters and paging. validate() rejects an unusable query with
 * a localized error, and toString() renders the query without its paging.
 */
package kd.fi.gl.util.voucher;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.gl.util.GLApp;

/**
 * 凭证列表查询参数：组织、账簿类型、期间、返回字段、过滤条件及分页
 */
public class VoucherListQueryParam {

    private Set<Long> orgIds;

    private Set<Long> bookTypeIds;

    private Set<Long> periodIds;

    /** 返回字段树：叶子为1，分录及基础资料为下级字段 */
    private Map<String, Object> selectFields;

    private List<QFilter> filters;

    /** 核算维度过滤条件 */
    private List<QFilter> flexFilters;

    private int start;

    private int limit;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getBookTypeIds() {
        return bookTypeIds;
    }

    public void setBookTypeIds(Set<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    public Set<Long> getPeriodIds() {
        return periodIds;
    }

    public void setPeriodIds(Set<Long> periodIds) {
        this.periodIds = periodIds;
    }

    public Map<String, Object> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(Map<String, Object> selectFields) {
        this.selectFields = selectFields;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public List<QFilter> getFlexFilters() {
        return flexFilters;
    }

    public void setFlexFilters(List<QFilter> flexFilters) {
        this.flexFilters = flexFilters;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * 组织、账簿类型、期间不能为空，起始行与每页条数不能为负
     */
    public void validate() {
        // Zero is accepted for start and limit. A null or empty ID set, or a negative paging
        // value, throws KDBizException.
        if (orgIds == null || orgIds.isEmpty() || bookTypeIds == null || bookTypeIds.isEmpty() || periodIds == null
                || periodIds.isEmpty() || start < 0 || limit < 0) {
            // The message is loaded from the GL module's resources under the key
            // VoucherListQueryParam_0.
            throw new KDBizException(ResManager.loadKDString("凭证查询参数不合法：组织、账簿类型、期间不能为空，起始行与每页条数不能为负。",
                    "VoucherListQueryParam_0", GLApp.instance.mServiceModule()));
        }
    }

    /**
     * 确定的文本：相同查询（不含分页）得到相同文本
     */
    @Override
    public String toString() {
        // The ID sets are copied into TreeSets, so {3,1} and {1,3} print alike. Start and limit
        // are left out, so every page of one query shares this text. All three sets must be
        // non-null, as validate requires. Select fields and filters print in their own order.
        return "VoucherListQueryParam{orgIds=" + new TreeSet<>(orgIds) + ", bookTypeIds=" + new TreeSet<>(bookTypeIds)
                + ", periodIds=" + new TreeSet<>(periodIds) + ", selectFields=" + selectFields + ", filters=" + filters
                + ", flexFilters=" + flexFilters + "}";
    }
}
