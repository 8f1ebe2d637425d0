/*
 * Checks a smart data collection plan before saving, adding errors without stopping, so one entity
 * can collect several. It blocks collecting from the entry entity of cas_agentpaybill unless a
 * global config allows it. It requires a watched source field on each formula row that listens for
 * source changes. It also requires at least one listening row when any sync strategy names an
 * operation.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;

/**
 * 智能取数方案保存校验器
 *
 */
public class SmartCollectPlanSaveValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the field-mapping and sync strategy fields read below to the parent's selector so they
     * are loaded.
     */
    @Override
    public List<String> getSelector() {
        List<String> selectors = super.getSelector();
        selectors.add("valtype");
        selectors.add("sync");
        selectors.add("syncprop");
        selectors.add("entry_syncopkey");
        return selectors;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : extendedDataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject businessBillObj = dataEntity.getDynamicObject("sourcebill");
            String linkEntity = dataEntity.getString("linkentity");
            if(Objects.nonNull(businessBillObj) && EmptyUtil.isNotEmpty(linkEntity)){
                // The verifyagentpaybillentry config switches this restriction off when true.
                boolean verify = FpmGlobalConfigHelper.getBooleanConfigByKey("verifyagentpaybillentry");
                if(!verify){
                    String number = businessBillObj.getString("number");
                    if(EmptyUtil.equals(number, "cas_agentpaybill") && EmptyUtil.equals(linkEntity, "entry")){
                        addErrorMessage(data, ResManager.loadKDString("保存失败，基于个人隐私保护的要求，系统不支持从代发处理（cas_agentpaybill）的代发“分录entry”实体取数，请修改取数关联实体。", "SmartCollectPlanSaveValidator_2", "tmc-fpm-business"));
                    }
                }
            }

            DynamicObjectCollection entryList = dataEntity.getDynamicObjectCollection("entry_fieldmapping");
            // Set by any row with sync on, whatever its value type, and used after the loop for
            // the strategy check.
            boolean hasSyncProp = false;
            for (int i = 0; i < entryList.size(); i++) {
                DynamicObject dynamicObject = entryList.get(i);
                String valType = dynamicObject.getString("valtype");
                boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
                boolean sync = dynamicObject.getBoolean("sync");
                if (sync) {
                    hasSyncProp = true;
                }
                if (isFormula && sync) {
                    // “数值来源类型为计算公式，且已启用‘源单字段值变化监听’”的情况下，需要配置“监听源单字段”参数
                    String syncProp = dynamicObject.getString("syncprop");
                    if (EmptyUtil.isEmpty(syncProp)) {
                        // Row numbers in the message are one-based, so index 0 is reported as row
                        // 1.
                        addErrorMessage(data, String.format(ResManager.loadKDString("字段映射单据体第%d行保存失败，请配置已开启源单字段值变化监听对应的“监听源单字段”值。", "SmartCollectPlanSaveValidator_0",
                                "tmc-fpm-business"), i + 1));
                    }
                }
            }
            // 检查`entry_syncstrategy`条目是否有同步操作
            DynamicObjectCollection strategyList = dataEntity.getDynamicObjectCollection("entry_syncstrategy");
            boolean hasSyncOp = strategyList.stream().anyMatch(o -> !EmptyUtil.isEmpty(o.getString("entry_syncopkey")));
            // For example a strategy row with an operation key and no mapping row with sync on
            // fails; mapping rows with sync on and no strategy operation pass.
            if (hasSyncOp && !hasSyncProp) {
                addErrorMessage(data, ResManager.loadKDString("保存失败，启用数据自动更新监听操作后，请开启需要监听源单字段变化及监听源单字段范围，便于数据同步更新处理。", "SmartCollectPlanSaveValidator_1",
                        "tmc-fpm-business"));
            }
        }

    }
}
