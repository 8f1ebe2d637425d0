/*
 * A summary plan record (fpm_reportplansum): its number and name, system, summary org, report type
 * and period, the summary reports and the original reports summed, statuses, amount unit,
 * currencies and rates, exchange rate settings, declare dates and whether it is after inner offset.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * 汇总记录
 */
public class SumPlanRecord implements Serializable {

    /**
     * Record id. Like every field here without an initializer, it is null until set.
     */
    private Long id;

    private String number;

    private String name;

    private Long systemId;

    /**
     * Org id of the record. reportOrg below is a separate field, and nothing in this class keeps
     * the two in step.
     */
    private Long orgId;

    //提报组织
    private Long reportOrg;

    //编报类型
    private Long reportType;

    /**
     * Report period type id. reportPeriod and reportPeriodId are separate ids, each set on its
     * own; this class does not relate them.
     */
    private Long reportPeriodTypeId;

    private Long reportPeriod;

    private Long reportPeriodId;

    /**
     * Period member ids, stored and returned as the same list.
     */
    private List<Long> periodMemberIdList;

    /**
     * Ids of the summary reports. sumPlanReportList holds the reports themselves; the two lists
     * are set separately, so nothing keeps them matching.
     */
    private List<Long> sumPlanReportIdList;

    /**
     * SumPlanUpdateInfo(SumPlanRecord) takes element 0 of this list. It must be non-null and
     * non-empty before that constructor runs, or the constructor throws.
     */
    private List<SumPlanReport> sumPlanReportList;

    /**
     * Ids of the original reports summed into this record.
     */
    private List<Long> originalReportIdList;

    //附表模板
    private List<Long> attachtplIdList;

    /**
     * A primitive, so it is 0 until set. setReportCount does not check it against any of the id
     * lists.
     */
    private int reportCount;

    /**
     * Report status, kept apart from the bill status below.
     */
    private ReportStatus reportStatus;

    private BillStatus status;

    /**
     * How this record was summed, as a SumPlanSumType.
     */
    private SumPlanSumType sumPlanSumType;

    /**
     * Unit the summary amounts are stated in.
     */
    private AmountUnit amountUnit;

    private List<Long> currencyIdList;

    /**
     * The only field with a starting value, and it has no setter. getCurrencyRateMap therefore
     * never returns null, and callers add rates into the returned map, a map of maps keyed by Long
     * ids.
     */
    private Map<Long, Map<Long, BigDecimal>> currencyRateMap = new HashMap<>(4);

    /**
     * Exchange rate table id, kept next to rateDate. Both are null until set.
     */
    private Long exchangeRateTableId;

    private Date rateDate;

    /**
     * Declare start and end dates, stored as given. The class does not check that the start comes
     * before the end.
     */
    private Date declareStartDate;

    private Date declareEndDate;

    //内部抵消后
    private boolean innerCancel;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
    }

    public Long getReportType() {
        return reportType;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public Long getReportPeriodTypeId() {
        return reportPeriodTypeId;
    }

    public void setReportPeriodTypeId(Long reportPeriodTypeId) {
        this.reportPeriodTypeId = reportPeriodTypeId;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setPeriodMemberIdList(List<Long> periodMemberIdList) {
        this.periodMemberIdList = periodMemberIdList;
    }

    public void setSumPlanReportIdList(List<Long> sumPlanReportIdList) {
        this.sumPlanReportIdList = sumPlanReportIdList;
    }

    public List<SumPlanReport> getSumPlanReportList() {
        return sumPlanReportList;
    }

    public void setSumPlanReportList(List<SumPlanReport> sumPlanReportList) {
        this.sumPlanReportList = sumPlanReportList;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public void setAttachtplIdList(List<Long> attachtplIdList) {
        this.attachtplIdList = attachtplIdList;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public SumPlanSumType getSumPlanSumType() {
        return sumPlanSumType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public Map<Long, Map<Long, BigDecimal>> getCurrencyRateMap() {
        return currencyRateMap;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public void setDeclareStartDate(Date declareStartDate) {
        this.declareStartDate = declareStartDate;
    }

    public void setDeclareEndDate(Date declareEndDate) {
        this.declareEndDate = declareEndDate;
    }

    /**
     * false unless setInnerCancel(true) was called, because the field is a primitive.
     */
    public boolean isInnerCancel() {
        return innerCancel;
    }

    public void setInnerCancel(boolean innerCancel) {
        this.innerCancel = innerCancel;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public List<Long> getPeriodMemberIdList() {
        return periodMemberIdList;
    }

    public List<Long> getSumPlanReportIdList() {
        return sumPlanReportIdList;
    }

    public int getReportCount() {
        return reportCount;
    }

    public List<Long> getCurrencyIdList() {
        return currencyIdList;
    }

    public Date getDeclareStartDate() {
        return declareStartDate;
    }

    public Date getDeclareEndDate() {
        return declareEndDate;
    }
}
