/*
 * Domain operations on summary plans: builds the summary view data from lower report data and rolls
 * lower report data into or out of a summary report, returning what must be written.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;

public interface ISumPlanService {

    /**
     * The lower rows come as their own list next to the plan info, and the result carries no value
     * back.
     */
    FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo, List<ReportData> subReportDataList);

    void rebuildReportData(SumPlanInfo sumPlanInfo);

    /**
     * The same roll-up as the next method, with no metric list passed.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system);

    /**
     * Unlike the other roll-ups, this one also takes a list of metric members along with the lower
     * reports, the summary report and the plan system.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system, List<MetricMember> needSumMetricS);

    /**
     * Takes the same lower reports, summary report and plan system as the roll-up above, and
     * returns the same kind of update info.
     */
    FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system);

    FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport, FundPlanSystem system, List<MetricMember> needSumMetrics);

    /**
     * The only roll-up here with a boolean switch, passed along with the lower reports and the
     * summary report.
     */
    FpmOperateResult<SumPlanUpdateInfo> sumPlanReportChangeUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport, FundPlanSystem fundPlanSystem, boolean hasChangeBeginPeriod);

    /**
     * Takes all its input from one parameter object instead of separate lists and reports.
     */
    FpmOperateResult<SumPlanUpdateInfo> rebuildSumReportData(SumOrCancelPlanReportUpperParam upperParam);
}
