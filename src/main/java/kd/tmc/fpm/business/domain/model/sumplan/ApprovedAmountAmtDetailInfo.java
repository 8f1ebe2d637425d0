/*
 * One lower-level report row under an approved-amount line: the report and row, the plan report
 * number, the approved amount (and the stored one it replaces, whose difference is written to the
 * report), the original approved amount, unit, adjust reason, who filled it and whether it was
 * approved in this round.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 核定金额明细
 */
public class ApprovedAmountAmtDetailInfo implements Serializable {

    private Long id;

    private Long reportId;

    private Long reportDataId;

    private String planReportNumber;

    //核定金额
    private BigDecimal approvedAmt;

    //已存的核定金额
    private BigDecimal dataBaseApproveAmt;

    //原核定金额
    private BigDecimal originalApprovedAmt;

    private AmountUnit amountUnit;

    //核定调整原因
    private String evalAdjustReason;

    private Long fillUser;

    //本次已核定
    private Boolean approved;

    private boolean evalDetail;

    /**
     * A detail needs writing back when it was approved in this round.
     */
    public boolean isUpdate() {
        return Boolean.TRUE.equals(approved);
    }

    public Long getId() {
        return id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public void setPlanReportNumber(String planReportNumber) {
        this.planReportNumber = planReportNumber;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public BigDecimal getDataBaseApproveAmt() {
        return dataBaseApproveAmt;
    }

    public void setDataBaseApproveAmt(BigDecimal dataBaseApproveAmt) {
        this.dataBaseApproveAmt = dataBaseApproveAmt;
    }

    public BigDecimal getOriginalApprovedAmt() {
        return originalApprovedAmt;
    }

    public void setOriginalApprovedAmt(BigDecimal originalApprovedAmt) {
        this.originalApprovedAmt = originalApprovedAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalAdjustReason(String evalAdjustReason) {
        this.evalAdjustReason = evalAdjustReason;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public void setEvalDetail(boolean evalDetail) {
        this.evalDetail = evalDetail;
    }

    public boolean getEvalDetail() {
        return evalDetail;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlanReportNumber() {
        return planReportNumber;
    }

    public Boolean getApproved() {
        return approved;
    }

    public boolean isEvalDetail() {
        return evalDetail;
    }
}
