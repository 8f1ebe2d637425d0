/*
 * Relate report data manager that carries amount differences.
 */
package kd.tmc.fpm.business.mvc.service.impl;

public class RelateReportDataDiffManager {
}
