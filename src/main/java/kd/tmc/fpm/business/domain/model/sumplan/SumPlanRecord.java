/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumPlanRecord implements Serializable {
    /*GEN*/
    private /*?*/Object amountUnit;
    private List<Long> attachtplIdList;
    private /*?*/Map<Object, Object> currencyRateMap;
    private Date declareEndDate;
    private Date declareStartDate;
    private Long exchangeRateTableId;
    private /*?*/Long id;
    private boolean innerCancel;
    private String name;
    private /*?*/String number;
    private Long orgId;
    private List<Long> originalReportIdList;
    private Date rateDate;
    private int reportCount;
    private Long reportOrg;
    private Long reportPeriod;
    private Long reportPeriodId;
    private /*?*/Long reportPeriodTypeId;
    private /*?*/Object reportStatus;
    private /*?*/Object reportType;
    private /*?*/Object status;
    private List<Long> sumPlanReportIdList;
    private List<SumPlanReport> sumPlanReportList;
    private /*?*/Object sumPlanSumType;
    private Long systemId;

    private Long id;

    private ReportStatus reportStatus;

    private BillStatus status;

    private Long reportType;

    private SumPlanSumType sumPlanSumType;

    private Long reportPeriodTypeId;

    private List<Long> currencyIdList;

    private AmountUnit amountUnit;

    private List<Long> periodMemberIdList;

    public /*?*/Object getAmountUnit() {
        return amountUnit;
    }

    public void setAttachtplIdList(List<Long> attachtplIdList) {
        this.attachtplIdList = attachtplIdList;
    }

    public /*?*/Map<Object, Object> getCurrencyRateMap() {
        return currencyRateMap;
    }

    public void setDeclareEndDate(Date declareEndDate) {
        this.declareEndDate = declareEndDate;
    }

    public void setDeclareStartDate(Date declareStartDate) {
        this.declareStartDate = declareStartDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public /*?*/Long getId() {
        return id;
    }

    public boolean isInnerCancel() {
        return innerCancel;
    }

    public void setInnerCancel(boolean innerCancel) {
        this.innerCancel = innerCancel;
    }

    public void setName(String name) {
        this.name = name;
    }

    public /*?*/String getNumber() {
        return number;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public Date getRateDate() {
        return rateDate;
    }

    public void setRateDate(Date rateDate) {
        this.rateDate = rateDate;
    }

    public void setReportCount(int reportCount) {
        this.reportCount = reportCount;
    }

    public Long getReportOrg() {
        return reportOrg;
    }

    public void setReportOrg(Long reportOrg) {
        this.reportOrg = reportOrg;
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

    public /*?*/Long getReportPeriodTypeId() {
        return reportPeriodTypeId;
    }

    public /*?*/Object getReportStatus() {
        return reportStatus;
    }

    public /*?*/Object getReportType() {
        return reportType;
    }

    public /*?*/Object getStatus() {
        return status;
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

    public /*?*/Object getSumPlanSumType() {
        return sumPlanSumType;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public void setReportType(Long reportType) {
        this.reportType = reportType;
    }

    public void setSumPlanSumType(SumPlanSumType sumPlanSumType) {
        this.sumPlanSumType = sumPlanSumType;
    }

    public void setReportPeriodTypeId(Long reportPeriodTypeId) {
        this.reportPeriodTypeId = reportPeriodTypeId;
    }

    public void setCurrencyIdList(List<Long> currencyIdList) {
        this.currencyIdList = currencyIdList;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public void setPeriodMemberIdList(List<Long> periodMemberIdList) {
        this.periodMemberIdList = periodMemberIdList;
    }
}
