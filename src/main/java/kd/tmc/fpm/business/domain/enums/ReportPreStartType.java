/*
 * When reports of a preparation open: some days, or some working days, before the period
 * starts.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 编报开始类型
 */
public enum ReportPreStartType implements ITypeEnum {

    PERIOD_START_BEFORE("period_start_before"),
    PERIOD_START_BEFORE_WORKDAY("period_start_before_workday");

    private final String number;

    ReportPreStartType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
