/*
 * Domain operations on reports.
 */
package kd.tmc.fpm.business.domain.service.impl;

public class ReportService implements kd.tmc.fpm.business.domain.service.IReportService {
}
