/* Stand-in for the host platform's OperationResult: success flag, saved ids, messages and validation results. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult extends AbstractOperationResult implements IOperationResult {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();

    @Override
    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }
}
