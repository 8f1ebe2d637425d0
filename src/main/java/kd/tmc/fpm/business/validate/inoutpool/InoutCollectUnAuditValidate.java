/*
 * Blocks un-auditing of income and expense collection bills that are already approved or
 * abandoned, adding one message for each condition that holds.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * description: 收支试算反审核校验器
 */
public class InoutCollectUnAuditValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Only the two fields that validate reads are requested from the base validator.
        return Arrays.asList("approvalstatus",
                "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();

            // 单据已经报批处理
            if (StringUtils.equals(dynamicObject.getString("approvalstatus"),
                    InoutCollectApprovalStatusEnum.APPROVED.getCode())) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已报批的单据不支持进行反审核处理。",
                        "InoutCollectUnAuditValidate_0", "tmc-fpm-business", new Object[0]));
            }

            // 已废弃单据不支持反审核
            if (dynamicObject.getBoolean("abandonstatus")) {
                addErrorMessage(entity, ResManager.loadKDString("操作失败，已废弃的单据不支持反审核处理。",
                        "InoutCollectUnAuditValidate_1", "tmc-fpm-business", new Object[0]));
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        // Always true; the messages above do not name the bill themselves.
        return true;
    }
}
