/*
 * One processing step run over a report model after its layout is built, such as filling data
 * cells, setting formulas or locking cells. It changes the model's calc models in place.
 */
package kd.tmc.fpm.business.spread.generator.actions;

import kd.tmc.fpm.business.domain.model.report.ReportModel;

public interface IReportDataProcessAction {

    void execute(ReportModel reportModel);
}
