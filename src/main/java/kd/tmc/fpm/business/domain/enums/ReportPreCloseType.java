/*
 * When reports of a preparation close: some days before the period starts or before it
 * ends.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 编报截止类型
 */
public enum ReportPreCloseType implements ITypeEnum {

    PERIOD_START_BEFORE("period_start_before"),
    PERIOD_END_BEFORE("period_end_before");

    private final String number;

    ReportPreCloseType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
