/*
 * Builds ReportDataManagerV2 instances for several report views, each backed by one calculation
 * model. For each view, a specific executor is chosen from ReportDataProcessExecutorFactory and
 * run to produce a ReportModel. The first ReportCalcModel of that model is then wrapped together
 * with the report id, template and fund plan system. Some executors return the model from
 * executeAction(), while others fill a ReportModel that the caller creates and passes in. The last
 * method does not build a manager; it restores one that was stored as JSON in the page cache.
 * Every method is static and no state is shared between calls.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

public class ReportDataManagerFactoryV2 {
    public static ReportDataManagerV2 getDataManager(FundPlanSystem system, Report report, IFpmPageCacheService cacheService) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportExecutor(
                system, report, 0
        );
        // This executor creates and returns the model itself, so no ReportModel is constructed
        // here.
        ReportModel reportModel = reportExecutor.executeAction();
        // visitAllNode is true only while the report is in SAVE status; any other status gives
        // false.
        boolean visitAllNode = report.getProcessStatus() == ReportProcessStatus.SAVE;
        // Only the first calc model in the list is used, so an empty list would throw
        // IndexOutOfBoundsException here. The trailing true is passed by every builder in this
        // class.
        return new ReportDataManagerV2(report.getId(), cacheService,
                reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, visitAllNode, true);
    }

    public static ReportDataManagerV2 getExecBiasAnalysisDataManager(
            FundPlanSystem system,
            Report report,
            IFpmPageCacheService cacheService) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                .getExecBiasAnalysisExecutor(system, report, null);
        // A fresh model is created and filled in place by executeAction, and its calc list is read
        // afterwards.
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        boolean visitAllNode = report.getProcessStatus() == ReportProcessStatus.SAVE;
        return new ReportDataManagerV2(report.getId(), cacheService,
                reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, visitAllNode, true);
    }

    public static ReportDataManagerV2 getExecBiasAnalysisSumPlanDataManager(FundPlanSystem system, SumPlanReport report, List<Long> pageDimMemberIds, IFpmPageCacheService cacheService) {
        // An empty page dimension member list is turned into null, so an empty list and a null
        // list reach the executor the same way.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                .getExecBiasAnalysisSumPlanReportExecutor(system, report, EmptyUtil.isEmpty(pageDimMemberIds) ? null : pageDimMemberIds);
        ReportModel reportModel = reportExecutor.executeAction();
        // visitAllNode is fixed to false for this view, whatever the report's process status is.
        return new ReportDataManagerV2(report.getId(), cacheService,
                reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, false, true);
    }

    /**
     * 通过页面维度成员处理预算调整数据
     */
    public static ReportDataManagerV2 getAdjustReportDataManagerByPageDim(
            FundPlanSystem fundPlanSystem,
            PlanChangeReport planChangeReport,
            IFpmPageCacheService cacheService, List<Long> pageDimS) {
        // pageDimS is passed through as given; unlike the sum plan methods, an empty list is not
        // turned into null.
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                .getAdjustBillReportPlanExecExecutor(fundPlanSystem, planChangeReport, pageDimS);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        // The id comes from getReportId() on the change report, and adjustment managers always get
        // visitAllNode true.
        return new ReportDataManagerV2(planChangeReport.getReportId(), cacheService,
                reportModel.getReportCalcModelList().get(0), planChangeReport.getTemplate(), fundPlanSystem, true, true);
    }

    /**
     * 预算调整 根据计划调整报表获取报表数据管理器
     */
    public static ReportDataManagerV2 getAdjustReportDataManager(
            FundPlanSystem fundPlanSystem,
            PlanChangeReport planChangeReport,
            IFpmPageCacheService cacheService) {
        // try-with-resources closes the trace span both on return and when the executor throws.
        try(IFpmTraceSpan whole = IFpmTracer.getInstance().createSpan("getAdjustReportDataManager_method")){
            // The two tags record which stage the method had reached when the span ended.
            whole.addTag("Bill Report Plan ExecExecutor.");
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(fundPlanSystem, planChangeReport);
            ReportModel reportModel = new ReportModel();
            reportExecutor.executeAction(reportModel);
            whole.addTag("new ReportDataManagerV2.");
            return new ReportDataManagerV2(planChangeReport.getReportId(), cacheService,
                        reportModel.getReportCalcModelList().get(0), planChangeReport.getTemplate(), fundPlanSystem, true, true);

        }

    }


    /**
     * 合计计划表获取报表处理源
     */
    public static ReportDataManagerV2 getSumReportDataManager(
            FundPlanSystem system,
            SumPlanReport report,
            List<Long> pageDimMemberIds,
            IFpmPageCacheService cacheService) {
        IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory
                .getSumPlanReportExecExecutor(system, report, EmptyUtil.isEmpty(pageDimMemberIds) ? null : pageDimMemberIds);
        ReportModel reportModel = new ReportModel();
        reportExecutor.executeAction(reportModel);
        boolean visitAllNode = report.getProcessStatus() == ReportProcessStatus.SAVE;
        // As in the other sum plan builder, the manager is created with visitAllNode false.
        ReportDataManagerV2 manager=
                new ReportDataManagerV2(report.getId(), cacheService,
                reportModel.getReportCalcModelList().get(0), report.getTemplate(), system, false, true);
        return manager;
    }

    public static ReportDataManagerV2 getReportDataManagerV2(IPageCache pageCache) {
        // A missing or empty cache entry yields null, so callers must handle a null manager.
        String managerJson = pageCache.get("reportdatamanager_cache");
        if (EmptyUtil.isEmpty(managerJson)) {
            return null;
        }
        ReportDataManagerV2 managerV2 = FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
        IReportPlanRepositoryV2 repository = managerV2.getRepository();
        // the repository may come back as a generic form after deserialization; rebuild the concrete type
        if(!(repository instanceof ReportPlanRepositoryV2)){
            // The repository's string form is fed back through the deserializer as
            // ReportPlanRepositoryV2. It is then set on the manager so that later calls use the
            // rebuilt instance.
            repository=(IReportPlanRepositoryV2) FpmSerializeUtil.deserialize(repository.toString(),ReportPlanRepositoryV2.class);
            managerV2.setRepository(repository);
        }
        return managerV2;
    }
}
