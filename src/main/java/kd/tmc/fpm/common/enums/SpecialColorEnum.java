/*
 * Special fill colours of report cells; APPROVED_COLOR marks approved amounts.
 */
package kd.tmc.fpm.common.enums;

/**
 * 特殊颜色
 */
public enum SpecialColorEnum {

    APPROVED_COLOR("#E6F7E6");

    private final String value;

    SpecialColorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
