/*
 * The query header of an analysis (summary) report: the system, the report type, the summary
 * record and report, the org, period, currency, subject, company, settlement and custom dimension
 * members to show, the bill and report statuses, the exchange rate settings and the inner-offset
 * state.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillState;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 分析表表头
 */
public class AnalysisHeader implements Serializable {

    /**
     * Kind of analysis report the header asks for; it is null until setAnalysisReportType is
     * called.
     */
    private AnalysisReportType analysisReportType;

    /**
     * Id of the fund plan system whose data the analysis reads.
     */
    private Long bodySystemId;

    //汇总记录id
    private Long reportSumRecordId;

    //汇总表id
    private Long reportSumId;

    //汇总组织
    private Long sumReportOrg;

    /**
     * Report orgs to show. This and the other list fields hold the very list passed to the setter,
     * and the getters hand back that same list, so a change made on either side shows in the
     * header.
     */
    private List<Long> org;

    /**
     * Period member ids to show. No field here has a default, so an unset field stays null.
     */
    private List<Long> periodId;

    /**
     * Currency member ids to show.
     */
    private List<Long> currency;

    /**
     * Subject member ids to show.
     */
    private List<Long> subjects;

    /**
     * Company member ids to show.
     */
    private List<Long> company;

    /**
     * Settlement method member ids to show.
     */
    private List<Long> settlementMethod;

    //自定义维度编码 -> 成员id
    private Map<String, List<Long>> customDimension;

    /**
     * Bill states to filter by. Unlike the dimension lists above, they are held as enum values
     * rather than member ids.
     */
    private List<BillState> billStateList;

    /**
     * Report statuses to filter by, also held as enum values.
     */
    private List<ReportStatus> reportStatusList;

    /**
     * Exchange rate table to use. It is stored apart from exchangeRateDate, and nothing here
     * checks that both are set.
     */
    private Long exchangeRateTableId;

    /**
     * Rate date, read together with exchangeRateTableId. A Date is mutable and is kept by
     * reference.
     */
    private Date exchangeRateDate;

    //内部抵消状态
    private String internalOffsetState;

    public AnalysisReportType getAnalysisReportType() {
        return analysisReportType;
    }

    public Long getBodySystemId() {
        return bodySystemId;
    }

    public Long getReportSumRecordId() {
        return reportSumRecordId;
    }

    public Long getReportSumId() {
        return reportSumId;
    }

    public Long getSumReportOrg() {
        return sumReportOrg;
    }

    public List<Long> getOrg() {
        return org;
    }

    public void setOrg(List<Long> org) {
        this.org = org;
    }

    public List<Long> getPeriodId() {
        return periodId;
    }

    public List<Long> getCurrency() {
        return currency;
    }

    public List<Long> getSubjects() {
        return subjects;
    }

    public List<Long> getCompany() {
        return company;
    }

    public List<Long> getSettlementMethod() {
        return settlementMethod;
    }

    /**
     * The map is keyed by custom dimension number and is the same map that was passed to
     * setCustomDimension.
     */
    public Map<String, List<Long>> getCustomDimension() {
        return customDimension;
    }

    public List<BillState> getBillStateList() {
        return billStateList;
    }

    public List<ReportStatus> getReportStatusList() {
        return reportStatusList;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    /**
     * The offset state is a plain string, and nothing here limits which strings it may hold.
     */
    public String getInternalOffsetState() {
        return internalOffsetState;
    }

    public void setAnalysisReportType(AnalysisReportType analysisReportType) {
        this.analysisReportType = analysisReportType;
    }

    public void setBodySystemId(Long bodySystemId) {
        this.bodySystemId = bodySystemId;
    }

    public void setReportSumRecordId(Long reportSumRecordId) {
        this.reportSumRecordId = reportSumRecordId;
    }

    public void setReportSumId(Long reportSumId) {
        this.reportSumId = reportSumId;
    }

    public void setSumReportOrg(Long sumReportOrg) {
        this.sumReportOrg = sumReportOrg;
    }

    public void setPeriodId(List<Long> periodId) {
        this.periodId = periodId;
    }

    public void setCurrency(List<Long> currency) {
        this.currency = currency;
    }

    public void setSubjects(List<Long> subjects) {
        this.subjects = subjects;
    }

    public void setCompany(List<Long> company) {
        this.company = company;
    }

    public void setSettlementMethod(List<Long> settlementMethod) {
        this.settlementMethod = settlementMethod;
    }

    public void setCustomDimension(Map<String, List<Long>> customDimension) {
        this.customDimension = customDimension;
    }

    public void setBillStateList(List<BillState> billStateList) {
        this.billStateList = billStateList;
    }

    public void setReportStatusList(List<ReportStatus> reportStatusList) {
        this.reportStatusList = reportStatusList;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public void setInternalOffsetState(String internalOffsetState) {
        this.internalOffsetState = internalOffsetState;
    }
}
