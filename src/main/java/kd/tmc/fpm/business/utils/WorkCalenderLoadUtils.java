/*
 * Loads an organization's work calendar (the working days between two dates) for counting
 * working days, and gives today's midnight.
 */
package kd.tmc.fpm.business.utils;

import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.common.utils.DateTimeUtil;

public class WorkCalenderLoadUtils {

    // 工作日历
    private static final String WORK_CALENDAR_ENTITY = "bd_workcalendar";

    // 工作日
    private static final String WORKDAY = "1";

    /**
     * Whether the organization (by its source org id) has a work calendar.
     */
    public static boolean existCalendar(Long orgId) {
        return !QueryServiceHelper.query(WORK_CALENDAR_ENTITY, "id",
                new QFilter[]{new QFilter("org.id", "=", orgId)}).isEmpty();
    }

    /**
     * The working days of the org member's source organization from dateFrom to dateTo, both
     * inclusive, each at midnight; the start date is dateFrom's midnight.
     */
    public static ReportWorkCalendar loadWorkCalendar(DimMember orgMember, Date dateFrom, Date dateTo) {
        Date from = DateTimeUtil.getDateBeginTime(dateFrom);
        QFilter filter = new QFilter("org.id", "=", orgMember.getSourceId());
        filter.and(new QFilter("entryentity.datetype", "=", WORKDAY));
        filter.and(new QFilter("entryentity.date", ">=", from));
        filter.and(new QFilter("entryentity.date", "<=", dateTo));
        DynamicObjectCollection rows = QueryServiceHelper.query(WORK_CALENDAR_ENTITY, "entryentity.date", new QFilter[]{filter});
        Set<Date> calendarSet = new TreeSet<>();
        for (DynamicObject row : rows) {
            Date date = row.getDate("entryentity.date");
            if (date != null) {
                calendarSet.add(DateTimeUtil.getDateBeginTime(date));
            }
        }
        ReportWorkCalendar workCalendar = new ReportWorkCalendar();
        workCalendar.setStartDate(from);
        workCalendar.setCalendarSet(calendarSet);
        return workCalendar;
    }

    /**
     * Today at 00:00:00.000.
     */
    public static Date getMidnightDateTime() {
        return DateTimeUtil.getDateBeginTime(new Date());
    }
}
