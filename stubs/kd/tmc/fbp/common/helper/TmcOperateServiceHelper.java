/* Stand-in for the base library's operation helper: runs an operation on entities or ids through the
 * host's OperationServiceHelper (no workflow is ever started here). */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TmcOperateServiceHelper {

    /** dataEntities holds either the entities themselves or their ids. */
    public static OperationResult execOperate(String operateKey, String entityName, Object[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey, entityName, dataEntities, option);
    }

    public static OperationResult execOperateNoWorkFlow(String operateKey, String entityName, DynamicObject[] dataEntities,
                                                        OperateOption option, boolean verifyWorkflow) {
        return execOperate(operateKey, entityName, dataEntities, option);
    }
}
