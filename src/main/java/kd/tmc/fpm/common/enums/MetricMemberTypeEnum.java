/*
 * Kinds of metric members: base metrics and analysis metrics. The value is the stored
 * "metrictype"; getEnumByCode resolves it.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 度量类型
 */
public enum MetricMemberTypeEnum {

    BASE("base", new MultiLangEnumBridge("基础指标", "MetricMemberTypeEnum_0", "tmc-fpm-common")),
    ANALYSE("analyse", new MultiLangEnumBridge("分析指标", "MetricMemberTypeEnum_1", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    MetricMemberTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static MetricMemberTypeEnum getEnumByCode(String value) {
        // An unknown or null code gives null.
        for (MetricMemberTypeEnum e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
