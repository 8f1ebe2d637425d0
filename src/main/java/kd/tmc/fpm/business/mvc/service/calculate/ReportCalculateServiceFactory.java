/*
 * Gives the report calculate services.
 */
package kd.tmc.fpm.business.mvc.service.calculate;

public class ReportCalculateServiceFactory {
}
