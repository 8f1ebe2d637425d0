/*
 * Computes a "pre-calculated actual amount" (preCalcActAmt) for the cells of a main-table report
 * and writes it onto the report's ReportData objects in place instead of returning it.
 * calculateReport picks the current-period cells whose subject has a period direction or formula
 * input. It seeds other subjects with their actual amount and the first period's beginning-balance
 * cells with their plan amount, then hands off to updateAndGetResult. That method marks the seeded
 * cells dirty and rebuilds the tree. It recomputes through the scope formula service for planning
 * templates, or by summing linked source cells otherwise. It then rolls up to parent periods and
 * zeroes cells outside the selection. The order matters because each step reads values written by
 * the previous one.
 */
package kd.tmc.fpm.business.mvc.service.calculate.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

public class ReportActAmountCalculateServiceImpl implements ReportCalculateService {
    private static final Log logger = LogFactory.getLog(ReportActAmountCalculateServiceImpl.class);

    /**
     * Fetches persisted report data by id; only the non-planning branch uses it, to load the
     * source cells whose preCalcActAmt is summed.
     */
    private IReportDataQueryService dataQueryService = new ReportDataQueryService();

    @Override
    public <T extends ReportData> List<T> calculateReport(ReportCalculateDTO calculateDTO) {
        ReportDataSource reportDataSource = calculateDTO.getReport();
        if (EmptyUtil.isEmpty(reportDataSource)) {
            return new ArrayList<>(0);
        }

        Report mainReport = null;
        if (reportDataSource instanceof Report) {
            mainReport = (Report) reportDataSource;
        }
        if (mainReport == null) {
            return new ArrayList<>(0);
        }

        if (EmptyUtil.isEmpty(mainReport.getReportDataList())) {
            return new ArrayList<>(0);
        }
        boolean mainTable = mainReport.getTemplate().isMainTable();
        if (!mainTable) {
            return new ArrayList<>(0);
        }

        FundPlanSystem system = calculateDTO.getSystem();
        Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Every subject member is cast to AccountMember, so any other member type throws
        // ClassCastException. Two groups follow: subjects with a period direction or formula input
        // are recomputed, and the period-direction subset is also keyed in subjectMap. Example: a
        // balance subject lands in both, a formula subject without direction only in the first, a
        // plain input subject in neither.
        List<DimMember> allDimMemberList = subject.getAllDimMemberList();
        // 要更新的科目
        Set<Long> needUpdateSubjectIds = allDimMemberList.stream().map(AccountMember.class::cast)
                .filter(i -> Objects.nonNull(i.getPeriodDirection()) || i.getInputType() == ReportInputType.FORMULA)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        // 期初期末科目
        Map<Long, AccountMember> subjectMap = allDimMemberList.stream().map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 期初期末科目id
        Set<Long> beginEndSubjectIds = subjectMap.keySet();
        // Without any period-direction subject there is no balance to carry between periods, so
        // the whole calculation is skipped.
        if (CollectionUtils.isEmpty(beginEndSubjectIds)) {
            logger.info("ReportActAmountCalculateServiceImpl.calculateReport 终止，原因：没有期初科目");
            return new ArrayList<>(0);
        }

        // 当前期间
        Set<Long> idSet = new HashSet<>(16);
        // The set holds the current report period plus its detail periods, so cells of those
        // sub-periods are selected too.
        idSet.add(mainReport.getCurrentReportPeriod().getId());
        List<PeriodMember> currentReportPeriodDetail = mainReport.getCurrentReportPeriodDetail();
        if (!EmptyUtil.isEmpty(currentReportPeriodDetail)) {
            idSet.addAll(currentReportPeriodDetail.stream().map(DimMember::getId).collect(Collectors.toSet()));
        }
        // 当前期间的期初期末科目及公式项数据
        List<ReportData> needUpdateData = mainReport.getReportDataList().stream()
                .filter(item -> {
                    // Cells missing a period or subject value are excluded here, which also keeps
                    // null keys out of the groupingBy in updateFirstPeriodBeginSubjectReportData;
                    // auxiliary-info cells are dropped by the next filter. Both values are cast to
                    // Long.
                    Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
                    Object subjectMemberId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    if (Objects.isNull(periodId) || Objects.isNull(subjectMemberId)) {
                        return false;
                    }
                    return idSet.contains((Long) periodId) && needUpdateSubjectIds.contains((Long) subjectMemberId);
                })
                .filter(item -> !item.isAuxiliaryInfo())
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(needUpdateData)) {
            logger.info("ReportActAmountCalculateServiceImpl.calculateReport 终止，原因：没有当期、期初科目、公式项数据，无需处理");
            return new ArrayList<>(0);
        }

