/*
 * Domain operations on plan change records.
 */
package kd.tmc.fpm.business.domain.service.impl;

public class PlanChangeService implements kd.tmc.fpm.business.domain.service.IPlanChangeService {
}
