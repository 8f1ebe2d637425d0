/*
 * Assembles index-tree generation strategies by layering decorators over a base strategy according
 * to the report data source. For the report-data and complete-subject scopes, DetailPeriodStrategy
 * wraps the base strategy when the report period type defines a detail period type.
 * ReferencePeriodStrategy then wraps that result when the source is a Report with a reference
 * period member, so the reference layer is outermost. Analysis reports get the same detail-period
 * layer, plus a multi-org scope layer for multi-type analysis reports. Aggregate, member-scope and
 * internal-offset strategies are returned undecorated.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description 索引生成策略工厂
 */
public class IndexTreeGenerateStrategyFactory {

    /**
     * 检索范围-报表主维度下所有维度-数据生成
     */
    public static IndexTreeGenerateStrategy createReportDataStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {
        // A null page filter means no page member narrows any dimension's member scope.
        return createReportDataStrategy(reportDataSource, system, null);
    }

    public static IndexTreeGenerateStrategy createReportDataStrategy(ReportDataSource reportDataSource, FundPlanSystem system,
                                                                     List<MemberInfo> filterPageMember) {
        IndexTreeGenerateStrategy strategy = new ReportDataIndexTreeStrategy(reportDataSource, system, filterPageMember);

        // DetailPeriodStrategy asks its inner strategy for members before expanding periods, so it
        // wraps the base strategy directly.
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            strategy = new DetailPeriodStrategy(reportDataSource, system, strategy);
        }

        // Only a Report can carry a reference period member; other data sources skip this layer.
        if (reportDataSource instanceof Report) {
            Report report = (Report) reportDataSource;
            if(report.getReferencePeriodMember() != null) {
                strategy = new ReferencePeriodStrategy(report, strategy);
            }
        }

        return strategy;
    }

    /**
     * 检索范围-根据数据集合汇总生成
     */
    public static IndexTreeGenerateStrategy createAggregateStrategy(List<DimensionInfo> dimensionInfos) {
        return new AggregateIndexTreeGenerateStrategy(dimensionInfos);
    }

    /**
     * 检索范围-根据多业务场景维度成员范围属性生成
     */
    public static IndexTreeGenerateStrategy createDimensionMemberScopeStrategy(List<TemplateDim> dimMemberScope, FundPlanSystem system) {
        return new DimensionMemberScopeIndexTreeStrategy(dimMemberScope, system);
    }

    /**
     * 检索范围-资金数据体系所有维度数据生成
     */
    public static IndexTreeGenerateStrategy createCompleteSubjectStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {

        IndexTreeGenerateStrategy strategy = new CompleteSubjectIndexTreeStrategy(reportDataSource, system);

        // Same layering order as the report-data scope: detail period inside, reference period
        // outside.
        if (reportDataSource.getReportPeriodType().getDetailPeriodType() != null) {
            strategy = new DetailPeriodStrategy(reportDataSource, system, strategy);
        }

        if (reportDataSource instanceof Report) {
            Report report = (Report) reportDataSource;
            if(report.getReferencePeriodMember() != null) {
                strategy = new ReferencePeriodStrategy(report, strategy);
            }
        }

        return strategy;
    }

    /**
     * 检索范围-内部抵消日记账数据生成
     */
    public static IndexTreeGenerateStrategy createInternalOffsetIndexTreeStrategy(FundPlanSystem fundPlanSystem) {
        return new InternalOffsetIndexTreeStrategy(fundPlanSystem);
    }


    public static IndexTreeGenerateStrategy getAnalysisReportDataStrategy(ReportDataSource reportDataSource, FundPlanSystem system) {
        IndexTreeGenerateStrategy analysisIndexTreeStrategy = new AnalysisIndexTreeStrategy(reportDataSource, system);

        if(reportDataSource.getReportPeriodType().getDetailPeriodType() != null ){
            analysisIndexTreeStrategy = new DetailPeriodStrategy(reportDataSource,system,analysisIndexTreeStrategy);
        }

        // Non-analysis sources get only the detail-period layer, if any.
        if (!(reportDataSource instanceof AnalysisReport)) {
            return analysisIndexTreeStrategy;
        }

        AnalysisReport analysisReport = (AnalysisReport) reportDataSource;

        // The multi-org scope layer wraps the detail-period one, making it outermost.
        if (analysisReport.getAnalysisReportType().isMulti()) {
            return new MultiAnalysisOrgScopeStrategy(analysisIndexTreeStrategy, analysisReport);
        }

        return analysisIndexTreeStrategy;
    }

}
