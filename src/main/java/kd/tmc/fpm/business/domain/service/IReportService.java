/*
 * Domain operations on reports: creating reports for report generation requests, filling a report
 * with the empty cells of its template, calculating its formula cells, rebuilding its data list
 * after a calculation, and summing a report's data into its parent (main) report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;

public interface IReportService {

    FpmOperateResult<List<Report>> generateReport(FundPlanSystem system, List<ReportGenerateInfo> reportGenerateInfoList);

    /**
     * Adds empty cells for display only (they are not saved unless edited).
     */
    void genEmptyReportData(Report report, FundPlanSystem system);

    /**
     * Adds the empty cells; with onlyShow false they are marked to be saved.
     */
    void genEmptyReportData(Report report, FundPlanSystem system, boolean onlyShow);

    void calculateReport(Report report, FundPlanSystem system);

    void reBuildReportData(Report report, FundPlanSystem system);

    /**
     * With clearTree the report's index tree is dropped afterwards, so the next use builds it anew.
     */
    void reBuildReportData(Report report, FundPlanSystem system, boolean clearTree);

    /**
     * Sums the child report's data of every base metric into the parent report.
     */
    void sumToParent(Report parentReport, Report report, FundPlanSystem system);

    /**
     * Sums the child report's data into the parent report for the given metrics: every parent cell
     * the child's rows fall into gets, per metric, the total of those rows.
     */
    void sumToParent(Report parentReport, Report report, FundPlanSystem system, List<MetricMember> metricMembers);
}
