/*
 * Turns a loose parameter map for a balance query into typed fields, one key at a time. The
 * constructor calls one parser per key in a fixed order. Each parser keeps the value when its type
 * matches and otherwise writes a localized message into errorMsg. errorMsg is the only error
 * state, so a later message replaces an earlier one, and validateRequiredFields runs last. Bad
 * input is reported through errorMsg rather than thrown, so a caller has to read getErrorMsg after
 * construction.
 */
package kd.fi.gl.service.api.balance;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.fi.gl.util.GLApp;

public class BalanceQueryApiID {
    /**
     * Keys looked up in the parameter map; validateRequiredFields reports missing fields by these
     * same names.
     */
    public static final String FIELD_OFF_SET = "offSet";
    public static final String FIELD_LIMIT = "limit";
    public static final String FIELD_REQUEST_ID = "requestId";
    public static final String FIELD_ASSIST_SELECT = "assistSelect";
    public static final String FIELD_SELECT = "select";
    public static final String FIELD_ORG_IDS = "orgIds";
    public static final String FIELD_BOOK_TYPE_ID = "bookTypeId";
    public static final String FIELD_ACCOUNT_TABLE_ID = "accountTableId";
    public static final String FIELD_PERIOD_ID = "periodId";
    public static final String FIELD_ACCOUNT_IDS = "accountIds";
    public static final String FIELD_ASSGRP = "assgrp";
    public static final String FIELD_COMASSIST = "comassist";
    public static final String FIELD_CURRENCY_IDS = "currencyIds";
    public static final String FIELD_MEASURE_UNIT_IDS = "measureUnitIds";
    public static final String FIELD_SUBTRACT_PL = "subtractPL";
    public static final String FIELD_SPECIAL_ACCOUNT = "specialAccount";
    public static final String FIELD_ZERO_NO_DISPLAY = "zeroNoDisplay";

    /**
     * Boxed so that an absent key stays null and is flagged as missing, while an explicit 0 offset
     * is still accepted.
     */
    private Integer offSet;
    private Integer limit;
    private String requestId;
    /**
     * The list and map fields start empty so that an absent optional key reads as empty rather
     * than null; a parser replaces them only when its key is present with the right type.
     */
    private List<String> assistSelect = new ArrayList<>(10);
    private List<String> select = new ArrayList<>(10);
    private Long[] orgIds;
    /**
     * Primitive, so absent and 0 look the same: validateRequiredFields reports both bookTypeId and
     * periodId as missing when they are 0, even when 0 was sent explicitly.
     */
    private long bookTypeId;
    /**
     * Unlike bookTypeId, this is boxed and not required, so it stays null when the key is absent.
     */
    private Long accountTableId;
    private long periodId;
    private List<Long> accountIds = new ArrayList<>(10);
    private Map<String, Set<Object>> assgrp = new HashMap<>(10);
    private Map<String, List<Long>> comassist = new HashMap<>(4);
    private List<Long> currencyIds = new ArrayList<>(10);
    private List<Long> measureUnitIds = new ArrayList<>(4);
    /**
     * Null means parsing and validation found nothing wrong; only the last message written
     * survives.
     */
    private String errorMsg;
    private boolean subtractPL;
    private boolean specialAccount;

    private boolean zeroNoDisplay;

    /**
     * No parser fills this list; it changes only through setAliasFields.
     */
    private List<String> aliasFields = new ArrayList<>(10);


    /**
     * Marks this constructor as the one Jackson uses, so a request body is bound through this
     * single map argument.
     */
    @JsonCreator
    public BalanceQueryApiID(Map<String, Object> params) {
        try {
            // With a null or empty map, every parser and the required-field check are skipped, so
            // all fields keep their defaults and only this message is set.
            if (params == null || params.isEmpty()) {
                this.errorMsg = ResManager.loadKDString("传参不能为空。", "BalanceQueryApiParam_1", GLApp.instance.mServiceModule(), new Object[0]);
                return;
            }

            // The order matters only for errors: when several keys have the wrong type, the
            // message of the last one in this sequence is kept.
            processAssistSelect(params);

            processSelect(params);

            processOrgIds(params);

            processBookTypeId(params);

            processAccountTableId(params);

            processPeriodId(params);

            processAccountIds(params);

            processAssgrp(params);

            processComassist(params);

            processCurrencyIds(params);

            processMeasureUnitIds(params);

            processOffSet(params);

            processLimit(params);

            processRequestId(params);
            processsubtractPL(params);
            processSpecialAccount(params);
            processZeroNoDisplay(params);

            // Runs last so a missing-field message overrides format messages. Example: bookTypeId
            // "abc" first sets a format message, but bookTypeId then stays 0, so this check
            // replaces it with the missing-field list.
            validateRequiredFields();

        } catch (Exception e) {
            this.errorMsg = ResManager.loadKDString("解析参数时发生错误：%s。", "BalanceQueryApiParam_15", GLApp.instance.mServiceModule(), e.getMessage());
        }
    }

