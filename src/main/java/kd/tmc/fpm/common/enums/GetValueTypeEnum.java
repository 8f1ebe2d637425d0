/*
 * How a collection mapping gets a value: a constant, a source bill field, or a calculation
 * formula. The value is the stored "valtype" code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 取值方式
 */
public enum GetValueTypeEnum {

    CONSTANT("constant"),
    SOURCE_FIELD("sourcefield"),
    CALC_FORMULA("calcformula");

    private final String value;

    GetValueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
