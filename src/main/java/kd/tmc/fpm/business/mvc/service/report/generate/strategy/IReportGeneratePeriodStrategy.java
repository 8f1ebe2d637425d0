/*
 * Decides the periods reports are generated for, with their start, close and exchange rate dates.
 */
package kd.tmc.fpm.business.mvc.service.report.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGeneratePeriod;

public interface IReportGeneratePeriodStrategy {

    List<ReportGeneratePeriod> getReportGeneratePeriodList();
}
