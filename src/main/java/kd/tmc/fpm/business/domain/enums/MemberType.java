/*
 * The value types of dimension members: base data, multi base data, date, amount, text,
 * enum, or a plain dimension member. The number is the detail field "datatype" code.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 维度成员类型
 */
public enum MemberType implements ITypeEnum {

    BASE_DATA("basedata"),
    MUTI_BASE_DATA("mulbasedata"),
    DATE("date"),
    AMOUNT("amount"),
    TEXT("text"),
    ENUM("enum"),
    DIM_MEMBER("dimmember");

    private final String number;

    MemberType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public static MemberType getDimsionByNumber(String value) {
        return ITypeEnum.getByNumber(value, MemberType.class);
    }
}