    /**
     * Collects every missing required field instead of stopping at the first. Example: an empty
     * select and no limit yield the two names select and limit, joined with the ideographic
     * enumeration comma. When nothing is missing, errorMsg is left as the parsers set it.
     */
    private void validateRequiredFields() {
        List<String> missingFields = new ArrayList<>();
        if (this.select == null || this.select.isEmpty()) {
            missingFields.add(FIELD_SELECT);
        }
        if (this.orgIds == null || this.orgIds.length == 0) {
            missingFields.add(FIELD_ORG_IDS);
        }
        if (this.bookTypeId == 0L) {
            missingFields.add(FIELD_BOOK_TYPE_ID);
        }
        if (this.periodId == 0L) {
            missingFields.add(FIELD_PERIOD_ID);
        }
        if (this.offSet == null) {
            missingFields.add(FIELD_OFF_SET);
        }
        if (this.limit == null) {
            missingFields.add(FIELD_LIMIT);
        }

        if (!missingFields.isEmpty()) {
            String fieldsStr = String.join("、", missingFields);
            // The template is loaded without arguments and then filled by String.format, whose %s
            // takes the joined field names.
            this.errorMsg = String.format(ResManager.loadKDString("以下字段为必录字段：%s。", "BalanceQueryApiParam_16",
                    GLApp.instance.mServiceModule(), new Object[0]), fieldsStr);
        }
    }

