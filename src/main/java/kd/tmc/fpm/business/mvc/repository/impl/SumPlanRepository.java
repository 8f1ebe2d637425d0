/*
 * Reads and writes summary plan records.
 */
package kd.tmc.fpm.business.mvc.repository.impl;

public class SumPlanRepository implements kd.tmc.fpm.business.mvc.repository.ISumPlanRepository {
}
