/*
 * Base of the report generate period strategies. A strategy either works out the periods itself
 * from the preparation and the plan system (whose period members it indexes by id), or decorates
 * another strategy, whose periods it returns for the subclass to refine.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;
import kd.tmc.fpm.business.mvc.service.report.generate.strategy.IReportGeneratePeriodStrategy;

public abstract class AbstractReportGeneratePeriodStrategy implements IReportGeneratePeriodStrategy {

    protected final ReportPrepare reportPrepare;

    protected final FundPlanSystem fundPlanSystem;

    /**
     * Every period member of the system, by id.
     */
    protected final Map<Long, PeriodMember> periodMemberMap;

    /**
     * The decorated strategy; null when this strategy works out the periods itself.
     */
    protected final IReportGeneratePeriodStrategy reportGeneratePeriodStrategy;

    protected AbstractReportGeneratePeriodStrategy(ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this(null, reportPrepare, fundPlanSystem);
    }

    protected AbstractReportGeneratePeriodStrategy(AbstractReportGeneratePeriodStrategy reportGeneratePeriodStrategy) {
        this(reportGeneratePeriodStrategy, reportGeneratePeriodStrategy.reportPrepare, reportGeneratePeriodStrategy.fundPlanSystem);
    }

    protected AbstractReportGeneratePeriodStrategy(IReportGeneratePeriodStrategy reportGeneratePeriodStrategy,
                                                   ReportPrepare reportPrepare, FundPlanSystem fundPlanSystem) {
        this.reportGeneratePeriodStrategy = reportGeneratePeriodStrategy;
        this.reportPrepare = reportPrepare;
        this.fundPlanSystem = fundPlanSystem;
        this.periodMemberMap = new LinkedHashMap<>();
        for (DimMember member : fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList()) {
            periodMemberMap.put(member.getId(), (PeriodMember) member);
        }
    }

    /**
     * The decorated strategy's periods.
     */
    @Override
    public List<ReportGeneratePeriod> getReportGeneratePeriodList() {
        return reportGeneratePeriodStrategy.getReportGeneratePeriodList();
    }
}
