/*
 * Results of one report generation run of a preparation, as stored in "execresult".
 */
package kd.tmc.fpm.common.enums;

/**
 * 编报准备执行结果
 */
public enum ReportPrepareExecResultEnum {

    SUCCESS("success"),
    FAIL("fail");

    private final String value;

    ReportPrepareExecResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
