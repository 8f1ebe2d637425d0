/*
 * How a subject of a template gets its amounts: manual input, formula, summary of its
 * children, or input on a detail template.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 填报方式
 */
public enum ReportInputType implements ITypeEnum {

    MANUAL_INPUT("manual"),
    FORMULA("formula"),
    SUMMARY("summary"),
    DETAIL_INPUT("detail");

    private final String number;

    ReportInputType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static boolean isManualInput(String number) {
        return MANUAL_INPUT.number.equals(number);
    }
}
