/* Stand-in for the host platform's IOperationResult: the view of an operation's result given to its hooks. */
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.validate.ValidateResultCollection;

public interface IOperationResult {

    boolean isSuccess();

    List<Object> getSuccessPkIds();

    ValidateResultCollection getValidateResult();
}
