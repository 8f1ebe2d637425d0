/*
 * Result of a report generation run, as stored on the generation record (fexecresult).
 */
package kd.tmc.fpm.business.mvc.service.report.generate.enums;

public enum ExecuteResult {
    SUCCESS("success"),
    SOME_SUCCESS("some_success"),
    FAILURE("fail");

    private final String number;

    ExecuteResult(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
