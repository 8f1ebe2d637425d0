/*
 * Which date a report preparation takes exchange rates on: the report start day, the last
 * day of the month before the period, the period start day, or the first day of the period month.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 汇率日期类型
 */
public enum ReportPreRateDateType implements ITypeEnum {

    REPORT_START_CUR("report_start_cur"),
    PERIOD_LASTMONTH_END("period_lastmonth_end"),
    PERIOD_STARTDAY_CUR("period_startday_cur"),
    PERIOD_MONTHFIRST_FIRST("period_monthfirst_first");

    private final String number;

    ReportPreRateDateType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return number;
    }
}
