/* Stand-in for the host platform's OperationResult: success flag, saved ids, messages and validation results. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult extends AbstractOperationResult implements IOperationResult {

    private static final long serialVersionUID = 1L;

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();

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

    /** Removes those ids (compared as text) from the success ids. */
    public void removeSuccessPkIds(List<Object> pkIds) {
        successPkIds.removeIf(id -> pkIds.stream().anyMatch(f -> String.valueOf(f).equals(String.valueOf(id))));
    }

    /** Free key/value data the operation's services leave for each other. */
    public Map<String, String> getCustomData() {
        return customData;
    }

    @Override
    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public void setValidateResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }
}
