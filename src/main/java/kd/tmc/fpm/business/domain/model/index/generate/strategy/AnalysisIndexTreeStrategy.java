/*
 * Index-tree strategy of an analysis report. It works like ReportDataIndexTreeStrategy, except that
 * page dimensions are left out of the tree, as AnalysisReport leaves them out of each row's key:
 * only a page dimension listed in sumDimensionIds of a report that does not sum is kept.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;

/**
 * @Description 分析报表索引树生成策略
 */
public class AnalysisIndexTreeStrategy extends ReportDataIndexTreeStrategy {

    /**
     * Kept here as well as passed to super, so getDimensionGroupList can check for an
     * AnalysisReport and read its template and sum settings.
     */
    private ReportDataSource report;

    /**
     * System dimensions by id, used to turn each template dimension into a Dimension; toMap throws
     * IllegalStateException if two system dimensions share an id.
     */
    private Map<Long, Dimension> dimensionMap;

    public AnalysisIndexTreeStrategy(ReportDataSource report, FundPlanSystem system) {
        super(report, system);
        this.report = report;
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        // Any other report type keeps the superclass's grouping unchanged.
        if (!(report instanceof AnalysisReport)) {
            return super.getDimensionGroupList();
        }
        AnalysisReport analysisReport = (AnalysisReport) report;
        ReportTemplate template = report.getTemplate();
        // isNotNeedSum does not depend on the dimension, so for a report that sums this list is
        // empty and no page dimension is indexed.
        List<TemplateDim> pageDimList = template.getPageDimList().stream()
                .filter(o -> analysisReport.isNotNeedSum() && analysisReport.getSumDimensionIds().contains(o.getDimensionId()))
                .collect(Collectors.toList());
        List<List<DimensionInfo>> groupList = new LinkedList<>();
        // One group per axis, in page, row, column order.
        for (List<TemplateDim> dimensions : Arrays.asList(pageDimList, template.getRowDimList(), template.getColDimList())) {
            // Drops detail dimensions, those nonSubjectFlowVirtualDim rejects, and ids absent from
            // the system.
            List<DimensionInfo> group = dimensions.stream()
                    .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                    .filter(o -> TemplateInfoHelper.nonSubjectFlowVirtualDim(template, o.getDimType()))
                    .map(o -> dimensionMap.get(o.getDimensionId()))
                    .filter(Objects::nonNull)
                    .map(DimensionInfo::new)
                    .collect(Collectors.toList());
            // An axis with no dimension left adds no group, so a template whose page dimensions
            // were all filtered out gives two groups, rows then columns.
            if (!group.isEmpty()) {
                groupList.add(group);
            }
        }
        // Reached only when all three axes come out empty.
        if (groupList.isEmpty()) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " + template.getId());
        }
        return groupList;
    }
}
