/*
 * Refuses to enable an inspection configuration when another enabled configuration already has the
 * same body system, inspection type and inspection scope. All enabled configurations in the
 * batch's body systems are loaded in one query and grouped by a text key built from those three
 * values. Each entity not yet enabled builds the same key and fails when its group is non-empty
 * or an earlier entity of the batch being enabled has the same key.
 * Entities already enabled are skipped.
 */
package kd.tmc.fpm.business.validate.inspection;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.collections.CollectionUtils;

public class InspectionConfigEnableValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        // Appends to the base class list, which must therefore accept additions; the fields cover
        // what validate reads from each entity.
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bodysys");
        selector.add("inspectionscope");
        selector.add("inspectiontype");
        selector.add("number");
        selector.add("name");
        selector.add("enable");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // 获取本次校验数据的体系
        Set<Object> bodySysSet = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dy -> dy.getDynamicObject("bodysys").getPkValue())
                .collect(Collectors.toSet());
        // 体系包含在本次校验数据的体系集合中，并且其 "启用状态" 为启用 的配置数据
        QFilter qFilter = new QFilter("bodysys", "in", bodySysSet);
        qFilter.and(new QFilter("enable", "=", "1"));
        String selectFields = String.join(",", "id", "name", "bodysys", "number",
                "inspectiontype", "inspectionscope");
        DynamicObject[] enableConfigList = TmcDataServiceHelper.load("fpm_inspection_config", selectFields, new QFilter[]{qFilter});
        // 分组的 key=体系id + 巡检类型value +巡检范围value
        Map<String, List<DynamicObject>> enableConfigMap = Arrays.stream(enableConfigList).collect(Collectors.groupingBy(dy -> dy.getLong("bodysys.id")
                        + dy.getString("inspectiontype") + dy.getString("inspectionscope")));
        Set<String> batchKeys = new HashSet<>();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // 当前数据已是启用的，放过
            if ("1".equals(dataEntity.getString("enable"))) {
                continue;
            }
            String inspectionType = dataEntity.getString("inspectiontype");
            String inspectionScope = dataEntity.getString("inspectionscope");
            DynamicObject bodySys = dataEntity.getDynamicObject("bodysys");
            String key = bodySys.getLong("id") + inspectionType + inspectionScope;
            List<DynamicObject> enableConfigs = enableConfigMap.get(key);
            // 数据库已存在启用的配置，或本批次已有相同配置待启用
            if (CollectionUtils.isNotEmpty(enableConfigs) || !batchKeys.add(key)) {
                addErrorMessage(extendedDataEntity, String.format(
                        ResManager.loadKDString("编码为“%1$s”的配置启用失败，系统不允许同时启用多个巡检类型及检查范围一致的配置，请确认。", "InspectionConfigEnableValidator_0", "tmc-fpm-business", new Object[]{}),
                        dataEntity.getString("number"))
                );

            }

        }
    }
}
