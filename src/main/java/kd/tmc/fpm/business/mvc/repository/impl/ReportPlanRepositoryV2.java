/*
 * Repository behind the report data manager V2.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

public class ReportPlanRepositoryV2 implements kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2 {
}
