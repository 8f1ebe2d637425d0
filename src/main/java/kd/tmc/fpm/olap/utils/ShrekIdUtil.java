/*
 * Builds the member keys members carry in the cube (Shrek): the member number without spaces,
 * plus the member id where numbers are not unique (currencies).
 */
package kd.tmc.fpm.olap.utils;

public class ShrekIdUtil {

    /**
     * "Cash Flow" gives "CashFlow".
     */
    public static String getDefaultMemberNumber(String number) {
        return number == null ? null : number.replace(" ", "");
    }

    /**
     * Number "CNY" with id "1001" gives "CNY_1001".
     */
    public static String getSpecialMemberNumber(String id, String number) {
        return getDefaultMemberNumber(number) + "_" + id;
    }
}
