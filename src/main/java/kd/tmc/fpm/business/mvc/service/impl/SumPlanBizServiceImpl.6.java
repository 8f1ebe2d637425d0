/*
 * Writes approved figures from last-level plan data back into summary plan report data.
 * doReverseWriteDownReport collects the summary records' ids and report orgs. It loads the
 * approved last-level rows together with their related and main-report rows, then the summary rows
 * for their subjects, and then any other sources those summary rows list. It indexes the summary
 * rows by dimension info and adds each last-level row into every summary row that names it as a
 * source. One shared SumPlanUpdateInfo tracks which summary rows were zeroed and must be saved,
 * and several helpers grow the same last-level list in place.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.formula.SubjectFindReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

public class SumPlanBizServiceImpl implements ISumPlanBizService {

    /**
     * One static logger for all instances.
     */
    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
    /**
     * Obtained from FpmServiceFactory when the instance is created; supplies the approved-amount
     * details for the summary record ids.
     */
    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    /**
     * Used only to look up a sub-report's parent report when that report is not among the related
     * reports.
     */
    private IReportRepository reportRepository;

    /**
     * Every report-data query in this class goes through this service, whether by id list or by
     * report plus dimension values.
     */
    private IReportDataQueryService dataQueryService;


    /**
     * @param sumPlanRecordList 汇总编制记录
     * @description: 将末级核定数据反写到汇总编制数据
     */
    private void doReverseWriteDownReport(List<SumPlanRecord> sumPlanRecordList, FundPlanSystem system) {
        // The span covers the whole write-back, and each addTag marks which stage was reached, so
        // a trace shows where a run stopped.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("doReverseWriteDownReport")) {
            // The summary record ids are the key for loading approval details, not the report ids.
            List<Long> downLevelSumRecordIds = sumPlanRecordList.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
            span.addTag("queryApprovalReportDataList");
            // An empty result means nothing was approved, so nothing below runs and no summary row
            // is touched.
            List<ReportData> reportDataList = queryApprovalReportDataList(downLevelSumRecordIds, system);
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("末级参与核定的编制数据为空");
                return;
            }
            // Original report ids of all records, flattened with duplicates kept; these bound the
            // search for summary rows.
            List<Long> sumReportIds = sumPlanRecordList.stream().map(SumPlanRecord::getOriginalReportIdList).flatMap(Collection::stream).collect(Collectors.toList());
            // Distinct report orgs; each last-level row is later matched once per org, with that
            // org swapped into its dimensions.
            List<Long> sumReportOrgList = sumPlanRecordList.stream().map(SumPlanRecord::getReportOrg).distinct().collect(Collectors.toList());
            span.addTag("queryAllSumReportDataByApprovalReportDataDimensionInfo");
            List<ReportData> sumReportDataList = queryAllSumReportDataByApprovalReportDataDimensionInfo(sumReportIds, reportDataList, system.getMainDimensionByDimType(DimensionType.SUBJECTS));
            if (EmptyUtil.isEmpty(sumReportDataList)) {
                logger.info("参与核定了的末级计划编制数据对应的科目的所有汇总编制数据为空");
                return;
            }
            span.addTag("queryRemainSourceReportData");
            // Must run before the loop below, because it appends the summary rows' other sources
            // to reportDataList. A summary row is zeroed on first touch, so any of its sources
            // missing from the list would drop out of its total.
            queryRemainSourceReportData(sumReportDataList, reportDataList);
            // A null consumer means the rows are only wrapped, with no per-row processing.
            List<WarpBean<Long, ReportData>> warpBeanList = getWarpBeanList(sumReportDataList, null);
            // Auxiliary-info rows are left out of the index, so they can never receive
            // written-back amounts.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, rd -> !rd.isAuxiliaryInfo());
            // Shared across the whole loop so each summary row is reset only once and then
            // accumulates from all its sources.
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo();
            span.addTag("reverseWriteSumReportData");
            for (ReportData lastStageReportData : reportDataList) {
                reverseWriteSumReportData(sumPlanUpdateInfo, sumReportOrgList, lastStageReportData, queryIndexInfo);
            }
            logger.info("准备批量更新");
            span.addTag("batchSaveOrUpdate");
            batchSaveOrUpdate(sumPlanUpdateInfo);
        }

    }


    /**
     * @description: 加载剩余需要的汇总编制报表数据
     * @param sumReportDataList: 汇总单编制的汇总数据
     * @param reportDataList: 本次参与审批的末级编制数据
     * @return: void
     */
    private void queryRemainSourceReportData(List<ReportData> sumReportDataList, List<ReportData> reportDataList) {
        // Nothing to complete when no summary rows were found.
        if (EmptyUtil.isEmpty(sumReportDataList)) {
            return;
        }
        // Ids already loaded, used to avoid querying them again.
        Set<Long> reportIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        logger.info("准备查询剩余的关联数据。。。。");
        // Collects source ids of every summary row that are not yet loaded, without duplicates.
        // Example: sources [10, 11, 12] with {10, 11} loaded gives a query for [12] only.
        List<Long> remainReportDataIds = sumReportDataList.stream().map(ReportData::getSourceIdList)
                .flatMap(Collection::stream).filter(id -> !reportIdSet.contains(id)).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(remainReportDataIds)) {
            logger.info("所有关联数据都已查出。。。。");
            return;
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setIdList(remainReportDataIds);
        logger.info("查询关联数据前数据集大小：{},待查询的关联数据id:{}",reportDataList.size(), remainReportDataIds);
        List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
        List<ReportData> dataList = ReportHelper.convert(reportDataQueryResults);
        // Appended to the caller's list in place, so the caller's write-back loop also processes
        // these rows.
        reportDataList.addAll(dataList);
        logger.info("查询关联数据后数据集大小：{}",reportDataList.size());
    }



    /**
     * @param sumReportData:
     * @description: 将汇总编制数据的金额重置为零
     */
    private void reset(ReportData sumReportData) {
        // Zeroes the three amounts that the write-back rebuilds by accumulation; the other fields
        // are kept.
        sumReportData.setPlanAmt(BigDecimal.ZERO);
        sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
        sumReportData.setPreCalcActAmt(BigDecimal.ZERO);
    }

    /**
     * @description: 获取WarpBeanList
     * @param sumReportDataList: 汇总单的汇总数据
     * @param consumer: 遍历过程的处理
     * @return: java.util.List<kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean<java.lang.Long,kd.tmc.fpm.business.domain.model.report.ReportData>>
     */
    private List<WarpBean<Long, ReportData>> getWarpBeanList(List<ReportData> sumReportDataList, Consumer<ReportData> consumer) {
        // Wraps each summary row with its id and dimension info, so the index resolves dimensions
        // to ids and the data map resolves ids to rows.
        List<WarpBean<Long, ReportData>> warpBeanList = new ArrayList<>(sumReportDataList.size());
        for (ReportData reportData : sumReportDataList) {
            // The consumer, when given, sees each row before it is wrapped.
            if (Objects.nonNull(consumer)) {
                consumer.accept(reportData);
            }
            warpBeanList.add(new WarpBean<>(reportData.getId(), DimensionInfoHelper.getDimensionInfoBean(reportData), reportData));
        }
        return warpBeanList;
    }

    /**
     * Adds one last-level row's original plan amount and pre-calculated actual amount into every
     * summary row, under each summary org, that lists this row as a source.
     */
    private void reverseWriteSumReportData(SumPlanUpdateInfo sumPlanUpdateInfo,
                                           List<Long> sumReportOrgList,
                                           ReportData lastStageReportData,
                                           QueryIndexInfo<Long, ReportData> queryIndexInfo) {
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        // 这里直接定位重置为原审金额
        lastStageReportData.setPlanAmt(lastStageReportData.getOriginalPlanAmt());
        for (Long sumOrgId : sumReportOrgList) {
            // Same dimension values as the last-level row, but with the org replaced by the
            // summary org, which is the key the index was built on.
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(lastStageReportData, sumOrgId);
            // 替换汇总组织维度后，按维度信息查找汇总编制数据
            List<Long> list = indexQueryMap.findList(dimensionInfoBean);
            // No summary row for this org and dimension combination.
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }
            // A dimension match alone is not enough. Ids missing from the data map are dropped,
            // and only rows whose source list holds this row's id are kept.
            List<ReportData> filterRdList = list.stream()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .filter(rd -> rd.getSourceIdList().contains(lastStageReportData.getId()))
                    .collect(Collectors.toList());
            for (ReportData sumReportData : filterRdList) {
                // Depends on addUpdateReportData below registering the row's id. Example: summary
                // S with sources A = 100 and B = 50. A is first, so S is reset and then becomes
                // 100. B finds S already registered, so S becomes 150.
                if (!sumPlanUpdateInfo.getUpdatedReportDataIds().contains(sumReportData.getId())) {
                    reset(sumReportData);

                }
                // 如果金额单位不一致，需要看下转换
                AmountUnitEnum sourceAmountUnit = AmountUnit.convert(lastStageReportData.getAmountUnit());
                AmountUnitEnum targetAmountUnit = AmountUnit.convert(sumReportData.getAmountUnit());
                // The amount is converted from the last-level row's unit into the summary row's
                // unit before it is added, so differing units are not summed raw.
                BigDecimal originalPlanAmt = AmountCurrencyRateHelper.convertAmt(lastStageReportData.getOriginalPlanAmt(), sourceAmountUnit, targetAmountUnit);
                sumReportData.addOriginalPlanAmt(originalPlanAmt);
                // 计划金额和原审一致的
                sumReportData.setPlanAmt(sumReportData.getOriginalPlanAmt());
                BigDecimal preCalcActAmt = AmountCurrencyRateHelper.convertAmt(lastStageReportData.getPreCalcActAmt(), sourceAmountUnit, targetAmountUnit);
                // Both sides pass through CommonUtils.getValueIfNull, so a missing amount on
                // either side does not stop the addition.
                BigDecimal addRes = CommonUtils.getValueIfNull(sumReportData.getPreCalcActAmt()).add(CommonUtils.getValueIfNull(preCalcActAmt));
                sumReportData.setPreCalcActAmt(addRes);
                // Registered for the batch save; the same row may be registered once per
                // contributing source.
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            }

        }
    }
    /**
     * @description: 查询末级参与核定的编制数据
     * @param downLevelSumRecordIds: 下解单据ids
     * @param system: 计划体系
     * @return: 如果没有核定金额返回为空的list
     */
    private List<ReportData> queryApprovalReportDataList(List<Long> downLevelSumRecordIds, FundPlanSystem system) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("queryApprovalReportDataList")) {
            span.addTag("loadApprovedAmtBySumIds");
            logger.info("开始查询所有汇总编制记录：{}的核定记录", downLevelSumRecordIds);
            // The second argument is passed as null.
            List<ApprovedAmountAmtDetailInfo> detailInfoList = repository.loadApprovedAmtBySumIds(downLevelSumRecordIds, null);
            if (EmptyUtil.isEmpty(detailInfoList)) {
                logger.info("所有汇总编制记录都没有做金额核定");
                return Collections.emptyList();
            }
            // Several approval details can point to the same row, and some carry no row id, so ids
            // are deduplicated and nulls removed.
            List<Long> reportDataIds = detailInfoList.stream().map(ApprovedAmountAmtDetailInfo::getReportDataId)
                    .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDataIds)) {
                logger.info("参与金额核定的末级编制记录id为空。。。");
                return Collections.emptyList();
            }
            span.addTag("queryReportData");
            logger.info("开始查询所有末级参与核定的计划编制数据:{}", reportDataIds);
            ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
            reportDataQueryObject.setIdList(reportDataIds);
            List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
            List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
            // Ids from approval details may point to rows that no longer exist.
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("所有末级参与核定的计划编制数据:{}不存在或被已删除。。", reportDataIds);
                return Collections.emptyList();
            }
            span.addTag("queryRelationReportData");
            logger.info("查询关联数据前，reportDataList大小:{}", reportDataList.size());
            // Grows reportDataList in place before it is returned.
            queryRelationReportData(reportDataList, system);
            logger.info("查询关联数据后，reportDataList大小:{}", reportDataList.size());
            return reportDataList;
        }
    }

    private void queryRelationReportData(List<ReportData> reportDataList, FundPlanSystem system) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // The manager is built from the current rows and reused for the main-report lookup below,
        // so it is not built twice.
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManagerInstance(reportDataList, system);
        List<ReportData> dataListBySourceCanDiff = relateReportDataManager.getRelateReportDataListBySourceCanDiff(reportDataList);
        // Related rows are appended to the same list, so every later step sees them as last-level
        // rows too.
        reportDataList.addAll(dataListBySourceCanDiff);
        // 查询末级主报表中的数据，不一定核定了编制明细
        fillMainReportRelateDataIfNeed(reportDataList, system, relateReportDataManager);
    }


    /**
     * @description: 每一张辅助报表的核定数据，都要在关联主报表上查询出来，看下有没有对应的科目。有就要回写的
     *      前提，这些编制数据都是末级的
     * @param reportDataList: 当前核定的编制数据
     * @param fundPlanSystem: 计划体系
     * @param relateReportDataManager: 管理器
     * @return: void
     */
    private void fillMainReportRelateDataIfNeed(List<ReportData> reportDataList,
                                                FundPlanSystem fundPlanSystem,
                                                IRelateReportDataManager relateReportDataManager) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Only sub-report rows count here; main-table rows and auxiliary-info rows are excluded,
        // grouped by their report id.
        Map<Long, List<ReportData>> subReportDataMap = reportDataList.stream()
                .filter(rd -> !rd.isMainTable())
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.groupingBy(ReportData::getReportId));
        if (EmptyUtil.isEmpty(subReportDataMap)) {
            return;
        }
        // A null manager is replaced by one built from the list, so callers may omit it.
        relateReportDataManager = Objects.nonNull(relateReportDataManager) ? relateReportDataManager
                : RelateReportDataManagerFactory.getRelateReportDataManagerInstance(reportDataList, fundPlanSystem);
        List<Report> relateReports = relateReportDataManager.getRelateReports();
        // On duplicate report ids the first report wins.
        Map<Long, Report> reportIdMap = relateReports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a,b)->a));
        // The key is the first company member's id, the current period id and the template copy
        // id. This requires a non-empty company list whose first entry is an OrgMember.
        Map<ReportKey, Report> reportKeyMap = relateReports.stream()
                .collect(Collectors.toMap(report -> {
                    Long reportOrgId = ((OrgMember) report.getCompanyMemberList().get(0)).getId();
                    Long reportPeriodId = report.getCurrentReportPeriod().getId();
                    Long templateId = report.getTemplate().getCopyId();
                    return new ReportKey(reportOrgId, reportPeriodId, templateId);
                }, Function.identity(), (a,b)->a));
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Set<Long> allReportDataIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> mainReportRelateDataList = new LinkedList<>();
        for (Map.Entry<Long, List<ReportData>> entry : subReportDataMap.entrySet()) {
            Long subReportId = entry.getKey();
            // Sub-reports that the manager did not return are skipped.
            if (!reportIdMap.containsKey(subReportId)) {
                continue;
            }
            Report subReport = reportIdMap.get(subReportId);
            Long reportOrgId = ((OrgMember) subReport.getCompanyMemberList().get(0)).getId();
            Long reportPeriodId = subReport.getCurrentReportPeriod().getId();
            // The key uses the sub-report's parent template id, so it matches a main report whose
            // template copy id equals it.
            ReportKey reportKey = new ReportKey(reportOrgId, reportPeriodId, subReport.getParentTemplateId());
            // Related reports are checked first, and the repository is queried only on a miss. A
            // null result is not stored by computeIfAbsent, so a missing parent is queried again
            // for the next sub-report with the same key.
            Report mainReport = reportKeyMap.computeIfAbsent(reportKey, val -> reportRepository
                    .queryParentReport(reportKey.getOrgId(), reportKey.getPeriodId(), reportKey.getTemplateId()));
            if (EmptyUtil.isEmpty(mainReport)) {
                continue;
            }
            List<ReportData> subReportDataList = entry.getValue();
            // Subject values are cast to Long, so any other value type fails here.
            Set<Long> subjectIdSet = subReportDataList.stream()
                    .map(rd -> rd.getDimValByDimensionId(subjectDim.getId()))
                    .map(o -> (Long) o)
                    .collect(Collectors.toSet());

            SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(mainReport, fundPlanSystem);
            // Narrows the sub-report subjects to those with an effect on the main report; without
            // any, nothing is queried.
            List<Long> effectSubjects = subjectManager.findEffectData(subjectIdSet);
            if (EmptyUtil.isEmpty(effectSubjects)) {
                continue;
            }
            // Fetches the main report's rows for the effective subjects only, limited to one
            // report and the subject dimension.
            ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
            reportDataQueryObject.setReportIdS(Collections.singletonList(mainReport.getId()));
            reportDataQueryObject.setDimIdList(Collections.singletonList(subjectDim));
            reportDataQueryObject.setDimValList(Collections.singletonList(new ArrayList<>(effectSubjects)));
            List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
            ReportHelper.convert(reportDataQueryResults).forEach(rd -> {
                // Set.add is false for ids already present, which stops duplicates against the
                // input list and across sub-reports.
                if (allReportDataIdSet.add(rd.getId())) {
                    mainReportRelateDataList.add(rd);
                }
            });
        }
        // Appended after the loop, so the list is not changed while its contents are still being
        // read.
        reportDataList.addAll(mainReportRelateDataList);
    }


}
