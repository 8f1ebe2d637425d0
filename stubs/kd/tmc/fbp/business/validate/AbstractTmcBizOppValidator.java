/* Stand-in for the base library's operation validator base: the platform hands it the operation's
 * entities, key and option, calls validate, and reads the messages the validator added from its
 * ValidateResult. run(...) does the platform's part. */
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;

public abstract class AbstractTmcBizOppValidator {

    /** The name of the entity the operation runs on (the type of its entities). */
    protected String entityKey;

    private String operateKey;

    private OperateOption option = OperateOption.create();

    private final ValidateResult validateResult = new ValidateResult();

    /** Fields the entities must be loaded with; subclasses add to this (modifiable) list. */
    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    /** Whether each message is prefixed with the bill number of its entity. */
    public boolean isAddBillNoForContent() {
        return false;
    }

    /** Runs the validator over the entities as the platform does and returns the messages it added. */
    public ValidateResult run(String operateKey, DynamicObject[] entities, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option;
        this.entityKey = entities.length == 0 ? null : entities[0].getDynamicObjectType().getName();
        ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[entities.length];
        for (int i = 0; i < entities.length; i++) {
            dataEntities[i] = new ExtendedDataEntity(entities[i]);
        }
        validate(dataEntities);
        return validateResult;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        String billNo = dataEntity.getBillNo();
        String text = isAddBillNoForContent() && billNo != null ? billNo + "：" + message : message;
        validateResult.addErrorInfo(new OperateErrorInfo(null, text, level, dataEntity.getBillPkId()));
    }
}
