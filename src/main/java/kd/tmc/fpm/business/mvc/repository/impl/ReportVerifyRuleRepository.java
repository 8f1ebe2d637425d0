/*
 * Reads report verification rules.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

public class ReportVerifyRuleRepository implements kd.tmc.fpm.business.mvc.repository.IReportVerifyRuleRepository {
}
