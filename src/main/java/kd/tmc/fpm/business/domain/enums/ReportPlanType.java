/*
 * Whether a report is a plan report filled by an org or a summary plan of lower orgs. The
 * number is the "reportplantype" code, the same as ReportPlanTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表计划类型
 */
public enum ReportPlanType implements ITypeEnum {

    REPORTPLAN("reportplan"),
    SUMPLAN("sumplan");

    private final String number;

    ReportPlanType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
