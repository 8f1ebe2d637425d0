/*
 * Finds the report data related to given report data.
 */
package kd.tmc.fpm.business.mvc.service.impl;

public class RelateReportDataManager implements kd.tmc.fpm.business.mvc.service.IRelateReportDataManager {
}
