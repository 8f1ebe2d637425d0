/*
 * Repository held by the report data manager V2; it travels with the manager when the manager is
 * serialized into the page cache.
 */
package kd.tmc.fpm.business.mvc.repository;

public interface IReportPlanRepositoryV2 {
}
