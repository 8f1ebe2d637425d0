/*
 * Number comparisons that treat a missing value as zero, and small number helpers.
 */
package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {

    /**
     * Whether the number is zero; null counts as zero. BigDecimal compares by value, so 0.00 is
     * zero.
     */
    public static boolean equalsZero(Number number) {
        return number == null || toBigDecimal(number).signum() == 0;
    }

    /**
     * Compares by value; null counts as zero, so equals(null, 0) is true.
     */
    public static boolean equals(Number a, Number b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b)) == 0;
    }

    public static boolean greaterThan(Number a, Number b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b)) > 0;
    }

    public static boolean greaterEqualsThan(Number a, Number b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b)) >= 0;
    }

    public static boolean lessThan(Number a, Number b) {
        return toBigDecimal(a).compareTo(toBigDecimal(b)) < 0;
    }

    /**
     * Whether the text is a plain decimal number such as "12", "-3.5" or ".5".
     */
    public static boolean isNumber(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        try {
            new BigDecimal(text.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * The integer part, cut toward zero: 12.7 gives 12, -12.7 gives -12.
     */
    public static BigDecimal getIntegerPart(BigDecimal number) {
        return number.setScale(0, RoundingMode.DOWN);
    }

    private static BigDecimal toBigDecimal(Number number) {
        if (number == null) {
            return BigDecimal.ZERO;
        }
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        return BigDecimal.valueOf(number.longValue());
    }
}
