/*
 * Reads report verification rules.
 */
package kd.tmc.fpm.business.mvc.repository;

public interface IReportVerifyRuleRepository {
}
