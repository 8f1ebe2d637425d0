/*
 * Fills exchange-rate data on generated report periods. It takes the list from the superclass
 * method, stamps every entry with the prepare's exchange rate table id, and sets a rate date
 * chosen by the prepare's rate date type. Entries are changed in place and the same list is
 * returned.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;

/**
 * @description 根据汇率取值类型，设置汇率日期
 */
public class RateDateReportGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy{

    /**
     * With no strategy given, it wraps a FixedFrequencyDateReportGeneratePeriodStrategy built from
     * the same prepare and system.
     */
    public RateDateReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this(new FixedFrequencyDateReportGeneratePeriodStrategy(reportPrepare,fundPlanSystem));
    }

    public RateDateReportGeneratePeriodStrategy(AbstractReportGeneratePeriodStrategy abstractReportGeneratePeriodStrategy) {
        super(abstractReportGeneratePeriodStrategy);
    }

    public RateDateReportGeneratePeriodStrategy(IReportGeneratePeriodStrategy reportGeneratePeriodStrategy, ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        super(reportGeneratePeriodStrategy, reportPrepare, fundPlanSystem);
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        List<ReportGeneratePeriod> reportGeneratePeriodList = super.getReportGeneratePeriodList();
        ReportPreRateDateType rateDateType = reportPrepare.getRateDateType();
        // The check follows the superclass call, so a missing type still fails when that call
        // returned no periods.
        if (rateDateType == null) {
            throw new KDBizException("rateDateType is null");
        }

        for (ReportGeneratePeriod reportGeneratePeriod : reportGeneratePeriodList) {
            PeriodMember periodMember = reportGeneratePeriod.getPeriodMember();
            reportGeneratePeriod.setRateTableId(reportPrepare.getExchangeRateTableId());
            switch (rateDateType) {
                case REPORT_START_CUR:
                    // Uses the generate period's own start date, whereas PERIOD_STARTDAY_CUR below
                    // uses the period member's start date.
                    reportGeneratePeriod.setRateDate(reportGeneratePeriod.getStartDate());
                    break;

                case PERIOD_LASTMONTH_END:
                    // Steps back one month from the member's start with DateUtils, then takes that
                    // month's last day.
                    Date lastMonth = DateUtils.getLastMonth(periodMember.getStartDate(), 1);
                    reportGeneratePeriod.setRateDate(DateUtils.getLastDayOfMonth(lastMonth));
                    break;

                case PERIOD_STARTDAY_CUR:
                    reportGeneratePeriod.setRateDate(periodMember.getStartDate());
                    break;

                case PERIOD_MONTHFIRST_FIRST:
                    reportGeneratePeriod.setRateDate(DateUtils.getFirstDayOfMonth(periodMember.getStartDate()));
                    break;

                // Any rate date type not handled above stops generation with an error.
                default:
                    throw new KDBizException("unKnow rate date type:" + rateDateType);
            }
        }

        return reportGeneratePeriodList;
    }
}
