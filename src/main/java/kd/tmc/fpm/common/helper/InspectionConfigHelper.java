/*
 * Builds the default inspection configurations of a new plan system: one not yet saved
 * fpm_inspection_config object per inspection scope, enabled, numbered after the system.
 */
package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.common.enums.InspectionScopeEnum;

public class InspectionConfigHelper {

    /**
     * Example: system "S01" gives configs "S01_1" (report inspection) and "S01_2" (bill
     * inspection).
     */
    public static List<DynamicObject> initData(DynamicObject system) {
        List<DynamicObject> configs = new ArrayList<>(InspectionScopeEnum.values().length);
        for (InspectionScopeEnum scope : InspectionScopeEnum.values()) {
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("fpm_inspection_config");
            config.set("bodysys", system);
            config.set("inspectionscope", scope.getValue());
            config.set("number", system.getString("number") + "_" + scope.getValue());
            config.set("name", scope.getName());
            config.set("enable", "1");
            configs.add(config);
        }
        return configs;
    }
}
