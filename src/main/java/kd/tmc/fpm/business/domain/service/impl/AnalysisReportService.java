/*
 * Domain operations on analysis reports.
 */
package kd.tmc.fpm.business.domain.service.impl;

public class AnalysisReportService implements kd.tmc.fpm.business.domain.service.IAnalysisReportService {
}
