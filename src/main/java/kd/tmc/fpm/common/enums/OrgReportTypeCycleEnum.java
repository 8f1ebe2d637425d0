/*
 * Report cycles of an org report type as stored in "orgreportcycle"; the values are the
 * PeriodType codes of the same periods.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 编报周期
 */
public enum OrgReportTypeCycleEnum {

    YEAR("Y", new MultiLangEnumBridge("年", "OrgReportTypeCycleEnum_0", "tmc-fpm-common")),
    HALFYEAR("HY", new MultiLangEnumBridge("半年", "OrgReportTypeCycleEnum_1", "tmc-fpm-common")),
    QUARTER("Q", new MultiLangEnumBridge("季", "OrgReportTypeCycleEnum_2", "tmc-fpm-common")),
    MONTH("M", new MultiLangEnumBridge("月", "OrgReportTypeCycleEnum_3", "tmc-fpm-common")),
    TEN("TD", new MultiLangEnumBridge("旬", "OrgReportTypeCycleEnum_4", "tmc-fpm-common")),
    WEEK("YW", new MultiLangEnumBridge("周", "OrgReportTypeCycleEnum_5", "tmc-fpm-common"));

    private final String value;
    private final MultiLangEnumBridge name;

    OrgReportTypeCycleEnum(String value, MultiLangEnumBridge name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The localized name of the cycle with the given value, or null when none matches.
     */
    public static String getName(String value) {
        for (OrgReportTypeCycleEnum e : values()) {
            if (e.value.equals(value)) {
                return e.name.loadKDString();
            }
        }
        return null;
    }
}
