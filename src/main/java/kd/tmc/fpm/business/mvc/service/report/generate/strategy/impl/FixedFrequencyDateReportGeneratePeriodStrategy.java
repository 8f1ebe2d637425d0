/*
 * Periods of a fixed-frequency report preparation with their dates: the periods come from the
 * default fixed-frequency strategy, and each gets its start date (the period start, moved back by
 * the preparation's start offset) and its close date (the period start or end moved back by the
 * close offset, at the preparation's close time).
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

public class FixedFrequencyDateReportGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy {

    public FixedFrequencyDateReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        super(new DefaultFixFrequencyGeneratePeriodStrategy(reportPrepare, fundPlanSystem), reportPrepare, fundPlanSystem);
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        List<ReportGeneratePeriod> reportGeneratePeriodList = super.getReportGeneratePeriodList();
        for (ReportGeneratePeriod reportGeneratePeriod : reportGeneratePeriodList) {
            fillDates(reportGeneratePeriod, reportPrepare);
        }
        return reportGeneratePeriodList;
    }

    /**
     * Sets the start and close dates of one generate period from the preparation's rules.
     */
    public static void fillDates(ReportGeneratePeriod reportGeneratePeriod, ReportPrepare reportPrepare) {
        PeriodMember periodMember = reportGeneratePeriod.getPeriodMember();
        Date periodStartDate = periodMember.getStartDate();
        Date startDate = periodStartDate;
        if (reportPrepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE
                || reportPrepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
            startDate = DateUtils.getLastDay(periodStartDate, reportPrepare.getStartDateDay());
        }
        Date endDate = periodMember.getEndDate();
        if (reportPrepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
            endDate = DateUtils.getLastDay(periodStartDate, reportPrepare.getCloseDateDay());
        } else if (reportPrepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
            endDate = DateUtils.getLastDay(endDate, reportPrepare.getCloseDateDay());
        }
        if (reportPrepare.getCloseTime() != null) {
            ZoneId zoneId = ZoneId.systemDefault();
            LocalDateTime closeDateTime = LocalDateTime.of(endDate.toInstant().atZone(zoneId).toLocalDate(), reportPrepare.getCloseTime());
            endDate = Date.from(closeDateTime.atZone(zoneId).toInstant());
        }
        reportGeneratePeriod.setStartDate(startDate);
        reportGeneratePeriod.setEndDate(endDate);
    }
}
