/*
 * Looks up the control time settings of a plan system: a release operation must be named in the
 * bill's release time, any other operation in its update time (text such as "submit,audit").
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.service.IExecuteTimeService;

public class ExecuteTimeServiceImpl implements IExecuteTimeService {

    @Override
    public boolean hasConfig(ControlTime controlTime, String opName, String entityType, PlanExecuteOpType planExecuteOpType) {
        if (controlTime.getControlActTimeList() == null) {
            return false;
        }
        for (ControlActTime controlActTime : controlTime.getControlActTimeList()) {
            if (!Objects.equals(controlActTime.getBizBill(), entityType)) {
                continue;
            }
            String actTime = planExecuteOpType == PlanExecuteOpType.RELEASE ? controlActTime.getReleaseActTime()
                    : controlActTime.getActUpdateTime();
            if (ControlActTime.namesOperation(actTime, opName)) {
                return true;
            }
        }
        return false;
    }
}
