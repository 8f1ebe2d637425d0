/*
 * Puts together the executor of each report view: the layout of the report's calc models, then
 * the actions the view needs. Plan reports fill their cells from the report data with
 * ReportDataProcessFixAction, change reports with the adjust strategy and sum plans with the split
 * strategy; every view then sets formulas, and views of editable reports lock what may not be
 * edited.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.FormulaProcessV3Action;
import kd.tmc.fpm.business.spread.generator.actions.impl.PlanChangeSpecialAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReferenceReportNotExistsLockReferenceCellAction;
import kd.tmc.fpm.business.spread.generator.actions.impl.ReportDataProcessFixAction;
import kd.tmc.fpm.business.spread.generator.actions.service.AdjustFixReportDataToCalcValStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.FixReportDataToCalcValSplitStrategy;
import kd.tmc.fpm.business.spread.generator.actions.service.IReportDataToCalcValStrategy;

public class ReportDataProcessExecutorFactory {

    private ReportDataProcessExecutorFactory() {
    }

    /**
     * The editing view of a plan report, for the page combination at pageIndex.
     */
    public static IReportDataProcessExecutor getReportExecutor(FundPlanSystem system, Report report, int pageIndex) {
        ReportDataProcessExecutor executor = new ReportDataProcessExecutor(system, report, null);
        executor.setPageIndex(pageIndex);
        return executor.addAction(new ReportDataProcessFixAction(system, report))
                .addAction(new FormulaProcessV3Action(system, report))
                .addAction(new ReferenceReportNotExistsLockReferenceCellAction(report));
    }

    /**
     * Every page of a plan report, for the import template export.
     */
    public static IReportDataProcessExecutor getReportTemplExecutorOfExport(FundPlanSystem system, Report report) {
        return new ReportDataProcessExecutor(system, report, null)
                .addAction(new ReportDataProcessFixAction(system, report))
                .addAction(new FormulaProcessV3Action(system, report));
    }

    public static IReportDataProcessExecutor getExecBiasAnalysisExecutor(FundPlanSystem system, Report report, List<Long> pageDimMemberIds) {
        return new ReportDataProcessExecutor(system, report, pageDimMemberIds)
                .addAction(new ReportDataProcessFixAction(system, report))
                .addAction(new FormulaProcessV3Action(system, report));
    }

    public static IReportDataProcessExecutor getExecBiasAnalysisSumPlanReportExecutor(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds) {
        return getSumPlanReportExecExecutor(system, report, pageDimMemberIds);
    }

    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds) {
        return new ReportDataProcessExecutor(system, report, pageDimMemberIds)
                .addAction(strategyAction(new FixReportDataToCalcValSplitStrategy(system), report))
                .addAction(new FormulaProcessV3Action(system, report));
    }

    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport report) {
        return adjustExecutor(system, report, null, new AdjustFixReportDataToCalcValStrategy(system, report));
    }

    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport report, List<Long> pageDimMemberIds) {
        return adjustExecutor(system, report, pageDimMemberIds, new AdjustFixReportDataToCalcValStrategy(system, report));
    }

    /**
     * operation names what the model is for, e.g. "exportexcel", and is handed to the strategy.
     */
    public static IReportDataProcessExecutor getAdjustBillReportPlanExecExecutor(FundPlanSystem system, PlanChangeReport report, String operation) {
        return adjustExecutor(system, report, null, new AdjustFixReportDataToCalcValStrategy(system, report, operation));
    }

    private static IReportDataProcessExecutor adjustExecutor(FundPlanSystem system, PlanChangeReport report, List<Long> pageDimMemberIds, IReportDataToCalcValStrategy strategy) {
        return new ReportDataProcessExecutor(system, report, pageDimMemberIds)
                .addAction(strategyAction(strategy, report))
                .addAction(new FormulaProcessV3Action(system, report))
                .addAction(new PlanChangeSpecialAction(system, report));
    }

    /**
     * Runs the strategy over every calc model of the model.
     */
    private static IReportDataProcessAction strategyAction(IReportDataToCalcValStrategy strategy, ReportDataSource report) {
        return reportModel -> {
            for (ReportCalcModel calcModel : reportModel.getReportCalcModelList()) {
                strategy.transfer(report, calcModel);
            }
        };
    }
}
