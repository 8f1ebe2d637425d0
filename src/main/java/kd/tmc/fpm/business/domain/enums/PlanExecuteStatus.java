/*
 * The status of a plan execute record: valid, or invalid once it was cancelled. The value is
 * the stored "executeoperatorstatus" code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 计划执行状态
 */
public enum PlanExecuteStatus {

    VALID("valid"),
    INVALID("invalid");

    private final String value;

    PlanExecuteStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static PlanExecuteStatus getByNumber(String value) {
        for (PlanExecuteStatus e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
