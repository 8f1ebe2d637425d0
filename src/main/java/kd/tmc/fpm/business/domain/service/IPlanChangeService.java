/*
 * Domain operations on plan change (adjustment) records.
 */
package kd.tmc.fpm.business.domain.service;

public interface IPlanChangeService {
}
