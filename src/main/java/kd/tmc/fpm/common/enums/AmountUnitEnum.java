/*
 * Amount units with the factor of one unit in yuan. The numbers are the same lowercase codes
 * as the domain AmountUnit, so get turns a stored unit code into the constant; AmountUtil converts
 * amounts between units with the factors.
 */
package kd.tmc.fpm.common.enums;

import java.math.BigDecimal;

/**
 * 金额单位
 */
public enum AmountUnitEnum {

    ONE("one", BigDecimal.ONE),
    THOUSAND("thousand", new BigDecimal("1000")),
    TEN_THOUSAND("ten_thousand", new BigDecimal("10000")),
    MILLION("million", new BigDecimal("1000000")),
    HUNDRED_MILLION("hundred_million", new BigDecimal("100000000"));

    private final String number;
    private final BigDecimal unit;

    AmountUnitEnum(String number, BigDecimal unit) {
        this.number = number;
        this.unit = unit;
    }

    public String getNumber() {
        return number;
    }

    public BigDecimal getUnit() {
        return unit;
    }

    public static AmountUnitEnum get(String value) {
        // Case is ignored; an unknown or null code gives null.
        for (AmountUnitEnum e : values()) {
            if (e.number.equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }
}
