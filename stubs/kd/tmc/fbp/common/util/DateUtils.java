/* Stand-in for the base library's date helpers: day/week/month/year shifts, month bounds,
 * comparisons by calendar field, and parse/format with a pattern. */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date getCurrentTime() {
        return new Date();
    }

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    public static Date getAppointDay(int year, int month, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTime();
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date getLastDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, -days);
    }

    public static Date getNextWeek(Date date, int weeks) {
        return add(date, Calendar.WEEK_OF_YEAR, weeks);
    }

    public static Date getNextMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date getLastMonth(Date date, int months) {
        return add(date, Calendar.MONTH, -months);
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    /** First day of the month of date, at midnight. */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getFirstDayOfCurMonth() {
        return getFirstDayOfMonth(new Date());
    }

    /** Last day of the month of date, at midnight. */
    public static Date getLastDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(truncate(date));
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return c.getTime();
    }

    public static boolean isSameYear(Date a, Date b) {
        return field(a, Calendar.YEAR) == field(b, Calendar.YEAR);
    }

    public static boolean isSameMonth(Date a, Date b) {
        return isSameYear(a, b) && field(a, Calendar.MONTH) == field(b, Calendar.MONTH);
    }

    public static boolean isSameDay(Date a, Date b) {
        return isSameMonth(a, b) && field(a, Calendar.DAY_OF_MONTH) == field(b, Calendar.DAY_OF_MONTH);
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("cannot parse date " + text + " as " + pattern, e);
        }
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, amount);
        return c.getTime();
    }

    private static int field(Date date, int field) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field);
    }

    private static Date truncate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
