/* Stand-in for the host platform's ValidateResult: the messages one validator added. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.AbstractOperationResult;

public class ValidateResult extends AbstractOperationResult {

    private static final long serialVersionUID = 1L;
}
