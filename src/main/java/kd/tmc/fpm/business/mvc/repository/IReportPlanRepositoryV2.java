/*
 * Repository behind the report data manager V2.
 */
package kd.tmc.fpm.business.mvc.repository;

public interface IReportPlanRepositoryV2 {
}