        // 非期初期末科目的 pre实际金额 直接取实际金额
        mainReport.getReportDataList().stream()
                .filter(item -> {
                    // Runs over every cell of the report, not just the current period: any subject
                    // outside the beginning/ending set starts with its actual amount so formulas
                    // and roll-ups can read it.
                    Object subjectMemberId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    if (Objects.isNull(subjectMemberId)) {
                        return false;
                    }
                    return !beginEndSubjectIds.contains((Long) subjectMemberId);
                })
                .forEach(i -> i.setPreCalcActAmt(i.getActAmt()));

        // 第一个期间的期初科目取计划金额
        PeriodMember firstPeriodMember = ReportHelper.getFirstPeriod(mainReport);
        // Only first-period beginning balances take the plan amount; beginnings of later periods
        // are left for the formula step.
        List<ReportData> firstPeriodBeginSubjectReportData = updateFirstPeriodBeginSubjectReportData(subjectMap, firstPeriodMember, needUpdateData);
        // If the first period has no beginning-balance cell nothing is recomputed, yet the actual
        // amounts copied just above remain on the cells.
        if (EmptyUtil.isEmpty(firstPeriodBeginSubjectReportData)) {
            return new ArrayList<>(0);
        }

        // Besides recalculating and rolling up, this zeroes every cell whose id is not among
        // needUpdateData.
        updateAndGetResult(system, mainReport, needUpdateData, firstPeriodBeginSubjectReportData);

