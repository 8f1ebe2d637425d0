/*
 * Domain operations on analysis reports: building the report of an analysis template for a header,
 * building the template of a summary plan's sub-report view, and recalculating that view.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public interface IAnalysisReportService {

    FpmOperateResult<Report> generateAnalysisReport(ReportTemplate template, AnalysisHeader headerInfo);

    FpmOperateResult<ReportTemplate> generateSumPlanSubReportTemplate(FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig,
                                                                      AnalysisHeader headerInfo, IFpmPageCacheService cacheService);

    FpmOperateResult<Report> calculateSumPlanSubReport(SumPlanInfo sumPlanInfo, AnalysisHeader headerInfo);
}
