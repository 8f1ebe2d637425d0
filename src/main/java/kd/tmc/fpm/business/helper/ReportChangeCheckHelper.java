/*
 * Checks plan change records before submission in two ways. The first check works per change
 * record. It loads records in batches, picks the main-table change report, and keeps the rows that
 * pass the filter. It groups those rows by their visible main-dimension combination and adds the
 * unadjusted original rows of each combination. Any combination whose plan amount plus adjustment,
 * minus locked and actual amounts, is negative produces a message. The second check applies only
 * to within-amount transfers and fails when an adjustment info's inflow or outflow total is
 * nonzero. Repositories and the batch size are static and shared by every call.
 */
package kd.tmc.fpm.business.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.validate.report.ReportChangeSubmitValidator;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * <pre>
 *     计划调整单 - 调整后可用额度校验、额度内调剂流入流出合计校验
 *     调整后可用额度 = 预算额度 + 本次调整 - 锁定金额 - 实际金额，
 *     对于调整后可用额度小于0的维度组合，提示：计划调整单“（编码）”本次调整的维度组合“（XX/XX/XX）”的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。
 * </pre>
 */
public class ReportChangeCheckHelper {

    public static ReportService reportService = new ReportService();

    /**
     * Shared by every call of the batch entry point; each batch of records is loaded through it in
     * one call.
     */
    private static IPlanChangeRepository repository = new PlanChangeRepository();

    private static IReportRepository reportRepository = new ReportRepository();

    private static IDimensionRepository dimensionRepository = new DimensionRepository();

    /**
     * Ids are partitioned by this size, so 12 ids become batches of 5, 5 and 2, each costing one
     * record load and one main-report load.
     */
    private static final int CHECK_ADJUSTED_AVAILABLE_AMT_PER_BATCH_SIZE = 5;

