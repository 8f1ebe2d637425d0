/*
 * The bill (process) status of a report: saved, submitted or audited. The value is the
 * "billstatus" code A/B/C, the same as BillStatusEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表流程状态
 */
public enum ReportProcessStatus {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    ReportProcessStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ReportProcessStatus getStatusByVal(String value) {
        // An unknown or null code gives null.
        for (ReportProcessStatus e : values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
