/*
 * Domain operations on analysis reports.
 */
package kd.tmc.fpm.business.domain.service;

public interface IAnalysisReportService {
}
