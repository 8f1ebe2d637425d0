/*
 * What a summary plan record sums: plan reports of the lower orgs.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 汇总类型
 */
public enum SumPlanSumType implements ITypeEnum {

    REPORTPLAN("reportplan");

    private final String number;

    SumPlanSumType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
