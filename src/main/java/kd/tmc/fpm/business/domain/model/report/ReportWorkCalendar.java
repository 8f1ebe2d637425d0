/*
 * The working days from a start date on, as midnight dates in order.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

/**
 * 工作日历
 */
public class ReportWorkCalendar implements Serializable {

    private Date startDate;

    private Set<Date> calendarSet;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Set<Date> getCalendarSet() {
        return calendarSet;
    }

    public void setCalendarSet(Set<Date> calendarSet) {
        this.calendarSet = calendarSet;
    }
}
