/*
 * Constants of the adjust report entity (fpm_reportplan_adjust): full property paths of the main
 * dimension member fields on its main entry (main_entryentity).
 */
package kd.tmc.fpm.business.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * Both maps are LinkedHashMaps filled in the static initializer, so iterating them follows the put
 * order: org, currency, period, subjects, company and settlement type, then custom last in the
 * second map.
 */
public class ReportConstant {

    /**
     * 主维度类型编码与调整单主分录字段全路径的映射（不含自定义维度）
     */
    public static final Map<String, String> TYPE_MAPPING_ENTIRE_NAME_MAP = new LinkedHashMap<>(8);

    /**
     * 主维度类型编码与调整单主分录字段全路径的映射；自定义维度的值是逗号分隔的三个自定义成员字段
     */
    public static final Map<String, String> MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP = new LinkedHashMap<>(8);

    static {
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.ORG.getNumber(), "main_entryentity.main_orgmem");
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.CURRENCY.getNumber(), "main_entryentity.main_currencymem");
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.PERIOD.getNumber(), "main_entryentity.main_periodmem");
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.SUBJECTS.getNumber(), "main_entryentity.main_subjectmem");
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.COMPANY.getNumber(), "main_entryentity.main_companymem");
        TYPE_MAPPING_ENTIRE_NAME_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "main_entryentity.main_settletypemem");

        // The second map is copied from the first before the custom entry is added, so the six
        // shared paths are written only once; this putAll has to run after the first map is
        // filled, or the copy would come out empty.
        MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.putAll(TYPE_MAPPING_ENTIRE_NAME_MAP);
        // The custom entry is a single string, so a caller splits it on commas to get the three
        // field paths, with main_entryentity.main_extmem1 first.
        MAIN_DIM_ENTRY_ENTIRE_NAME_MAPPING_MAP.put(DimensionType.CUSTOM.getNumber(), String.join(",",
                "main_entryentity.main_extmem1", "main_entryentity.main_extmem2", "main_entryentity.main_extmem3"));
    }
}
