/*
 * An approved-amount (evaluation) record of a summary plan: its summary record, system, summary org,
 * report type and period, sum type, amount unit, exchange rate settings and its lines.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;

/**
 * 核定记录
 */
public class ApprovedAmountRecord implements Serializable {

    /**
     * Id of the approved-amount record; every field here stays null until its setter runs, except
     * amountAmtInfoList.
     */
    private Long id;

    private String number;

    /**
     * Id of the summary record this approval belongs to.
     */
    private Long sumPlanRecordId;

    /**
     * Id of the fund plan system the record is under.
     */
    private Long systemId;

    //汇总组织
    private Long member;

    //编报类型
    private Long orgReportType;

    //编报期间
    private Long orgReportPeriod;

    //汇总类型
    private SumPlanSumType summaryt;

    /**
     * Unit the amounts of this record are expressed in.
     */
    private AmountUnit amountUnit;

    /**
     * Id of the exchange rate table used for currency conversion, read together with exRateDate.
     */
    private Long exRateTable;

    /**
     * Date at which rates are taken from exRateTable.
     */
    private Date exRateDate;

    /**
     * Starts as an empty ArrayList, so a new record can take lines through the getter without a
     * null check; setAmountAmtInfoList replaces the list outright and can set it to null.
     */
    private List<ApprovedAmountAmtInfo> amountAmtInfoList = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getMember() {
        return member;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public void setOrgReportType(Long orgReportType) {
        this.orgReportType = orgReportType;
    }

    public Long getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public void setSummaryt(SumPlanSumType summaryt) {
        this.summaryt = summaryt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public Long getExRateTable() {
        return exRateTable;
    }

    public void setExRateTable(Long exRateTable) {
        this.exRateTable = exRateTable;
    }

    public Date getExRateDate() {
        return exRateDate;
    }

    public void setExRateDate(Date exRateDate) {
        this.exRateDate = exRateDate;
    }

    /**
     * Returns the stored list itself, so adding lines to it changes this record.
     */
    public List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
        return amountAmtInfoList;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public void setAmountAmtInfoList(List<ApprovedAmountAmtInfo> amountAmtInfoList) {
        this.amountAmtInfoList = amountAmtInfoList;
    }

    public String getNumber() {
        return number;
    }

    public Long getOrgReportType() {
        return orgReportType;
    }
}
