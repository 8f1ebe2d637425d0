/*
 * Base of the analysis report data build services. The first service of a chain holds the plan
 * system, the analysis template and report and the data service that queries the report's data;
 * a service built on another one shares them and first lets that one build the data, then adds its
 * own step in rebuildData.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;

public abstract class AbstractAnalysisReportDataBuildService implements AnalysisReportDataBuildService {

    protected final FundPlanSystem system;

    protected final ReportTemplate analysisTemplate;

    protected final AnalysisReport analysisReport;

    private final AnalysisReportDataService analysisReportDataService;

    private final AbstractAnalysisReportDataBuildService previous;

    protected AbstractAnalysisReportDataBuildService(FundPlanSystem system, AnalysisReport analysisReport,
                                                     AnalysisReportDataService analysisReportDataService) {
        this.system = system;
        this.analysisReport = analysisReport;
        this.analysisTemplate = analysisReport.getTemplate();
        this.analysisReportDataService = analysisReportDataService;
        this.previous = null;
    }

    protected AbstractAnalysisReportDataBuildService(AbstractAnalysisReportDataBuildService previous) {
        this.system = previous.system;
        this.analysisReport = previous.analysisReport;
        this.analysisTemplate = previous.analysisTemplate;
        this.analysisReportDataService = previous.analysisReportDataService;
        this.previous = previous;
    }

    @Override
    public AnalysisReport getAnalysisReport() {
        rebuildData();
        return analysisReport;
    }

    /**
     * The first service puts the queried data on the report; a chained one runs the service it is
     * built on. A data service that queries only org by org (its query of all orgs gives null) is
     * asked for the data of each org of the condition.
     */
    protected void rebuildData() {
        if (previous != null) {
            previous.rebuildData();
            return;
        }
        List<ReportData> reportDataList = analysisReportDataService.getReportDataList();
        if (reportDataList == null && analysisReportDataService instanceof AbstractAnalysisReportDataService) {
            AbstractAnalysisReportDataService dataService = (AbstractAnalysisReportDataService) analysisReportDataService;
            List<Dimension> dimensionList = dataService.getDimensionList();
            List<Long> orgIds = IntStream.range(0, dimensionList.size()).filter(i -> dimensionList.get(i).getDimType().isOrgDim())
                    .boxed().flatMap(i -> dataService.getDimValList().get(i).stream()).map(Long.class::cast).collect(Collectors.toList());
            reportDataList = dataService.queryReportDataListByOrgIds(null, orgIds, dimensionList, dataService.getDimValList())
                    .values().stream().flatMap(List::stream).collect(Collectors.toList());
            dataService.afterQueryProcess(reportDataList);
        }
        analysisReport.setReportDataList(reportDataList);
    }
}
