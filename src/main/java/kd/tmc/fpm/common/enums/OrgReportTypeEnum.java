/*
 * Detail period types of an org report type as stored in "orgreporttype"; the values are the
 * PeriodType codes of the same periods.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 明细期间类型
 */
public enum OrgReportTypeEnum {

    TEN("TD", new MultiLangEnumBridge("旬", "OrgReportTypeEnum_0", "tmc-fpm-common")),
    WEEK("YW", new MultiLangEnumBridge("周", "OrgReportTypeEnum_1", "tmc-fpm-common")),
    DAY("D", new MultiLangEnumBridge("日", "OrgReportTypeEnum_2", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    OrgReportTypeEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localized name of the type with the given value, or null when none matches (also for null).
     */
    public static String getName(String value) {
        for (OrgReportTypeEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name.loadKDString();
            }
        }
        return null;
    }
}
