/* Stand-in for the host platform's ValidateResultCollection: the results of the validators of an operation. */
package kd.bos.entity.validate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    /** True when no result holds an Error or FatalError message. */
    public boolean isSuccess() {
        for (ValidateResult result : validateErrors) {
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    return false;
                }
            }
        }
        return true;
    }
}
