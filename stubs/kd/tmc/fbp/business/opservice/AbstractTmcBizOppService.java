/* Stand-in for the base library's operation service base: the platform hands it the operation's
 * entities, option and result, calls process, saves the entities of a "save" operation, then calls
 * onReturnOperation. run(...) does the platform's part. */
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTmcBizOppService {

    /** The operation's option variables. */
    protected Map<String, String> operationVariable;

    private String operateKey;

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    private OperationResult operationResult;

    /** Fields the entities must be loaded with; subclasses add to this (modifiable) list. */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void process(DynamicObject[] dataEntities) throws KDException;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** Called once the operation is over, with its result. */
    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    /** Runs the operation on the entities as the platform does: every entity counts as a success
     * unless the service removes it from the result's success ids. */
    public OperationResult run(String operateKey, DynamicObject[] entities, OperateOption option) {
        this.operateKey = operateKey;
        this.operationVariable = option.getVariables();
        OperationResult result = new OperationResult();
        setOperationResult(result);
        process(entities);
        if ("save".equals(operateKey)) {
            SaveServiceHelper.save(entities);
        }
        for (DynamicObject entity : entities) {
            result.getSuccessPkIds().add(entity.getPkValue());
        }
        onReturnOperation(result);
        return result;
    }
}
