/*
 * Picks the analysis report data build service for a plan system and an analysis header: the
 * analysis template is made from the header's choices (orgs, subjects, currencies and companies as
 * rows, periods as columns), the data is queried by relation (across systems for a MULTI analysis)
 * within the report's members, and lower orgs' data is summed up the org tree.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.impl.AbstractAnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportDataDimensionSumService;
import kd.tmc.fpm.business.domain.service.impl.AnalysisReportService;
import kd.tmc.fpm.business.domain.service.impl.RelationAnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.impl.SynthesisRelationAnalysisReportDataService;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;

public class AnalysisReportDataBuildFactory {

    /**
     * The system must not be null and must have a main ORG dimension, because that dimension's id
     * is read at the end. The header's selections become the member scopes of the template's
     * dimensions.
     */
    public static AnalysisReportDataBuildService getService(FundPlanSystem system, AnalysisHeader headerInfo) {
        ReportTemplate template = new ReportTemplate();
        template.setId(0L);
        template.setSystemId(system.getId());
        template.setTemplateType(TemplateType.FIXED);
        template.setTemplateUse(TemplateUseType.ANALYSIS);
        template.setMainTable(true);
        List<TemplateDim> rowDims = new ArrayList<>();
        rowDims.add(AnalysisReportService.templateDim(system, DimensionType.ORG, DimLocation.ROW, headerInfo.getOrg()));
        rowDims.add(AnalysisReportService.templateDim(system, DimensionType.SUBJECTS, DimLocation.ROW, headerInfo.getSubjects()));
        rowDims.add(AnalysisReportService.templateDim(system, DimensionType.CURRENCY, DimLocation.ROW, headerInfo.getCurrency()));
        rowDims.add(AnalysisReportService.templateDim(system, DimensionType.COMPANY, DimLocation.ROW, headerInfo.getCompany()));
        rowDims.add(AnalysisReportService.templateDim(system, DimensionType.SETTLEMENT_TYPE, DimLocation.ROW, headerInfo.getSettlementMethod()));
        // Any dimension for which templateDim returns null is dropped. The row list keeps the
        // order ORG, SUBJECTS, CURRENCY, COMPANY, SETTLEMENT_TYPE, minus the dropped ones.
        template.setRowDimList(rowDims.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        List<TemplateDim> colDims = new ArrayList<>();
        colDims.add(AnalysisReportService.templateDim(system, DimensionType.PERIOD, DimLocation.COL, headerInfo.getPeriodId()));
        // PERIOD is the only column dimension. If it is dropped, the template has no columns, and
        // getDataStartRow counts no header rows from them.
        template.setColDimList(colDims.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        // With no page dimensions, buildPageDimAndValGroup yields one empty combination.
        template.setPageDimList(new ArrayList<>(0));

        // The result's payload is cast to AnalysisReport, so this relies on generateAnalysisReport
        // returning one as its data. The result's success flag and messages are not read here.
        AnalysisReport analysisReport = (AnalysisReport) new AnalysisReportService().generateAnalysisReport(template, headerInfo).getData();
        // A MULTI analysis gets the synthesis relation service; every other type gets the plain
        // relation service. Each starts with a new, empty set.
        AbstractAnalysisReportDataService dataService = headerInfo.getAnalysisReportType() == AnalysisReportType.MULTI
                ? new SynthesisRelationAnalysisReportDataService(system, analysisReport, new HashSet<>())
                : new RelationAnalysisReportDataService(system, analysisReport, new HashSet<>());
        // Strategies are added in list order. Because a null scope passes the question on to the
        // next strategy, this order decides which strategy answers for each dimension.
        DimensionInfoHelper.getDimensionMemberStrategyList(analysisReport).forEach(dataService::addDimensionMemberStrategy);
        // An empty anonymous subclass turns the abstract base into a usable instance over the
        // system, the report and the data service.
        AbstractAnalysisReportDataBuildService base = new AbstractAnalysisReportDataBuildService(system, analysisReport, dataService) {
        };
        // The base service is wrapped so that data is summed along the system's main ORG
        // dimension. Callers receive this wrapper, not the base.
        return new AnalysisReportDataDimensionSumService(base)
                .addSumDimension(system.getMainDimensionByDimType(DimensionType.ORG).getId());
    }
}
