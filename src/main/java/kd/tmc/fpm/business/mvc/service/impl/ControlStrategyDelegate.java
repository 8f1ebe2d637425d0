/*
 * Gives the control steps the reports their matched report data belong to. Each report is loaded
 * once per delegate and then served from its map.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class ControlStrategyDelegate {

    private final Map<Long, Report> reportMap = new HashMap<>();

    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    public Report getReportById(Long reportId) {
        return reportMap.computeIfAbsent(reportId, reportRepository::loadReport);
    }
}