        // 不计算的科目，值设为0
        mainReport.getReportDataList().stream()
                .filter(item -> {
                    // Zeroes subjects that are neither period-direction nor formula; this runs
                    // after updateAndGetResult because formulas there may have read their copied
                    // actual amounts.
                    Object subjectMemberId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    if (Objects.isNull(subjectMemberId)) {
                        return false;
                    }
                    return !needUpdateSubjectIds.contains((Long) subjectMemberId);
                })
                .forEach(i -> i.setPreCalcActAmt(BigDecimal.ZERO));
        return new ArrayList<>(0);
    }

    /**
     * 更新第一个期间的期初科目报表数据
     * @param subjectMap  所有期初期末科目
     * @param firstPeriodMember 第一个期间
     * @param allReportData 所有需要更新的数据
     * @return 第一个期间的期初科目报表数据
     */
    private List<ReportData> updateFirstPeriodBeginSubjectReportData(Map<Long, AccountMember> subjectMap, PeriodMember firstPeriodMember,
                                                                     List<ReportData> allReportData) {
        // Groups by the raw period dimension value; the lookup below with
        // firstPeriodMember.getId() finds a group only if that id equals the stored value.
        Map<Object, List<ReportData>> reportDataMapByPeriod = allReportData.stream().collect(
                Collectors.groupingBy(i -> i.getDimValByDimType(DimensionType.PERIOD)));
        logger.info("ReportActAmountCalculateServiceImpl.updateFirstPeriodBeginSubjectReportData 当前编报的第一个期间：{}", firstPeriodMember.getId());
        List<ReportData> firstPeriodReportData = reportDataMapByPeriod.get(firstPeriodMember.getId());

        if (EmptyUtil.isEmpty(firstPeriodReportData)) {
            return new ArrayList<>(0);
        }

        // 第一个期间的期初科目数据
        List<ReportData> firstPeriodBeginSubjectReportData = firstPeriodReportData.stream()
                .filter(item -> {
                    Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                    // subjectId is non-null because the caller's list was filtered on it;
                    // formula-only subjects are absent from subjectMap and are dropped here.
                    AccountMember accountMember = subjectMap.get((Long) subjectId);
                    if (Objects.isNull(accountMember)) {
                        return false;
                    }

                    // A cell qualifies only when its subject is a period account whose direction
                    // is BEGINNING; ending-balance subjects are skipped.
                    if (!accountMember.isPeriodAccount()) {
                        return false;
                    }

                    return PeriodDirection.BEGINNING == accountMember.getPeriodDirection();
                })
                .collect(Collectors.toList());

        // 第一个期间的期初科目数据设置pre实际金额
        firstPeriodBeginSubjectReportData.forEach(item -> item.setPreCalcActAmt(item.getPlanAmt()));

        return firstPeriodBeginSubjectReportData;
    }

    /**
     * 更新期初数据后重新计算、汇总 pre实际金额
     */
    private void updateAndGetResult(FundPlanSystem system, Report report, List<ReportData> needUpdateData,
                                    List<ReportData> firstPeriodReportData) {
        // Writes the seeded amounts and dirty flags first so the tree rebuild and the calculation
        // pass work from them.
        updatePreCalcActMount(report, firstPeriodReportData);

        // 重构层级结构
        report.rebuildTree(system);

        // 取数和计算
        calculateReport(system, report, needUpdateData);

        // 汇总到父级
        PeriodMember periodMember = report.getPeriodMemberList().get(0);
        // Rolls up starting from the first member of the report's period list only, passing false
        // as the last argument.
        report.sumToParentPeriodByScope(Lists.newArrayList(periodMember), system, false);

        // 不需计算的赋值为0
        Set<Long> needUpdateIdSet = needUpdateData.stream().map(ReportData::getId).filter(Objects::nonNull).collect(Collectors.toSet());
        // Matching is by id, not object identity; null ids were filtered out of needUpdateIdSet,
        // so a cell with a null id is always zeroed.
        report.getReportDataList().forEach(i -> {
            if (needUpdateIdSet.contains(i.getId())) {
                return;
            }
            i.setPreCalcActAmt(BigDecimal.ZERO);
        });
    }

    /**
     * 计算 pre实际金额
     */
    private void calculateReport(FundPlanSystem system, Report report, List<ReportData> needUpdateData) {
        // The same scope service serves other metrics; in the planning branch the metric it
        // computes is redirected through FpmContext.
        ReportCalculateService formulaCalcService = ReportCalculateServiceFactory.getScopeService();
        TemplateUseType templateUse = report.getTemplate().getTemplateUse();
        // 编制模板按公式计算
        if (TemplateUseType.PLANING == templateUse) {
            // The "dimMetricOther" entry points the scope service at preCalcActAmt; clear()
            // afterwards removes every context entry, not only this one.
            FpmContext.get().put("dimMetricOther", "preCalcActAmt");
            ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
            reportCalculateDTO.setReport(report);
            reportCalculateDTO.setScopeData(needUpdateData);
            reportCalculateDTO.setSystem(system);
            formulaCalcService.calculateReport(reportCalculateDTO);
            FpmContext.get().clear();
        } else {
            // 汇总关联来源数据的 pre实际金额
            List<Long> remainReportDataIds = report.getReportDataList().stream().map(ReportData::getSourceIdList)
                    .flatMap(Collection::stream).distinct().collect(Collectors.toList());

            // Source ids are collected across all cells and deduplicated so a single query loads
            // them.
            if (EmptyUtil.isEmpty(remainReportDataIds)) {
                logger.warn("所有关联数据都为空");
                return;
            }
            List<ReportData> sourceReportDataList = dataQueryService.queryReportData(t -> t.setIdList(remainReportDataIds));
            if (EmptyUtil.isEmpty(sourceReportDataList)) {
                logger.warn("所有关联数据都为空");
                return;
            }
            // When the query returns a duplicate id, the first record is kept instead of throwing.
            Map<Long, ReportData> sourceReportDataMap = sourceReportDataList.stream().collect(
                    Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
            for (ReportData sumReportData : report.getReportDataList()) {
                // Each cell is reset before summing, so a cell with no sources, or whose sources
                // were not returned, ends at zero. Example: two sources holding 100 and 50 after
                // unit conversion give 150.
                sumReportData.setPreCalcActAmt(BigDecimal.ZERO);
                List<Long> sourceIdList = sumReportData.getSourceIdList();
                for (Long sourceId : sourceIdList) {
                    ReportData sourceReportData = sourceReportDataMap.get(sourceId);
                     if (Objects.isNull(sourceReportData)) {
                         logger.warn("sourceReportData is empty, source id:{}", sourceId);
                         continue;
                     }
                    // 金额单位可能不一致，汇总时换算
                    BigDecimal convertPreActAmt = AmountCurrencyRateHelper.convertAmt(sourceReportData.getPreCalcActAmt(),
                            AmountUnit.convert(sourceReportData.getAmountUnit()),
                            AmountUnit.convert(sumReportData.getAmountUnit()));
                    // The source amount was converted from the source cell's amount unit into this
                    // cell's unit; a null conversion result goes through
                    // CommonUtils.getValueIfNull before being added.
                    BigDecimal addResult = sumReportData.getPreCalcActAmt().add(CommonUtils.getValueIfNull(convertPreActAmt));
                    sumReportData.setPreCalcActAmt(addResult);
                }
            }
        }
    }

    /**
     * 更新pre实际金额
     * @param report 报表
     * @param firstPeriodBeginSubjectReportData 第一个期间的期初科目数据
     */
    private void updatePreCalcActMount(Report report, List<ReportData> firstPeriodBeginSubjectReportData) {
        // Indexes the report's cells by id; two cells with the same id make toMap throw
        // IllegalStateException.
        Map<Long, ReportData> sourceDataMap = report.getReportDataList().stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity()));
        firstPeriodBeginSubjectReportData.forEach(rd -> {
            ReportData reportData = sourceDataMap.get(rd.getId());
            if (Objects.nonNull(reportData)) {
                reportData.setPreCalcActAmt(rd.getPreCalcActAmt());
                // The dirty flag marks the cell as changed; entries whose id has no matching cell
                // are skipped without notice.
                reportData.setDirty(true);
            }
        });
    }
}
