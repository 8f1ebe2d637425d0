/*
 * Base of the match validators, which form a chain: a validator built on another one first runs
 * that one, and checks the result itself only when no earlier check has failed.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public abstract class AbstractMatchValidator {

    protected final ControlContext controlContext;

    private final AbstractMatchValidator previous;

    protected AbstractMatchValidator(ControlContext controlContext) {
        this.controlContext = controlContext;
        this.previous = null;
    }

    protected AbstractMatchValidator(AbstractMatchValidator previous) {
        this.controlContext = previous.controlContext;
        this.previous = previous;
    }

    public ValidateResult validate(ValidateResult validateResult) {
        ValidateResult result = previous == null ? validateResult : previous.validate(validateResult);
        if (result.getMatchException() != null) {
            return result;
        }
        return doValidate(result);
    }

    abstract ValidateResult doValidate(ValidateResult validateResult);
}
