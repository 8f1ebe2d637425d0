/* Stand-in for the host platform's OperationServiceHelper: runs an operation on the in-memory store.
   The validators the host binds to an operation (registerValidator) run first, and their errors fail it.
   An operation the host binds to an operation service (register) runs that service on the bills; otherwise
   "save" writes the given objects, "delete" removes the given ids, the standard bill operations set "billstatus"
   on bills that have it (submit/submitop A->B, unsubmit B->A, audit B->C, unaudit C->B) and save them, and any
   other operation fails, naming itself. The result lists the ids it worked on. */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.orm.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    private static final Map<String, BiFunction<DynamicObject[], OperateOption, OperationResult>> OPERATIONS = new ConcurrentHashMap<>();

    private static final Map<String, BiFunction<DynamicObject[], OperateOption, ValidateResult>> VALIDATORS = new ConcurrentHashMap<>();

    private static final Map<String, String> BILL_STATUS = Map.of("submit", "B", "submitop", "B", "unsubmit", "A", "audit", "C", "unaudit", "B");

    /** Binds the operation of an entity to the service that runs it, as the host's metadata does. */
    public static void register(String entityName, String operationKey, BiFunction<DynamicObject[], OperateOption, OperationResult> operation) {
        OPERATIONS.put(entityName + "." + operationKey, operation);
    }

    /** Binds the validators of an operation of an entity, as the host's metadata does. */
    public static void registerValidator(String entityName, String operationKey, BiFunction<DynamicObject[], OperateOption, ValidateResult> validator) {
        VALIDATORS.put(entityName + "." + operationKey, validator);
    }

    /** dataEntities are DynamicObjects or ids. */
    public static OperationResult executeOperate(String operationKey, String entityName, Object[] dataEntities,
                                                 OperateOption option) {
        BiFunction<DynamicObject[], OperateOption, OperationResult> operation = OPERATIONS.get(entityName + "." + operationKey);
        BiFunction<DynamicObject[], OperateOption, ValidateResult> validator = VALIDATORS.get(entityName + "." + operationKey);
        OperationResult result = new OperationResult();
        ValidateResult errors = new ValidateResult();
        DynamicObject[] bills = new DynamicObject[dataEntities.length];
        if (operation != null || validator != null) {
            for (int i = 0; i < bills.length; i++) {
                bills[i] = dataEntities[i] instanceof DynamicObject ? (DynamicObject) dataEntities[i]
                        : BusinessDataServiceHelper.loadSingle(dataEntities[i], entityName);
            }
            errors = validator == null ? errors : validator.apply(bills, option);
        } else if (!BILL_STATUS.containsKey(operationKey) && !"save".equals(operationKey) && !"delete".equals(operationKey)) {
            errors.addErrorInfo(new OperateErrorInfo(null, "Operation " + operationKey + " of " + entityName + " is bound to nothing",
                    ErrorLevel.Error, null));
        }
        if (!errors.getAllErrorInfo().isEmpty()) {
            result.getValidateResult().addValidateError(errors);
            if (!result.getValidateResult().isSuccess()) {
                result.setSuccess(false);
                return result;
            }
        }
        if (operation != null) {
            return operation.apply(bills, option);
        }
        for (Object item : dataEntities) {
            DynamicObject bill = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entityName, item);
            if (BILL_STATUS.containsKey(operationKey) && bill != null && bill.containsProperty("billstatus")) {
                bill.set("billstatus", BILL_STATUS.get(operationKey));
                Store.save(bill);
            }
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
