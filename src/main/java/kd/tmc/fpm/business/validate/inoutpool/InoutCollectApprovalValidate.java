/*
 * Rejects the approval submission of income and expense collection bills that are abandoned or
 * whose approval status is anything other than the not-yet-submitted code.
 */
package kd.tmc.fpm.business.validate.inoutpool;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;

/**
 * description: 报批校验
 */
public class InoutCollectApprovalValidate extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Field list returned to the base validator; of these fields, validate reads only
        // abandonstatus and approvalstatus.
        return Arrays.asList("id", "billno", "applyorg", "businesstype", "inoutdirection",
                "approvalstatus",
                "abandonstatus");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity entity : dataEntity) {
            DynamicObject dynamicObject = entity.getDataEntity();

            // The abandon check comes first and the status check sits in its else branch, so an
            // abandoned bill gets exactly one message even when its status would also fail.
            boolean abandon = dynamicObject.getBoolean("abandonstatus");
            if (abandon) {
                addErrorMessage(entity, ResManager.loadKDString(
                        "报批失败，已作废单据不能执行报批操作。", "InoutCollectApprovalValidate_0",
                        "tmc-fpm-business", new Object[0]));
            } else {
                String approvalStatus = dynamicObject.getString("approvalstatus");
                // Any approval status whose code differs from NOT_APPROVAL fails, so only bills
                // still in that status can be submitted.
                if (!EmptyUtil.equals(approvalStatus, InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode())) {
                    addErrorMessage(entity, ResManager.loadKDString(
                            "报批失败，只有未报批的单据才可以执行报批操作。", "InoutCollectApprovalValidate_1",
                            "tmc-fpm-business", new Object[0]));
                }
            }
        }
    }

    @Override
    public boolean isAddBillNoForContent() {
        // Always true here; none of the messages above names the bill itself.
        return true;
    }
}
