/*
 * Control execute time settings of plan systems: whether an operation on a business bill is one at
 * which the plan is controlled.
 */
package kd.tmc.fpm.business.mvc.service;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlTime;

public interface IExecuteTimeService {

    boolean hasConfig(ControlTime controlTime, String opName, String entityType, PlanExecuteOpType planExecuteOpType);
}
