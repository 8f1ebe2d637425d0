/*
 * Which amount an inspection compared when it found a difference: the pre-occupied
 * amount or the actually occupied (executed) amount.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 巡检比对类型
 */
public enum InspectionCompareType implements ITypeEnum {

    PRE_OCCUPY("pre_occupy", new MultiLangEnumBridge("预占用", "InspectionCompareType_0", "tmc-fpm-business")),
    ACTUAL_OCCUPY("actual_occupy", new MultiLangEnumBridge("已执行", "InspectionCompareType_1", "tmc-fpm-business"));

    private final String number;
    private final MultiLangEnumBridge desc;

    InspectionCompareType(String number, MultiLangEnumBridge desc) {
        this.number = number;
        this.desc = desc;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public String getDesc() {
        return desc.loadKDString();
    }
}
