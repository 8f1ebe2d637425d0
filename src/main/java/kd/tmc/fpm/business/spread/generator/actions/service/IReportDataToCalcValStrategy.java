/*
 * A way of filling a calc model's cells from a report's data.
 */
package kd.tmc.fpm.business.spread.generator.actions.service;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

public interface IReportDataToCalcValStrategy {

    void transfer(ReportDataSource report, ReportCalcModel reportCalcModel);
}
