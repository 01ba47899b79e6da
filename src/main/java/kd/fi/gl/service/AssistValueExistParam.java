/*
 * Mutable request holder for finding which dimension values occur in stored data. Unset fields
 * stay null, 0 or false, and each consumer decides what those mean. CashflowServiceImpl reads it
 * after casting the JSON request.
 */
package kd.fi.gl.service;

import java.util.List;

/**
 * 查询余额中存在的核算维度值的入参：组织、账簿类型、年度与期间表达式、科目、核算维度类型，以及报表的年度、期间和期间范围
 */
public class AssistValueExistParam {

    /**
     * A null or empty list is answered with a tip result before any query.
     */
    private List<String> orgNumbers;

    /**
     * A null or blank number makes the cash-flow lookup use the main book type.
     */
    private String bookTypeNumber;

    /**
     * A null year or period becomes "0" when the two are joined into the "year,period" key for
     * period resolution.
     */
    private String yearNumber;

    private String periodNumber;

    /**
     * Each element may hold several codes separated by commas, with optional spaces; the cash-flow
     * lookup reads them as cash-flow item numbers.
     */
    private List<String> accountNumbers;

    private String assistNumber;

    /**
     * comFy, comPeriod, adjustPeriod and scopePeriods go unchanged into FormulaPeriodParam
     * together with the book's period type.
     */
    private int comFy;

    private String comPeriod;

    private boolean adjustPeriod;

    private List<String> scopePeriods;

    public List<String> getOrgNumbers() {
        return orgNumbers;
    }

    public void setOrgNumbers(List<String> orgNumbers) {
        this.orgNumbers = orgNumbers;
    }

    public String getBookTypeNumber() {
        return bookTypeNumber;
    }

    public void setBookTypeNumber(String bookTypeNumber) {
        this.bookTypeNumber = bookTypeNumber;
    }

    public String getYearNumber() {
        return yearNumber;
    }

    public void setYearNumber(String yearNumber) {
        this.yearNumber = yearNumber;
    }

    public String getPeriodNumber() {
        return periodNumber;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public List<String> getAccountNumbers() {
        return accountNumbers;
    }

    public void setAccountNumbers(List<String> accountNumbers) {
        this.accountNumbers = accountNumbers;
    }

    public String getAssistNumber() {
        return assistNumber;
    }

    public void setAssistNumber(String assistNumber) {
        this.assistNumber = assistNumber;
    }

    public int getComFy() {
        return comFy;
    }

    public void setComFy(int comFy) {
        this.comFy = comFy;
    }

    public String getComPeriod() {
        return comPeriod;
    }

    public void setComPeriod(String comPeriod) {
        this.comPeriod = comPeriod;
    }

    public boolean isAdjustPeriod() {
        return adjustPeriod;
    }

    public void setAdjustPeriod(boolean adjustPeriod) {
        this.adjustPeriod = adjustPeriod;
    }

    public List<String> getScopePeriods() {
        return scopePeriods;
    }

    public void setScopePeriods(List<String> scopePeriods) {
        this.scopePeriods = scopePeriods;
    }
}
