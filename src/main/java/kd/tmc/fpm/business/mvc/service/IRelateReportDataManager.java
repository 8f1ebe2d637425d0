/*
 * Finds the report data related to given (source) report data: the rows of the same reports that
 * sum them up, i.e. whose every dimension member is the source's member or one of its parents.
 * It can recalculate those related rows from the rows given, as sums of the source rows they cover.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IRelateReportDataManager {

    List<Report> getRelateReports();

    List<ReportData> getRelateReportDataListBySource(List<ReportData> sourceList);

    /**
     * Like getRelateReportDataListBySource; the related rows are copies, so they may be changed
     * apart from the stored ones.
     */
    List<ReportData> getRelateReportDataListBySourceCanDiff(List<ReportData> sourceList);

    /**
     * Like getRelateReportDataListBySource, leaving out sources that use one of the excluded
     * members.
     */
    List<ReportData> getRelateReportDataListBySourceIfExclude(List<ReportData> sourceList, List<Long> excludeMemberIds);

    /**
     * The sources the manager was built from and their related rows, recalculated.
     */
    List<ReportData> reCalculateRelateDataByDAG();

    /**
     * The rows given, with each related row among them recalculated from the source rows among
     * them.
     */
    List<ReportData> reCalculateRelateDataByDAG(List<ReportData> reportDataList);
}
