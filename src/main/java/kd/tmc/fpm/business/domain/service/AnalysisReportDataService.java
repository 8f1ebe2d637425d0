/*
 * Loads the report data behind an analysis report.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface AnalysisReportDataService {

    List<ReportData> getReportDataList();
}
