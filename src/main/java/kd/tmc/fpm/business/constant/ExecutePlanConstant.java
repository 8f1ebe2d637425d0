/*
 * Constants of the plan execute record entity (fpm_executeplan).
 */
package kd.tmc.fpm.business.constant;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * Holds only static state; the map is filled once by the static initializer when the class is
 * first loaded, and since it is a plain HashMap its iteration order does not follow the put order.
 */
public class ExecutePlanConstant {

    /**
     * 主维度类型编码与执行记录字段的映射；自定义维度另按 custommem1-3 存放
     */
    public static final Map<String, String> MAINDIM_ENTRY_MAPPING_MAP = new HashMap<>(8);

    static {
        // Keys are dimension type numbers, so a lookup with a type number not put here returns
        // null.
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.ORG.getNumber(), "reportorg");
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.CURRENCY.getNumber(), "currencymem");
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.PERIOD.getNumber(), "periodmem");
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SUBJECTS.getNumber(), "subjectmem");
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.COMPANY.getNumber(), "companymem");
        MAINDIM_ENTRY_MAPPING_MAP.put(DimensionType.SETTLEMENT_TYPE.getNumber(), "settletypemem");
    }
}
