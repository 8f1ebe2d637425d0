/*
 * The scopes an inspection configuration can check: report data or business bills. The
 * value is the stored "inspectionscope" code.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 巡检范围
 */
public enum InspectionScopeEnum {

    REPORT_INSPECTION("1", new MultiLangEnumBridge("报表巡检", "InspectionScopeEnum_0", "tmc-fpm-common")),
    BILL_INSPECTION("2", new MultiLangEnumBridge("单据巡检", "InspectionScopeEnum_1", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    InspectionScopeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static InspectionScopeEnum getByValue(String value) {
        // An unknown or null value gives null.
        for (InspectionScopeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
