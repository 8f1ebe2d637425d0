/*
 * Builds an analysis report with its data.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

public interface AnalysisReportDataBuildService {

    AnalysisReport getAnalysisReport();
}
