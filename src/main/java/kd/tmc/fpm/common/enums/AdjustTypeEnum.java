/*
 * The adjust types of an adjust (plan change) bill as stored in "adjusttype": additional
 * amounts or moves within the plan. The values equal the numbers of the domain AdjustType; getName gives
 * the bridge so callers load the localized text themselves.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 调整类型
 */
public enum AdjustTypeEnum {

    AMOUNT_ADDITIONAL("additional", new MultiLangEnumBridge("追加调整", "AdjustTypeEnum_0", "tmc-fpm-common")),
    AMOUNT_WITHIN("within", new MultiLangEnumBridge("内部调剂", "AdjustTypeEnum_1", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    AdjustTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public MultiLangEnumBridge getName() {
        return name;
    }

    public static AdjustTypeEnum getByValue(String value) {
        // An unknown or null value gives null.
        for (AdjustTypeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
