/*
 * A row of an amount evaluation: a copy of a summary report row into which further rows of the same
 * combination (already converted to its currency) are added, remembering the ids of the merged rows
 * and the row whose approved amount is evaluated.
 */
package kd.tmc.fpm.business.domain.model.report;

/**
 * 金额核定数据
 */
public class EvalReportData extends ReportData {

    private static final long serialVersionUID = 1L;

    //合并的报表数据id, 逗号分隔
    private String reportDataIdStr;

    //核定的报表数据id
    private Long approvalReportDataId;

    public EvalReportData(ReportData reportData) {
        super(reportData);
    }

    /**
     * Adds the row's reported, approved and plan amounts to this one.
     */
    public void addReportData(ReportData reportData) {
        addReportPlanAmt(reportData.getReportPlanAmt());
        addOriginalPlanAmt(reportData.getOriginalPlanAmt());
        addPlanAmt(reportData.getPlanAmt());
    }

    public void setReportDataIdStr(String reportDataIdStr) {
        this.reportDataIdStr = reportDataIdStr;
    }

    public void setApprovalReportDataId(Long approvalReportDataId) {
        this.approvalReportDataId = approvalReportDataId;
    }
}
