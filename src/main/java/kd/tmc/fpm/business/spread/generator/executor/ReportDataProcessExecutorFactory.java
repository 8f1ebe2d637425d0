/*
 * Puts together the executor of each report view: the layout of the report's calc models, then
 * the actions the view needs. Plan reports fill their cells from the report data with
 * ReportDataProcessFixAction, change reports with the adjust strategy and sum plans with the split
 * strategy, and every view then sets formulas; detail layouts take their values when laid out and
 * skip both. Views of editable reports then lock what may not be edited.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.List;
import java.util.function.Supplier;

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
        return fill(executor, () -> new ReportDataProcessFixAction(system, report), system, report)
                .addAction(new ReferenceReportNotExistsLockReferenceCellAction(report));
    }

    /**
     * Every page of a plan report, for the import template export.
     */
    public static IReportDataProcessExecutor getReportTemplExecutorOfExport(FundPlanSystem system, Report report) {
        return fill(new ReportDataProcessExecutor(system, report, null), () -> new ReportDataProcessFixAction(system, report), system, report);
    }

    public static IReportDataProcessExecutor getExecBiasAnalysisExecutor(FundPlanSystem system, Report report, List<Long> pageDimMemberIds) {
        return fill(new ReportDataProcessExecutor(system, report, pageDimMemberIds), () -> new ReportDataProcessFixAction(system, report), system, report);
    }

    public static IReportDataProcessExecutor getExecBiasAnalysisSumPlanReportExecutor(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds) {
        return getSumPlanReportExecExecutor(system, report, pageDimMemberIds);
    }

    public static IReportDataProcessExecutor getSumPlanReportExecExecutor(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds) {
        return fill(new ReportDataProcessExecutor(system, report, pageDimMemberIds), () -> strategyAction(new FixReportDataToCalcValSplitStrategy(system), report), system, report);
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
        return fill(new ReportDataProcessExecutor(system, report, pageDimMemberIds), () -> strategyAction(strategy, report), system, report)
                .addAction(new PlanChangeSpecialAction(system, report));
    }

    /**
     * Adds the filling action and the formulas for a fixed template; a detail layout already holds
     * its values and gets neither.
     */
    private static ReportDataProcessExecutor fill(ReportDataProcessExecutor executor, Supplier<IReportDataProcessAction> fillAction, FundPlanSystem system, ReportDataSource report) {
        if (report.getTemplate().getTemplateType().isDetail()) {
            return executor;
        }
        return executor.addAction(fillAction.get()).addAction(new FormulaProcessV3Action(system, report));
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
