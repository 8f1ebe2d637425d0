/*
 * Base of the control execute strategies. A strategy works on the shared control context and
 * control result: validate checks the control execute params, handleRecord works out what the run
 * writes.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.domain.model.control.ControlUpdateInfo;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public abstract class AbstractControlExecuteStrategy {

    protected final Log logger = LogFactory.getLog(getClass());

    protected ControlContext controlContext;

    protected ControlResult controlResult;

    protected AbstractControlExecuteStrategy(ControlContext controlContext, ControlResult controlResult) {
        this.controlContext = controlContext;
        this.controlResult = controlResult;
    }

    public abstract FpmOperateResult<ControlResult> validate();

    public abstract ControlUpdateInfo handleRecord();
}
