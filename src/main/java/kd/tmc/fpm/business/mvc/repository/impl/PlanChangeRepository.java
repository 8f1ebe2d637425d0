/*
 * Reads and writes plan change records.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

public class PlanChangeRepository implements kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository {
}
