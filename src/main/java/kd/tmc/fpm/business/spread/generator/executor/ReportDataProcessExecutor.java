/*
 * Builds a report model by laying out the report's calc models (all pages, or the pages of the
 * given member ids, or the page at pageIndex) and then running the view's actions over the model
 * in order.
 */
package kd.tmc.fpm.business.spread.generator.executor;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.spread.generator.report.ReportCalcModelGenerator;

public class ReportDataProcessExecutor implements IReportDataProcessExecutor {

    private FundPlanSystem system;

    private ReportDataSource report;

    private List<Long> pageDimMemberIds;

    /**
     * When not negative, only the page combination at this index is laid out.
     */
    private int pageIndex = -1;

    private List<IReportDataProcessAction> actionList = new ArrayList<>(4);

    public ReportDataProcessExecutor(FundPlanSystem system, ReportDataSource report, List<Long> pageDimMemberIds) {
        this.system = system;
        this.report = report;
        this.pageDimMemberIds = pageDimMemberIds;
    }

    public ReportDataProcessExecutor addAction(IReportDataProcessAction action) {
        actionList.add(action);
        return this;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void executeAction(ReportModel reportModel) {
        List<ReportCalcModel> calcModels = new ReportCalcModelGenerator(system, report).generate(pageDimMemberIds);
        if (pageIndex >= 0 && pageIndex < calcModels.size()) {
            List<ReportCalcModel> one = new ArrayList<>(1);
            one.add(calcModels.get(pageIndex));
            calcModels = one;
        }
        reportModel.setReportCalcModelList(calcModels);
        for (IReportDataProcessAction action : actionList) {
            action.execute(reportModel);
        }
    }
}
