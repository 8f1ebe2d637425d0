/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class ApprovedAmountRecord implements Serializable {
    /*GEN*/
    private /*?*/List<ApprovedAmountAmtInfo> amountAmtInfoList;
    private AmountUnit amountUnit;
    private /*?*/Date exRateDate;
    private /*?*/Long exRateTable;
    private /*?*/Long id;
    private /*?*/Long member;
    private /*?*/Object orgReportPeriod;
    private /*?*/Long sumPlanRecordId;
    private /*?*/Long systemId;

    private Long member;

    private Long systemId;

    private Long orgReportType;

    private Long orgReportPeriod;

    private Date exRateDate;

    private Long exRateTable;

    private String number;

    public /*?*/List<ApprovedAmountAmtInfo> getAmountAmtInfoList() {
        return amountAmtInfoList;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public /*?*/Date getExRateDate() {
        return exRateDate;
    }

    public /*?*/Long getExRateTable() {
        return exRateTable;
    }

    public /*?*/Long getId() {
        return id;
    }

    public /*?*/Long getMember() {
        return member;
    }

    public /*?*/Object getOrgReportPeriod() {
        return orgReportPeriod;
    }

    public /*?*/Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public /*?*/Long getSystemId() {
        return systemId;
    }

    public void setMember(Long member) {
        this.member = member;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setOrgReportType(Long orgReportType) {
        this.orgReportType = orgReportType;
    }

    public void setOrgReportPeriod(Long orgReportPeriod) {
        this.orgReportPeriod = orgReportPeriod;
    }

    public void setExRateDate(Date exRateDate) {
        this.exRateDate = exRateDate;
    }

    public void setExRateTable(Long exRateTable) {
        this.exRateTable = exRateTable;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
