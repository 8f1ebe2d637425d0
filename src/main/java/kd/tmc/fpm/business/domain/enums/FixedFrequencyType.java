/*
 * Where a fixed-frequency report window starts or ends, relative to the month of the
 * run; each constant names the Calendar field that is moved and the day field that is set.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Calendar;

/**
 * 固定频率类型
 */
public enum FixedFrequencyType implements ITypeEnum {

    CURRENT_MONTH("current_month", Calendar.MONTH, Calendar.DAY_OF_MONTH),
    LAST_MONTH("last_month", Calendar.MONTH, Calendar.DAY_OF_MONTH);

    private final String number;
    private final int calendarFieldType;
    private final int calendarDateFieldType;

    FixedFrequencyType(String number, int calendarFieldType, int calendarDateFieldType) {
        this.number = number;
        this.calendarFieldType = calendarFieldType;
        this.calendarDateFieldType = calendarDateFieldType;
    }

    @Override
    public String getNumber() {
        return number;
    }

    /**
     * The Calendar field the window is moved along (the month).
     */
    public int getCalendarFieldType() {
        return calendarFieldType;
    }

    /**
     * The Calendar field the configured day is set on (the day of month).
     */
    public int getCalendarDateFieldType() {
        return calendarDateFieldType;
    }
}
