/*
 * Plan statuses of a report as stored in "planstatus": not effective, reporting, effective,
 * and sent back. The codes are shared with the domain ReportStatus.
 */
package kd.tmc.fpm.common.enums;

/**
 * 计划状态
 */
public enum ReportPlanStatusEnum {

    INEFFECTIVE("A"),
    REPORTING("B"),
    EFFECTIVE("C"),
    BEBACK("D");

    private final String value;

    ReportPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
