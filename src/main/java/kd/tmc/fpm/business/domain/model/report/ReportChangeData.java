/*
 * A report row inside a plan change: a ReportData that also records the original report and row
 * it changes, the amount of this adjustment, the plan amount after it and whether the row is
 * deleted.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.math.BigDecimal;

/**
 * 计划调整数据
 */
public class ReportChangeData extends ReportData {

    private static final long serialVersionUID = 1L;

    //原报表id
    private Long originalReportId;
    //原报表数据id
    private Long originalReportDataId;
    //本次调整金额
    private BigDecimal currentAdjustAmt;
    //调整后计划金额
    private BigDecimal adjustedPlanAmt;
    private boolean delete;

    public ReportChangeData() {
    }

    public ReportChangeData(ReportChangeData source) {
        super(source);
        this.originalReportId = source.originalReportId;
        this.originalReportDataId = source.originalReportDataId;
        this.currentAdjustAmt = source.currentAdjustAmt;
        this.adjustedPlanAmt = source.adjustedPlanAmt;
        this.delete = source.delete;
    }

    public Long getOriginalReportId() {
        return originalReportId;
    }

    public void setOriginalReportId(Long originalReportId) {
        this.originalReportId = originalReportId;
    }

    public Long getOriginalReportDataId() {
        return originalReportDataId;
    }

    public void setOriginalReportDataId(Long originalReportDataId) {
        this.originalReportDataId = originalReportDataId;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public BigDecimal getAdjustedPlanAmt() {
        return adjustedPlanAmt;
    }

    public void setAdjustedPlanAmt(BigDecimal adjustedPlanAmt) {
        this.adjustedPlanAmt = adjustedPlanAmt;
    }

    public boolean isDelete() {
        return delete;
    }
}
