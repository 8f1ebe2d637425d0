/*
 * Processes the control execute params of a control run after they are built: filters them or fills
 * values back, using the shared control context.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;

public interface IControlExecuteParamPostProcessor {

    int getOrder();

    void postProcess(ControlContext controlContext, List<ControlExecuteParam> controlExecuteParamList);
}
