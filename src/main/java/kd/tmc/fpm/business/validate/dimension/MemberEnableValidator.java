/*
 * Checks a batch of dimension members being enabled, but only period dimension members are
 * actually validated. The batch is sorted by level so that parents come first. The ids of members
 * that pass are collected, so a child can rely on a disabled parent that is being enabled in the
 * same batch.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 启用成员校验器
 *
 */
public class MemberEnableValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("name");
        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("parent");
        selector.add("enable");
        selector.add("level");
        selector.add("enddate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

        if (extendedDataEntities.length == 0) {
            return;
        }

        String dimType = extendedDataEntities[0].getDataEntity().getString("dimtype");

        List<Long> enableList = new ArrayList<>(extendedDataEntities.length);
        // 按层级排序，上级节点先于下级节点校验
        Arrays.sort(extendedDataEntities, (o1, o2) -> {
            Long level1 = o1.getDataEntity().getLong("level");
            Long level2 = o2.getDataEntity().getLong("level");
           return level1.compareTo(level2);
        });

        // 启用校验，时间维度需要校验上级节点是否为启用状态
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            Boolean validate = Boolean.TRUE;
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            Long memberId = dataEntity.getLong("id");
            // 仅处理时间维度
            if (DimensionType.PERIOD.getNumber().equals(dimType)) {
                DynamicObject parent = dataEntity.getDynamicObject("parent");
                // A disabled parent is accepted only if it passed earlier in this batch. For
                // example, with a disabled parent at level 2 and its child at level 3 both
                // selected, the parent passes and its id enters enableList, so the child passes
                // too.
                if ((null != parent) && !parent.getBoolean("enable") && !enableList.contains(parent.getLong("id"))) {
                    String errorInfo = ResManager.loadKDString("启用失败，若需更新明细期间成员使用状态，请针对其上级节点进行“启用”处理。", "MemberEnableValidator_0", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                    validate = Boolean.FALSE;
                }
                // 期间的结束日期校验
                Date endDate = dataEntity.getDate("enddate");
                // Members whose end date is already before the current time are rejected. Like a
                // parent failure, this keeps them out of enableList, so their children in the
                // batch fail as well.
                if (DateUtils.getCurrentTime().compareTo(endDate) > 0) {
                    String errorInfo = ResManager.loadKDString("启用失败，期间“结束日期”早于系统当前日时，暂不支持操作“启用”。", "MemberEnableValidator_1", "tmc-fpm-business");
                    addFatalErrorMessage(extendedDataEntity, errorInfo);
                    validate = Boolean.FALSE;
                }
            }

            if(validate) {
                enableList.add(memberId);
            }
        }
    }
}
