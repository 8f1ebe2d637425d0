/*
 * Generates the reports of a report preparation for the periods its schedule (or the caller)
 * names, and records the run on the preparation.
 */
package kd.tmc.fpm.business.mvc.service.report.generate;

import kd.tmc.fpm.business.mvc.service.report.generate.domain.ReportGenerateParam;

public interface IReportGenerateService {

    void generate(ReportGenerateParam reportGenerateParam);
}
