/*
 * Checks plan change records on submit.
 */
package kd.tmc.fpm.business.validate.report;

public class ReportChangeSubmitValidator {
}
