/*
 * Helpers for plan summation: loading a report's head without its data and resolving the summary
 * parameter config that applies to a report.
 */
package kd.tmc.fpm.business.helper;

import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ReportPlanSumHelper {

    /**
     * Loads the report head (status, system, report period type and template) without its data;
     * null when there is no report with that id.
     */
    public static Report loadSimpleReport(Long reportId) {
        IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        List<Report> reports = reportRepository.loadSimpleReport(Collections.singleton(reportId), prop -> {
            prop.setNeedSystemId(true);
            prop.setNeedReportPeriodType(true);
            prop.setNeedReportStatus(true);
        });
        return reports == null || reports.isEmpty() ? null : reports.get(0);
    }

    /**
     * The summary parameter config of the report: its snapshot once effective, else the newest
     * config of its system and report period type.
     */
    public static SumPlanParamConfig getSummaryParamConfig(Long reportId) {
        ISummaryConfigService summaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        return summaryConfigService.getSummaryParamConfig(loadSimpleReport(reportId));
    }
}
