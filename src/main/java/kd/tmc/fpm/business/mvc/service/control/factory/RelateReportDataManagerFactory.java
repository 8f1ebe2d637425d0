/*
 * Gives relate report data managers.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

public class RelateReportDataManagerFactory {
}
