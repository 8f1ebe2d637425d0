/*
 * The main dimensions of a plan system. The number is the dimension type code stored in
 * "basedata" of a dimension and in "dimtype" of its members (the same codes as DimensionType); the
 * metadata is the entity that holds the members.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 维度
 */
public enum DimsionEnums {

    ORG("Org", new MultiLangEnumBridge("编报主体", "DimsionEnums_0", "tmc-fpm-common"), "fpm_member"),
    PERIOD("Period", new MultiLangEnumBridge("期间", "DimsionEnums_1", "tmc-fpm-common"), "fpm_member"),
    SUBJECT("Subjects", new MultiLangEnumBridge("科目", "DimsionEnums_2", "tmc-fpm-common"), "fpm_membersubject"),
    CURRENCY("Currency", new MultiLangEnumBridge("币别", "DimsionEnums_3", "tmc-fpm-common"), "fpm_member"),
    SETTLEMENT_TYPE("Settlement Method", new MultiLangEnumBridge("结算方式", "DimsionEnums_4", "tmc-fpm-common"), "fpm_member"),
    COMPANY("Company", new MultiLangEnumBridge("公司", "DimsionEnums_5", "tmc-fpm-common"), "fpm_member"),
    METRIC("Metric", new MultiLangEnumBridge("度量", "DimsionEnums_6", "tmc-fpm-common"), "fpm_member"),
    CUSTOM("Custom", new MultiLangEnumBridge("自定义", "DimsionEnums_7", "tmc-fpm-common"), "fpm_member");

    private final String number;
    private final MultiLangEnumBridge name;
    private final String metadata;

    DimsionEnums(String number, MultiLangEnumBridge name, String metadata) {
        this.number = number;
        this.name = name;
        this.metadata = metadata;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getMetadata() {
        return metadata;
    }

    public static DimsionEnums getDimsionByNumber(String value) {
        // Case is ignored as in DimensionType; an unknown or null code gives null.
        for (DimsionEnums e : values()) {
            if (e.number.equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
