/*
 * Parses a JSON request into read-only fields: org number, fiscal year, period, adjust period,
 * scope periods, reclass mode, a common-dimension string and a per-formula parameter map. All
 * fields are read once in the constructor. Numeric fields fall back to defaults when they are
 * missing or blank, and list entries are turned into strings.
 */
package kd.fi.gl.acct.param;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;
import kd.fi.gl.acct.AcctUtil;

/**
 * 科目取数（ACCT）请求参数：报表组织、年度、期间、调整期、期间范围、重分类方式、公共维度及各公式的参数列表。
 * JSON 键为各取值方法的属性名（orgNumber、fy、period、adjustPeriod、scopePeriods、acctReClass、acctFormulaMap），
 * 公共维度取自 commonAssistDim
 */
public class ReClassParam {

    private final String orgNumber;

    private final int fy;

    private final int period;

    private final String adjustPeriod;

    private final List<String> scopePeriods;

    private final int acctReClass;

    private final String comAssistStr;

    /**
     * Keeps formula ids in the order the parsed JSON map yields them; each value is a List<String>
     * built by texts, not the raw JSON list.
     */
    private final Map<String, Object> acctFormulaMap = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public ReClassParam(String json) throws IOException {
        Map<String, Object> map = JSONUtils.cast(json, Map.class);
        this.orgNumber = map.get("orgNumber") == null ? null : String.valueOf(map.get("orgNumber"));
        this.fy = intValue(map.get("fy"), 0);
        this.period = intValue(map.get("period"), 0);
        this.adjustPeriod = map.get("adjustPeriod") == null ? null : String.valueOf(map.get("adjustPeriod"));
        this.scopePeriods = map.get("scopePeriods") == null ? null : texts((List<Object>) map.get("scopePeriods"));
        // A missing or blank acctReClass becomes 1, while fy and period default to 0; non-numeric
        // text makes Integer.parseInt throw NumberFormatException.
        this.acctReClass = intValue(map.get("acctReClass"), 1);
        // Receives the whole parsed map, so AcctUtil derives the common dimension from the raw
        // request rather than from the fields set above.
        this.comAssistStr = AcctUtil.getComAssistFromBCM(map);
        Map<String, Object> formulas = (Map<String, Object>) map.get("acctFormulaMap");
        if (formulas != null) {
            // Each formula's value must be a JSON array: a non-list value fails the cast with
            // ClassCastException, and a null value makes texts throw NullPointerException on
            // size().
            formulas.forEach((formulaId, fields) -> acctFormulaMap.put(formulaId, texts((List<Object>) fields)));
        }
    }

    private static int intValue(Object value, int defaultValue) {
        // Blankness is checked on the untrimmed text and parsing happens after trim, so "  " takes
        // the default and " 12 " gives 12.
        return value == null || String.valueOf(value).isBlank() ? defaultValue : Integer.parseInt(String.valueOf(value).trim());
    }

    private static List<String> texts(List<Object> values) {
        List<String> texts = new ArrayList<>(values.size());
        // Null entries become empty strings so positions stay aligned with the parameter indexes,
        // e.g. ["A", null, 3] becomes ["A", "", "3"].
        values.forEach(value -> texts.add(value == null ? "" : String.valueOf(value)));
        return texts;
    }

    public String getOrgNumber() {
        return orgNumber;
    }

    public int getFy() {
        return fy;
    }

    public int getPeriod() {
        return period;
    }

    public String getAdjustPeriod() {
        return adjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public int getAcctReClass() {
        return acctReClass;
    }

    public String getComAssistStr() {
        return comAssistStr;
    }

    /**
     * @return 公式ID -> 参数列表：0组织,1账簿类型,2科目|核算维度类型|维度值,3取数类型,4年度,5期间,6币别,7重分类方式,8包含对方科目,9公共维度
     */
    public Map<String, Object> getAcctFormulaMap() {
        return acctFormulaMap;
    }
}
