/*
 * Data operations of summary plans.
 */
package kd.tmc.fpm.business.mvc.service;

public interface SumPlanDataService {
}
