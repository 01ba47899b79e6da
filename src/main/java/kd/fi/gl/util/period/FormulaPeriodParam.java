/*
 * Carries the year, period and scope inputs of a formula period conversion, with fields set only
 * in the constructors and read through getters. One constructor fills the set of formula periods
 * and leaves formulaYearNumber and formulaPeriodNumber null; the other fills those two and leaves
 * the set null, so a reader must know which form it received.
 */
package kd.fi.gl.util.period;

import java.util.List;
import java.util.Set;

/**
 * <p>
 * 用于承载计算公式期间转换的入参值
 * </p>
 */
public class FormulaPeriodParam {
    /** 业务单据中的年度 */
    private String formulaYearNumber;
    /** 业务单据中的期间 */
    private String formulaPeriodNumber;
    /** 计算公式中的期间 */
    private Set<String> formulaPeriodNumbers;
    /** 报表方案中自定义会计期间对应的账簿会计年度 */
    private int comFy;
    /** 报表方案中定义的会计期间 */
    private String comPeriod;
    /** 是否查询 调整期的数据,true:不查询,false:查询 */
    private boolean isQueryAdjustPeriod;
    /** 会计期间的范围内包含调整期的会计期间 */
    private List<String> scopePeriods;
    /** 会计主体对应账簿的期间类型ID */
    private long periodTypeId;

    /**
     * 公式中有多个期间号形式
     * @param formulaPeriodNumbers 计算公式中的期间
     * @param comFy 报表方案中自定义会计期间对应的账簿会计年度
     * @param comPeriod 报表方案中定义的会计期间
     * @param isQueryAdjustPeriod 是否查询 调整期的数据
     * @param scopePeriods 会计期间范围内包含调整期的会计期间
     * @param periodTypeId 会计主体对应账簿的期间类型ID
     */
    public FormulaPeriodParam(Set<String> formulaPeriodNumbers, int comFy, String comPeriod,
                              Boolean isQueryAdjustPeriod, List<String> scopePeriods, long periodTypeId) {
        // The set and the scopePeriods list are assigned as passed, not copied, so later changes
        // by the caller show through the getters.
        this.formulaPeriodNumbers = formulaPeriodNumbers;
        this.comFy = comFy;
        this.comPeriod = comPeriod;
        // The flag is stored inverted: true stores false, false stores true, and null stores true,
        // which by the field's rule means adjustment periods are not queried.
        this.isQueryAdjustPeriod = isQueryAdjustPeriod == null ? true :  !isQueryAdjustPeriod;
        this.scopePeriods = scopePeriods;
        this.periodTypeId = periodTypeId;
    }

    /**
     * 公式中为单个年度和期间号形式
     * @param formulaYearNumber 业务单据中的年度
     * @param formulaPeriodNumber 业务单据中的期间
     * @param comFy 报表方案中自定义会计期间对应的账簿会计年度
     * @param comPeriod 报表方案中定义的会计期间
     * @param isQueryAdjustPeriod 是否查询 调整期的数据
     * @param scopePeriods 会计期间范围内包含调整期的会计期间
     * @param periodTypeId 会计主体对应账簿的期间类型ID
     */
    public FormulaPeriodParam(String formulaYearNumber, String formulaPeriodNumber, int comFy,
                              String comPeriod, Boolean isQueryAdjustPeriod, List<String> scopePeriods, long periodTypeId) {
        // This form leaves formulaPeriodNumbers null, so getFormulaPeriodNumbers returns null for
        // objects built here.
        this.formulaYearNumber = formulaYearNumber;
        this.formulaPeriodNumber = formulaPeriodNumber;
        this.comFy = comFy;
        this.comPeriod = comPeriod;
        this.isQueryAdjustPeriod = isQueryAdjustPeriod == null ? true :  !isQueryAdjustPeriod;
        this.scopePeriods = scopePeriods;
        this.periodTypeId = periodTypeId;
    }

    public String getFormulaYearNumber() {
        return formulaYearNumber;
    }

    public String getFormulaPeriodNumber() {
        return formulaPeriodNumber;
    }

    public Set<String> getFormulaPeriodNumbers() {
        return formulaPeriodNumbers;
    }

    public int getComFy() {
        return comFy;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    /**
     * Returns the stored, already inverted value, so true means adjustment periods are excluded.
     */
    public boolean isQueryAdjustPeriod() {
        return isQueryAdjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public long getPeriodTypeId() {
        return periodTypeId;
    }

    @Override
    public String toString() {
        // Fields the chosen constructor did not set print as null.
        return "FormulaPeriodParam{" +
                "formulaYearNumber='" + formulaYearNumber + '\'' +
                ", formulaPeriodNumber='" + formulaPeriodNumber + '\'' +
                ", formulaPeriodNumbers=" + formulaPeriodNumbers +
                ", comFy=" + comFy +
                ", comPeriod='" + comPeriod + '\'' +
                ", isQueryAdjustPeriod=" + isQueryAdjustPeriod +
                ", scopePeriods=" + scopePeriods +
                ", periodTypeId=" + periodTypeId +
                '}';
    }
}