    public static FpmOperateResult<Void> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                                                   PlanChangeReport planChangeReport, Report report,
                                                                   FundPlanSystem fundPlanSystem) {
        // The span variable exists only so try-with-resources closes it, including when an
        // exception leaves the block.
        try (IFpmTraceSpan ignore = IFpmTracer.getInstance().createSpan("checkAdjustedAvailableAmt_method")) {
            // Puts the metric set under the context key "dimMetric" before any row is filtered or
            // combined. Nothing here removes the entry, so it remains in the context after return.
            FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));
            List<ReportChangeData> waitCheckChangeDataList = filterWaitCheckAdjustedAvailableAmtData(
                    planChangeReport, fundPlanSystem);
            // After combining there is one row per visible main-dimension combination, so each
            // check below judges a whole combination rather than a single adjusted cell.
            List<ReportChangeData> waitCheckCombinedChangeDataList =
                    combineAdjustDataByTemplate(waitCheckChangeDataList, report, fundPlanSystem);
            List<String> errorMsgList = new ArrayList<>(10);
            // 调整后可用额度 = 预算额度 + 本次调整 - 锁定金额 - 实际金额
            // 若“调整后可用额度<0”，提示：计划调整单“（编码）”本次调整的维度组合“（***）”的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。
            for (ReportChangeData changeData : waitCheckCombinedChangeDataList) {
                // Example: plan 100, adjustment -30, locked 50, actual 40 gives -20, which is
                // below zero and reported. An exact result of 0 passes.
                if (changeData.getPlanAmt()
                        .add(changeData.getCurrentAdjustAmt())
                        .subtract(changeData.getLockAmt())
                        .subtract(changeData.getActAmt())
                        .compareTo(BigDecimal.ZERO) < 0) {
                    String errorMessage = getErrorMessage(planChangeRecord, fundPlanSystem, changeData);
                    errorMsgList.add(errorMessage);
                }
            }
            // Every failing combination is reported, one per line. The order follows the
            // groupingBy map, which is not sorted.
            if (!errorMsgList.isEmpty()) {
                return FpmOperateResult.error(String.join("\n", errorMsgList));
            }
            return FpmOperateResult.success();
        }
    }

    /**
     * Builds the combination label from the names of the row's main-dimension members, ordered by
     * ascending ReportChangeSubmitValidator score and joined with "/". Three dimensions give
     * "A/B/C". It expects each member id to exist in its dimension; otherwise get() throws
     * NoSuchElementException.
     */
    private static String getErrorMessage(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem,
                                          ReportData reportData) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<TemplateDim> templateDimList = dimList.stream()
                .filter(templateDim -> {
                    return templateDim.getDimType().isMainDimensionType();
                })
                .sorted(Comparator.comparing(ReportChangeSubmitValidator::getScore))
                .collect(Collectors.toList());
        StringBuilder sb = new StringBuilder();
        for (TemplateDim templateDim : templateDimList) {
            // The cast requires main-dimension values on the row to be stored as Long.
            Long memberId = (Long) reportData.getDimValByDimensionId(templateDim.getDimensionId());
            Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId());
            List<DimMember> allDimMemberList = dimension.getAllDimMemberList();
            DimMember member = allDimMemberList.stream()
                    .filter(dimMember -> Objects.equals(dimMember.getId(), memberId))
                    .findFirst()
                    .get();
            // The separator is written only between names, never before the first one.
            if (sb.length() == 0) {
                sb.append(member.getName());
            } else {
                sb.append("/").append(member.getName());
            }
        }
        // The localized template takes the record number as argument 1 and the built label as
        // argument 2.
        String errorMessage = String.format(ResManager.loadKDString(
                        "计划调整单“%1$s”本次调整的维度组合“%2$s”的调整后可用余额小于0，有可能会导致计划执行超额，请确认后再提交。", "ReportChangeCheckHelper_1",
                        "tmc-fpm-business", new Object[0]), planChangeRecord.getNumber(),
                sb);
        return errorMessage;
    }

    /**
     * Collecting into a Set collapses duplicate ids before the id-based check runs.
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(List<DynamicObject> dataList) {
        Set<Long> idSet = dataList.stream()
                .map(item -> item.getLong("id"))
                .map(id -> id)
                .collect(Collectors.toSet());
        return checkAdjustedAvailableAmt(idSet);
    }

    /**
     * Returns (true, "") when every record passes. Otherwise it returns false with one entry per
     * failing record, joined by ";".
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(Collection<Long> planChangeRecordIds) {
        // Lives across all batches, so each fund plan system is loaded at most once per call even
        // when many records share it.
        Map<Long, FundPlanSystem> systemMap = Maps.newHashMapWithExpectedSize(8);
        List<String> hitInfoList = new LinkedList<>();
        // Copied into a List because partitioning needs one. Batches keep the iteration order of
        // the given collection.
        List<Long> planChangeRecordIdList = new ArrayList<>(planChangeRecordIds);
        List<List<Long>> batchCheckList = Lists.partition(planChangeRecordIdList, CHECK_ADJUSTED_AVAILABLE_AMT_PER_BATCH_SIZE);
        // 分批加载计划调整单进行校验
        for (List<Long> batch : batchCheckList) {
            List<PlanChangeRecord> planChangeRecords = repository.load(batch, true);
            // The merge function keeps the first record if the repository returns an id twice,
            // instead of letting toMap throw.
            Map<Long, PlanChangeRecord> changeRecordMap = planChangeRecords.stream()
                    .collect(Collectors.toMap(PlanChangeRecord::getId, Function.identity(), (a, b) -> a));
            // 查询对应的主表
            Set<Long> mainReportIdSet = planChangeRecords.stream()
                    .map(PlanChangeRecord::getChangeReportList)
                    .flatMap(Collection::stream)
                    .filter(report -> report.getTemplate().isMainTable())
                    .map(PlanChangeReport::getReportId)
                    .collect(Collectors.toSet());
            // All main reports of the batch are loaded in one call and then looked up by id per
            // record.
            List<Report> mainReports = reportRepository.loadReport(mainReportIdSet);
            Map<Long, Report> reportMap = mainReports.stream()
                    .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> a));
            // Iterates the requested ids rather than the loaded records, so messages follow input
            // order. Ids that loaded no record are skipped without a message.
            for (Long billPkId : batch) {
                PlanChangeRecord planChangeRecord = changeRecordMap.get(billPkId);
                if (Objects.isNull(planChangeRecord)) {
                    continue;
                }
                Pair<Boolean, String> validatorResult = checkAdjustedAvailableAmt(planChangeRecord,
                        reportMap, systemMap);
                // getValue() is the right element of the pair, which holds the error text.
                if (!validatorResult.getLeft()) {
                    hitInfoList.add(validatorResult.getValue());
                }
            }
        }
        if (CollectionUtils.isNotEmpty(hitInfoList)) {
            return Pair.of(false, String.join(";", hitInfoList));
        }
        return Pair.of(true, "");
    }

    /**
     * 校验计划调整单底稿调整后可用额度
     * 只返回校验失败的消息
     *
     * @param planChangeRecord 计划调整单
     * @param reportMap        本次涉及到所有主表
     * @param systemMap        本次涉及到所有方案
     * @return 校验是否成功，以及错误消息
     */
    private static Pair<Boolean, String> checkAdjustedAvailableAmt(PlanChangeRecord planChangeRecord,
                                                                   Map<Long, Report> reportMap,
                                                                   Map<Long, FundPlanSystem> systemMap) {
        // Expects every record to contain a main-table change report whose report was loaded into
        // reportMap. A missing main table makes get() throw, and a missing report leads to a
        // NullPointerException at getSystemId().
        List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
        // 获取主表
        PlanChangeReport planChangeReport = changeReportList.stream()
                .filter(report -> report.getTemplate().isMainTable())
                .findFirst()
                .get();
        Report report = reportMap.get(planChangeReport.getReportId());
        // computeIfAbsent fills the shared cache, so later records of the same system reuse the
        // loaded instance.
        FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(),
                key -> dimensionRepository.loadSystem(report.getSystemId()));
        FpmOperateResult<Void> result = checkAdjustedAvailableAmt(planChangeRecord, planChangeReport,
                report, fundPlanSystem);
        // On failure the result's message list is flattened with ";" so it fits into the single
        // string of the pair.
        if (result.isSuccess()) {
            return Pair.of(true, "");
        } else {
            return Pair.of(false, result.getMessageList()
                    .stream()
                    .collect(Collectors.joining(";")));
        }
    }

    /**
     * 过滤本次需要校验调整后可用额度的数据，规则：
     * 1.科目为非余额类流向、叶子、非汇总、非公式且本次调整金额不为0的
     * 2.周期在当前编报期间（含其明细期间）范围内的
     *
     * @param planChangeReport 变更报表
     * @param fundPlanSystem   当前方案
     * @return 待校验的底稿调整数据
     */
    private static List<ReportChangeData> filterWaitCheckAdjustedAvailableAmtData(PlanChangeReport planChangeReport,
                                                                                  FundPlanSystem fundPlanSystem) {
        // The subject dimension's id locates each row's account member, and its member list
        // supplies the flow types.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // 获取余额类流向的科目
        Set<Long> balanceSubjects = subjectDim.getAllDimMemberList(AccountMember.class)
                .stream()
                .filter(item -> item.getFlowType() == FlowType.BALANCE)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // 获取模板内的叶子科目
        Set<Long> leafAcctMemberIds = planChangeReport.getTemplate().getAccountSettings()
                .stream()
                .filter(o -> EmptyUtil.isEmpty(o.getChildren()))
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // 获取公式和汇总科目
        Set<Long> formulaAndSummarySubjectIdSet = planChangeReport.getTemplate().getAccountSettings()
                .stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA ||
                        item.getInputType() == ReportInputType.SUMMARY)
                .map(TemplateAccountSetting::getAccountMemId)
                .collect(Collectors.toSet());
        // 获取启用周期的范围
        Set<Long> currReportPeriodIdSet = planChangeReport.getCurrentReportPeriodDetailIfHasDetail()
                .stream().map(DimMember::getId).collect(Collectors.toSet());
        // The current reporting period is added next to its detail periods, so rows on the period
        // itself or on any of its detail periods pass the period test.
        currReportPeriodIdSet.add(planChangeReport.getCurrentReportPeriod().getId());
        // This is the dimension id whose value on each row is tested against the period set.
        Long periodDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        List<ReportChangeData> waitCheckDataList = new LinkedList<>();
        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        for (ReportData reportData : reportDataList) {
            // The cast relies on every row of a change report being a ReportChangeData.
            ReportChangeData reportChangeData = (ReportChangeData) reportData;
            // 跳过辅助信息行
            if (reportChangeData.isAuxiliaryInfo()) {
                continue;
            }
            // 判断当前周期是否在启用周期范围
            Object periodId = reportChangeData.getDimValByDimensionId(periodDimId);
            // Set lookup uses equals, so the row's period value must be a Long to match the
            // collected ids.
            if (!currReportPeriodIdSet.contains(periodId)) {
                continue;
            }
            // The subject value is tested against three sets below; any match to an excluded set
            // drops the row.
            Object value = reportChangeData.getDimValByDimensionId(subjectDim.getId());
            // 跳过余额类流向数据
            if (balanceSubjects.contains(value)) {
                continue;
            }
            // 跳过非叶子科目
            if (!leafAcctMemberIds.contains(value)) {
                // A leaf is a template account setting with no children. Subjects absent from the
                // template's settings are dropped here too.
                continue;
            }
            // 跳过公式、汇总科目
            if (formulaAndSummarySubjectIdSet.contains(value)) {
                continue;
            }
            // 跳过本次无金额变化
            if (BigDecimal.ZERO.compareTo(reportChangeData.getCurrentAdjustAmt()) == 0) {
                // compareTo ignores scale, so 0.00 counts as no change just like 0.
                continue;
            }
            // Only rows that survive every test reach the combine step; the input rows themselves
            // are kept, not copies.
            waitCheckDataList.add(reportChangeData);
        }
        return waitCheckDataList;
    }

    /**
     * 按模板上可见的主维度组合汇总调整数据，并加上该组合下未被调整的原数据。
     *
     * @param reportChangeDataList 待校验的调整数据
     * @param report               当前表
     * @param fundPlanSystem       当前方案
     * @return 按维度组合汇总后的调整数据
     */
    private static List<ReportChangeData> combineAdjustDataByTemplate(List<ReportChangeData> reportChangeDataList,
                                                                      Report report,
                                                                      FundPlanSystem fundPlanSystem) {
        // Returning early skips building the original-row map and the index when nothing needs
        // checking.
        if (CollectionUtils.isEmpty(reportChangeDataList)) {
            return new ArrayList<>(0);
        }
        // Original row ids must be unique, because toMap without a merge function throws
        // IllegalStateException on a duplicate key.
        Map<Long, ReportData> orgReportDataMap = report.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, o -> o));
        // 调整数据的锁定金额、实际金额取自原数据
        reportChangeDataList.forEach(item -> {
            // Locked and actual amounts on a change row are replaced by those of its original row.
            // Rows with no original id, or whose original is not found, keep their own values.
            Long originalReportDataId = item.getOriginalReportDataId();
            if (EmptyUtil.isNoEmpty(originalReportDataId)) {
                ReportData reportData = orgReportDataMap.get(originalReportDataId);
                if (Objects.nonNull(reportData)) {
                    item.setLockAmt(reportData.getLockAmt());
                    item.setActAmt(reportData.getActAmt());
                }
            }
        });
        // 按主维度组合分组
        Map<DimensionInfoBean, List<ReportChangeData>> dimInfo2ChangeDataMap = reportChangeDataList.stream()
                .collect(Collectors.groupingBy(changeData -> DimensionInfoHelper.getDimensionInfoBeanByFilter(changeData,
                        td -> td.isVisible() && td.getDimType().isMainDimensionType())));
        // Index over the current report's rows, queried below by dimension combination to find the
        // original rows that share a group's key.
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);
        List<ReportChangeData> combineAdjustDataList = new LinkedList<>();
        // Each entry is one visible main-dimension combination together with the change rows that
        // fall into it.
        dimInfo2ChangeDataMap.forEach((dimensionInfoBean, changeDataList) -> {
            // 查询该维度组合下的原数据
            List<ReportData> sourceReportDataList = queryIndexInfo.findList(dimensionInfoBean);
            // 汇总数据
            ReportChangeData combineChangeData = new ReportChangeData(changeDataList.get(0));
            // The first row of the group seeds the total, and others are added to it. The filter
            // compares ids, so any row sharing the seed's id is left out as well. Example:
            // adjustments -30 and +10 in one group give a combined adjustment of -20.
            changeDataList.stream()
                    .filter(changeData -> !Objects.equals(combineChangeData.getId(), changeData.getId()))
                    .forEach(changeData -> {
                        // 加入同分组其它调整数据
                        combineChangeData.addPlanAmt(changeData.getPlanAmt());
                        // The current adjustment and the adjusted plan amount are summed through
                        // their setters; the other amounts use the add methods.
                        combineChangeData.setCurrentAdjustAmt(combineChangeData.getCurrentAdjustAmt()
                                .add(changeData.getCurrentAdjustAmt()));
                        combineChangeData.setAdjustedPlanAmt(combineChangeData.getAdjustedPlanAmt()
                                .add(changeData.getAdjustedPlanAmt()));
                        combineChangeData.addLockAmt(changeData.getLockAmt());
                        combineChangeData.addActAmt(changeData.getActAmt());
                        combineChangeData.addOriginalPlanAmt(changeData.getOriginalPlanAmt());
                    });
            // 获取已调整的原数据的id
            Set<Long> adjustedSourceReportDataIdSet = changeDataList.stream()
                    .map(ReportChangeData::getOriginalReportDataId)
                    .filter(EmptyUtil::isNoEmpty)
                    .collect(Collectors.toSet());
            // 加入未调整的原数据
            sourceReportDataList.stream()
                    .filter(reportData -> !adjustedSourceReportDataIdSet.contains(reportData.getId()))
                    .forEach(reportData -> {
                        // An untouched original row has no adjustment, so its plan amount is added
                        // to both the plan and the adjusted plan totals. Example: plan 40, locked
                        // 10 raises the combined plan and adjusted plan by 40 and locked by 10,
                        // with the adjustment unchanged.
                        combineChangeData.addPlanAmt(reportData.getPlanAmt());
                        combineChangeData.setAdjustedPlanAmt(combineChangeData.getAdjustedPlanAmt()
                                .add(reportData.getPlanAmt()));
                        combineChangeData.addLockAmt(reportData.getLockAmt());
                        combineChangeData.addActAmt(reportData.getActAmt());
                        combineChangeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                    });
            // Exactly one combined row is emitted per group, whatever the number of change and
            // original rows inside it.
            combineAdjustDataList.add(combineChangeData);
        });
        return combineAdjustDataList;
    }

    /**
     * 校验流入合计和流出合计
     *
     * @param planChangeRecord 调整单
     * @param fundPlanSystem   方案
     * @return 是否校验通过
     */
    public static FpmOperateResult<Void> checkFlowInOrOutSum(PlanChangeRecord planChangeRecord,
                                                             FundPlanSystem fundPlanSystem) {

        // No adjustment info means nothing can be unbalanced, so the check passes.
        List<AdjustAmtInfo> adjustAmtInfoList = planChangeRecord.getAdjustAmtInfoList();
        if (CollectionUtils.isEmpty(adjustAmtInfoList)) {
            return FpmOperateResult.success();
        }

        // 只校验额度内调剂
        if (planChangeRecord.getAdjustType() != AdjustType.AMOUNT_WITHIN) {
            return FpmOperateResult.success();
        }

        // 筛选带自定义页面维度成员的调整信息
        List<AdjustAmtInfo> adjustAmtInfos = adjustAmtInfoList.stream()
                .filter(adjustAmtInfo ->
                        EmptyUtil.isNoEmpty(adjustAmtInfo.getCombinationKey()
                                .getCustomPageDimensionMember1()))
                .collect(Collectors.toList());
        // 没有自定义页面维度成员
        if (CollectionUtils.isEmpty(adjustAmtInfos)) {
            // Without custom page members, the first info whose inflow or outflow total is nonzero
            // ends the check with its message; later infos are not examined.
            for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
                if (NumberUtils.equalsZero(adjustAmtInfo.getAdjustSumAmtIn()) &&
                        NumberUtils.equalsZero(adjustAmtInfo.getAdjustSumAmtOut())) {
                    continue;
                }
                return FpmOperateResult.error(getErrorMsg4CheckInAndOutAmt(planChangeRecord,
                        adjustAmtInfo, fundPlanSystem));
            }
            return FpmOperateResult.success();
        }
        // 有自定义页面维度成员时，未设置页面维度类型的不校验
        for (AdjustAmtInfo adjustAmtInfo : adjustAmtInfoList) {
            // The tested value belongs to the record, not to the info, so when it is blank every
            // info is skipped and the check succeeds.
            if (StringUtils.isBlank(planChangeRecord.getPageDimensionType1())) {
                continue;
            }
            // Both totals must be zero to pass; a nonzero inflow alone, such as 100 with outflow
            // 0, fails.
            if (NumberUtils.equalsZero(adjustAmtInfo.getAdjustSumAmtIn()) &&
                    NumberUtils.equalsZero(adjustAmtInfo.getAdjustSumAmtOut())) {
                continue;
            }
            // Only the first failing info is reported, so one call yields at most one message.
            return FpmOperateResult.error(getErrorMsg4CheckInAndOutAmt(planChangeRecord,
                    adjustAmtInfo, fundPlanSystem));
        }
        return FpmOperateResult.success();
    }

    /**
     * Picks between two templates: when the record has no number, the text leaves the number out
     * and shifts the other arguments down by one.
     */
    private static String getErrorMsg4CheckInAndOutAmt(PlanChangeRecord planChangeRecord,
                                                       AdjustAmtInfo adjustAmtInfo,
                                                       FundPlanSystem fundPlanSystem) {
        // Only the currency id of the combination key is used to build the label; other key parts
        // do not appear in the message.
        String dimensionName = getDimensionName4CheckInAndOutAmt(planChangeRecord,
                adjustAmtInfo.getCombinationKey().getCurrencyId(), fundPlanSystem);
        if (EmptyUtil.isEmpty(planChangeRecord.getNumber())) {
            return String.format(ResManager.loadKDString("额度内调剂的校验不通过，请确认“%1$s”下的额度调整信息，"
                            + "确保流入调整总额（%2$s）、流出调整总额（%3$s）应等于0。",
                    "ReportChangeSubmitValidator_4", "tmc-fpm-business", new Object[0]),
                    dimensionName,
                    getAmtValue(adjustAmtInfo.getAdjustSumAmtIn()),
                    getAmtValue(adjustAmtInfo.getAdjustSumAmtOut()));
        }
        return String.format(ResManager.loadKDString("额度内调剂的校验不通过，请确认计划调整单“%1$s”、"
                        + "“%2$s”下的额度调整信息，确保流入调整总额（%3$s）、流出调整总额（%4$s）"
                        + "必须为0。",
                "ReportChangeSubmitValidator_1", "tmc-fpm-business", new Object[0]),
                planChangeRecord.getNumber(),
                dimensionName,
                getAmtValue(adjustAmtInfo.getAdjustSumAmtIn()),
                getAmtValue(adjustAmtInfo.getAdjustSumAmtOut()));
    }

    /**
     * Joins the names of page dimension types 1 and 2 and the currency member name with "/". With
     * dimension names A and B and currency member C the result is "A/B/C"; with no page types it
     * is just "C".
     */
    private static String getDimensionName4CheckInAndOutAmt(PlanChangeRecord planChangeRecord,
                                                            Long currencyId,
                                                            FundPlanSystem fundPlanSystem) {
        StringBuilder sb = new StringBuilder();
        // The type code is mapped through DimensionType.getDimsionByNumber and must resolve to a
        // main dimension of the system for getName() to be reached.
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType1())) {
            sb.append(fundPlanSystem.getMainDimensionByDimType(DimensionType.getDimsionByNumber(
                    planChangeRecord.getPageDimensionType1())).getName());
        }
        if (StringUtils.isNotBlank(planChangeRecord.getPageDimensionType2())) {
            sb.append("/").append(fundPlanSystem.getMainDimensionByDimType(
                    DimensionType.getDimsionByNumber(planChangeRecord.getPageDimensionType2())).getName());
        }

        Dimension dimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);

        // Searches the currency dimension's member list; when no member has the id, the currency
        // part is left out of the label.
        Optional<DimMember> first = dimension.getMemberList()
                .stream()
                .filter(dimMember -> Objects.equals(dimMember.getId(), currencyId))
                .findFirst();
        if (first.isPresent()) {
            // The separator is added only if a page dimension name already precedes the currency
            // name.
            if (sb.length() != 0) {
                sb.append("/");
            }
            sb.append(first.get().getName());
        }

        return sb.toString();
    }

    /**
     * Any zero, including 0.00, prints as "0". Other values are rescaled to two decimals with
     * HALF_UP: 12.345 gives "12.35", 5 gives "5.00", and -0.005 gives "-0.01".
     */
    private static String getAmtValue(BigDecimal bigDecimal) {
        if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
            return "0";
        }
        return bigDecimal.divide(BigDecimal.ONE, 2,
                RoundingMode.HALF_UP)
                .toString();
    }
}
