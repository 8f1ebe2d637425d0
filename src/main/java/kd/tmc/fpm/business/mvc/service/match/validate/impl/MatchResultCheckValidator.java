/*
 * Validator of a match result: a result that did not match (it carries its own exception) is
 * handed on unchecked; a successful one goes to doContinueValidate.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

public abstract class MatchResultCheckValidator extends AbstractMatchValidator {

    protected MatchResultCheckValidator(ControlContext controlContext) {
        super(controlContext);
    }

    protected MatchResultCheckValidator(AbstractMatchValidator previous) {
        super(previous);
    }

    @Override
    ValidateResult doValidate(ValidateResult validateResult) {
        if (validateResult.getMatchResult() == null || !validateResult.getMatchResult().isSuccess()) {
            return validateResult;
        }
        return doContinueValidate(validateResult);
    }

    abstract ValidateResult doContinueValidate(ValidateResult validateResult);
}
