/*
 * The change state of a report: unchanged, being changed, or changed. The values are the
 * "changestatus" codes, the same as ReportPlanChangeStatusEnum, whose constants have the same names.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表变更状态
 */
public enum ReportPlanChangeStatus {

    UNCHANGE("A"),
    CHANGING("B"),
    CHANGED("C");

    private final String val;

    ReportPlanChangeStatus(String val) {
        this.val = val;
    }

    public static ReportPlanChangeStatus getByVal(String value) {
        // An unknown or null code gives null.
        for (ReportPlanChangeStatus e : values()) {
            if (e.val.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