    /**
     * The list is stored by reference as it came in, and its elements are not checked, so
     * non-string entries pass through unchanged.
     */
    private void processAssistSelect(Map<String, Object> params) {
        Object assistSelectObj = params.get(FIELD_ASSIST_SELECT);
        if (assistSelectObj instanceof List) {
            List<String> assistSelectList = (List<String>) assistSelectObj;
            this.assistSelect = assistSelectList;
        } else if (assistSelectObj != null) {
            this.errorMsg = ResManager.loadKDString("assistSelect参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_20", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * An empty list is accepted here but later reported as missing by validateRequiredFields.
     */
    private void processSelect(Map<String, Object> params) {
        Object selectObj = params.get(FIELD_SELECT);
        if (selectObj instanceof List) {
            List<String> selectList = (List<String>) selectObj;
            this.select = selectList;
        } else if (selectObj != null) {
            this.errorMsg = ResManager.loadKDString("select参数格式错误，应为List<String>类型。", "BalanceQueryApiParam_2", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * A List is converted element by element: non-numbers are silently dropped and numbers are
     * truncated by longValue. Example: [1, "x", 2.9] becomes {1, 2}. An empty list leaves orgIds
     * null, so it is reported as missing.
     */
    private void processOrgIds(Map<String, Object> params) {
        Object orgIdsObj = params.get(FIELD_ORG_IDS);
        if (orgIdsObj instanceof Long[]) {
            this.orgIds = (Long[]) orgIdsObj;
        } else if (orgIdsObj instanceof List) {
            List<?> orgIdRawList = (List<?>) orgIdsObj;
            if (!orgIdRawList.isEmpty()) {
                this.orgIds = orgIdRawList.stream()
                        .map(item -> item instanceof Number ? ((Number) item).longValue() : null)
                        .filter(Objects::nonNull)
                        .toArray(Long[]::new);
            }
        } else if (orgIdsObj != null) {
            this.errorMsg = ResManager.loadKDString("orgIds参数格式错误，应为long[]或List<Long>类型。", "BalanceQueryApiParam_3", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Any Number is accepted and truncated, so 3.7 becomes 3. A numeric string such as "123" is
     * rejected with a format message.
     */
    private void processBookTypeId(Map<String, Object> params) {
        Object bookTypeIdObj = params.get(FIELD_BOOK_TYPE_ID);
        if (bookTypeIdObj instanceof Number) {
            this.bookTypeId = ((Number) bookTypeIdObj).longValue();
        } else if (bookTypeIdObj != null) {
            this.errorMsg = ResManager.loadKDString("bookTypeId参数格式错误，应为数字类型。", "BalanceQueryApiParam_4", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    private void processAccountTableId(Map<String, Object> params) {
        Object accountTableIdObj = params.get(FIELD_ACCOUNT_TABLE_ID);
        if (accountTableIdObj instanceof Number) {
            this.accountTableId = ((Number) accountTableIdObj).longValue();
        } else if (accountTableIdObj != null) {
            this.errorMsg = ResManager.loadKDString("accountTableId参数格式错误，应为数字类型。", "BalanceQueryApiParam_5", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    private void processPeriodId(Map<String, Object> params) {
        Object periodIdObj = params.get(FIELD_PERIOD_ID);
        if (periodIdObj instanceof Number) {
            this.periodId = ((Number) periodIdObj).longValue();
        } else if (periodIdObj != null) {
            this.errorMsg = ResManager.loadKDString("periodId参数格式错误，应为数字类型。", "BalanceQueryApiParam_6", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Unlike orgIds, elements are not filtered: a non-number element throws ClassCastException
     * inside the stream and a null element throws NullPointerException, both of which end up in
     * the constructor's catch.
     */
    private void processAccountIds(Map<String, Object> params) {
        Object accountIdsObj = params.get(FIELD_ACCOUNT_IDS);
        if (accountIdsObj instanceof Collection) {
            Collection<Number> accountIdsCollection = (Collection<Number>) accountIdsObj;
            this.accountIds = accountIdsCollection.stream()
                    .map(Number::longValue)
                    .collect(Collectors.toList());
        } else if (accountIdsObj != null) {
            this.errorMsg = ResManager.loadKDString("accountIds参数格式错误，应为Collection类型。", "BalanceQueryApiParam_7", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Each value list is copied into a HashSet, so duplicate values under one key collapse.
     * Example: {"x": [5, 5, 6]} becomes {"x": {5, 6}}. A value that is not a Collection, or a null
     * value, throws and is caught by the constructor.
     */
    private void processAssgrp(Map<String, Object> params) {
        Object assgrpObj = params.get(FIELD_ASSGRP);
        if (assgrpObj instanceof Map) {
            Map<String, List<Object>> assgrpMap = (Map<String, List<Object>>) assgrpObj;
            this.assgrp = assgrpMap.entrySet().stream()
                    .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            e -> new HashSet<>(e.getValue())));
        } else if (assgrpObj != null) {
            this.errorMsg = ResManager.loadKDString("assgrp参数格式错误，应为Map<String, List<Object>>类型。", "BalanceQueryApiParam_8", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Stored by reference without copying, and the inner list elements are not checked to be Long.
     */
    private void processComassist(Map<String, Object> params) {
        Object comassistObj = params.get(FIELD_COMASSIST);
        if (comassistObj instanceof Map) {
            Map<String, List<Long>> comassistMap = (Map<String, List<Long>>) comassistObj;
            this.comassist = comassistMap;
        } else if (comassistObj != null) {
            this.errorMsg = ResManager.loadKDString("comassist参数格式错误，应为Map<String, List<Long>>类型。", "BalanceQueryApiParam_9", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Converts elements exactly as processAccountIds does, with the same exceptions on non-number
     * or null elements.
     */
    private void processCurrencyIds(Map<String, Object> params) {
        Object currencyIdsObj = params.get(FIELD_CURRENCY_IDS);
        if (currencyIdsObj instanceof Collection) {
            Collection<Number> currencyIdsCollection = (Collection<Number>) currencyIdsObj;
            this.currencyIds = currencyIdsCollection.stream()
                    .map(Number::longValue)
                    .collect(Collectors.toList());
        } else if (currencyIdsObj != null) {
            this.errorMsg = ResManager.loadKDString("currencyIds参数格式错误，应为Collection类型。", "BalanceQueryApiParam_10", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Filters non-numbers just as processOrgIds does, but collects into a List. An empty list
     * keeps the default empty list, and this field is not required.
     */
    private void processMeasureUnitIds(Map<String, Object> params) {
        Object measureUnitIdsObj = params.get(FIELD_MEASURE_UNIT_IDS);
        if (measureUnitIdsObj instanceof List) {
            List<?> measureUnitIdRawList = (List<?>) measureUnitIdsObj;
            if (!measureUnitIdRawList.isEmpty()) {
                this.measureUnitIds = measureUnitIdRawList.stream()
                        .map(item -> item instanceof Number ? ((Number) item).longValue() : null)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
            }
        } else if (measureUnitIdsObj != null) {
            this.errorMsg = ResManager.loadKDString("measureUnitIds参数格式错误，应为long[]或List<Long>类型。", "BalanceQueryApiParam_11", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * intValue narrows the number: a fraction is truncated, and a Long outside int range keeps
     * only its low 32 bits. Example: 4294967297L becomes 1.
     */
    private void processOffSet(Map<String, Object> params) {
        Object offSetObj = params.get(FIELD_OFF_SET);
        if (offSetObj instanceof Number) {
            this.offSet = ((Number) offSetObj).intValue();
        } else if (offSetObj != null) {
            this.errorMsg = ResManager.loadKDString("offSet参数格式错误，应为数字类型。", "BalanceQueryApiParam_12", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Same narrowing as processOffSet; a negative or zero limit passes, because only its presence
     * is checked.
     */
    private void processLimit(Map<String, Object> params) {
        Object limitObj = params.get(FIELD_LIMIT);
        if (limitObj instanceof Number) {
            this.limit = ((Number) limitObj).intValue();
        } else if (limitObj != null) {
            this.errorMsg = ResManager.loadKDString("limit参数格式错误，应为数字类型。", "BalanceQueryApiParam_13", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Only a String is accepted; a numeric requestId is rejected with a format message, not
     * converted.
     */
    private void processRequestId(Map<String, Object> params) {
        Object requestIdObj = params.get(FIELD_REQUEST_ID);
        if (requestIdObj instanceof String) {
            this.requestId = (String) requestIdObj;
        } else if (requestIdObj != null) {
            this.errorMsg = ResManager.loadKDString("requestId参数格式错误，应为字符串类型。", "BalanceQueryApiParam_14", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Only a real Boolean is accepted: the string "true" is rejected and the flag stays false.
     */
    private void processsubtractPL(Map<String, Object> params) {
        Object subtractPLObj = params.get(FIELD_SUBTRACT_PL);
        if (subtractPLObj instanceof Boolean) {
            this.subtractPL = (Boolean) subtractPLObj;
        } else if (subtractPLObj != null) {
            this.errorMsg = ResManager.loadKDString("subtractPL参数格式错误，应为布尔类型。", "BalanceQueryApiParam_17", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Same Boolean-only rule as processsubtractPL; an absent key leaves the flag false.
     */
    private void processSpecialAccount(Map<String, Object> params) {
        Object specialAccountObj = params.get(FIELD_SPECIAL_ACCOUNT);
        if (specialAccountObj instanceof Boolean) {
            this.specialAccount = (Boolean) specialAccountObj;
        } else if (specialAccountObj != null) {
            this.errorMsg = ResManager.loadKDString("specialAccount参数格式错误，应为布尔类型。", "BalanceQueryApiParam_18", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Same Boolean-only rule; an absent key leaves the flag false.
     */
    private void processZeroNoDisplay(Map<String, Object> params) {
        Object zeroNoDisplayObj = params.get(FIELD_ZERO_NO_DISPLAY);
        if (zeroNoDisplayObj instanceof Boolean) {
            this.zeroNoDisplay = (Boolean) zeroNoDisplayObj;
        } else if (zeroNoDisplayObj != null) {
            this.errorMsg = ResManager.loadKDString("zeroNoDisplay参数格式错误，应为布尔类型。", "BalanceQueryApiParam_19", GLApp.instance.mServiceModule(), new Object[0]);
        }
    }

    /**
     * Returns the stored list itself, which may be the caller's original request list, so changes
     * made through it affect this object.
     */
    public List<String> getAssistSelect() {
        return assistSelect;
    }

    public void setAssistSelect(List<String> assistSelect) {
        this.assistSelect = assistSelect;
    }

    public List<String> getSelect() {
        return select;
    }

    public void setSelect(List<String> select) {
        this.select = select;
    }

    /**
     * Returns the internal array directly; it is null when orgIds was absent, empty or of the
     * wrong type.
     */
    public Long[] getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Long[] orgIds) {
        this.orgIds = orgIds;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public List<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(List<Long> accountIds) {
        this.accountIds = accountIds;
    }

    /**
     * The sets come from processAssgrp's copies, or from whatever map setAssgrp was given.
     */
    public Map<String, Set<Object>> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, Set<Object>> assgrp) {
        this.assgrp = assgrp;
    }

    public Map<String, List<Long>> getComassist() {
        return comassist;
    }

    public void setComassist(Map<String, List<Long>> comassist) {
        this.comassist = comassist;
    }

    public List<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(List<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public List<Long> getMeasureUnitIds() {
        return measureUnitIds;
    }

    public void setMeasureUnitIds(List<Long> measureUnitIds) {
        this.measureUnitIds = measureUnitIds;
    }

    public Integer getOffSet() {
        return offSet;
    }

    public void setOffSet(Integer offSet) {
        this.offSet = offSet;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    /**
     * Null after construction means the parameters passed both the type checks and the
     * required-field check.
     */
    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isSubtractPL() {
        return subtractPL;
    }

    public void setsubtractPL(boolean subtractPL) {
        this.subtractPL = subtractPL;
    }

    public boolean isSpecialAccount() {
        return specialAccount;
    }

    public void setSpecialAccount(boolean specialAccount) {
        this.specialAccount = specialAccount;
    }

    public boolean isZeroNoDisplay() {
        return zeroNoDisplay;
    }

    public void setZeroNoDisplay(boolean zeroNoDisplay) {
        this.zeroNoDisplay = zeroNoDisplay;
    }

    /**
     * Empty unless setAliasFields has been called, because the constructor never touches this
     * field.
     */
    public List<String> getAliasFields() {
        return aliasFields;
    }

    public void setAliasFields(List<String> aliasFields) {
        this.aliasFields = aliasFields;
    }
}
