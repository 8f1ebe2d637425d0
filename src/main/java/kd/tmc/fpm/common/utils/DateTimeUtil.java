/*
 * Date helpers: current date, formatting, parsing of date strings and day bounds.
 */
package kd.tmc.fpm.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimeUtil {

    private static final String DATE_PATTERN = "yyyy-MM-dd";
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static Date getCurrentDate() {
        return new Date();
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Formats as yyyy-MM-dd.
     */
    public static String formatDate(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd"; null or blank gives null, other text throws
     * IllegalArgumentException.
     */
    public static Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().isEmpty()) {
            return null;
        }
        String text = dateStr.trim();
        Date date = parse(text, text.length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN);
        if (date == null) {
            throw new IllegalArgumentException("invalid date: " + dateStr);
        }
        return date;
    }

    /**
     * Whether the text is a date in exactly the given pattern, e.g. "2024-02-30" is not a
     * yyyy-MM-dd date.
     */
    public static boolean isSpecialDateStr(String dateStr, String pattern) {
        return dateStr != null && dateStr.length() == pattern.length() && parse(dateStr, pattern) != null;
    }

    /**
     * Whether the text is a date that parseDate accepts.
     */
    public static boolean isValidDateStr(String dateStr) {
        if (dateStr == null) {
            return false;
        }
        String text = dateStr.trim();
        return isSpecialDateStr(text, DATE_PATTERN) || isSpecialDateStr(text, DATE_TIME_PATTERN);
    }

    /**
     * The same day at 00:00:00.000.
     */
    public static Date getDateBeginTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The same day at 23:59:59.999.
     */
    public static Date getDateEndTime(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    private static Date parse(String text, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
