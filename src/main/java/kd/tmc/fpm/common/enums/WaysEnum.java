/*
 * How a subject member gets its value when imported; FORMULA_TERM marks a formula item. The
 * value is the stored "ways" code.
 */
package kd.tmc.fpm.common.enums;

/**
 * 取数方式
 */
public enum WaysEnum {

    FORMULA_TERM("formula");

    private final String value;

    WaysEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
