/*
 * String helpers: text form of a value, splitting comma lists, and cutting text to a length.
 */
package kd.tmc.fpm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;

public class StringHelper {

    /**
     * The text form of a value; null gives null, a BigDecimal gives its plain form ("1000", not
     * "1E+3").
     */
    public static String getStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    /**
     * Splits a comma-separated list, trimming the pieces and dropping empty ones: "1, 2,,3" gives
     * ["1","2","3"]; null or blank text gives an empty array.
     */
    public static String[] split(String text) {
        if (text == null || text.trim().isEmpty()) {
            return new String[0];
        }
        return Arrays.stream(text.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /**
     * Cuts a separated list to at most maxLength characters, keeping whole items only: "11,22,33"
     * with 5 and "," gives "11,22". Text that fits is returned unchanged; a first item longer than
     * maxLength is cut hard.
     */
    public static String subString(String text, int maxLength, String separator) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        int end = text.lastIndexOf(separator, maxLength);
        if (end <= 0) {
            return text.substring(0, maxLength);
        }
        return text.substring(0, end);
    }

    /**
     * Cuts text longer than maxLength to maxLength characters ending in "...".
     */
    public static String subStringAppendThreePoint(String text, int maxLength) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(maxLength - 3, 0)) + "...";
    }
}
