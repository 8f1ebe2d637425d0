/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ApprovedAmountAmtDetailInfo implements Serializable {
    /*GEN*/
    private /*?*/Object amountUnit;
    private Boolean approved;
    private BigDecimal approvedAmt;
    private /*?*/BigDecimal dataBaseApproveAmt;
    private /*?*/Object evalAdjustReason;
    private boolean evalDetail;
    private Long fillUser;
    private /*?*/Long id;
    private /*?*/BigDecimal originalApprovedAmt;
    private /*?*/Long reportDataId;
    private /*?*/Long reportId;
    private boolean update;

    private BigDecimal originalApprovedAmt;

    private Long reportDataId;

    private String planReportNumber;

    private Long reportId;

    private BigDecimal dataBaseApproveAmt;

    public /*?*/Object getAmountUnit() {
        return amountUnit;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public BigDecimal getApprovedAmt() {
        return approvedAmt;
    }

    public void setApprovedAmt(BigDecimal approvedAmt) {
        this.approvedAmt = approvedAmt;
    }

    public /*?*/BigDecimal getDataBaseApproveAmt() {
        return dataBaseApproveAmt;
    }

    public /*?*/Object getEvalAdjustReason() {
        return evalAdjustReason;
    }

    public void setEvalDetail(boolean evalDetail) {
        this.evalDetail = evalDetail;
    }

    public Long getFillUser() {
        return fillUser;
    }

    public void setFillUser(Long fillUser) {
        this.fillUser = fillUser;
    }

    public /*?*/Long getId() {
        return id;
    }

    public /*?*/BigDecimal getOriginalApprovedAmt() {
        return originalApprovedAmt;
    }

    public /*?*/Long getReportDataId() {
        return reportDataId;
    }

    public /*?*/Long getReportId() {
        return reportId;
    }

    public boolean isUpdate() {
        return update;
    }

    public void setOriginalApprovedAmt(BigDecimal originalApprovedAmt) {
        this.originalApprovedAmt = originalApprovedAmt;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public void setPlanReportNumber(String planReportNumber) {
        this.planReportNumber = planReportNumber;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public void setDataBaseApproveAmt(BigDecimal dataBaseApproveAmt) {
        this.dataBaseApproveAmt = dataBaseApproveAmt;
    }
}
