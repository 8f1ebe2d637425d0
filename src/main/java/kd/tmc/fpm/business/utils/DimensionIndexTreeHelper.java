/*
 * Builds a dimension index tree for a plan system from a report data source. The data source,
 * system and an optional page-member filter go to the report-data generation strategy, and a
 * generator builds the tree from that strategy. By default the report data is then mounted onto
 * the tree. The shorter overloads fill in defaults: no summary reference, no page-member filter,
 * and mounting on.
 */
package kd.tmc.fpm.business.utils;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexTreeGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategy;
import kd.tmc.fpm.business.domain.model.index.generate.strategy.IndexTreeGenerateStrategyFactory;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.helper.ReportHelper;

public class DimensionIndexTreeHelper {

    /**
     * 通过 ReportDataSource 获取索引树
     * @param reportDataSource
     * @param system
     * @return
     */
    public static DimensionIndexTree buildIndexTree(ReportDataSource reportDataSource, FundPlanSystem system) {
        return buildIndexTree(reportDataSource, system, Boolean.FALSE);
    }

    /**
     * 通过 ReportDataSource 获取索引树
     * @param reportDataSource
     * @param system
     * @return
     */
    public static DimensionIndexTree buildIndexTree(ReportDataSource reportDataSource, FundPlanSystem system, boolean buildSummaryReference) {
        return buildIndexTree(reportDataSource, system, buildSummaryReference, null);
    }

    /**
     * 通过 ReportDataSource 获取索引树
     * @param reportDataSource
     * @param system
     * @return
     */
    public static DimensionIndexTree buildIndexTree(ReportDataSource reportDataSource, FundPlanSystem system,
                                                    boolean buildSummaryReference, List<MemberInfo> filterPageMember) {
        return buildIndexTree(reportDataSource, system, buildSummaryReference, filterPageMember, Boolean.TRUE);
    }

    /**
     * 通过 ReportDataSource 获取索引树
     * @param reportDataSource
     * @param system
     * @return
     */
    public static DimensionIndexTree buildIndexTree(ReportDataSource reportDataSource, FundPlanSystem system,
                                                    boolean buildSummaryReference, List<MemberInfo> filterPageMember, boolean isMountReportData) {

        // filterPageMember may be null, which is what the shorter overloads pass.
        IndexTreeGenerateStrategy strategy = IndexTreeGenerateStrategyFactory.createReportDataStrategy(reportDataSource,
                system, filterPageMember);
        DimensionIndexTreeGenerator generator = new DimensionIndexTreeGenerator(strategy);

        // The summary-reference flag must be set before build, since build produces the tree in
        // one step.
        generator.setBuildSummaryReference(buildSummaryReference);

        DimensionIndexTree indexTree = generator.build();
        // Records flagged as auxiliary info are left out of mounting, and mounting happens only
        // after the tree is fully built. With isMountReportData false, the tree is returned
        // without data attached.
        if (isMountReportData) {
            // 挂载数据
            List<ReportData> mountReportDataList = reportDataSource.getReportDataList().stream()
                    .filter(o -> !o.isAuxiliaryInfo())
                    .collect(Collectors.toList());
            ReportHelper.mountReportData(indexTree, mountReportDataList);
        }
        return indexTree;
    }
}
