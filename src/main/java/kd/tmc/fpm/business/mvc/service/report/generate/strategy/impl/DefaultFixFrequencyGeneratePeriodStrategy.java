/*
 * Picks the report periods to generate under a fixed-frequency schedule. It looks up the enabled
 * report period type matching the prepare's report period id and keeps the inherited
 * periodMemberMap entries of that type, sorted by start date. It then builds a reference date one
 * calendar unit past today and returns up to count members whose start and end enclose it.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FixedFrequencyType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

public class DefaultFixFrequencyGeneratePeriodStrategy extends AbstractReportGeneratePeriodStrategy{
    /**
     * Upper bound on returned periods, 1 through the two-argument constructor; with zero the loop
     * still keeps the first match before breaking, and a negative value fails at the ArrayList
     * capacity.
     */
    private final int count ;
    private final static Log logger = LogFactory.getLog(DefaultFixFrequencyGeneratePeriodStrategy.class);

    public DefaultFixFrequencyGeneratePeriodStrategy(ReportPrepare reportPrepare
            , FundPlanSystem fundPlanSystem){
        this(reportPrepare,fundPlanSystem,1);
    }

    public DefaultFixFrequencyGeneratePeriodStrategy(ReportPrepare reportPrepare
            ,FundPlanSystem fundPlanSystem,int count){
        super(reportPrepare,fundPlanSystem);
        this.count = count;
    }

    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        Long reportPeriodId = reportPrepare.getReportPeriodId();
        // Only enabled types count, and the first whose id equals the prepare's report period id
        // wins; finding none is a business error, not an empty result.
        Optional<ReportPeriodType> first = fundPlanSystem.getReportTypeList()
                .stream()
                .filter(ReportPeriodType::isEnable)
                .filter(reportPeriodType -> Objects.equals(reportPeriodType.getReportPeriodId(),
                        reportPeriodId))
                .findFirst();
        if (!first.isPresent()){
            logger.warn("体系：{}，编报类型id：{}，不可用或已删除。",fundPlanSystem.getName(),reportPeriodId);
            String errorMsg = String.format(ResManager.loadKDString("体系“%1$s”不存在当前可用的编报类型。",
                    "DefaultFixFrequencyGeneratePeriodStrategy_0", "tmc-fpm-business", new Object[0]), fundPlanSystem.getName());
            throw new KDBizException(errorMsg);
        }

        ReportPeriodType reportPeriodType = first.get();

        // Members must match both the period type id and the period type of the chosen report
        // type; ascending start order makes the loop below take the earliest matches first.
        List<PeriodMember> sortedPeriodMemberList = periodMemberMap.values()
                .stream()
                .filter(periodMember -> Objects.equals(periodMember.getPeriodTypeId(),reportPeriodId))
                .filter(periodMember -> Objects.equals(periodMember.getPeriodType(),
                        reportPeriodType.getPeriodType()))
                .sorted(Comparator.comparing(PeriodMember::getStartDate))
                .collect(Collectors.toList());

        // No matching members yields an immutable empty list rather than an error.
        if (EmptyUtil.isEmpty(sortedPeriodMemberList)){
            logger.info("体系：{}，编报准备：{}不存在可用的期间成员",fundPlanSystem.getName(),reportPrepare.getNumber());
            //如果没有可用的期间成员，直接返回空
            return Collections.emptyList();
        }

        //开始日期类型
        FixedFrequencyType fixedFrequencyStartType = reportPrepare.getFixedFrequencyStartType();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtils.getCurrentDate());
        int calendarFieldType = fixedFrequencyStartType.getCalendarFieldType();

        //刚过去的周期+1 ，即为即将生成的周期
        calendar.add(calendarFieldType, 1);
        int calendarDateFieldType = fixedFrequencyStartType.getCalendarDateFieldType();
        // Pinning this field to 1 moves the reference to the start of that coming cycle.
        calendar.set(calendarDateFieldType, 1);

        logger.info("即将生成：{}个的编报期间",count);
        List<ReportGeneratePeriod> reportGeneratePeriodList = new ArrayList<>(count);

        Date date = calendar.getTime();

        // A member is kept when start <= reference <= end, both bounds inclusive, so overlapping
        // members can each be picked.
        for (PeriodMember periodMember : sortedPeriodMemberList) {
            //结束日期不能早于基准日期
            Date endDate = periodMember.getEndDate();
            if (endDate.before(date)){
                continue;
            }
            //开始日期不能晚于基准日期
            Date startDate = periodMember.getStartDate();
            if (startDate.after(date)){
                continue;
            }
            reportGeneratePeriodList.add(new ReportGeneratePeriod(periodMember));
            // Stops once count periods are collected, leaving later members unchecked.
            if (reportGeneratePeriodList.size() >= count){
                break;
            }
        }

        // Names are joined only for the log line.
        String periodNames = reportGeneratePeriodList.stream().map(ReportGeneratePeriod::getPeriodMember)
                .map(DimMember::getName)
                .collect(Collectors.joining("、"));

        logger.info("实际生成的编报期间个数：{}，编报期间名称:{}", reportGeneratePeriodList.size(),periodNames);
        return reportGeneratePeriodList;
    }
}
