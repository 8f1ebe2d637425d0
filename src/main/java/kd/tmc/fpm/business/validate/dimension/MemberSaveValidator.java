/*
 * Rejects saving org dimension members whose parent has changed while they are still the report
 * org of plan reports that are not yet effective. It records the incoming parent id of each org
 * member, loads the stored members to compare parents, and queries reports only for members whose
 * parent differs. It then adds a non-fatal error listing the bill numbers of those reports.
 * Members of other dimension types, and those whose primary key EmptyUtil.isNoEmpty rejects, are
 * never checked.
 */
package kd.tmc.fpm.business.validate.dimension;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * @description: 维度成员更新父级校验
 */
public class MemberSaveValidator extends AbstractTmcBizOppValidator {
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        if (EmptyUtil.isEmpty(dataEntity)) {
            return;
        }

        // Only org dimension members with a non-empty primary key are collected. If none remain,
        // the method returns without any query.
        Set<Object> orgMemberIdSet = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .filter(dy -> Objects.equals(dy.getString("dimtype"), DimensionType.ORG.getNumber()))
                .map(DataEntityBase::getPkValue)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(orgMemberIdSet)) {
            return;
        }

        // Maps each member id to its incoming parent id, using 0L when there is no parent so it
        // compares equal to the stored side's 0L default. A duplicate primary key in the batch
        // makes toMap throw an IllegalStateException.
        Map<Object, Object> orgMemberParentIdMap = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .filter(dy -> orgMemberIdSet.contains(dy.getPkValue()))
                .collect(Collectors.toMap(DataEntityBase::getPkValue, dy -> {
                    DynamicObject parent = dy.getDynamicObject("parent");
                    if (EmptyUtil.isEmpty(parent)) {
                        return 0L;
                    }
                    return parent.getPkValue();
                }));
        DynamicObject[] existsOrgMemberArr = TmcDataServiceHelper.load(orgMemberIdSet.toArray(), EntityMetadataCache.getDataEntityType("fpm_member"));
        if (EmptyUtil.isEmpty(existsOrgMemberArr)) {
            return;
        }
        // A member counts as changed when its stored parent id differs from the incoming one. For
        // example, stored parent 200 with incoming 100 counts, and so does stored 200 with no
        // incoming parent (0L).
        Set<Object> hasChangedParentOrgIdSet = Arrays.stream(existsOrgMemberArr).filter(dy -> {
                    Object pkValue = dy.getPkValue();
                    DynamicObject parent = dy.getDynamicObject("parent");
                    Object pid = 0L;
                    if (EmptyUtil.isNoEmpty(parent)) {
                        pid = parent.getPkValue();
                    }
                    return !Objects.equals(pid, orgMemberParentIdMap.get(pkValue));
                }).filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .filter(EmptyUtil::isNoEmpty)
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(hasChangedParentOrgIdSet)) {
            return;
        }
        String selectFields = String.join(",", "id", "reportorg", "billno");
        // Only reports whose planstatus is not effective block the change; effective reports are
        // ignored.
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_report", selectFields,
                new QFilter[]{new QFilter("reportorg", "in", hasChangedParentOrgIdSet)
                .and("planstatus", "!=", ReportPlanStatusEnum.EFFECTIVE.getValue())});
        if (EmptyUtil.isEmpty(load)) {
            return;
        }
        // Groups the reports by reportorg id, so each changed member gets all its bill numbers,
        // joined with commas, in one message.
        Map<Object, List<DynamicObject>> objectListMap = Arrays.stream(load).collect(Collectors.groupingBy(dy -> dy.getDynamicObject("reportorg").getPkValue()));
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            Object pkValue = entity.getPkValue();
            if (EmptyUtil.isEmpty(pkValue) || !objectListMap.containsKey(pkValue)) {
                continue;
            }
            List<DynamicObject> dynamicObjects = objectListMap.get(pkValue);
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                continue;
            }
            String sumRecordNums = dynamicObjects.stream().map(dy -> dy.getString("billno"))
                    .collect(Collectors.joining(","));
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("修改操作失败，当前编报主体存在在途未生效的编制单据“%1$s”，暂不允许调整所在上级，请确认。", "MemberSaveValidator_0", "tmc-fpm-business"), sumRecordNums));
        }
    }
}
