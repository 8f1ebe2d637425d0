/*
 * Control execute strategy that decorates another one: it shares the wrapped strategy's context and
 * result, and by default hands validate and handleRecord on to it.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public abstract class AbstractDecorationControlExecuteStrategy extends AbstractControlExecuteStrategy {

    protected final AbstractControlExecuteStrategy controlExecuteStrategy;

    protected AbstractDecorationControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy.controlContext, controlExecuteStrategy.controlResult);
        this.controlExecuteStrategy = controlExecuteStrategy;
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        return controlExecuteStrategy.validate();
    }

    @Override
    public ControlUpdateInfo handleRecord() {
        return controlExecuteStrategy.handleRecord();
    }
}
