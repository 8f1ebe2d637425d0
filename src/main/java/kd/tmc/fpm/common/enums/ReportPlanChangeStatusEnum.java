/*
 * Change statuses of a report as stored in "changestatus"; the constant names match the
 * domain ReportPlanChangeStatus, which maps to these by name.
 */
package kd.tmc.fpm.common.enums;

/**
 * 变更状态
 */
public enum ReportPlanChangeStatusEnum {

    UNCHANGE("A"),
    CHANGING("B"),
    CHANGED("C");

    private final String value;

    ReportPlanChangeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
