/*
 * The amount variables a verification value formula may name: report, original (approved),
 * executed, plan reference, pre-occupied and plan amounts. The value is the variable name as written
 * in the formula.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验取值公式变量
 */
public enum ReportValueFormulaTypeEnum {

    REPORT_QUOTA("REPORT_QUOTA"),
    ORIGIN_QUOTA("ORIGIN_QUOTA"),
    EXECUTED_QUOTA("EXECUTED_QUOTA"),
    PLAN_TEM_QUOTA("PLAN_TEM_QUOTA"),
    PRE_QUOTA("PRE_QUOTA"),
    PLAN_QUOTA("PLAN_QUOTA");

    private final String value;

    ReportValueFormulaTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
