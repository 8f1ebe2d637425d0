/*
 * Whether a lower report is summed into a summary report or the sum was cancelled. The
 * number is the stored sum status code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 下级报表汇总状态
 */
public enum SunReportSumStatus implements ITypeEnum {

    SUM("sum"),
    CANCEL("cancel");

    private final String number;

    SunReportSumStatus(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
