/*
 * Builds the data of an analysis report.
 */
package kd.tmc.fpm.business.domain.service;

public interface AnalysisReportDataBuildService {
}
