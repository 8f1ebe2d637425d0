/*
 * Domain operations on reports: building, checking and changing report data.
 */
package kd.tmc.fpm.business.domain.service;

public interface IReportService {
}
