/*
 * Builds a report model for one view of a report: lays out its calc models and runs the view's
 * processing actions over them. executeAction() returns a new model; executeAction(model) fills
 * the model given.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

public interface IReportDataProcessExecutor {

    default ReportModel executeAction() {
        ReportModel reportModel = new ReportModel();
        executeAction(reportModel);
        return reportModel;
    }

    void executeAction(ReportModel reportModel);
}
