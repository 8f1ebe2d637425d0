/* Stand-in for the host platform's OperationServiceHelper: runs an operation on the in-memory store.
   "save" writes the given objects, "delete" removes the given ids; any other operation succeeds on the given
   objects or ids without changing them. The result lists the ids it worked on. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.Store;

public class OperationServiceHelper {

    /** dataEntities are DynamicObjects or ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntities,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        for (Object item : dataEntities) {
            if (item instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) item;
                if ("save".equals(operationKey)) {
                    Store.save(obj);
                } else if ("delete".equals(operationKey)) {
                    Store.remove(entityName, obj.getPkValue());
                }
                result.getSuccessPkIds().add(obj.getPkValue());
            } else {
                if ("delete".equals(operationKey)) {
                    Store.remove(entityName, item);
                }
                result.getSuccessPkIds().add(item);
            }
        }
        return result;
    }
}
