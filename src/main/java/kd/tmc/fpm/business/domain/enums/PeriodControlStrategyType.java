/*
 * How a control strategy treats periods; DETAIL_PERIOD_CONTROL controls detail data in
 * the current period.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 期间控制策略
 */
public enum PeriodControlStrategyType implements ITypeEnum {

    DETAIL_PERIOD_CONTROL("detail_period_control");

    private final String number;

    PeriodControlStrategyType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
