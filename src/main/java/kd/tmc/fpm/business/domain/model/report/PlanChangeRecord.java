/*
 * Serializable model of one plan change bill. It records the system, org, report type and period,
 * the reports being changed, how the adjustment is made, who applied and when, and the bill
 * status. It also holds the per-report change list and the detailed adjustment amounts. The class
 * holds data only and has no logic. Only changeReportList starts non-null, as an empty list, so
 * every other collection and reference must be checked for null before use.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;

public class PlanChangeRecord implements Serializable {
    /**
     * Fixed serialVersionUID keeps serialized instances compatible across builds with the same
     * fields.
     */
    private static final long serialVersionUID = 2766745530950219700L;
    private Long id;
    private String number;
    private Long systemId;
    private Long reportOrg;
    private Long reportType;
    private Long reportPeriod;
    /**
     * Null until set, unlike changeReportList.
     */
    private List<Long> originalReportIdList;
    private Long mainReportId; //主报表Id
    /**
     * Primitive, so it defaults to false when never set.
     */
    private boolean adjustRollPeriod;   //调整滚动期
    private AdjustType adjustType;  //调整方式
    /**
     * Null until set.
     */
    private Date applyDate;
    private String adjustReason;
    private String pageDimensionType1;
    private String pageDimensionType2;

    private AmountUnit amountUnit;  //金额单位

    /**
     * Held as a String, unlike the Long ids used for system, org and period.
     */
    private String creatorId;   //创建人
    private String creatorName;   //创建人
    private BillStatus status;

    /**
     * Starts as an empty list so callers can add reports without a null check.
     */
    private List<PlanChangeReport> changeReportList = new ArrayList<>(4);
    /**
     * No default; stays null until setAdjustAmtInfoList is called.
     */
    private List<AdjustAmtInfo> adjustAmtInfoList;

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<PlanChangeReport> getChangeReportList() {
        return changeReportList;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list are visible here.
     */
    public void setChangeReportList(List<PlanChangeReport> changeReportList) {
        this.changeReportList = changeReportList;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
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

    public Long getReportPeriod() {
        return reportPeriod;
    }

    public void setReportPeriod(Long reportPeriod) {
        this.reportPeriod = reportPeriod;
    }

    public List<Long> getOriginalReportIdList() {
        return originalReportIdList;
    }

    public void setOriginalReportIdList(List<Long> originalReportIdList) {
        this.originalReportIdList = originalReportIdList;
    }

    public AdjustType getAdjustType() {
        return adjustType;
    }

    public void setAdjustType(AdjustType adjustType) {
        this.adjustType = adjustType;
    }

    public Date getApplyDate() {
        return applyDate;
    }

    public void setApplyDate(Date applyDate) {
        this.applyDate = applyDate;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public BillStatus getStatus() {
        return status;
    }

    public void setStatus(BillStatus status) {
        this.status = status;
    }

    public List<AdjustAmtInfo> getAdjustAmtInfoList() {
        return adjustAmtInfoList;
    }

    public void setAdjustAmtInfoList(List<AdjustAmtInfo> adjustAmtInfoList) {
        this.adjustAmtInfoList = adjustAmtInfoList;
    }

    public String getPageDimensionType1() {
        return pageDimensionType1;
    }

    public void setPageDimensionType1(String pageDimensionType1) {
        this.pageDimensionType1 = pageDimensionType1;
    }

    public String getPageDimensionType2() {
        return pageDimensionType2;
    }

    public void setPageDimensionType2(String pageDimensionType2) {
        this.pageDimensionType2 = pageDimensionType2;
    }

    public Long getMainReportId() {
        return mainReportId;
    }

    public void setMainReportId(Long mainReportId) {
        this.mainReportId = mainReportId;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    /**
     * Uses a get-style name for the boolean flag.
     */
    public boolean getAdjustRollPeriod() {
        return adjustRollPeriod;
    }

    public void setAdjustRollPeriod(boolean adjustRollPeriod) {
        this.adjustRollPeriod = adjustRollPeriod;
    }

}
