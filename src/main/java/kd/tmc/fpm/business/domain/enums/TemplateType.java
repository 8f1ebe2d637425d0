/*
 * Template layout kinds: fixed (rows and columns of dimension members) or detail (free rows
 * of detail fields). The number is the "templatetype" code, the same as TemplateTypeEnum.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 模板类型
 */
public enum TemplateType implements ITypeEnum {

    FIXED("fixed"),
    DETAIL("detail");

    private final String number;

    TemplateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static TemplateType getByNumber(String value) {
        return ITypeEnum.getByNumber(value, TemplateType.class);
    }

    public static boolean isDetail(String number) {
        return DETAIL.number.equals(number);
    }

    public boolean isDetail() {
        return this == DETAIL;
    }

    public boolean isFixed() {
        return this == FIXED;
    }
}
