/*
 * Reverses the audit of summary plan records, runs internal offsets for a summary, keeps
 * summary-config snapshots on reports up to date, and rebuilds a summary report's amounts from its
 * summed child reports. unAudit loads the record, its reports and the system's summary config,
 * then changes their statuses. At the top level it rolls back all lower-level reports inside a
 * transaction. When an upper summary report exists, it subtracts this level's data from that
 * report under a distributed lock keyed by account and upper report id. innerCancelAmt has
 * DataSourceHandler prepare offset parameters, runs them through InternalOffsetContext, and
 * replaces earlier offset records in a new transaction.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.service.interior.offset.context.InternalOffsetContext;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetMessage;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.DataSourceHandler;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.MD5Utils;

import org.apache.commons.collections4.CollectionUtils;

public class SumPlanBizServiceImpl implements ISumPlanBizService {
    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
    /**
     * The repository and the domain service are resolved through FpmServiceFactory once per
     * instance, when the fields are initialised.
     */
    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private IReportRepository reportRepository;
    private IDimensionRepository dimensionRepository;
    private ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);
    private SumPlanDataService sumPlanDataService;
    private ISummaryConfigService iSummaryConfigService;

    /**
     * Reverses the audit of summary record id inside a trace span named after this class. It
     * returns success with no change when the record cannot be loaded or has no summary reports.
     * The organisation is taken from the first summary report's first company member. The config
     * entry used is the first summary-audit node whose org member id equals that organisation's
     * id.
     */
    @Override
    public FpmOperateResult<Void> unAudit(Long id, FundPlanSystem system) {
        return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(),
                span -> {
                    logger.info(String.format("汇总编报反审核，%s", id));
                    // 1.确定汇总编报 对应的汇总编报记录
                    span.addTag("sumPlan unAudit step1: loadSumPlanRecord");
                    SumPlanRecord sumPlanRecord = this.repository.loadSumPlanRecord(id);
                    // A missing record counts as nothing to reverse, not as an error.
                    if (EmptyUtil.isEmpty(sumPlanRecord)) {
                        return FpmOperateResult.success();
                    }
                    // currReportList is read from the record right after this call, so the call
                    // has to come first.
                    getSumPlanReports(null, sumPlanRecord, null);
                    List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
                    if (CollectionUtils.isEmpty(currReportList)) {
                        return FpmOperateResult.success();
                    }
                    // 2.获取汇总编报当前维度 对应的 汇总规则
                    span.addTag("sumPlan unAudit step2: loadSumConfigBySystem");
                    SumPlanParamConfig sumPlanParamConfig = this.repository.loadSumConfigBySystem(sumPlanRecord
                            .getSystemId(), sumPlanRecord.getReportType());
                    // Only the first report is used. For example, a record whose list holds
                    // reports A and B is reversed through A and A's first company member alone.
                    SumPlanReport sumReport = currReportList.get(0);
                    OrgMember reportOrg = (OrgMember) sumReport.getCompanyMemberList().get(0);
                    Long reportPeriodId = sumPlanRecord.getReportPeriodId();
                    Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
                            .filter(SumPlanParamConfigInfo::isSumAuditNode).filter(info ->
                                    Objects.equals(info.getOrgMemberId(), reportOrg.getId())).findFirst();
                    if (!first.isPresent()) {}

                    SumPlanParamConfigInfo configInfo = first.get();
                    // 3.获取汇总编报单据的上级汇总表
                    span.addTag("sumPlan audit step3: getUpperSumReport");
                    // An empty list here means no upper summary report was found for this org,
                    // period and config, so this org is handled as the top level.
                    List<Long> reportList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);
                    // 4.更新本级汇总记录及汇总表状态
                    sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
                    sumPlanRecord.setStatus(BillStatus.STAGE);
                    sumReport.setReportStatus(ReportStatus.DISABLE);
                    sumReport.setProcessStatus(ReportProcessStatus.SAVE);
                    sumReport.setRecordBillStatus(BillStatus.STAGE);
                    // 4.1没有上级汇总表，说明正在处理的汇总主体为最顶级主体，在事务中回退所有下级编报状态
                    if (EmptyUtil.isEmpty(reportList)) {
                        span.addTag("sumPlan audit step4.1: reverseAllChildReportStatus");
                        // The whole rollback of lower-level statuses runs through
                        // CommonUtils.processInTransaction, and its result becomes the result of
                        // unAudit.
                        return CommonUtils.processInTransaction(() -> reverseAllChildReportStatus(sumPlanRecord, configInfo, system));
                    }
                    // 4.2存在上级汇总表，在分布式锁内从上级汇总表中扣减本级数据
                    Long upperSumPlanReportId = reportList.get(0);
                    // The lock name is the account id, a fixed key and the upper report id joined
                    // by dots. For example, account 7 and upper report 100 give
                    // "7.sumReportAuditOrUnAudit.100", so any code locking the same name for the
                    // same upper report has to wait.
                    String dLockName = String.format("%s.%s.%s", new Object[]{CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumPlanReportId});
                    // The callback subtracts the child data from the upper report through
                    // cancelSumPlanReportUpper, with the system captured from this call.
                    BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack = (subReports, upperSumReport) ->
                            this.service.cancelSumPlanReportUpper(subReports, upperSumReport, system);
                    span.addTag("sumPlan audit step4.2: sumOrSubDownReportDataToUpper");
                    // The supplier is invoked only inside the lock, so the upper report is loaded
                    // after any other holder of the same lock has finished.
                    Supplier<SumPlanReport> supplier = () -> (SumPlanReport) this.reportRepository.loadReport(upperSumPlanReportId.longValue());
                    return CommonUtils.processInDLock(dLockName, () ->
                            sumOrSubDownReportDataToUpper(sumPlanRecord, supplier.get(), configInfo, callBack));
                });
    }


    /**
     * 反审核时回退所有下级编报及汇总记录的状态
     */
    private FpmOperateResult<Void> reverseAllChildReportStatus(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo
            sumPlanParamConfigInfo, FundPlanSystem system) {
        // The span is opened in try-with-resources, so it is closed on both a normal return and an
        // exception.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseAllChildReportStatus")) {
            // 获取当前汇总主体所有已审核的下级汇总编报记录
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord,
                    sumPlanParamConfigInfo);
            // The copy includes the current record, so its org is mapped to last-stage orgs as
            // well. downLevelSumPlanRecords stays without it for the status updates below.
            List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
            downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);
            // 获取所有下级(含本级)汇总主体 对应的 所有末级编报主体
            span.addTag("getSumReportMapLastStageReportOrgIds");
            logger.info("获取所有下级(含本级)对应的所有末级编报主体");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = getSumReportMapLastStageReportOrgIds(
                    sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);
            logger.info("所有下级(含本级)对应的所有末级编报主体：" + "{}", sumOrgIdMapLastStageReportOrgIds);
            // Last-stage org ids are flattened across all summary orgs and de-duplicated. For
            // example, {10:[1,2], 20:[2,3]} gives [1,2,3].
            List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream()
                    .flatMap(Collection::stream).distinct().collect(Collectors.toList());
            //更新末级计划编制数据状态 和 计划编制表状态
            span.addTag("updateLastStageReportStatus");
            logger.info("准备更新末级计划编制数据状态和计划编制表状态为上报中");
            updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(), false, system);
            logger.info("开始更新末级(不含本级)汇总记录状态和汇总表及汇总编制数据状态为上报中");
            // Only lower-level records are set to REPORTING. The current record keeps the DISABLE
            // status it was given in unAudit.
            downLevelSumPlanRecords.stream().forEach((t) -> t.setReportStatus(ReportStatus.REPORTING));
            // 更新末级汇总记录状态 和 汇总表及汇总编制数据 状态
            span.addTag("updateSumRecordsStatus");
            logger.info("开始更新末级汇总记录状态和汇总表及汇总编制数据状态为上报中,本级汇总记录为未生效");
            updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
            return FpmOperateResult.success();
        }
    }

    /**
     * Runs the internal offset for summary sumId and returns the summary record together with
     * success or per-rule messages.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId) {
        logger.info("开始执行内部抵消-sumId[{}]", sumId);
        DataSourceHandler handler = new DataSourceHandler(sumId, this.repository,
                this.dimensionRepository, this.reportRepository);
        //获取内部抵消参数
        InternalOffsetMessage message = handler.prepare();
        // A non-empty message from prepare means preparation stopped, and its result is returned
        // unchanged before any offset runs.
        if (EmptyUtil.isNoEmpty(message)) {
            return message.getOpResult();
        }
        List<InternalOffsetParam> internalOffsetParams = handler.getInternalOffsetParam();
        Map<Long, List<String>> errMsgMap = new HashMap<>(16);
        for (InternalOffsetParam internalOffsetParam : internalOffsetParams) {
            Long ruleId = internalOffsetParam.getInnerCancelRule().getId();
            // Failure messages are grouped by rule id. An existing list is reused when the same
            // rule appears in several parameters.
            List<String> errMsgs = errMsgMap.containsKey(ruleId) ? errMsgMap.get(ruleId) : new ArrayList<>(10);
            for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
                boolean success = groupData.isSuccess();
                if (!success) {
                    errMsgs.add(groupData.getErrMsg());
                }
            }
            // Only rules with at least one failed group get an entry, so the map stays empty when
            // every group succeeded.
            if (EmptyUtil.isNoEmpty(errMsgs)) {
                errMsgMap.put(ruleId, errMsgs);
            }
        }
        InternalOffsetContext context = new InternalOffsetContext();
        //执行内部抵消
        List<InnerCancelRecord> records = context.calling(internalOffsetParams);
        SumPlanRecord sumPlanRecord = handler.getSumPlanRecord();
        String saveErrMsg = null;
        // When no records are produced, nothing is deleted or saved, and the record's innerCancel
        // flag is left as it was.
        if (EmptyUtil.isNoEmpty(records)) {
            //插入前，先删除之前的抵消记录
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    this.repository.deleteInnerCancleRecordBySumPlanId(sumId);
                    sumPlanRecord.setInnerCancel(true);
                    repository.saveSumPlanRecord(sumPlanRecord);
                    this.repository.batchSaveInnerCancleRecord(records);
                    tx.commit();
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("抵消记录数据入库失败，失败信息：\n", e);
                    saveErrMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                }
            }
        }
        // The result starts as success. isSuccess overrides it at the end, and the record is
        // attached in every case.
        FpmOperateResult<SumPlanRecord> operateResult = FpmOperateResult.success();
        operateResult.setMessageList(new ArrayList<>(1));
        boolean isSuccess = true;
        // A save error takes priority. Group failures are then not reported, and only the stack
        // trace message is returned.
        if (EmptyUtil.isNoEmpty(saveErrMsg)) {
            isSuccess = false;
            operateResult.getMessageList().add(saveErrMsg);
        } else if (errMsgMap != null && !errMsgMap.isEmpty()) {
            Map<Long, InnerCancelRule> offsetRuleRelationMap = handler.getOffsetRuleRelationMap();
            isSuccess = false;
            for (Map.Entry<Long, List<String>> entry : errMsgMap.entrySet()) {
                String otherErrMsg = "";
                if (EmptyUtil.isNoEmpty(entry.getValue())) {
                    otherErrMsg = String.format(ResManager.loadKDString("其中：%1$s", "SumPlanBizServiceImpl_1",
                            "tmc-fpm-business", new Object[0]), entry.getValue().stream().collect(Collectors.joining("\r\n")));
                }
                InnerCancelRule innerCancelRule = offsetRuleRelationMap.get(entry.getKey());
                String errMsg = null;
                // Each failing rule gets one message. If any records were saved, the message
                // reports partial success. For example, 3 records and rule R with two failed
                // groups give a message with count 3 and both errors joined by CRLF. Otherwise it
                // reports failure with the errors.
                if (records.size() > 0) {
                    errMsg = String.format(ResManager.loadKDString("“%1$s”单据“%2$s”抵消规则本次执行成功，已按规则生成抵消记录%3$s笔%4$s。",
                            "SumPlanBizServiceImpl_2", "tmc-fpm-business", new Object[0]), sumPlanRecord.getNumber(),
                            innerCancelRule.getNumber(), records.size(), otherErrMsg);
                } else {
                    errMsg = String.format(ResManager.loadKDString("当前汇总单据执行内部抵消失败，%1$s",
                            "SumPlanBizServiceImpl_3", "tmc-fpm-business", new Object[0]), otherErrMsg);
                }
                operateResult.getMessageList().add(errMsg);
            }
        } else {
            operateResult.setSuccessMessage(ResManager.loadKDString("内部抵消已成功。",
                    "SumPlanBizServiceImpl_4", "tmc-fpm-business", new Object[0]));
        }
        operateResult.setSuccess(isSuccess);
        operateResult.setData(sumPlanRecord);
        return operateResult;
    }

    /**
     * @param id            汇总编报记录id
     * @param sumPlanHeader sum_plan_header
     * @return 内部抵消记录，数据状态不是内部抵消后时返回空列表
     */
    private List<InnerCancelRecord> getInnerCancelRecords(Long id, SumPlanHeader sumPlanHeader) {
        // Any other data status returns an empty list without a repository call.
        if (sumPlanHeader.getDataStatus() != SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER)
            return Collections.emptyList();
        return repository.loadInCRecordBySumId(id);
    }

    /**
     * Makes the reports in syncReportIdSet point at a snapshot that matches the current config. A
     * new snapshot is generated when the report has no snapshot id or the stored snapshot cannot
     * be found. Otherwise the MD5 of the config info list decides whether to generate a new one or
     * reuse the old id.
     */
    private void syncSummaryConfigSnapshot(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig,
                                           Set<Long> syncReportIdSet) {
        Long summaryConfigSnapshotId = sumPlanReport.getSumParamConfigSnapshotId();
        if (EmptyUtil.isEmpty(summaryConfigSnapshotId)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }
        SumPlanParamConfigSnapshot oldSnapshot = iSummaryConfigService.getSummaryParamConfigSnapshot(summaryConfigSnapshotId);
        if (Objects.isNull(oldSnapshot)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }
        // The filter starts with no includes and then adds only CALCULATE_MD5_PROPS. Only those
        // properties go into the JSON, so changes to other properties do not count as a config
        // change.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(new String[0]);
        filter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);
        SerializeFilter[] filters = new SerializeFilter[]{filter};
        // WriteMapNullValue keeps null properties in the JSON, so a property that turns null also
        // changes the MD5.
        String newestConfigInfoJson = JSON.toJSONString(sumPlanParamConfig.getConfigInfoList(), filters
                , new SerializerFeature[]{SerializerFeature.WriteMapNullValue});
        String newestConfigInfoMD5 = MD5Utils.getMD5Code(newestConfigInfoJson);
        //配置信息的MD5与旧快照不一致时重新生成快照
        boolean isChanged = !Objects.equals(newestConfigInfoMD5, oldSnapshot.getConfigInfoListMD5());
        if (isChanged) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
        }
        // The reports are synced in both cases: to the new id when the config changed, otherwise
        // to the existing id.
        iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
    }

    /**
     * 清零汇总表金额后，按已汇总的下级编报重新汇总单张汇总表的金额
     */
    private void recalculateSingleSumReportAmt(Long sumReportId, FundPlanSystem fundPlanSystem) {
        // A missing child-record list is replaced by an empty list, so the stream below always has
        // something to read.
        SumPlanReport sumPlanReport = (SumPlanReport) reportRepository.loadReport(sumReportId.longValue());
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = kd.bos.orm.util.CollectionUtils.isEmpty(sumPlanReport.getSunReportSumRecordList())
                ? Collections.EMPTY_LIST : sumPlanReport.getSunReportSumRecordList();
        // Only child reports whose sum status is SUM are collected, so those not yet summed stay
        // out of the rebuilt amounts.
        List<Long> subPlanReportIds = sunReportSumRecordList.stream()
                .filter((item) -> item.getSumStatus() == SunReportSumStatus.SUM)
                .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toList());
        // When no child is summed, the method returns before zeroing, so the report's amounts are
        // left untouched.
        if (CollectionUtils.isEmpty(subPlanReportIds)) {
            return;
        }
        // All seven amounts are reset to zero before re-summing. Each child is then added again,
        // and without the reset the old totals would be counted twice.
        sumPlanReport.getReportDataList().forEach((reportData) -> {
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setPreCalcActAmt(BigDecimal.ZERO);
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        });
        // The ids are split into groups of five and processed one at a time in order. For example,
        // 12 ids give groups of 5, 5 and 2. The result of each child's rebuild is not checked
        // here.
        List<List<Long>> subPlanReportIdGroup = Lists.partition(subPlanReportIds, 5);
        for (List<Long> group : subPlanReportIdGroup) {
            for (Long subPlanReportId : group) {
                this.doPlanReportAgainUpperSum(subPlanReportId, sumPlanReport, fundPlanSystem);
            }
        }
    }

    /**
     * Adds one child report to sumPlanReport by loading it with all dimensions and calling
     * rebuildSumReportData with SUM status and business type REBUILD_SUM_REPORT_DATA. On failure
     * it logs the report ids, returns the error messages and saves nothing.
     */
    private FpmOperateResult<Void> doPlanReportAgainUpperSum(Long subPlanReportId, SumPlanReport sumPlanReport,
                                                             FundPlanSystem fundPlanSystem) {
        Set<Long> subPlanReportIdSet = Sets.newHashSet(new Long[]{subPlanReportId});
        List<Report> reportList = this.reportRepository.loadReportWithAllDimension(subPlanReportIdSet);
        SumOrCancelPlanReportUpperParam upperParam = new SumOrCancelPlanReportUpperParam();
        upperParam.setSystem(fundPlanSystem);
        upperParam.setSumPlanReport(sumPlanReport);
        upperParam.setReportPlanList(reportList);
        upperParam.setSumStatus(SunReportSumStatus.SUM);
        upperParam.setBusinessType("REBUILD_SUM_REPORT_DATA");
        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = this.service.rebuildSumReportData(upperParam);
        if (!sumPlanResult.isSuccess()) {
            logger.error("主表【{}】汇总编报，更新汇总表【{}】-失败",
                    new Object[]{reportList.stream().map(Report::getId).map(String::valueOf)
                            .collect(Collectors.joining(",")), sumPlanReport.getId()});
            return FpmOperateResult.error(sumPlanResult.getMessageList());
        } else {
            // The update info is saved only after a successful rebuild, and sumPlanDataService
            // stores it in one batch.
            this.sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
            return FpmOperateResult.success();
        }
    }
}
