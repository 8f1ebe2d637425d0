/*
 * Where a template dimension is placed on the sheet: page, row or column. The number is
 * the "type" code stored on template dimension rows.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度位置
 */
public enum DimLocation implements ITypeEnum {

    PAGE("page"),
    ROW("row"),
    COL("col");

    private final String number;

    DimLocation(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static DimLocation getByNumber(String value) {
        return ITypeEnum.getByNumber(value, DimLocation.class);
    }

    public boolean inPage() {
        return this == PAGE;
    }
}
