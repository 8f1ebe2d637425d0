/*
 * The plan status of a report: not effective, reporting (waiting for the summary above) or
 * effective. The value is the "planstatus" code, the same as ReportPlanStatusEnum; a code without a
 * constant here (sent back) gives null from getByVal.
 */
package kd.tmc.fpm.business.domain.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 报表状态
 */
public enum ReportStatus {

    DISABLE("A", new MultiLangEnumBridge("未生效", "ReportStatus_0", "tmc-fpm-business")),
    REPORTING("B", new MultiLangEnumBridge("上报中", "ReportStatus_1", "tmc-fpm-business")),
    ENABLE("C", new MultiLangEnumBridge("已生效", "ReportStatus_2", "tmc-fpm-business"));

    private final String val;
    private final MultiLangEnumBridge name;

    ReportStatus(String val, MultiLangEnumBridge name) {
        this.val = val;
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public String getName() {
        return name.loadKDString();
    }

    public static ReportStatus getByVal(String value) {
        // An unknown or null code gives null.
        for (ReportStatus e : values()) {
            if (e.getVal().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
