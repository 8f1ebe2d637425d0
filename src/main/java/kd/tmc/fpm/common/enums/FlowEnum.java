/*
 * Display names of the subject flow kinds; the values equal the numbers of the domain FlowType.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 流向
 */
public enum FlowEnum {

    INFLOW("inflow", new MultiLangEnumBridge("流入", "FlowEnum_0", "tmc-fpm-common")),
    OUTFLOW("outflow", new MultiLangEnumBridge("流出", "FlowEnum_1", "tmc-fpm-common")),
    BALANCE("balance", new MultiLangEnumBridge("余额", "FlowEnum_2", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    FlowEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }
}
