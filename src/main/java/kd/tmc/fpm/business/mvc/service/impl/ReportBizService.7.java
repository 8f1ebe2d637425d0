/*
 * Audits and un-audits fund-plan reports. It runs batch SQL on the report and report-data-main
 * tables, updates the income/expense collections linked to the reports, and, when the report's
 * organization rolls up into a summary organization, pushes amounts into that organization's
 * summary plan report or withdraws them. auditReport reads the dimension member map, fund plan
 * system and period from the thread's FpmContext, so callers must fill the context first.
 * unAuditReport runs mainReportUnAudit inside a required transaction and rolls back on a failed
 * result or an exception. mainReportUnAudit then calls reportUnAuditInOutHandel to decide which
 * collections go back to the applying state.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * description: 关于报表的业务处理，提供具体的报表对象处理逻辑
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);

    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);

    /**
     * Receives syncReport for the main report only when no summary organization applies, after
     * both audit and un-audit.
     */
    private ISyncShrekReportDataService shrekReportDataService;

    /**
     * Persists the SumPlanUpdateInfo returned by summary aggregation or by its cancellation.
     */
    private SumPlanDataService sumPlanDataService;

    /**
     * Audits a report and its sub reports. For a main table it writes effect flags, plan status
     * and collection states, and may aggregate into a summary plan. Otherwise it only copies plan
     * amounts into report plan amounts. The tracer wraps the lambda and returns its result.
     */
    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable){
        return CommonUtils.traceInTracer("auditReport", span-> {
            FpmContext fpmContext = FpmContext.get();
            Map<Long, DimMember> dimMemberMap = (Map<Long, DimMember>)fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = (FundPlanSystem)fpmContext.get("fundSystem");
            Long periodId = (Long)fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                // A null sumOrgId, or an id missing from dimMemberMap, leaves sumOrgMember null
                // and so selects the no-summary path; a found member must be an OrgMember or the
                // cast fails.
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                // With a summary organization the reports stay REPORTING, waiting for summary
                // approval; without one they become ENABLE at once. Example: sumOrgId null gives
                // ENABLE, so the effect flag is "1" and the real-amount and sync steps below run.
                ReportStatus tempFinalStatus = sumOrgMember != null ? ReportStatus.REPORTING : ReportStatus.ENABLE;
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // Parameter rows hold the main report first, then one row per sub report;
                // subReportIdList is iterated directly and must not be null.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // The main-data batch runs before the summary aggregation, so a failed aggregation
                // below returns an error after these rows were already written.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // Looks up the summary plan report for the summary organization and period;
                    // only the first one found is used.
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                        // Every report returned for the SUMPLAN type must be a SumPlanReport,
                        // otherwise the cast throws.
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport)item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // Only the main report is loaded with all dimensions and aggregated
                        // upward; sub reports are not part of reportList here.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = (FundPlanSystem) fpmContext.get("fundSystem");
                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        //汇总后修改报表状态
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList, sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        // A failed aggregation stops the audit before collection, status,
                        // real-amount and sync updates.
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                // Collections linked to the main or any sub report become applied and audited,
                // whatever the final status.
                List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                if (!EmptyUtil.isEmpty(inoutCollectList)){
                    inoutCollectList.forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                    //批量修改
                    inoutCollectRep.save(inoutCollectList);
                }
                span.addTag("save inoutCollect");
                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                // Plan status is written only after the summary aggregation and the collection
                // save have finished.
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
                //审核生效后更新实际经营金额值
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    List<Object[]> actUpdateParam = new LinkedList<>();
                    actUpdateParam.add(new Object[]{reportId});
                    String actAmountUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid=?";
                    DB.executeBatch(DBRouteConst.TMC,actAmountUpdateSql,actUpdateParam);
                    // The begin/end subject real-amount calculation is deferred until the outer
                    // transaction commits and then started in a new transaction. It is keyed by
                    // the main report id and covers the main and sub reports, using the fund plan
                    // system captured from the context at entry.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set reportIds = new HashSet(subReportIdList);
                                reportIds.add(reportId);
                                Map param = new HashMap(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }

                // Reports that feed a summary organization are not synced here.
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }

            } else {
                // A non-main table changes no status or flag; it only makes the report plan amount
                // equal to the plan amount for that id.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });
    }

    /**
     * @Description   反审核
     */
    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        // Un-audits a report. Only a main-table template does any work, through mainReportUnAudit;
        // any other template returns success without changes. The span is closed on every return
        // path.
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            // The fund plan system is loaded before the transaction opens and passed down to the
            // summary cancellation.
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");
            // TX.required joins a current transaction or starts one, so every batch update in
            // mainReportUnAudit commits or rolls back together.
            try (TXHandle h = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    if (template.isMainTable()) {
                        //反审核需要先对主表进行审核，更新相应子表状态
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            // Marking rollback undoes any SQL that ran before the failure, such as
                            // summary-plan updates already saved.
                            h.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including failed casts on company or period members, is
                    // logged and turned into an error result after the rollback mark.
                    h.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }
            return FpmOperateResult.success();
        }
    }

    /**
     * Disables a main report and its sub reports. It cancels their contribution to the parent
     * summary plan, writes effect flags and plan status, syncs when no summary organization
     * applies, and reverts the linked collections. Every report ends up DISABLE.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            // An empty default list lets the loops below run when the report has no sub reports.
            List<Report> subReports = new ArrayList<>(16);
            if (!EmptyUtil.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }
            auditSpan.addTag("mainReportAudit-bizHandle");
            // The first company member must be an OrgMember. The parent summary organization comes
            // from the summary configuration for the report's system and period type, and may be
            // null.
            OrgMember reportOrg = (OrgMember) report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);
            ReportStatus finalStatus = ReportStatus.DISABLE;

            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            // Effect flag "0" and DISABLE are set in the SQL parameters and also on the in-memory
            // reports, before those reports are handed to cancelSumPlanReportUpper below.
            mainDataExeParams.add(new Object[]{ "0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                //反审核不需要更新预算指标的值
                mainDataExeParams.add(new Object[]{ "0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                // Unlike auditReport, the cancellation gets the main report plus all sub reports.
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                // The period for the summary lookup is the report's first period member, which
                // must be a PeriodMember.
                reportQDTO.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport)item).collect(Collectors.toList());
                    //修改汇总组织下的汇总表及相应子表数据
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    if (!sumPlanResult.isSuccess()) {
                        // A failed cancellation returns before any report or data-main batch in
                        // this method runs.
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            auditSpan.addTag("mainReportAudit-db");
            // Flags are written before status, and both only after the summary plan has been
            // updated.
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }
            // Collections are loaded for the main and all sub report ids; the handler changes them
            // in memory, and the save below persists them.
            List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
            // The shown handler only sets apply status and always returns success.
            FpmOperateResult<Void> inOutHandel = reportUnAuditInOutHandel(inoutCollectList, reportIdS);
            if (!inOutHandel.isSuccess()) {
                return inOutHandel;
            }
            if (!EmptyUtil.isEmpty(inoutCollectList)) {
                inoutCollectRep.save(inoutCollectList);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Reverts collections to APPLYING unless they are also linked to another report that is still
     * ENABLE. Example: a collection linked to reports 1 and 5, with reportIdS {1, 2}. If report 5
     * loads as ENABLE, the collection keeps its status; if report 5 is DISABLE, it becomes
     * APPLYING.
     */
    private FpmOperateResult<Void> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS){
        //检索同时关联到其他报表的收支归集
        List<InoutCollect> otherInOutList = inoutCollectList.stream()
                .filter(item -> {
                    List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                    return inoutReportRelationList.stream()
                            .anyMatch(o -> !reportIdS.contains(o.getPlanReportId()));
                }).collect(Collectors.toList());
        // Stays null when no collection links outside reportIdS; every collection then reverts.
        List<Long> otherEnableReportIdS = null;
        if (!EmptyUtil.isEmpty(otherInOutList)) {
            // The id set takes every relation of those collections, not only the outside ones, and
            // only report status is requested from the repository.
            Set<Long> reportIdSet = otherInOutList.stream()
                    .map(InoutCollect::getInoutReportRelationList).flatMap(Collection::stream).map(InoutCollect.InoutReportRelation::getPlanReportId)
                    .collect(Collectors.toSet());
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedReportStatus(true);
            List<Report> reports = reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            otherEnableReportIdS = reports.stream().filter(item -> item.getReportStatus() == ReportStatus.ENABLE).map(Report::getId).collect(Collectors.toList());
        }
        List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
        inoutCollectList.stream().filter(item -> {
            //关联的其他报表均未启用时还原为申请中状态
            if (EmptyUtil.isEmpty(finalOtherEnableReportIdS)) {
                return true;
            } else {
                List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                return inoutReportRelationList.stream()
                        .noneMatch(o -> finalOtherEnableReportIdS.contains(o.getPlanReportId()));
            }

        }).forEach(item -> {
            item.setApplyStatus(ApplyStatus.APPLYING);
        });
        return FpmOperateResult.success();
    }

}
