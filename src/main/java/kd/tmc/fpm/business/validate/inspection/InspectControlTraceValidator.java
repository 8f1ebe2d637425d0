/*
 * Allows the control trace inspection only for configurations whose inspection scope resolves to
 * BILL_INSPECTION, and adds an error naming the configured scope otherwise.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;

/**
 * description: 链路巡检校验器
 */
public class InspectControlTraceValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds to the list returned by the base class, so that list must accept additions or add
        // throws.
        List<String> selectors = super.getSelector();
        selectors.add("inspectionscope");
        selectors.add("bodysys.id");
        return selectors;
    }

    @Override
    public void validate(final ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (Objects.isNull(dataEntity) || dataEntity.length == 0) {
            // 这里无需提示
            return;
        }

        // 校验链路巡查
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            String inspectScope = entity.getString("inspectionscope");

            // A value the enum does not recognise leaves it null, and null fails the check just
            // like any other scope.
            InspectionScopeEnum inspectionScopeEnum = InspectionScopeEnum.getByValue(inspectScope);
            if (inspectionScopeEnum != InspectionScopeEnum.BILL_INSPECTION) {
                // The message shows the scope's display name when the value resolves, and the raw
                // stored value otherwise; for example, an unrecognised "9" is shown as 9.
                String errorMsg = ResManager.loadKDString(
                        "执行失败，当前配置的巡检范围为：“%1$s”，不支持链路巡检。",
                        "InspectControlTraceValidator_0",
                        "tmc-fpm-business",
                        Objects.isNull(inspectionScopeEnum)
                                ? inspectScope
                                : inspectionScopeEnum.getName());
                this.addErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }

}
