/*
 * Pulls plan data from lower-level plan reports into an upper summary report and writes the
 * result. The summation method takes the audited lower summary records plus the current one and
 * resolves their last-stage reporting orgs. It then finds audited, reporting-status main plan
 * reports for those orgs in the record's period and passes each group to a caller-supplied
 * callback, which builds a SumPlanUpdateInfo. Every update info goes through batchSaveOrUpdate,
 * which updates amounts, saves summary records, source entries and new report data, and writes
 * statuses for the final end-flagged info. A separate lookup returns the ids of DISABLE-status
 * summary plan reports held by a parent sum-audit node.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.MapUtils;

public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);

    /**
     * Used to look up report ids by filter and to load reports with all their dimensions.
     */
    private IReportRepository reportRepository;

    /**
     * All database writes in this class go through this service.
     */
    private IDataSaveService dataSaveService;

    @Override
    public FpmOperateResult<Void> unSubmit(Long id) {
        return null;
    }

    /**
     * 汇总或者减去下级的数据到上级
     */
    private FpmOperateResult<Void> sumOrSubDownReportDataToUpper(SumPlanRecord sumPlanRecord,
                                                                 SumPlanReport upperSumPlanReport,
                                                                 SumPlanParamConfigInfo sumPlanParamConfigInfo,
                                                                 BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack) {

        // The span is closed in the finally block below. If closing it fails while an exception is
        // already propagating, the close failure is added as suppressed, so the original exception
        // is the one rethrown.
        IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper");
        Throwable e = null;
        try {
            String number = sumPlanRecord.getNumber();

            Long reportOrg = sumPlanRecord.getReportOrg();

            // 查询当前汇总记录下级所有已审核的汇总记录
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            logger.info("汇总末级数据到上级，开始查询当前汇总编制记录：{}汇总编报主体：{}下级所有已审核的汇总记录", number, reportOrg);
            List<SumPlanRecord> downLevelAuditedSumPlanRecords = this.getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
            // The current record is added to the list so that the last-stage orgs directly under
            // it are also collected, not only those under lower summary records.
            downLevelAuditedSumPlanRecords.add(sumPlanRecord);

            span.addTag("getSumReportMapLastStageReportOrgIds");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = this.getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelAuditedSumPlanRecords, false);
            // Org id sets from all summary records are flattened and deduplicated, so an org that
            // appears under two records is queried only once.
            List<Long> subPlanOrgList = sumOrgIdMapLastStageReportOrgIds.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
            logger.info("开始查询当前汇总记录：{}当前汇总编报主体：{}所有非直接末级的末级非汇总编报主体可能存在的计划编制表id，查询条件：末级编报主体：{}，编报期间：{}，上报中的已审核的计划编制表",
                    new Object[]{number, reportOrg, subPlanOrgList, sumPlanRecord.getReportPeriodId()});

            // The filter selects only audited plan-type main tables in reporting status for the
            // record's period. Summary-type reports and non-main rows are therefore never fed to
            // the callback.
            Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
                t.setReportOrgIdList(subPlanOrgList);
                t.setReportPeriodId(sumPlanRecord.getReportPeriodId());
                t.setReportPlanType(ReportPlanType.REPORTPLAN);
                t.setProcessStatus(ReportProcessStatus.AUDIT);
                // 上报中的
                t.setReportStatus(ReportStatus.REPORTING);
                // 主表
                t.setMainTable(Boolean.TRUE);
            });
            if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportIdMap)) {
                logger.warn("当前汇总记录：{}当前汇总编报主体：{}不存在非直接末级的末级计划编制表", number, reportOrg);
            }
            span.addTag("one by one sum to upper");
            logger.info("当前汇总记录：{}当前汇总编报主体：{},开始汇总非直接末级的一套一套末级计划编制表", number, reportOrg);
            // Each map entry is one group of report ids, and each group is loaded, summed and
            // written before the next one is read. This keeps only one group of reports in memory
            // at a time.
            for (Map.Entry<Long, Set<Long>> reportIdEntry : existsReportIdMap.entrySet()) {
                Long downLevelSumOrgId = reportIdEntry.getKey();
                Set<Long> reportIdSet = reportIdEntry.getValue();
                if (EmptyUtil.isEmpty(reportIdSet)) {
                    logger.info("下级汇总编报主体：{}，不存在末级计划编制表", downLevelSumOrgId);
                }
                span.addTag("one by one sum to upper, loadReport");

                logger.info("开始查询非直接末级的末级计划编制表:{}", reportIdSet);
                List<Report> subPlanReportList = reportRepository.loadReportWithAllDimension(reportIdSet);
                if (EmptyUtil.isEmpty(subPlanReportList)) {
                    logger.info("非直接末级的末级计划编制表:{}不存在", reportIdSet);
                    continue;
                }
                span.addTag("one by one sum to upper, sumPlanReportUpper");
                logger.info("准备汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}", number, upperSumPlanReport.getNumber());

                // The callback decides whether data is added to or subtracted from the upper
                // report. This method only feeds it one group at a time and persists what it
                // returns.
                FpmOperateResult<SumPlanUpdateInfo> operateResult = callBack.apply(subPlanReportList, upperSumPlanReport);
                if (!operateResult.isSuccess()) {
                    logger.info("汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}异常，异常信息：{}",
                            new Object[]{number, upperSumPlanReport.getNumber(), operateResult.getMessageList()});
                    // Groups handled before the failure have already been passed to
                    // batchSaveOrUpdate. The end-flagged status update below is skipped on this
                    // path.
                    return FpmOperateResult.error(operateResult.getMessageList());
                }
                SumPlanUpdateInfo sumPlanUpdateInfo = operateResult.getData();
                logger.info("汇总当前套表：{}到汇总编制表：{}成功，准备更新数据：{}", reportIdSet, upperSumPlanReport.getNumber());
                this.batchSaveOrUpdate(sumPlanUpdateInfo);
            }
            span.addTag("one by one sum to upper, batchSaveOrUpdate");
            logger.info("准备更新汇总编制记录和汇总编制表。。。");
            // A fresh update info built only from the record, with the end flag set. Passing it to
            // batchSaveOrUpdate triggers the final status writes once every group has been summed.
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanRecord);
            sumPlanUpdateInfo.setEnd(true);
            this.batchSaveOrUpdate(sumPlanUpdateInfo);
            return FpmOperateResult.success();
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Order matters. Existing data rows are updated first, then summary records, source entries
     * and new data rows are saved under the summary report. Statuses are written last, and only
     * when the end flag is set.
     */
    private void batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        logger.info("开始批量保存更新。。。。");
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // Values are bound in placeholder order: plan, report plan, original plan (forgplanamt),
        // plan reference and pre-calculated actual amounts, then the data id as fentryid.
        // Reordering the adds would write amounts into the wrong columns.
        this.dataSaveService.updateTmcDb("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ? where fentryid=?;", updateReportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getPreCalcActAmt());
            d.add(t.getId());
        });

        // Without a summary report there is no parent id to save entries under, so only the amount
        // updates above take effect.
        if (Objects.nonNull(sumPlanReport)) {
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            // New summary records are inserted under the summary report id. Records that already
            // exist are only status-updated in the next step.
            this.dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());

            List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            // Binds three values in this order: the summary status number, the summary report id,
            // and the child report id.
            this.dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE, updateReportSumRecordList, (t, d) -> {
                d.add(t.getSumStatus().getNumber());
                d.add(sumPlanReport.getId());
                d.add(t.getSunReportId());
            });

            // The source-id entry set is copied into a list before it is saved under the summary
            // report id.
            this.dataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());

            this.saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }

        if (sumPlanUpdateInfo.isEnd()) {
            logger.info("最后更新汇总编制表状态。。。");
            // Writes the report status value, the process status value and the report id, in that
            // order.
            this.dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            logger.info("最后更新汇总记录状态。。。");
            SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            // Writes only the record's report status value and its id.
            this.dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getId());
            });
        }
    }

    /**
     * Each ReportData becomes two rows with the same id: a main entry, which also carries the
     * custom dimension sequence map of the report's system, and a detail entry. Main entries are
     * saved before detail entries, both under the summary report id.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        // The sequence map is loaded once per call and shared by every main entry built in the
        // loop.
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanReport.getSystemId());
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        this.dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        this.dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }

    /**
     * Returns the ids of DISABLE-status summary plan reports, for the given period and the
     * config's system, held by one parent of the current org that is a sum-audit node. An empty
     * list is returned when the org has no parents, no parent is an audit node, or no matching
     * report exists.
     */
    private List<Long> getUpperSumReport(OrgMember currentSumOrg, Long reportPeriodId, SumPlanParamConfig sumPlanParamConfig) {
        List<DimMember> allParentMember = currentSumOrg.getAllParentMember();
        if (EmptyUtil.isEmpty(allParentMember)) {
            return Collections.emptyList();
        }

        Set<Long> parentMemIdSet = allParentMember.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // 上级汇总审核节点，按层级从高到低排列
        List<Long> sumOrgList = configInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel).reversed())
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .filter(parentMemIdSet::contains)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumOrgList)) {
            return Collections.emptyList();
        }
        Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t -> {
            t.setReportPlanType(ReportPlanType.SUMPLAN);
            t.setReportStatus(ReportStatus.DISABLE);
            t.setReportPeriodId(reportPeriodId);
            t.setReportOrgIdList(sumOrgList);
            t.setBodySysId(sumPlanParamConfig.getSystemId());
        });
        if (MapUtils.isEmpty(existsReportId)) {
            return Collections.emptyList();
        }
        // The first org in level-descending order that owns report ids wins. Continuing the
        // example, if only A and B have matching reports, B's ids are returned and A's are
        // ignored.
        for (Long sumReportOrgId : sumOrgList) {
            Set<Long> reportIds = existsReportId.get(sumReportOrgId);
            if (EmptyUtil.isEmpty(reportIds)) {
                continue;
            }
            return new ArrayList<>(reportIds);
        }
        return Collections.emptyList();
    }
}
