/*
 * Builds analysis reports of a given type and the summary plan sub-report view.
 */
package kd.tmc.fpm.business.domain.service;

import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IAnalysisReportBizService {

    /**
     * One overload names the report type explicitly. The other takes only the header, which has
     * its own getAnalysisReportType.
     */
    FpmOperateResult<Report> loadReport(AnalysisReportType type, AnalysisHeader headerInfo, FundPlanSystem system);

    FpmOperateResult<Report> loadReport(AnalysisHeader headerInfo, FundPlanSystem system);

    /**
     * This is the only method here that takes a page cache service, as
     * IAnalysisReportService.generateSumPlanSubReportTemplate does.
     */
    FpmOperateResult<Report> loadSumPlanSubReport(AnalysisHeader headerInfo, FundPlanSystem system, IFpmPageCacheService cacheService);
}
