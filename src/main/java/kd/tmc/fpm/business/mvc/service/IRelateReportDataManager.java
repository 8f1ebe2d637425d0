/*
 * Finds the report data related to given report data.
 */
package kd.tmc.fpm.business.mvc.service;

public interface IRelateReportDataManager {
}
