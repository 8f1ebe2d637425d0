/*
 * Report plan types as stored in "reportplantype"; the codes are shared with the domain
 * ReportPlanType.
 */
package kd.tmc.fpm.common.enums;

/**
 * 报表计划类型
 */
public enum ReportPlanTypeEnum {

    REPORTPLAN("reportplan"),
    SUMPLAN("sumplan");

    private final String value;

    ReportPlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isSumPlan(String value) {
        return SUMPLAN.value.equals(value);
    }
}
