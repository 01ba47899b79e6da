/*
 * Rewrites open-API voucher request bodies in place before saving, turning codes on entries into
 * stored IDs. preHandleRequestData walks each voucher's entries. For each common dimension found
 * for the voucher's org and book type through comAssistTable, it replaces a number map with the ID
 * that idOf looks up. It also replaces an assgrp map with a combination ID from assgrpId. A failed
 * lookup throws KDBizException and stops the loop, so entries handled before it stay rewritten.
 */
package kd.fi.gl.formplugin.voucher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;
import kd.fi.gl.comassist.model.ComAssistTable;
import kd.fi.gl.service.api.AssistUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;

/**
 * 凭证开放API保存前处理：分录的公共维度 comassist序号 {"number": 编码} 换为其值来源的ID，
 * 核算维度 assgrp {核算维度类型编码: 维度值编码} 换为维度组合ID（组合不存在时新建）。
 * 公共维度按凭证的组织、账簿类型取；更新时请求中没有的，取已存凭证的
 */
public class VoucherAPISavePlugin {

    @SuppressWarnings("unchecked")
    public void preHandleRequestData(List<Map<String, Object>> requestBodyList) {
        for (Map<String, Object> voucher : requestBodyList) {
            List<Map<String, Object>> entries = (List<Map<String, Object>>) voucher.get("entries");
            // A voucher without an entries list is skipped and needs no dimension lookup.
            if (entries == null) {
                continue;
            }
            // The dimension list is resolved once per voucher; when no table is found the list is
            // empty and every comassist field passes through unchanged.
            List<CommonAssist> commonAssists = comAssistTable(voucher).map(ComAssistTable::getCommonAssists).orElse(new ArrayList<>(0));
            for (Map<String, Object> entry : entries) {
                for (CommonAssist commonAssist : commonAssists) {
                    Object value = entry.get("comassist" + commonAssist.getSeq());
                    // Only a map holding a number key is converted; a value sent in any other form
                    // is kept. E.g. comassist1 = {"number": "X01"} becomes the ID of X01 in that
                    // dimension's value source.
                    if (value instanceof Map && ((Map<String, Object>) value).containsKey("number")) {
                        entry.put("comassist" + commonAssist.getSeq(), comAssistValueId(commonAssist, ((Map<String, Object>) value).get("number")));
                    }
                }
                // assgrp is replaced only when sent as a map of type code to value code; any other
                // form passes through.
                if (entry.get("assgrp") instanceof Map) {
                    entry.put("assgrp", assgrpId((Map<String, Object>) entry.get("assgrp")));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Optional<ComAssistTable> comAssistTable(Map<String, Object> voucher) {
        // Org and book type count as given only when sent as maps with a number; any other shape
        // reads as null.
        Object org = voucher.get("org") instanceof Map ? ((Map<String, Object>) voucher.get("org")).get("number") : null;
        Object bookType = voucher.get("booktype") instanceof Map ? ((Map<String, Object>) voucher.get("booktype")).get("number") : null;
        // If either code is absent and the body has an id, the org and book type of the stored
        // voucher are used, even when one of them was sent; an id with no stored voucher gives no
        // table.
        if ((org == null || bookType == null) && voucher.get("id") != null) {
            DynamicObject stored = QueryServiceHelper.queryOne("gl_voucher", "org, booktype", new QFilter("id", "=", voucher.get("id")).toArray());
            return stored == null ? Optional.empty() : ComAssistTable.get(stored.getLong("org"), stored.getLong("booktype"));
        }
        // A body with no id and without both codes gets no common dimensions resolved.
        if (org == null || bookType == null) {
            return Optional.empty();
        }
        // An unknown org or book type code throws inside idOf instead of returning empty.
        return ComAssistTable.get(idOf("bos_org", org), idOf("bd_accountbookstype", bookType));
    }

    /** 公共维度值ID：值来源为辅助资料时，只在公共维度的辅助资料分组中按编码取 */
    private static long comAssistValueId(CommonAssist commonAssist, Object number) {
        // A zero assistantType skips the group filter; otherwise the number must belong to the
        // group with that ID.
        return commonAssist.assistantType == 0 ? idOf(commonAssist.valueSource, number)
                : idOf(commonAssist.valueSource, number, new QFilter("group", "=", commonAssist.assistantType));
    }

    /**
     * Looks up one record of entityName by number, with any extra filters ANDed on, and throws a
     * KDBizException naming the code and entity when nothing matches.
     */
    private static long idOf(String entityName, Object number, QFilter... filters) {
        QFilter filter = new QFilter("number", "=", number);
        for (QFilter and : filters) {
            filter.and(and);
        }
        DynamicObject found = QueryServiceHelper.queryOne(entityName, "id", filter.toArray());
        if (found == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("编码“%1$s”在“%2$s”中不存在。", "VoucherAPISavePlugin_0",
                    GLApp.instance.mServiceModule()), number, entityName));
        }
        return found.getLong("id");
    }

    /**
     * @param assgrp 核算维度类型编码 -> 维度值编码
     * @return 维度组合ID
     */
    @SuppressWarnings("unchecked")
    private static long assgrpId(Map<String, Object> assgrp) {
        // Each type code becomes a one-element list holding its value code as a string, the shape
        // passed to AssistUtil.assgrpNumberToID.
        Map<String, List<String>> numbers = new HashMap<>(assgrp.size());
        assgrp.forEach((type, number) -> numbers.put(type, List.of(String.valueOf(number))));
        Map<String, Map<String, Object>> flexValues = (Map<String, Map<String, Object>>) AssistUtil.assgrpNumberToID(numbers).get(AssistUtil.ASSGRP_KEY);
        Map<String, Object> group = new HashMap<>(flexValues.size());
        // Flattens flex field -> (code -> ID) into flex field -> ID; with one code per type each
        // flex field gets one ID.
        flexValues.forEach((flex, numberToId) -> numberToId.forEach((number, id) -> group.put(flex, id)));
        // Fewer resolved fields than sent types, or any ID of 0L, rejects the whole map. E.g. {A:
        // a1, B: b9} where b9 resolves to 0 throws.
        if (group.size() != assgrp.size() || group.containsValue(0L)) {
            throw new KDBizException(String.format(ResManager.loadKDString("核算维度“%s”不存在。", "VoucherAPISavePlugin_1",
                    GLApp.instance.mServiceModule()), assgrp));
        }
        // The resolved flex-to-ID map is turned into a combination ID.
        return FlexUtils.getOrCreateAssgrpId(group);
    }
}
