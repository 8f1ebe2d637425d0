/*
 * Converts report rows to the report model and back.
 */
package kd.tmc.fpm.business.mvc.converter;

public class ReportPoConverter {
}
