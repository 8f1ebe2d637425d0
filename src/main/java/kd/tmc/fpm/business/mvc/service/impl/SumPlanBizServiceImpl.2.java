/*
 * Implements summary-plan operations over fund-plan reports. It loads the report or reports behind
 * a summary plan record. It widens lower-level organization data so that the same rows are also
 * counted under the upper organizations being summed. It also collects the report rows linked to a
 * record's approved-amount and inner-cancel entries. Report loading is handed to the report
 * service and the repositories, while row lookups by id go through the report data query service
 * and are converted back to ReportData. The org-expansion helper changes the list it is given in
 * place, and a full summation loads the record, its reports and the system's summary configuration
 * before passing the first report to the summation overload.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
    /**
     * Resolved from the service factory when the instance is built; it supplies summary records,
     * summary configuration and record counts.
     */
    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private IReportRepository reportRepository;
    private IReportBizService reportBizService;
    private IDimensionRepository dimensionRepository;
    /**
     * Fetches report rows by id when collecting the data related to approved-amount and
     * inner-cancel records.
     */
    private IReportDataQueryService dataQueryService;


    /**
     * 将下级组织的数据扩充到需要汇总的上级组织
     *
     * @param orgMemberScope
     * @param sumOrgId
     * @param system
     * @param subReportDataList
     * @param orgDim
     */
    private void handleSubLevelData(List<Long> orgMemberScope, Long sumOrgId, FundPlanSystem system, List<ReportData> subReportDataList, TemplateDim orgDim) {
        // With no lower-level rows there is nothing to expand, and the list is left as it is.
        if (EmptyUtil.isEmpty(subReportDataList)) {
            return;
        }
        // 填报组织范围的成员
        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        // Indexes every member of the system's main org dimension by id, keeping the first member
        // on duplicate ids, so that scope ids can be turned into members with their level and
        // children.
        Map<Long, DimMember> orgDimMemberMap = orgDimension.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // 报表数据上包含的组织id
        Set<Object> dataAllOrgSet = subReportDataList
                .stream()
                .map(rd -> rd.getDimValByDimType(DimensionType.ORG, null))
                .collect(Collectors.toSet());

        // 需要扩充的组织, 不需要写入数据的组织
        // 需要扩充的组织 key：子级，value： 哪些父级需要扩充
        Map<Long, Set<Long>> subOrgToParentSetMap = new HashMap<>(64);
        // Holds orgs whose rows are already claimed through an upper org found earlier; it is only
        // consulted when the org dimension sits in the page area.
        Set<Long> nonNeedOrgSet;
        // 填报范围按照层级排序，从上到下, 枚举数据
        List<DimMember> subLevelOrgMemberList = orgMemberScope
                .stream()
                .filter(orgId -> !Objects.equals(orgId, sumOrgId))
                .map(orgDimMemberMap::get).sorted(Comparator.comparing(DimMember::getLevel)).collect(Collectors.toList());

        nonNeedOrgSet = new HashSet<>(subLevelOrgMemberList.size());
        // Scope members, with the summing org left out, are visited from the top level down, so an
        // upper org claims its nearest descendants that have data before those descendants are
        // visited themselves.
        for (DimMember dimMember : subLevelOrgMemberList) {
            // 当前数据是不要写入的，根据层级顺序枚举
            if (nonNeedOrgSet.contains(dimMember.getId()) && orgDim.getLocation().inPage()) {
                continue;
            }
            // 获取所有需要填充的子级组织
            Set<Long> resultSet = new HashSet<>(32);
            // Collects the member itself if it has rows, otherwise its nearest descendants with
            // rows. For example, with scope B and child C and rows only on C, visiting B yields
            // {C} and visiting C yields {C}, which gives C -> {B, C}.
            buildNeedOrg(Collections.singletonList(dimMember), dataAllOrgSet, resultSet, nonNeedOrgSet);
            if (EmptyUtil.isEmpty(resultSet)) {
                continue;
            }
            // 至少含有一个纵向汇总组织
            for (Long subOrg : resultSet) {
                // Inverts the result into a map from each child org to every upper org its rows
                // must also appear under.
                if (subOrgToParentSetMap.containsKey(subOrg)) {
                    subOrgToParentSetMap.get(subOrg).add(dimMember.getId());
                } else {
                    Set<Long> parentIdSet = new HashSet<>(16);
                    parentIdSet.add(dimMember.getId());
                    subOrgToParentSetMap.put(subOrg, parentIdSet);
                }
            }

        }

        List<ReportData> summaryDataList = new ArrayList<>(subReportDataList.size());
        for (ReportData reportData : subReportDataList) {
            // Auxiliary-info rows are never carried over to upper orgs.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Long currentOrgId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
            // Rows of orgs that no scope member claimed keep only their own org.
            if (!subOrgToParentSetMap.containsKey(currentOrgId)) {
                continue;
            }

            Set<Long> needToSumParentSet = subOrgToParentSetMap.get(currentOrgId);

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // Only the first ORG dimension in the row's dimension list is rewritten; the break
            // below stops after it.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType() != DimensionType.ORG) {
                    continue;
                }
                for (Long parentId : needToSumParentSet) {
                    // In page layout the row itself is moved to the parent instead of being
                    // copied. With several parents each overwrite replaces the previous one, so
                    // the set's iteration order decides the final org.
                    if (orgDim.getLocation().inPage()) {
                        dimValList.set(i, parentId);
                        continue;
                    }
                    Object orgId = dimValList.get(i);
                    // Outside page layout a copy is made for each parent other than the row's own
                    // org. In the example above, C's row gains one copy under B and none under C.
                    if (!Objects.equals(orgId, parentId)) {
                        ReportData copy = new ReportData(reportData);
                        copy.getDimValList().set(i, parentId);
                        // Each copy gets a fresh global id so that it does not share the id of the
                        // row it came from.
                        copy.setId(DB.genGlobalLongId());
                        summaryDataList.add(copy);
                    }
                }
                break;
            }
        }

        // Copies are appended only after the loop, so the loop never visits rows it created
        // itself.
        subReportDataList.addAll(summaryDataList);
    }


    /**
     * Gathers the rows tied to the record's approved-amount and inner-cancel entries and reloads
     * them by id. It returns an empty list when both entries are absent or when no ids result.
     */
    private List<ReportData> getRelationReportData(SumPlanInfo sumPlanInfo) {
        Report sumPlanReport = sumPlanInfo.getReport();
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        List<InnerCancelRecord> innerCancelRecords = sumPlanInfo.getInnerCancelRecordList();
        if (EmptyUtil.isEmpty(approvedAmountRecord) && EmptyUtil.isEmpty(innerCancelRecords)) {
            return Collections.emptyList();
        }

        List<Long> reportDataIdList = new ArrayList<>(16);
        if (Objects.nonNull(approvedAmountRecord)) {

            // 历史核准汇总单关联的汇总数据
            Set<Long> sumReportDataIdSet = approvedAmountRecord
                    .getAmountAmtInfoList()
                    .stream()
                    .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .map(str -> str.split(","))
                    .flatMap(Arrays::stream)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            // Each amount info carries a comma-separated id string; for example, 11,12 gives ids
            // 11 and 12. Only the summary report's own rows with those ids are kept.
            List<ReportData> sumReportData = sumPlanReport.getReportDataList().stream().filter(i -> sumReportDataIdSet.contains(i.getId())).collect(Collectors.toList());
            FundPlanSystem system = sumPlanInfo.getSystem();
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

            // 历史汇总数据对应在主线上的数据
            List<ReportData> relData = new ArrayList<>(sumReportData);
            // 创建索引
            DimensionIndexTree indexTree = sumPlanReport.rebuildTree(system, Boolean.FALSE);
            // 历史汇总数据期间非主线期间的，扩充数据。
            Map<Long, PeriodMember> periodMemberIdReportPeriodMap = ReportUtils.getPeriodMemberIdReportPeriodMap(sumPlanReport);

            // A historic row whose period maps to a different report period is also linked to the
            // row with the same dimensions under that report period, which is found through the
            // index tree rebuilt just above.
            for (ReportData reportData : sumReportData) {
                if (reportData.isAuxiliaryInfo()) {
                    continue;
                }
                Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
                PeriodMember periodMember = periodMemberIdReportPeriodMap.get(periodMemberId);
                // Rows whose period is missing from the report's period map, or that already use
                // the report period, add nothing.
                if (Objects.isNull(periodMember)) {
                    continue;
                }
                Long parentPeriodId = periodMember.getId();
                if (Objects.equals(parentPeriodId, periodMemberId)) {
                    continue;
                }
                // Takes the row's dimension values and swaps only the period value before the tree
                // lookup.
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodId);
                TreeNode node = indexTree.find(dimensionInfoBean);
                if (node == null || CollectionUtils.isEmpty(node.getDataList())) {
                    continue;
                }
                List<ReportData> rdList = node.getDataList().stream().map(ReportData.class::cast).collect(Collectors.toList());
                relData.addAll(rdList);
            }

            // Drops the index tree built above once the lookups are done.
            sumPlanReport.clearIndexTree();
            // 关联的汇总叶子节点
            Set<Long> subMainReportDataIds = relData.stream()
                    .map(ReportData::getSourceIdList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // The source ids of the linked summary rows are the leaf rows behind the approved
            // amounts.
            reportDataIdList.addAll(subMainReportDataIds);

            // 汇总源，不同于历史汇总数据关联的leaf
            List<Long> nonApprovedAmtLeafRDIds = sumPlanReport
                    .getReportDataList()
                    .stream()
                    .filter(item -> {
                        // Any other summary row that shares at least one source with those leaves
                        // contributes its remaining sources. For example, leaves {1,2} and a row
                        // sourced from {2,3} add 3.
                        if (CollectionUtils.isNotEmpty(item.getSourceIdList())) {
                            return item.getSourceIdList().stream().anyMatch(subMainReportDataIds::contains);
                        }
                        return false;
                    }).map(item -> item.getSourceIdList().stream().filter(sourceId -> !subMainReportDataIds.contains(sourceId)).collect(Collectors.toList()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            reportDataIdList.addAll(nonApprovedAmtLeafRDIds);

        }
        // 内部抵消汇总源上关联的值
        if (EmptyUtil.isNoEmpty(innerCancelRecords)) {
            // 内部抵消汇总单关联
            List<Long> innerCancelRDIdList = innerCancelRecords
                    .stream()
                    .filter(item -> item.getCancelDetailList() != null)
                    .map(InnerCancelRecord::getCancelDetailList)
                    .flatMap(Collection::stream)
                    .map(InnerCancelDetail::getReportDataId)
                    .collect(Collectors.toList());
            // Every report-data id named by an inner-cancel detail is added; records without a
            // detail list are skipped.
            reportDataIdList.addAll(innerCancelRDIdList);
        }

        // With no collected ids the query is skipped entirely.
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return Collections.emptyList();
        }

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // Sets the query's dimension flag and restricts it to the collected ids; the results are
        // converted back to ReportData.
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        queryObject.setIdList(reportDataIdList);
        List<ReportDataQueryResult> relationDataResult = dataQueryService.queryReportData(queryObject);
        return ReportHelper.convert(relationDataResult);
    }

    /**
     * Loads the record, then its fund plan system by the record's system id. It then delegates to
     * the three-argument load with a header whose data status is 2 for inner-cancel records and 1
     * otherwise.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadWithReport(Long id) {
        SumPlanRecord sumPlanRecord = load(id);
        FundPlanSystem system = dimensionRepository.loadSystem(sumPlanRecord.getSystemId().longValue());
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        sumPlanHeader.setDataStatus(sumPlanRecord.isInnerCancel() ? 2 : 1);
        return load(id, system, sumPlanHeader);
    }

    /**
     * Depth-first search for the highest members that have data. A member present in the data is
     * added to the result, its whole subtree is marked as not needed, and its children are not
     * searched. A member without data passes the search on to its direct children, and a member
     * with neither data nor children adds nothing.
     */
    private void buildNeedOrg(List<DimMember> dimMemberS, Set<Object> dataAllOrgSet, Set<Long> resultOrgSet, Set<Long> nonNeedOrgSet) {
        for (DimMember dimMember : dimMemberS) {
            // 数据上包含此维度成员
            if (dataAllOrgSet.contains(dimMember.getId())) {
                resultOrgSet.add(dimMember.getId());
                // 所有的子维度成员，不需要枚举,但是不需要加入结果集中
                nonNeedOrgSet.addAll(dimMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
            } else if (CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                buildNeedOrg(dimMember.getChildren(), dataAllOrgSet, resultOrgSet, nonNeedOrgSet);
            }
        }
    }

    /**
     * Loads only the first original report of the record, without roll data and with
     * reference-period data only when requested, then replaces the record's report list with it. A
     * failed load returns an error carrying the report service's messages and leaves the record
     * unchanged. The record's inner-cancel flag is copied onto the report as its inner offset.
     */
    private FpmOperateResult<Void> loadSumPlanReport(SumPlanRecord sumPlanRecord, FundPlanSystem system, boolean includeRefPeriod) {
        List<Long> originalReportIdList = sumPlanRecord.getOriginalReportIdList();
        Long reportId = originalReportIdList.get(0);
        ReportQueryParamDTO reportQueryParamDTO = new ReportQueryParamDTO();
        reportQueryParamDTO.setSystem(system);
        reportQueryParamDTO.setReportId(reportId);
        reportQueryParamDTO.setQueryRollData(false);
        reportQueryParamDTO.setQueryRefData(includeRefPeriod);
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportByParam(reportQueryParamDTO);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
        report.setInnerOffset(sumPlanRecord.isInnerCancel());
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(report));
        return FpmOperateResult.success();
    }

    /**
     * With a report id, loads just that report. Otherwise it loads every original report of the
     * record without reference data, narrowed to the header's metric members when the header lists
     * any. Each report gets the record's inner-cancel flag as its inner offset, and the record's
     * report list is replaced by the reports loaded here.
     */
    @Override
    public void getSumPlanReports(Long reportId, SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader) {
        List<SumPlanReport> reportList = new ArrayList<>(1);
        if (reportId != null) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
            report.setInnerOffset(sumPlanRecord.isInnerCancel());
            reportList.add(report);
        } else {
            List<Long> reportIdList = sumPlanRecord.getOriginalReportIdList();
            // 获取指标范围参数
            MetricHeader metricHeader = null;
            if (sumPlanHeader != null && EmptyUtil.isNoEmpty(sumPlanHeader.getMetricMemberIds())) {
                metricHeader = new MetricHeader();
                metricHeader.setMetricMemberIds((sumPlanHeader.getMetricMemberIds()));
            }
            for (Long reportid : reportIdList) {
                FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportid, metricHeader);
                SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
                report.setInnerOffset(sumPlanRecord.isInnerCancel());
                reportList.add(report);
            }
        }
        sumPlanRecord.setSumPlanReportList(reportList);
    }


    /**
     * Runs inside a trace span that the try block closes, tagging each step. Report ids go through
     * a set so that duplicates load once. Only the first loaded report is summed, together with
     * the configuration for the record's system and report period type. Success is returned once
     * the block completes; exceptions propagate to the caller.
     */
    @Override
    public FpmOperateResult<Void> sumReportSumAllData(Long sumRecordId) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            logger.info("汇总所有下级数据{}", sumRecordId);
            span.addTag("sumReportSumAllData step1: loadSumPlanRecord");
            // 获取汇总单
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(sumRecordId);
            List<Long> sumPlanReportIdList = sumPlanRecord.getOriginalReportIdList();
            span.addTag("sumReportSumAllData step2: loadReport");
            List<Report> reportList = reportRepository.loadReport(new HashSet<>(sumPlanReportIdList));
            List<SumPlanReport> sumPlanReportList = reportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
            span.addTag("sumReportSumAllData step3: loadSumConfigBySystem");
            SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
            span.addTag("sumReportSumAllData step4: sumReportSumAllData");
            sumReportSumAllData(sumPlanReportList.get(0), sumPlanParamConfig);
            span.addTag("sumReportSumAllData step5: updateReport");
        }
        return FpmOperateResult.success();
    }

    /**
     * Delegates the count to the summary repository.
     */
    @Override
    public SumPlanRecordCount countSumPlan(Long sumRecordId) {
        return repository.countSumPlan(sumRecordId);
    }

    @Override
    public FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumRecordId) {
        return FpmOperateResult.success();
    }

}
