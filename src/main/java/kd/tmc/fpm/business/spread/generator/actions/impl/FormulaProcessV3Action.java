/*
 * Computes spreadsheet formulas and values for the data cells of each calculation model in a
 * report. A CalcValColQueryIndex pairs a dimension-member lookup map with a map from "col_row"
 * keys to cells. Every step finds the cells that feed a target cell by copying that cell's
 * dimension info, swapping one member and querying the index. processFormula runs the steps in
 * order: reference-period subtotals, then current subtotals and totals, then links from
 * period-start to period-end subjects, then summary and formula subjects, then analyse-metric
 * totals. Later steps overwrite or blank formulas set by earlier ones. Dimension ids,
 * period-direction subjects and metric members are resolved once in the constructor and shared
 * read-only by all steps.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportValueFormulaTypeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.utils.ExcelUtils;

import org.apache.poi.ss.util.CellReference;

/**
 * Report data-processing action that fills in formulas or values; the protected members are hooks
 * a subclass can override to change which cells are reset, filtered or summed.
 */
public class FormulaProcessV3Action implements IReportDataProcessAction {
    private static final Log logger = LogFactory.getLog(FormulaProcessV3Action.class);
    protected ReportDataSource report;
    protected FundPlanSystem system;
    /**
     * Ids of the main currency and period dimensions; they locate member positions inside a
     * DimensionInfoBean's parallel dimension and member lists.
     */
    protected Long currencyDimensionId;
    protected Long periodDimensionId;
    /**
     * Despite its name, this holds every subject-dimension member whose period direction is set,
     * beginning or ending, keyed by member id; a subject without a direction is absent, so
     * containsKey tests for both kinds.
     */
    protected Map<Long, AccountMember> periodStartEndMap;

    /**
     * Metric members for actual and planned amounts; the constructor guarantees both are non-null,
     * and reference cells use them to swap actual for plan when linking periods.
     */
    protected MetricMember actAmtMetricMember;
    protected MetricMember planAmtMetricMember;
    protected Dimension metricDim;
    protected Dimension subjectDim;
    /**
     * Ids of the system's main dimensions with nulls dropped; filterNullIfNeed keeps these
     * positions while removing other known dimensions on detail templates.
     */
    private Set<Long> mainDimensionIds;
    /**
     * Metric members keyed by template metric type code; analyse-metric evaluation uses it to find
     * the member for each base metric type.
     */
    protected Map<String, MetricMember> templateMetricType2MetricMemberMap;

    /**
     * Ids of every dimension in the system; filterNullIfNeed removes only dimensions found here,
     * so ids outside this set, such as virtual ones, survive.
     */
    private Set<Long> allDimIdSet;

    /**
     * Resolves all shared state up front, so each processing step reads fields only. The subject,
     * currency and period main dimensions must exist, and the metric dimension must have both plan
     * and actual members; otherwise a KDBizException is thrown and no action is created.
     */
    public FormulaProcessV3Action(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
        this.currencyDimensionId = system.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        this.periodDimensionId = system.getMainDimensionByDimType(DimensionType.PERIOD).getId();
        this.subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = this.subjectDim.getAllDimMemberList();
        // The cast assumes every subject member is an AccountMember, and toMap has no merge
        // function, so two members with the same id would throw IllegalStateException.
        this.periodStartEndMap = memberList
                .stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()) )
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // Collected before the metric check below, so a failed check leaves a half-built object
        // that is never returned.
        this.allDimIdSet = system.getDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        this.mainDimensionIds = system.getMainDimList().stream().filter(Objects::nonNull).map(Dimension::getId).collect(Collectors.toSet());
        this.metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);

        // Checked before metricDim is dereferenced in the next statement, which turns a missing
        // metric dimension into a business error instead of a NullPointerException.
        if (EmptyUtil.isEmpty(this.metricDim)) {
            throw new KDBizException(ResManager.loadKDString("度量值维度不存在不存在，请检查体系【%s】度量值维度是否已经初始化",
                    "FormulaProcessV3Action_0", "tmc-fpm-business",
                    new Object[]{system.getName()}));
        }
        // Only MetricMember instances are kept, and every one must have a template metric type;
        // when two members share a type code, the merge function keeps the first in list order.
        this.templateMetricType2MetricMemberMap = metricDim.getAllDimMemberList().stream().filter(MetricMember.class::isInstance)
                .map(MetricMember.class::cast)
                .collect(Collectors.toMap(key -> key.getTemplateMetricType().getCode(), Function.identity(), (a,b) -> a));

        this.actAmtMetricMember = templateMetricType2MetricMemberMap.get(TemplateMetricType.ACTMAT.getCode());
        this.planAmtMetricMember = templateMetricType2MetricMemberMap.get(TemplateMetricType.PLANAMT.getCode());
        // Both members are required because period linking swaps the actual-amount metric for the
        // plan-amount metric on reference cells.
        if (EmptyUtil.isEmpty(this.actAmtMetricMember) || EmptyUtil.isEmpty(this.planAmtMetricMember)) {
            throw new KDBizException(ResManager.loadKDString("度量值【计划额度】【已执行额度】不存在，请检查体系【%s】度量指标是否初始化",
                "FormulaProcessV3Action_1", "tmc-fpm-business",
                new Object[]{system.getName()}));
        }

    }

    /**
     * Each calculation model is processed on its own; the trace span is closed by
     * try-with-resources even if a model throws.
     */
    @Override
    public void execute(ReportModel reportModel) {
        // The span is shared with processFormula, which adds a tag for each step so the trace
        // shows how far processing got.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(FormulaProcessV3Action.class.getSimpleName())) {
            List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
            for (ReportCalcModel calcModel : reportCalcModelList) {
                processFormula(calcModel, span);
            }
        }
    }


    /**
     * Runs every step for one calculation model. A model with no data cells is skipped without any
     * trace tags.
     */
    private void processFormula(ReportCalcModel reportCalcModel, IFpmTraceSpan span) {
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }
        span.addTag("process FormulaProcessV3Action start");
        // 1. 处理普通cell,建立索引
        // 排除参考列的索引生成
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());

        span.addTag("build index");
        // The main index covers only current-period, non-summary data cells. As a result,
        // subtotals never sum other subtotals and reference-period cells never feed current-period
        // totals.
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);

        // Reference-period subtotals are handled against a separate index built from reference
        // cells only, so the two blocks never mix.
        span.addTag("processSummaryForReference");
        // 1.1 首先处理参考期间的小计合计。
        processSummaryForReference(reportCalcModel, dataValList);

        // 2. 处理小计
        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isReferenceCell())
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());

        // The little-sum pass runs with a null column filter, so processSummary picks
        // filterPeriodSummary; both passes only set formulas and leave the index keys unchanged.
        span.addTag("process littleSum");
        // 2.1 处理单个小计,分为两步,1.处理刚刚小计,使用刚刚小计的范围
        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal -> !reportCalcVal.isTotalSummary(), null);
        // 2.2 处理所有小计,设置所有小计计算范围
        span.addTag("process TotalSum");
        // A non-null column filter makes processSummary use filterPeriodSummaryTotal. It also
        // restricts colLittleSumIndex to summary columns that are totals of little sums.
        processSummary(reportCalcModel, summaryDataList, queryIndex, ReportCalcVal::isTotalSummary, ReportCalcVal::isTotalSummaryOfLittleSummary);

        // 3. 处理期初期末的公式
        span.addTag("process processPeriodStartEnd");
        // Must follow the summary passes, because it blanks some of the summary cells they just
        // gave formulas to, namely those on period-start and period-end subject rows.
        processPeriodStartEndIfNeed(reportCalcModel, summaryDataList, queryIndex);
        // 4. 处理汇总科目和公式科目
        span.addTag("process SummaryAndFormula");
        // Works only on the non-summary cells in queryIndex, giving cells of summary subjects and
        // formula subjects a formula built from their child or referenced subjects.
        processSummaryAndFormulaIfNeed(reportCalcModel, queryIndex);
        // 5. 固定列且度量为分析度量值，最后一列需要把每一行的合计重新算
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal -> !reportCalcVal.isTotalSummary(), queryIndex);

        span.addTag("process end");
    }

    /**
     * Applies the little-sum pass and the analyse-metric recompute to reference-period summary
     * cells, using an index over reference non-summary data cells only. No total-summary pass runs
     * for this block.
     */
    private void processSummaryForReference(ReportCalcModel reportCalcModel, List<ReportCalcVal> dataValList) {
        if (EmptyUtil.isEmpty(dataValList)) {
            logger.info("不存在小计或合计的cell");
            return;
        }

        List<ReportCalcVal> summaryDataList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isSummary)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在非参考期间的小计或合计的cell");
            return;
        }

        // Unlike summaryDataList, these are the contributing cells, so the index never contains a
        // summary cell.
        List<CalcValColRowInfo> calcValColRowInfoList = dataValList.stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(reportCalcVal -> !reportCalcVal.isSummary())
                .map(CalcValColRowInfo::new)
                .collect(Collectors.toList());
        CalcValColQueryIndex queryIndex = build(calcValColRowInfoList, reportCalcModel);

        processSummary(reportCalcModel, summaryDataList, queryIndex, reportCalcVal -> !reportCalcVal.isTotalSummary(), null);
        calTotalRowMetricVal(reportCalcModel, summaryDataList, reportCalcVal -> !reportCalcVal.isTotalSummary(), queryIndex);
    }

    /**
     * Chooses between two outcomes. When no ending subject has a matching beginning subject in the
     * template's selection, only the summary cells of period-direction rows are blanked. Otherwise
     * ending-subject values are linked into the next period's beginning subject. Subjects come
     * from the template's account settings, not from the whole subject dimension.
     */
    private void processPeriodStartEndIfNeed(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex) {
        Set<Long> periodStartEndSubjectIds = this.getPeriodStartEndSubjectIds();
        if (EmptyUtil.isEmpty(periodStartEndSubjectIds)) {
            logger.info("不存在期初期末科目");
            return;
        }
        // periodStartEndMap::get never yields null here, since fillPeriodStartEndSubjectIds adds
        // only ids present in that map.
        Map<PeriodDirection, Map<Long, AccountMember>> periodDirectionMapMap = periodStartEndSubjectIds.stream()
                .map(periodStartEndMap::get)
                .collect(Collectors.groupingBy(AccountMember::getPeriodDirection, Collectors.mapping(Function.identity(),
                        Collectors.toMap(DimMember::getId, Function.identity()))));

        Map<Long, AccountMember> periodEndMap = periodDirectionMapMap.getOrDefault(PeriodDirection.ENDING, Collections.emptyMap());
        if (periodEndMap == null || periodEndMap.isEmpty()) {
            logger.info("不存在期末科目");
            Map<Long, AccountMember> periodSubjects = this.periodStartEndMap.values()
                    .stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            // periodSubjects holds both beginning and ending subjects;
            // resetSummaryCellForPeriodStart adds their associates itself, so every selected
            // period row is covered.
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }

        Map<Long, AccountMember> periodStartMap = periodDirectionMapMap.getOrDefault(PeriodDirection.BEGINNING, Collections.emptyMap());
        // 存在关联的期初科目的期末科目
        Set<Long> needSetPeriodEndIdSet = new HashSet<>(periodStartMap.size());
        for (AccountMember accountMember : periodEndMap.values()) {
            AccountMember associateAccount = accountMember.getAssociateAccount();
            if (EmptyUtil.isEmpty(associateAccount)) {
                logger.info("期末科目：{}，没有关联的期初科目", accountMember.getName());
                continue;
            }
            Long periodStartSubjectId = associateAccount.getId();
            // The associate must itself be selected. A beginning subject is selected only when its
            // input type is manual, so an ending subject whose beginning subject is computed by
            // formula is skipped.
            if (!periodStartMap.containsKey(periodStartSubjectId)) {
                logger.info("期末科目：{}没有对应的期初科目", accountMember.getName());
                continue;
            }

            needSetPeriodEndIdSet.add(accountMember.getId());
        }

        // Every ending subject lacked a usable associate, so this falls back to the same blanking
        // as when no ending subjects exist.
        if (EmptyUtil.isEmpty(needSetPeriodEndIdSet)) {
            logger.info("不存在期初科目。。。");
            Map<Long, AccountMember> periodSubjects = this.periodStartEndMap.values()
                    .stream()
                    .filter(item -> periodStartEndSubjectIds.contains(item.getId()))
                    .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodSubjects, queryIndex);
            return;
        }

        // Repeats the associate check on the chosen ids, giving a map of ending subjects that all
        // have a selected beginning subject.
        Map<Long, AccountMember> periodEndFinalMap = needSetPeriodEndIdSet.stream()
                .map(periodEndMap::get)
                .filter(Objects::nonNull)
                .filter(accountMember -> Objects.nonNull(accountMember.getAssociateAccount()))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        this.handleBeginEndDataCell(reportCalcModel, summaryDataList, queryIndex, periodEndFinalMap);
    }

    /**
     * Walks the template's account settings tree. The result holds ending subjects always and
     * beginning subjects only when manually entered.
     */
    protected Set<Long> getPeriodStartEndSubjectIds() {
        List<TemplateAccountSetting> accountSettings = this.report.getTemplate().getAccountSettings();
        Set<Long> periodStartEndSubjectIds = new HashSet<>(16);
        this.fillPeriodStartEndSubjectIds(accountSettings, periodStartEndSubjectIds);
        return periodStartEndSubjectIds;
    }

    /**
     * Does nothing at all, not even blanking, unless the report is a Report. Non-planning reports
     * and those not in save status only blank summary cells. Otherwise values are linked from each
     * period's ending subject to the next period's beginning subject, first for the reference
     * block and then the current block, before the summary cells are blanked.
     */
    protected void handleBeginEndDataCell(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap) {
        if (!Report.class.isInstance(this.report)) {
            return;
        }
        // 新增方案或者预算方案。或者非草稿状态。则以手工录入或公式录入的值为准
        if (this.onlyNeedResetSummaryCell()) {
            // Reference summaries are gathered here because the summaryDataList argument holds
            // current-period summaries only.
            List<ReportCalcVal> referenceSummaryDataList = reportCalcModel.getDataValList()
                    .stream()
                    .filter(ReportCalcVal::isDataCell)
                    .filter(ReportCalcVal::isReferenceCell)
                    .filter(ReportCalcVal::isSummary)
                    .collect(Collectors.toList());

            // The callback runs only when the reference period matches the report period type and
            // has an actual-amount reference position; it receives a fresh index over all data
            // cells.
            processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, referenceQueryIndex -> {
                        this.resetSummaryCellForPeriodStart(reportCalcModel, referenceSummaryDataList, periodEndMap, referenceQueryIndex);
                    }
            );


            // The current block is blanked with the caller's index after the reference block.
            this.resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
            return;
        }

        // Maps every row covered by an ending-subject row header to that header; rows of other
        // subjects are absent and are skipped during linking.
        Map<Integer, ReportCalcVal> subjectDimRowMap = this.getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodEndMap);
        // The reference pass uses only the ending subjects that listBeginEndSubjectIds(system,
        // true) also returns; the current pass below still uses the full periodEndMap.
        Map<Long, AccountMember> refSubjectMap = new HashMap<>(periodEndMap);
        Set<Long> beginEndSubjectIds = DimensionInfoHelper.listBeginEndSubjectIds(system, true);
        for (Map.Entry<Long, AccountMember> memberEntry : periodEndMap.entrySet()) {
            if (!beginEndSubjectIds.contains(memberEntry.getKey())) {
                refSubjectMap.remove(memberEntry.getKey());
            }
        }
        // The cast relies on the isInstance check at the top of this method.
        Report currReport = (Report) this.report;
        // 通过期末科目公式设置 参考期间的期初
        if (!currReport.getInitFlag()) {
            // Reference-period start values are linked only when the report's init flag is false.
            this.processSetProcessPeriodStartEndForReferencePeriodIfNeed(reportCalcModel, referenceQueryIndex -> {
                this.doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, referenceQueryIndex, refSubjectMap, subjectDimRowMap);
            });
        }
        // 通过期末科目公式设置期初
        this.doProcessSetPeriodStartByPeriodEndValue(reportCalcModel, queryIndex, periodEndMap, subjectDimRowMap);

        // 最后重新置为期初不可录入
        this.resetSummaryCellForPeriodStart(reportCalcModel, summaryDataList, periodEndMap, queryIndex);
    }

    /**
     * Returns false only for a Report whose template use is planning and whose process status is
     * save. Template use is checked first, so a non-planning template returns true for any report
     * kind.
     */
    protected boolean onlyNeedResetSummaryCell() {
        // 只有规划用途且为保存状态的报表才需要计算值
        if (this.report.getTemplate().getTemplateUse() != TemplateUseType.PLANING) {
            return true;
        }
        if (!Report.class.isInstance(this.report)) {
            return true;
        }
        Report currentReport = (Report) this.report;
        if (currentReport.getProcessStatus() != ReportProcessStatus.SAVE) {
            return true;
        }

        return false;
    }

    /**
     * Blanks the summary cells of every row whose subject has a period direction, choosing which
     * columns via getSummaryFilter. A blanked cell has no value or formula, shows "--" and becomes
     * a text cell. The subject set is the given subjects plus their associates, later widened to
     * all period-direction subjects.
     */
    protected void resetSummaryCellForPeriodStart(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, Map<Long, AccountMember> periodEndMap, CalcValColQueryIndex queryIndex) {
        Map<Long, AccountMember> periodStartMap = periodEndMap.values()
                .stream()
                .map(AccountMember::getAssociateAccount)
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // The given subjects are added after their associates; an id present in both maps simply
        // keeps this entry.
        periodStartMap.putAll(periodEndMap.values().stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a)));

        Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap = this.getAllPeriodEndSubjectRowDimInfo(reportCalcModel, periodStartMap);
        // Adds rows of every other subject with a period direction, so the row map covers all such
        // subjects whether or not the template selected them.
        this.getAllBeginEndTermWithSummary(subjectPeriodStartDimRowMap, reportCalcModel, periodStartMap);

        Consumer<ReportCalcVal> resetFunction = this.getResetConsumer(reportCalcModel, queryIndex);

        Set<Integer> colLittleSumIndex = new HashSet<>(128);
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();

        // Columns covered by period-dimension summary headers; getSummaryFilter receives them.
        Set<Integer> periodAllIndex = new HashSet<>(colDimValList.size());
        // 期间维度的汇总列
        colDimValList.stream().filter(rc -> Objects.equals(rc.getDimensionId(), this.periodDimensionId)).forEach(rc -> {
            int col = rc.getCol();
            for (int i = col; i < col + rc.getColSpan(); i++) {
                if (!rc.isSummary()) {
                    return;
                }
                periodAllIndex.add(i);
            }
        });

        // 过滤小计
        colDimValList.stream().filter(ReportCalcVal::isSummary)
                .filter(ReportCalcVal::isTotalSummary)
                .filter(ReportCalcVal::isTotalSummaryOfLittleSummary)
                .forEach(reportCalcVal -> {
                    // Only column headers that are summaries, totals and totals of little sums add
                    // their spanned columns here.
                    int col = reportCalcVal.getCol();
                    for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                        colLittleSumIndex.add(i);
                    }
                });

        // Protected hook; the default decides per cell from its total flag, its column and the
        // period dimension level.
        Predicate<ReportCalcVal> summaryFilter = this.getSummaryFilter(colLittleSumIndex, periodAllIndex);

        // A summary cell is blanked only when its row belongs to a period-direction subject and
        // the filter accepts it.
        summaryDataList.stream()
                .filter(reportCalcVal -> subjectPeriodStartDimRowMap.containsKey(reportCalcVal.getRow()))
                .filter(summaryFilter::test)
                .forEach(resetFunction::accept);
    }

    /**
     * Despite the get prefix, this writes into the map argument. Every row spanned by a subject
     * header is mapped to that header when the subject has a period direction and is not already a
     * key of the given map.
     */
    private void getAllBeginEndTermWithSummary(Map<Integer, ReportCalcVal> subjectPeriodStartDimRowMap, ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        List<DimMember> memberList = subjectDim.getAllDimMemberList();

        // The cast assumes every subject member is an AccountMember, as the constructor does.
        Set<Long> accountMemberList = memberList.stream().map(AccountMember.class::cast)
                .filter(acc -> !periodEndMap.containsKey(acc.getId()))
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        // A header at row 4 with row span 3 maps rows 4, 5 and 6 to the same header.
        Consumer<ReportCalcVal> subjectFillRowMapConsumer = reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                subjectPeriodStartDimRowMap.put(i, reportCalcVal);
            }
        };

        // The header value is matched by equality against Long ids, so a header whose value is not
        // a Long is never matched.
        reportCalcModel.getRowDimValList().stream().filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> accountMemberList.contains(reportCalcVal.getValue()))
                .forEach(subjectFillRowMapConsumer);
    }

    /**
     * Protected hook. The default consumer clears value and formula, shows "--" and changes the
     * cell's value type to text, whichever report or index is passed.
     */
    protected Consumer<ReportCalcVal> getResetConsumer(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        Consumer<ReportCalcVal> resetFunction = reportCalcVal -> {
            reportCalcVal.setValue(null);
            reportCalcVal.setDisplayVal("--");
            reportCalcVal.getValueType().setReportCellType(ReportCellType.TEXT);
            reportCalcVal.setFormula(null);
        };
        return resetFunction;
    }

    /**
     * Checks run in order and the first match wins. A total cell passes when the period column
     * dimension is at level 1. Any cell in a total-of-little-sum column passes. A non-total
     * summary passes. For example, at period level 2 a total cell in a column outside
     * colLittleSumIndex is kept.
     */
    protected Predicate<ReportCalcVal> getSummaryFilter(Set<Integer> colLittleSumIndex, Set<Integer> periodAllIndex) {
        int periodDimLevel = this.getPeriodDimLevel();
        // The period level is read once, outside the predicate, so it is the same for every cell
        // tested.
        Predicate<ReportCalcVal> summaryFilter = reportCalcVal -> {
            // 总合计,处理期间为一级的情况
            if (reportCalcVal.isTotalSummary() && periodDimLevel == 1) {
                return true;
            }

            // 期间的小计
            if (colLittleSumIndex.contains(reportCalcVal.getCol())) {
                return true;
            }

            // 期间的合计
            if (!reportCalcVal.isTotalSummary() && reportCalcVal.isSummary()) {
                return true;
            }

            // 处于期间区域的数据
            if (periodAllIndex.contains(reportCalcVal.getCol())) {
                return false;
            }

            return false;
        };
        return summaryFilter;
    }

    /**
     * Level of the first period dimension among the template's column dimensions.
     */
    protected int getPeriodDimLevel() {
        ReportTemplate template = this.report.getTemplate();

        Optional<TemplateDim> first = template.getColDimList().stream().filter(td -> td.getDimType() == DimensionType.PERIOD).findFirst();
        if (!first.isPresent()) {
            // Without a period column dimension the level is -1, so the level-1 total case in
            // getSummaryFilter never applies.
            return -1;
        }
        TemplateDim periodDim = first.get();
        return periodDim.getLevel();
    }

    /**
     * Runs the callback only when every condition holds. The report is a Report with a reference
     * period and both period types, the two types share a report period id, and the matching
     * template report type lists an actual-amount metric among its reference positions. Otherwise
     * nothing happens and no index is built.
     */
    protected void processSetProcessPeriodStartEndForReferencePeriodIfNeed(ReportCalcModel reportCalcModel, Consumer<CalcValColQueryIndex> callBack) {
        if (!Report.class.isInstance(this.report)) {
            return;
        }
        Report currentReport = (Report) this.report;
        PeriodMember referencePeriodMember = currentReport.getReferencePeriodMember();
        if (EmptyUtil.isEmpty(referencePeriodMember)) {
            return;
        }
        ReportPeriodType reportPeriodType = currentReport.getReportPeriodType();
        ReportPeriodType referencePeriodType = currentReport.getReferencePeriodType();
        if (EmptyUtil.isEmpty(reportPeriodType) || EmptyUtil.isEmpty(referencePeriodType)) {
            return;
        }
        // 如果参考期间的类型和当前的期间类型不一致
        if (!Objects.equals(referencePeriodType.getReportPeriodId(), reportPeriodType.getReportPeriodId())) {
            return;
        }

        // The template report type is matched on its report type id against the report period id.
        ReportTemplate template = this.report.getTemplate();
        Optional<TemplateReportType> first = template.getReportTypeList()
                .stream()
                .filter(templateReportType -> Objects.equals(templateReportType.getReportTypeId(), reportPeriodType.getReportPeriodId()))
                .findFirst();
        if (!first.isPresent()) {
            return;
        }
        TemplateReportType templateReportType = first.get();
        List<MetricMember> referencePosList = templateReportType.getReferencePosList();
        if (EmptyUtil.isEmpty(referencePosList)) {
            return;
        }
        // Only an actual-amount reference position enables the pass; plan-only reference positions
        // do not.
        Optional<MetricMember> actPosOptional = referencePosList.stream()
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.ACTMAT)
                .findFirst();
        if (!actPosOptional.isPresent()) {
            return;
        }
        List<ReportCalcVal> dataValList = reportCalcModel.getDataValList();
        if (EmptyUtil.isEmpty(dataValList)) {
            return;
        }
        // Unlike the main index, this one covers every data cell, reference or current and summary
        // or not. The linking code then picks reference non-summary cells from it.
        List<CalcValColRowInfo> referenceDataCellList = dataValList.stream()
                .filter(ReportCalcVal::isDataCell)
                .map(CalcValColRowInfo::new).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(referenceDataCellList)) {
            return;
        }
        // Built per call, so each reference pass gets its own index and leaves the caller's index
        // untouched.
        CalcValColQueryIndex queryIndex = this.build(referenceDataCellList, reportCalcModel);
        callBack.accept(queryIndex);
    }

    /**
     * 通过期末科目设置期初科目值
     */
    protected void doProcessSetPeriodStartByPeriodEndValue(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex, Map<Long, AccountMember> periodEndMap, Map<Integer, ReportCalcVal> subjectDimRowMap) {
        // 进行设值
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        // The cells of the given index, keyed "col_row"; both the source cells and the target
        // beginning-subject cells are looked up here.
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        Dimension periodDim = this.system.getMainDimensionByDimType(DimensionType.PERIOD);
        // Maps a subject id and period id to the period that follows. For example, with months
        // January to March, an ending subject in January maps to February. A subject not in
        // periodEndMap keeps its period.
        BiFunction<Long, Long, Long> periodMemberFunction = this.getNextPeriodMemberFunction(periodEndMap.keySet());


        // Reference non-summary cells are preferred as sources. The main index holds no reference
        // cells, so for the current pass this list is empty and every indexed cell is used.
        Collection<ReportCalcVal> reportCalcValList = dataMap.values().stream()
                .filter(ReportCalcVal::isReferenceCell)
                .filter(ReportCalcVal::isDataCell)
                .filter(rc -> !rc.isSummary())
                .collect(Collectors.toList());

        if (EmptyUtil.isEmpty(reportCalcValList)) {
            reportCalcValList = dataMap.values();
        }

        ReportTemplate template = this.report.getTemplate();
        // Template account settings with formula input, keyed by account id; only top-level
        // settings are read, and the first setting per id wins.
        Map<Long, TemplateAccountSetting> formulaSubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        // Same selection without a merge function, so each formula account may appear only once
        // and must have a non-null formula for toMap to succeed.
        Map<Long, String> accountFormulaMap = template.getAccountSettings()
                .stream()
                .filter(item -> item.getInputType() == ReportInputType.FORMULA)
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, TemplateAccountSetting::getFormula));

        // Groups period-direction subjects that have both an associate and a formula setting by
        // their associate's id. Sorting by sort code makes the last element of each group the one
        // with the highest sort code.
        Map<Long, List<AccountMember>> beginMultiMapEnd = subjectDim.getAllDimMemberList(AccountMember.class)
                .stream()
                .filter(i -> Objects.nonNull(i.getPeriodDirection()) && Objects.nonNull(i.getAssociateAccount()))
                .filter(i -> accountFormulaMap.containsKey(i.getId()))
                .sorted(Comparator.comparing(DimMember::getSortCode))
                .collect(Collectors.groupingBy(i -> i.getAssociateAccount().getId()));

        // For each beginning subject, records the single ending subject whose formula names it,
        // when exactly one does.
        Map<Long, Long> multiEndFindOneFormulaMap = this.multiEndFindOneFormula(accountFormulaMap, beginMultiMapEnd);

        for (ReportCalcVal reportCalcVal : reportCalcValList) {
            int row = reportCalcVal.getRow();
            // 当前单元格无科目值为空,说明为度量维度上的一些值,剔除该type的值
            if (!subjectDimRowMap.containsKey(row)) {
                continue;
            }
            // The row header gives the cell's subject; subjectDimRowMap only holds rows of ending
            // subjects, so cells of other rows were skipped just above.
            ReportCalcVal subjectDimCalVal = subjectDimRowMap.get(row);
            Object subjectPeriodEndId = subjectDimCalVal.getValue();
            // 当前单元格无科目值为空,说明为度量维度上的一些值,剔除该type的值
            if (!(subjectPeriodEndId instanceof Long)) {
                continue;
            }
            // Despite its name, beginId holds the row's subject id, which is looked up as an
            // ending subject.
            Long beginId = (Long) subjectPeriodEndId;
            AccountMember endMember = periodEndMap.get(beginId);
            if (EmptyUtil.isEmpty(endMember)) {
                continue;
            }
            AccountMember accountMemberPeriodStart = endMember.getAssociateAccount();
            if (EmptyUtil.isEmpty(accountMemberPeriodStart)) {
                continue;
            }
            // True when this ending subject is not the one chosen for its beginning subject. Such
            // a cell gets its subject's template formula expanded instead of being linked to the
            // next period's start.
            if (this.checkMultiEndSubject(multiEndFindOneFormulaMap, beginMultiMapEnd, accountMemberPeriodStart.getId(), endMember.getId())) {
                // 1对多的需要替换完整公式
                this.processFormulaItemIfNeed(subjectDimCalVal, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);
                continue;
            }

            // This bean is changed in place by the steps below, which turn it into the lookup key
            // for the target beginning-subject cell.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), row);
            // 过滤度量非已执行金额的不处理
            if (this.filterNotActAmtMetricAndResetForReference(reportCalcVal, dimensionInfo)) {
                continue;
            }

            // Replaces the subject member with the associated beginning subject and returns the
            // ending subject id; when the subject dimension is absent the helper returns 0L and
            // the bean stays unchanged.
            Long originalSubjectId = this.updateDimensionInfoBean(dimensionInfo, subjectDimCalVal.getDimensionId(), originalId -> {
                return accountMemberPeriodStart.getId();
            });
            if (EmptyUtil.isEmpty(originalSubjectId)) {
                continue;
            }
            // Replaces the period with the next period, passing the original ending subject id so
            // the function knows to move it. For example, the last current period moves to the
            // first rolling period, or to 0L when there is none.
            Long originalPeriodId = this.updateDimensionInfoBean(dimensionInfo, periodDim.getId(), originalId -> {
                return periodMemberFunction.apply(originalSubjectId, originalId);
            });
            if (EmptyUtil.isEmpty(originalPeriodId)) {
                continue;
            }
            // Finds the cell with the beginning subject in the next period and otherwise the same
            // members, including the plan metric on reference cells.
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if (EmptyUtil.isEmpty(colRowInfo)) {
                continue;
            }

            ReportCalcVal reportCalcValSubjectStart = dataMap.get(colRowInfo);
            // The target stays editable only when the source is a reference cell; a target fed
            // from a current-period cell is locked.
            this.setEnable(reportCalcValSubjectStart, reportCalcVal);

            // A reference source copies its value and display text only into an empty target and
            // sets no formula, so a value already entered is kept.
            if (reportCalcVal.isReferenceCell()) {
                if (EmptyUtil.isEmpty(reportCalcValSubjectStart.getValue())) {
                    reportCalcValSubjectStart.setValue(reportCalcVal.getValue());
                    reportCalcValSubjectStart.setDisplayVal(reportCalcVal.getDisplayVal());
                }
                continue;
            }

            // A current-period source gives the target a formula that is just the source's
            // position, so the target follows the source.
            String formula = ExcelUtils.xy2Pos(reportCalcVal.getCol(), reportCalcVal.getRow());
            reportCalcValSubjectStart.setFormula(this.getFormula(formula, reportCalcValSubjectStart, dataMap));
        }

    }

    /**
     * 只存在期初对期末科目的映射关系
     * map<begin,end> 1 to 1 结果集合
     *
     */
    private Map<Long, Long> multiEndFindOneFormula(Map<Long, String> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd) {
        // For each beginning subject, counts the ending subjects in its group whose formula text
        // contains the beginning id as a plain substring. The pair is recorded only when exactly
        // one matches. For example, beginning 101 with ending A whose formula is "[101]+[5]" and
        // ending B whose formula is "[7]" gives 101→A.
        Map<Long, Long> endFormulaLinkMap = new HashMap<>(1);
        for (Map.Entry<Long, List<AccountMember>> entry : beginMultiMapEnd.entrySet()) {
            Long beginId = entry.getKey();
            List<AccountMember> accountMembers = entry.getValue();
            // 期末数据为空,不过滤
            if(!EmptyUtil.isEmpty(accountMembers)){
                // 过滤后的期末集合
                List<Integer> matchIndex = new ArrayList<>(accountMembers.size());

                // 如果在公式配置过滤
                for (int i = 0; i < accountMembers.size(); i++) {
                    AccountMember accountMember = accountMembers.get(i);
                    String formula = accountFormulaMap.get(accountMember.getId());
                    if (!EmptyUtil.isEmpty(formula)
                            && formula.contains(beginId.toString())){
                        matchIndex.add(i);
                    }
                }
                // 从公式配置中只得到一个关联，赋值
                if(matchIndex.size() == 1){
                    // With zero or several matches no entry is written, and checkMultiEndSubject
                    // falls back to the last ending subject in sort order.
                    AccountMember accountMember = accountMembers.get(matchIndex.get(0));
                    if(Objects.nonNull(accountMember)) endFormulaLinkMap.put(beginId,accountMember.getId());
                }
            }
        }
        return endFormulaLinkMap;
    }

    /**
     * Returns true when endId should not be linked directly. The accountFormulaMap parameter holds
     * the beginning-to-ending map from multiEndFindOneFormula. A beginning subject with no group
     * returns false, so its ending subjects are always linked.
     */
    private boolean checkMultiEndSubject(Map<Long, Long> accountFormulaMap, Map<Long, List<AccountMember>> beginMultiMapEnd, Long beginId, Long endId) {
        List<AccountMember> accountMembers = beginMultiMapEnd.get(beginId);
        // 1对1关系,不需过滤
        if(!EmptyUtil.isEmpty(accountMembers)){
            // 从公式中过滤结果
            Long onlyOneFormulaLinkBegin = accountFormulaMap.get(beginId);
            // When a unique formula match exists, every other ending subject in the group returns
            // true. For example, with 101→A, ending B returns true and has its formula expanded
            // instead.
            if(Objects.nonNull(onlyOneFormulaLinkBegin)) {
                return !Objects.equals(endId, onlyOneFormulaLinkBegin);
            } else {
                // 公式中没有该期末科目映射,获取收尾期末处理 反选
                AccountMember lastOneEndMember = accountMembers.get(accountMembers.size() - 1);
                // Without a formula match, the group's last subject, the one with the highest sort
                // code, is the one linked; all others return true.
                Long memId = lastOneEndMember.getId();
                return !Objects.equals(endId, memId);
            }
        }

        return false;
    }

    /**
     * 调整科目提供过滤入口方法,默认不过滤
     */
    protected boolean filterAdjustMember(ReportCalcVal reportCalcVal,DimensionInfoBean dimensionInfo){
        return false;
    }

    /**
     * A target is enabled exactly when its source is a reference cell.
     */
    private void setEnable(ReportCalcVal reportCalcValSubjectStart, ReportCalcVal reportCalcVal) {
        reportCalcValSubjectStart.setEnable(reportCalcVal.isReferenceCell());
    }

    /**
     * 过滤非已执行额度的数据,参考期间的单元格将度量替换为计划额度
     *
     */
    protected boolean filterNotActAmtMetricAndResetForReference(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo) {
        // Returns true to skip the cell. A missing metric dimension skips it, and current-period
        // cells are never skipped. A reference cell is skipped unless its metric is the actual
        // amount, in which case the bean's metric becomes the plan amount so the lookup finds the
        // plan cell.
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(this.metricDim.getId());
        if (index == -1) {
            return true;
        }
        if (!reportCalcVal.isReferenceCell()) {
            return false;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Object memberId = memberIdList.get(index);
        if (!Objects.equals(memberId, this.actAmtMetricMember.getId())) {
            return true;
        }
        // This change to the caller's bean is what redirects the later lookup to the plan-amount
        // metric.
        memberIdList.set(index, this.planAmtMetricMember.getId());

        return false;
    }

    /**
     * Maps every row spanned by a subject header whose value is a key of the given map to that
     * header, e.g. a header at row 2 with span 2 covers rows 2 and 3. Header values are cast to
     * Long, and a null value is simply not matched.
     */
    protected Map<Integer, ReportCalcVal> getAllPeriodEndSubjectRowDimInfo(ReportCalcModel reportCalcModel, Map<Long, AccountMember> periodEndMap) {
        Map<Integer, ReportCalcVal> subjectDimRowMap = new HashMap<>(64);
        Dimension subjectDim = this.system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // The subject dimension is looked up again here rather than using subjectDim.
        reportCalcModel.getRowDimValList().stream()
                .filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDim.getId()))
                .filter(reportCalcVal -> periodEndMap.containsKey((Long) reportCalcVal.getValue()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectDimRowMap.put(i, reportCalcVal);
                    }
                });

        return subjectDimRowMap;
    }

    /**
     * Builds ordered period lists once and returns a lookup from a subject id and period id to the
     * following period id. The report's period list must be non-empty, since its first member is
     * the current period. With rolling enabled, the other periods form a separate list sorted by
     * start date.
     */
    private BiFunction<Long, Long, Long> getNextPeriodMemberFunction(Set<Long> periodEndSubjectIds) {
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        List<PeriodMember> periodMembers = this.report.getPeriodMemberList();
        // The first period member is taken as the current period; rolling members are all the
        // others.
        PeriodMember currentPeriodMember = periodMembers.get(0);
        Map<Long, Integer> periodMemberIndex = new HashMap<Long, Integer>(periodMembers.size() * 4);

        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();

        Map<Long, Integer> periodMemberRollIndex = new HashMap<Long, Integer>(periodMembers.size());
        List<PeriodMember> rollPeriodMemberList = Collections.emptyList();
        List<PeriodMember> periodMemberList = new ArrayList<>(periodMembers);
        // In rolling mode the current period is linked within its own list, and rolling periods
        // are linked in a second list sorted by start date.
        if (this.needCacheRollIndex()) {
            rollPeriodMemberList = periodMembers.stream()
                    .filter(periodMember -> periodMember != currentPeriodMember)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
            this.generateIndex(rollPeriodMemberList, periodMemberRollIndex);
            // needCacheRollIndex is true only when a detail period type exists, so this singleton
            // list is always replaced by the collected child list below before anything is
            // inserted into it.
            periodMemberList = Collections.singletonList(currentPeriodMember);
        }
        // With a detail period type, periods are replaced by their children sorted by start date,
        // so links run month to month rather than quarter to quarter.
        if (EmptyUtil.isNoEmpty(detailPeriodType)) {
            periodMemberList = periodMemberList.stream()
                    .map(DimMember::getChildren)
                    .flatMap(Collection::stream)
                    .map(PeriodMember.class::cast)
                    .sorted(Comparator.comparing(PeriodMember::getStartDate))
                    .collect(Collectors.toList());
        }

        // The reference period is placed first, so its end links into the first current period.
        this.addReferencePeriodMemberIfNeed(periodMemberList);
        this.generateIndex(periodMemberList, periodMemberIndex);

        List<PeriodMember> periodMemberListFinal = periodMemberList;
        List<PeriodMember> rollPeriodMemberListFinal = rollPeriodMemberList;
        // For example, with current months January to March and rolling quarters Q2 and Q3: March
        // maps to Q2, Q2 to Q3, and Q3 to -1.
        return (originalSubjectId, originalPeriodId) -> {
            if (!periodEndSubjectIds.contains(originalSubjectId)) {
                return originalPeriodId;
            }
            if (periodMemberIndex.containsKey(originalPeriodId)) {
                Long nextPeriod = getNextPeriod(periodMemberIndex, periodMemberListFinal, originalPeriodId);
                // The last period of the main list links to the first rolling period, or to 0L
                // when there are no rolling periods.
                if (Objects.equals(nextPeriod, -1L)) {
                    return EmptyUtil.isNoEmpty(rollPeriodMemberListFinal) ? rollPeriodMemberListFinal.get(0).getId() : 0L;
                }
                return nextPeriod;
            }
            // The rolling list returns getNextPeriod's result as is, so its last member yields
            // -1L.
            if (periodMemberRollIndex.containsKey(originalPeriodId)) {
                return getNextPeriod(periodMemberRollIndex, rollPeriodMemberListFinal, originalPeriodId);
            }
            // A period in neither list yields 0L, which matches no cell in the later lookup.
            return 0L;
        };
    }

    /**
     * Prepends the reference period only for a Report whose reference period's type id equals the
     * report period id, so linking never crosses period types.
     */
    private void addReferencePeriodMemberIfNeed(List<PeriodMember> periodMemberList) {
        if (!Report.class.isInstance(this.report)) {
            return;
        }
        Report currentReport = (Report) this.report;
        PeriodMember referencePeriodMember = currentReport.getReferencePeriodMember();
        if (Objects.isNull(referencePeriodMember)) {
            return;
        }
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        if (!Objects.equals(referencePeriodMember.getPeriodTypeId(), reportPeriodType.getReportPeriodId())) {
            return;
        }

        // Inserted at position 0, before generateIndex runs, so every current period's index moves
        // up by one.
        periodMemberList.add(0, referencePeriodMember);
    }

    /**
     * Returns the id of the member after originalPeriodId, or -1L when it is the last member. For
     * example, with three members, index 2 gives nextIndex 3, which equals the size, so -1L is
     * returned.
     */
    private Long getNextPeriod(Map<Long, Integer> periodMemberIndex, List<PeriodMember> periodMemberList, Long originalPeriodId) {
        Integer index = periodMemberIndex.get(originalPeriodId);
        Integer nextIndex = index + 1;

        if (nextIndex > periodMemberList.size()) {
            return 0L;
        }
        if (nextIndex == periodMemberList.size()) {
            return -1L;
        }
        return periodMemberList.get(nextIndex).getId();
    }

    /**
     * Records each member's position; if an id appears twice, the later position wins.
     */
    private void generateIndex(List<PeriodMember> periodMemberList, Map<Long, Integer> periodMemberIndex) {
        for (int i = 0; i < periodMemberList.size(); i++) {
            PeriodMember periodMember = periodMemberList.get(i);
            periodMemberIndex.put(periodMember.getId(), i);
        }
    }

    /**
     * True only for a Report that has a detail period type and more than one period member and
     * whose rolling does not include detail periods.
     */
    private boolean needCacheRollIndex() {
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (EmptyUtil.isEmpty(detailPeriodType)) {
            return false;
        }
        List<PeriodMember> periodMembers = this.report.getPeriodMemberList();
        if (EmptyUtil.isEmpty(periodMembers) || periodMembers.size() == 1) {
            return false;
        }
        if (!Report.class.isInstance(this.report)) {
            return false;
        }
        Report currentReport = (Report) this.report;
        if (currentReport.isRollContainsDetail()) {
            return false;
        }

        return true;
    }

    /**
     * Replaces the member of dimensionId in place with the callback's result and returns the old
     * member, which must be a Long. When the dimension is absent the bean is untouched and 0L is
     * returned.
     */
    private Long updateDimensionInfoBean(DimensionInfoBean dimensionInfo, Long dimensionId, Function<Long, Long> callBack) {
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(dimensionId);
        if (index == -1) {
            return 0L;
        }
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        Long originalMemberId = (Long) memberIdList.get(index);
        memberIdList.set(index, callBack.apply(originalMemberId));
        return originalMemberId;
    }

    /**
     * Walks the settings tree depth-first, adding each setting whose account has a period
     * direction. Ending subjects are always added, and beginning subjects only when manually
     * entered. Children are visited even when their parent is skipped or has no period direction.
     */
    private void fillPeriodStartEndSubjectIds(List<TemplateAccountSetting> accountSettings, Set<Long> periodStartEndSubjectIds) {
        if (EmptyUtil.isEmpty(accountSettings)) {
            return;
        }
        for (TemplateAccountSetting accountSetting : accountSettings) {
            Long accountMemId = accountSetting.getAccountMemId();
            if (periodStartEndMap.containsKey(accountMemId)) {
                AccountMember accountMember = periodStartEndMap.get(accountMemId);
                // 期初 ，非手工录入，不需要方案员制定
                if (accountMember.getPeriodDirection() == PeriodDirection.BEGINNING) {
                    // A beginning subject whose value comes from a formula or a summary is left to
                    // that setting, so it is not linked from the previous period.
                    if (accountSetting.getInputType() != ReportInputType.MANUAL_INPUT) {
                        this.fillPeriodStartEndSubjectIds(accountSetting.getChildren(), periodStartEndSubjectIds);
                        continue;
                    }
                }
                periodStartEndSubjectIds.add(accountMemId);
            }

            // The recursion stops when EmptyUtil reports the children list empty.
            this.fillPeriodStartEndSubjectIds(accountSetting.getChildren(), periodStartEndSubjectIds);
        }

    }

    /**
     * Runs only for non-detail planning templates whose report is in an editable status, as
     * needDisposeFormulaAndSummary decides.
     */
    protected void processSummaryAndFormulaIfNeed(ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        if (!this.needDisposeFormulaAndSummary()) {
            return;
        }

        Map<Integer, ReportCalcVal> subjectRowMap = this.getSubjectRowInfo(reportCalcModel);

        this.doProcessSummaryAndFormula(subjectRowMap, reportCalcModel, queryIndex);
    }

    /**
     * Maps each row to its subject header, expanding row spans; where headers overlap, the one
     * streamed later wins.
     */
    protected Map<Integer, ReportCalcVal> getSubjectRowInfo(ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        Dimension subjectDimension = this.system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Map<Integer, ReportCalcVal> subjectRowMap = new HashMap<>(128);
        rowDimValList.stream().filter(reportCalcVal -> Objects.equals(reportCalcVal.getDimensionId(), subjectDimension.getId()))
                .forEach(reportCalcVal -> {
                    int row = reportCalcVal.getRow();
                    for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                        subjectRowMap.put(i, reportCalcVal);
                    }
                });

        return subjectRowMap;
    }

    /**
     * Only non-summary cells of the current-period index are visited. Each cell first gets a sum
     * formula if its subject is a summary subject, then an expanded formula if it is a formula
     * subject, so the formula step runs second.
     */
    protected void doProcessSummaryAndFormula(Map<Integer, ReportCalcVal> subjectRowMap, ReportCalcModel reportCalcModel, CalcValColQueryIndex queryIndex) {
        ReportTemplate template = this.report.getTemplate();
        // Only top-level template account settings are read here, unlike
        // fillPeriodStartEndSubjectIds, which recurses into children.
        Map<Long, TemplateAccountSetting> summarySubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.SUMMARY == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        Map<Long, TemplateAccountSetting> formulaSubjectMap = template.getAccountSettings()
                .stream()
                .filter(Objects::nonNull)
                .filter(item -> ReportInputType.FORMULA == item.getInputType())
                .collect(Collectors.toMap(TemplateAccountSetting::getAccountMemId, Function.identity(), (a, b) -> a));

        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        // Cells whose row has no subject header are skipped.
        for (ReportCalcVal reportCalcVal : dataMap.values()) {
            int row = reportCalcVal.getRow();
            ReportCalcVal subject = subjectRowMap.get(row);
            if (EmptyUtil.isEmpty(subject)) {
                continue;
            }
            // 处理汇总
            this.processSummaryItemIfNeed(subject, reportCalcModel, summarySubjectMap, dataMap, indexQueryMap, reportCalcVal);
            // 处理科目参照值
            this.processFormulaItemIfNeed(subject, reportCalcModel, formulaSubjectMap, dataMap, indexQueryMap, reportCalcVal);
        }
    }

    /**
     * Expands the subject's template formula into cell references for this cell. Each "[id]" token
     * is replaced by the position of the cell with that subject and otherwise the same members, or
     * by "0" when no such cell exists. For example, "[101]-[102]" with only 101 found becomes that
     * cell's position followed by "-0".
     */
    private void processFormulaItemIfNeed(ReportCalcVal subjectRowDim, ReportCalcModel reportCalcModel, Map<Long, TemplateAccountSetting> formulaSubjectMap, Map<String, ReportCalcVal> dataMap, ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {
        Object subjectId = subjectRowDim.getValue();
        if (!formulaSubjectMap.containsKey(subjectId)) {
            return;
        }
        TemplateAccountSetting accountSetting = formulaSubjectMap.get(subjectId);
        String formula = accountSetting.getFormula();
        if (EmptyUtil.isEmpty(formula)) {
            return;
        }

        // Token texts are kept so they can be replaced literally; String.replace replaces every
        // occurrence of a token.
        Map<Long, String> subjectIdItemMap = this.getFormulaChildItem(formula);
        // 无子项科目,不需处理引用
        if (subjectIdItemMap.isEmpty()) {
            return;
        }

        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        Long subjectDimDimensionId = subjectRowDim.getDimensionId();
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        int index = dimensionIdList.indexOf(subjectDimDimensionId);
        if (index == -1) {
            return;
        }
        // The subject position of the same bean is overwritten on each pass, which is fine because
        // only that position changes between lookups.
        for (Map.Entry<Long, String> entry : subjectIdItemMap.entrySet()) {
            Long formulaChildItem = entry.getKey();
            dimensionInfo.getMemberIdList().set(index, formulaChildItem);
            // find returns one matching key; an empty result means no cell exists for that
            // subject.
            String colRowInfo = indexQueryMap.find(dimensionInfo);
            if (EmptyUtil.isEmpty(colRowInfo)) {
                // 找不到置为0
                formula = formula.replace(subjectIdItemMap.get(formulaChildItem), "0");
                continue;
            }
            ReportCalcVal reportCalcValFormulaChildItem = dataMap.get(colRowInfo);
            String formulaItem = ExcelUtils.xy2Pos(reportCalcValFormulaChildItem.getCol(), reportCalcValFormulaChildItem.getRow());
            formula = formula.replace(subjectIdItemMap.get(formulaChildItem), formulaItem);
        }
        if (EmptyUtil.isEmpty(formula)) {
            return;
        }
        // The expanded text is parsed by getFormula, which reads current values from dataMap for
        // the cells it references.
        reportCalcVal.setFormula(this.getFormula(formula, reportCalcVal, dataMap));
    }

    /**
     * Strips parentheses and splits on '+', '-' and also '|', because all three are in the
     * character class. Only tokens that are exactly "[digits]" are kept. For example,
     * "([12]+[34])-5" gives 12→"[12]" and 34→"[34]"; the constant 5 is ignored.
     */
    private Map<Long, String> getFormulaChildItem(String formula) {
        if (EmptyUtil.isEmpty(formula)) {
            return Collections.emptyMap();
        }
        // Parentheses are removed before splitting so a token like "([12]" still matches the
        // pattern.
        String[] formulaItemArr = formula.replaceAll("\\(", "")
                .replaceAll("\\)", "")
                .split("[\\+|\\-]");
        Map<Long, String> subjectIdItemMap = new HashMap<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            // Tokens with spaces or other text around the brackets do not match and are left in
            // the formula unchanged.
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdItemMap.put(subjectId, formulaItem);
            }
        }
        return subjectIdItemMap;
    }

    /**
     * Gives a summary subject's cell a sum formula over the cells of its child subjects that share
     * the cell's other members. An empty currency map means every rate is 1.
     */
    private void processSummaryItemIfNeed(ReportCalcVal subjectRowDim, ReportCalcModel reportCalcModel, Map<Long, TemplateAccountSetting> summarySubjectMap, Map<String, ReportCalcVal> dataMap, ReportDataIndexQueryMap<String> indexQueryMap, ReportCalcVal reportCalcVal) {

        Long subjectDimensionId = subjectRowDim.getDimensionId();
        Object subjectId = subjectRowDim.getValue();
        if (EmptyUtil.isEmpty(subjectId)) {
            return;
        }
        if (!summarySubjectMap.containsKey(subjectId)) {
            return;
        }
        TemplateAccountSetting accountSetting = summarySubjectMap.get(subjectId);
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(reportCalcVal.getCol(), reportCalcVal.getRow());
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        // Relies on the subject dimension being present in this cell's dimension list, because the
        // index is used without a -1 check.
        int index = dimensionIdList.indexOf(subjectDimensionId);

        List<String> childResultList = new ArrayList<>(64);
        for (TemplateAccountSetting child : children) {
            // Every cell the index returns for each child is collected, and duplicates are kept.
            dimensionInfo.getMemberIdList().set(index, child.getAccountMemId());
            childResultList.addAll(indexQueryMap.findList(dimensionInfo));
        }

        if (EmptyUtil.isEmpty(childResultList)) {
            return;
        }
        List<ReportCalcVal> reportCalcValList = childResultList.stream().map(dataMap::get).collect(Collectors.toList());
        // No currency conversion is applied here, since an empty currency map makes getSumFormula
        // use a rate of 1.
        reportCalcVal.setFormula(this.getSumFormula(reportCalcVal, reportCalcValList, Collections.emptyMap()));

    }

    /**
     * Only non-detail planning templates qualify. A Report qualifies in save status, and a
     * PlanChangeReport qualifies when its record bill status is stage or committed.
     */
    protected boolean needDisposeFormulaAndSummary() {

        ReportTemplate template = this.report.getTemplate();
        if (template.getTemplateType() == TemplateType.DETAIL) {
            return false;
        }
        TemplateUseType templateUse = template.getTemplateUse();
        if (templateUse != TemplateUseType.PLANING) {
            return false;
        }
        if (Report.class.isInstance(this.report)) {
            Report planReport = (Report) this.report;
            if (planReport.getProcessStatus() == ReportProcessStatus.SAVE) {
                return true;
            }
        }
        if (PlanChangeReport.class.isInstance(this.report)) {
            PlanChangeReport changeReport = (PlanChangeReport) this.report;
            // A PlanChangeReport in any other bill status falls through to false.
            if (changeReport.getRecordBillStatus() == BillStatus.STAGE || changeReport.getRecordBillStatus() == BillStatus.COMMITTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each summary cell accepted by sumPredicate, the cells the index returns for its
     * dimension info are narrowed to the summary's column range. They are then turned into a
     * rate-weighted sum formula, and percent cells are averaged. colLittleSumCellFilter chooses
     * between the total path and the little-sum path.
     */
    protected void processSummary(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, CalcValColQueryIndex queryIndex, Predicate<ReportCalcVal> sumPredicate, Predicate<ReportCalcVal> colLittleSumCellFilter) {

        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        Set<Integer> rowLittleSumIndex = new HashSet<>(128);
        Set<Integer> colLittleSumIndex = new HashSet<>(128);

        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }
        // Fills the two index sets from the row and column headers; with a filter, only column
        // summaries it accepts count.
        this.fillRowAndColIndex(rowLittleSumIndex, colLittleSumIndex, reportCalcModel, colLittleSumCellFilter);

        ReportDataIndexQueryMap<String> indexQueryMap = queryIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryIndex.getDataMap();
        for (ReportCalcVal reportCalcVal : littleSumCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            // Fresh dimension info for each summary cell; on detail templates, null members and
            // non-main dimensions are dropped first.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
            this.filterNullIfNeed(dimensionInfo);
            // Each key names a contributing cell; an empty result leaves the summary cell's
            // formula as it was.
            List<String> list = indexQueryMap.findList(dimensionInfo);
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }

            // distinct on an ordered parallel stream keeps the first occurrences in order, so the
            // formula terms follow index order.
            List<ReportCalcVal> reportCalcValList = list.parallelStream()
                    .distinct()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            // Detail templates sum only within the summary cell's own row.
            if (this.report.getTemplate().getTemplateType() == TemplateType.DETAIL) {
                reportCalcValList = reportCalcValList.parallelStream()
                        .filter(rcv -> rcv.getRow() == reportCalcVal.getRow())
                        .collect(Collectors.toList());
            }

            List<ReportCalcVal> filterResult;
            // A cell at the crossing of a row summary and a column summary sums every match
            // without any column range.
            if (rowLittleSumIndex.contains(row) && colLittleSumIndex.contains(col)) {
                filterResult = reportCalcValList;
            } else if (Objects.nonNull(colLittleSumCellFilter)) {
                // 合计列
                filterResult = this.filterPeriodSummaryTotal(reportCalcModel, reportCalcVal, reportCalcValList, colLittleSumIndex);
            } else {
                // 小计列
                filterResult = this.filterPeriodSummary(reportCalcModel, rowLittleSumIndex, reportCalcVal, reportCalcValList);
            }
            // 获取所有涉及的币别id数据
            Map<String, Object> currencyInfoMap = this.getCurrencyInfoMap(reportCalcModel, filterResult);
            // Replaces any earlier formula on this cell; the little-sum and total passes pick
            // disjoint cells through their predicates.
            reportCalcVal.setFormula(this.getSumFormula(reportCalcVal, filterResult, currencyInfoMap));

            // 计算百分比率类型
            if (reportCalcVal.getValueType().getReportCellType() == ReportCellType.PERCENT) {
                // Percent summaries are divided by the count of positive contributors after the
                // sum formula is built.
                handlePercentVal(reportCalcVal, filterResult);
            }

        }
    }

    /**
     * Narrows a total-of-little-sum column to the periods under the nearest period node. Starting
     * from the leaf header in the summary's column, it climbs to the first ancestor on the period
     * dimension that is not a total of little sums. It then keeps cells whose column header value
     * is one of that node's children. Other columns and reports without a detail period type keep
     * every candidate.
     */
    private List<ReportCalcVal> filterPeriodSummaryTotal(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList, Set<Integer> colLittleSumIndex) {
        // 非小计总合计列
        if (!colLittleSumIndex.contains(currentLittleSumCell.getCol())) {
            return new ArrayList<>(reportCalcValList);
        }
        // Without a detail period type there is no period hierarchy to narrow by, so a copy of all
        // candidates is returned.
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }

        // Leaf column headers keyed by column; the first leaf wins for duplicate columns.
        Map<Integer, ReportCalcValTreeNode> leafColDimMap = reportCalcModel.getColTree()
                .getLeafList()
                .stream()
                .collect(Collectors.toMap(ReportCalcValTreeNode::getCol, Function.identity(), (a, b) -> a));

        ReportCalcValTreeNode currentLeafDimNode = leafColDimMap.get(currentLittleSumCell.getCol());
        // 向上回溯到期间维度节点
        while (currentLeafDimNode != null && currentLeafDimNode.getParent() != null) {
            // The loop stops before the root, which has no parent, and also when the leaf is
            // missing.
            Long dimensionId = currentLeafDimNode.getCalcVal().getDimensionId();
            // 小计不是总小计
            if (!currentLeafDimNode.isTotalSummaryOfLittleSummary() && Objects.equals(dimensionId, this.periodDimensionId)) {
                break;
            }
            currentLeafDimNode = currentLeafDimNode.getParent();
        }
        // When no period ancestor is found, the candidate list itself is returned rather than a
        // copy.
        if (currentLeafDimNode == null || !Objects.equals(currentLeafDimNode.getCalcVal().getDimensionId(), this.periodDimensionId)) {
            return reportCalcValList;
        }
        // Headers on any level whose value equals one of these members add their column. For
        // example, a year node with quarter children includes every column headed by one of those
        // quarters.
        List<Object> memberList = currentLeafDimNode.getChildren().stream().map(node -> node.getCalcVal().getValue()).filter(Objects::nonNull).collect(Collectors.toList());
        Set<Integer> includeCols = reportCalcModel.getColDimValList().stream()
                .filter(reportCalcVal -> memberList.contains(reportCalcVal.getValue()))
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());
        return reportCalcValList.parallelStream().filter(rcv -> includeCols.contains(rcv.getCol())).collect(Collectors.toList());
    }


    /**
     * Deprecated; applies the same per-column range logic as filterPeriodSummary to each
     * candidate, without the row check or span clipping.
     */
    @Deprecated
    private List<ReportCalcVal> filterDuplicateSubtotal(ReportCalcModel reportCalcModel, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList) {
        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();

        Optional<TemplateDim> templateDimOptional =
                colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).min(Comparator.comparing(TemplateDim::getLevel));
        if (!templateDimOptional.isPresent()) {
            return new ArrayList<>(reportCalcValList);
        }

        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();

        TemplateDim periodDim = templateDimOptional.get();
        List<ReportCalcVal> result = new ArrayList<>(reportCalcValList.size());
        for (ReportCalcVal reportCalcVal : reportCalcValList) {

            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            for (int level = getRealLevelIfNeed(periodDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
                if (!first.isPresent()) {
                    break;
                }
                children = first.get().getChildren();
            }

            Optional<ReportCalcValTreeNode> first = children.stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDim.getDimensionId()))
                    .filter(rcv -> currentCol > rcv.getCol() && currentCol <= rcv.getCol() + rcv.getColSpan())
                    .findFirst();
            if (!first.isPresent()) {
                result.add(reportCalcVal);
            } else {
                ReportCalcValTreeNode treeNode = first.get();
                int colStart = treeNode.getCol();
                int colEnd = colStart + treeNode.getColSpan() - 1;
                if (treeNode.isSummary()) {
                    ReportCalcValTreeNode parent = treeNode.getParent();
                    Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                    Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                    List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                    colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
                    colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
                }
                if (colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol()) {
                    result.add(reportCalcVal);
                }

            }

        }
        return result;
    }

    /**
     * Narrows a little-sum cell to the columns its period subtotal covers, on its own row. It
     * descends the column tree to the period level, finds the period node for this column, and
     * keeps cells with start <= col < end. For example, a quarter node at column 2 with span 4
     * sharing the dimension of its parent gives columns 2, 3 and 4.
     */
    private List<ReportCalcVal> filterPeriodSummary(ReportCalcModel reportCalcModel, Set<Integer> rowLittleSumIndex, ReportCalcVal currentLittleSumCell, List<ReportCalcVal> reportCalcValList) {
        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();

        Optional<TemplateDim> templateDimOptional =
                colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).min(Comparator.comparing(TemplateDim::getLevel));
        // Without a period column dimension, or below when there is no detail period type, the
        // candidates are copied unchanged.
        if (!templateDimOptional.isPresent()) {
            return new ArrayList<>(reportCalcValList);
        }

        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        TemplateDim templateDim = templateDimOptional.get();
        if (detailPeriodType == null) {
            return new ArrayList<>(reportCalcValList);
        }

        // Cells on a row-summary row take every candidate, since their range comes from the row
        // summary rather than the period.
        if (rowLittleSumIndex.contains(currentLittleSumCell.getRow())) {
            return new ArrayList<>(reportCalcValList);
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();


        List<ReportCalcValTreeNode> children = root.getChildren();
        int currentCol = currentLittleSumCell.getCol();
        // Descends level-1 times into the child covering this column; getRealLevelIfNeed adds one
        // level when detail periods are expanded under rolling.
        for (int level = getRealLevelIfNeed(templateDim, colTree, currentLittleSumCell); level > 1; level--) {
            Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
            if (!first.isPresent()) {
                break;
            }
            children = first.get().getChildren();
        }

        Long dimensionId = templateDim.getDimensionId();
        // Prefers a period summary node located exactly at this column on header row level-1.
        Optional<ReportCalcValTreeNode> first = children.stream()
                .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId)
                        && node.isSummary()
                        && node.getRow() == templateDim.getLevel() - 1
                && node.getCol() == currentLittleSumCell.getCol())
                .findFirst();
        if(!first.isPresent()){
            // Falls back to the period node whose span covers the column strictly after its start,
            // i.e. col < current <= col + span.
            first = children.stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId)
                            && currentCol > node.getCol() && currentCol <= node.getCol() + node.getColSpan())
                    .findFirst();
        }
        if (!first.isPresent()) {
            return new ArrayList<>(reportCalcValList);
        }
        ReportCalcValTreeNode treeNode = first.get();
        // colEnd is inclusive here but the final filter treats end as exclusive, so the node's
        // last column is left out.
        int colStart = treeNode.getCol();
        int colEnd = colStart + treeNode.getColSpan() - 1;
        // For a summary node the range widens to its parent. If they share a dimension, it runs
        // from the parent's start over the parent's span. Otherwise it runs from the parent's
        // first child up to the summary node's column.
        if (treeNode.isSummary() || treeNode.isTotalSummary()) {
            ReportCalcValTreeNode parent = treeNode.getParent();
            Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
            Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
            List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
            colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
            colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
        }
        // 修改小计，若其跨列，每列都需有其独自的范围
        int littleColEnd = currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1;
        // A summary spanning several columns is clipped to end at its own last column, so each
        // column gets its own range.
        if ((currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1) < colEnd) {
            colEnd = littleColEnd;
        }
        int start = colStart;
        int end = colEnd;

        // The row check keeps only cells on the summary cell's row.
        List<ReportCalcVal> result = reportCalcValList.parallelStream()
                .filter(reportCalcVal -> start <= reportCalcVal.getCol() && end > reportCalcVal.getCol() && currentLittleSumCell.getRow() == reportCalcVal.getRow())
                .collect(Collectors.toList());

        return result;
    }

    /**
     * 如果度量为分析度量值，固定列最后一列的合计需要逐行重新计算
     */
    protected void calTotalRowMetricVal(ReportCalcModel reportCalcModel, List<ReportCalcVal> summaryDataList, Predicate<ReportCalcVal> sumPredicate, CalcValColQueryIndex queryIndex) {
        // Only fixed templates are handled. Each accepted summary cell whose metric is an analyse
        // metric gets its value computed directly and its formula cleared.
        ReportTemplate template = this.report.getTemplate();
        // Other template types keep the sum formulas set by processSummary.
        if (template.getTemplateType() != TemplateType.FIXED) {
            return;
        }
        if (EmptyUtil.isEmpty(summaryDataList)) {
            logger.info("不存在需要汇总的cell");
            return;
        }
        List<ReportCalcVal> littleSumCells = summaryDataList.stream().filter(sumPredicate).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(littleSumCells)) {
            logger.info("不存在小计或合计cell");
            return;
        }

        for (ReportCalcVal reportCalcVal : littleSumCells) {
            int col = reportCalcVal.getCol();
            int row = reportCalcVal.getRow();
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfo(col, row);
            this.filterNullIfNeed(dimensionInfo);

            Long metricDimId = metricDim.getId();
            // The metric member is read from the summary cell's own dimension info, after
            // detail-template filtering.
            Object metricMemberId = dimensionInfo.getMemberByDimensionId(metricDimId);
            Optional<MetricMember> metricMemberOpt = Optional.empty();
            // A metric member id of 0L is treated as no metric, leaving the optional empty so the
            // cell is skipped.
            if (!Objects.equals(metricMemberId, 0L)) {
                metricMemberOpt = metricDim.getAllDimMemberList().stream().filter(MetricMember.class::isInstance)
                        .filter(member -> Objects.equals(member.getId(), metricMemberId))
                        .map(MetricMember.class::cast)
                        .findAny();
            }
            // 只处理度量为分析度量值的
            if (metricMemberOpt.isPresent() && metricMemberOpt.get().getMetricType() == MetricMemberTypeEnum.ANALYSE) {
                // Base metrics keep their sum formulas; only analyse metrics are recomputed here.
                this.calTotalRowAnalyseMetricVal(reportCalcVal, dimensionInfo, metricMemberOpt.get(), queryIndex, reportCalcModel);
            }
        }

    }

    /**
     * Deprecated curried form of the same period-range logic; without a period column dimension or
     * a detail period type, every cell passes.
     */
    @Deprecated
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> duplicateSubtotalFilter(ReportCalcModel reportCalcModel) {

        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();

        Optional<TemplateDim> templateDimOptional =
                colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).sorted(Comparator.comparing(TemplateDim::getLevel)).findFirst();
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();

        TemplateDim periodDim = templateDimOptional.get();

        return currentLittleSumCell -> reportCalcVal -> {

            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            for (int level = getRealLevelIfNeed(periodDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
                if (!first.isPresent()) {
                    break;
                }
                children = first.get().getChildren();
            }

            Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), periodDim.getDimensionId()))
                    .filter(rcv -> currentCol > rcv.getCol() && currentCol <= rcv.getCol() + rcv.getColSpan())
                    .findFirst();
            if (!first.isPresent()) {
                return true;
            }
            ReportCalcValTreeNode treeNode = first.get();
            int colStart = treeNode.getCol();
            int colEnd = colStart + treeNode.getColSpan() - 1;
            if (treeNode.isSummary()) {
                ReportCalcValTreeNode parent = treeNode.getParent();
                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
            }

            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol();
        };
    }

    /**
     * Maps each "col_row" key to the cell's currency member. Cells without a currency dimension
     * are absent and later default to 0L.
     */
    protected Map<String, Object> getCurrencyInfoMap(ReportCalcModel reportCalcModel, List<ReportCalcVal> reportCalcValList) {
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            return Collections.emptyMap();
        }
        Map<String, Object> currencyInfoMap = new HashMap<>(16);
        for (ReportCalcVal rcv : reportCalcValList) {
            DimensionInfoBean dimensionInfoBean = reportCalcModel.getDimensionInfo(rcv.getCol(), rcv.getRow());
            List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
            int indexOf = dimensionIdList.indexOf(this.currencyDimensionId);
            if (indexOf != -1) {
                // The key format matches CalcValColRowInfo, so lookups by cell position agree.
                String colRowInfo = String.join("_", String.valueOf(rcv.getCol()), String.valueOf(rcv.getRow()));
                currencyInfoMap.put(colRowInfo, dimensionInfoBean.getMemberIdList().get(indexOf));
            }
        }
        return currencyInfoMap;
    }

    /**
     * Rates apply only when the given cells span more than one distinct currency and the report is
     * a Report. For example, cells all in one currency get rate 1, and a currency missing from the
     * rate map also gets 1.
     */
    protected BigDecimal getCurrencyRate(Long currencyId, Map<String, Object> currencyInfoMap) {
        Map<Object, BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());

        // The distinct-currency set is rebuilt on every call, since callers pass the whole map for
        // each cell.
        if (currencyIdSet.size() > 1 && this.report instanceof Report) {
            rateInfo = ((Report) this.report).getExchangeRateMap();
        }

        return rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
    }

    /**
     * Curried predicate: given a summary cell, it returns a test for whether a candidate lies in
     * that cell's period range. It applies the same tree descent, node choice and span clipping as
     * filterPeriodSummary. When isSum is true, or there is no period column dimension or detail
     * period type, every candidate passes.
     */
    protected Function<ReportCalcVal, Predicate<ReportCalcVal>> getPeriodSummaryOnOneLevelFilter(ReportCalcModel reportCalcModel, Predicate<Integer> rowLittleSumFilter, boolean isSum) {
        if (isSum)
            return currentLittleSumCell -> reportCalcVal -> true;

        ReportTemplate template = this.report.getTemplate();
        List<TemplateDim> colDimList = template.getColDimList();

        Optional<TemplateDim> templateDimOptional =
                colDimList.stream().filter(td -> td.getDimType() == DimensionType.PERIOD).sorted(Comparator.comparing(TemplateDim::getLevel)).findFirst();
        if (!templateDimOptional.isPresent()) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }
        ReportPeriodType reportPeriodType = this.report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();
        if (detailPeriodType == null) {
            return currentLittleSumCell -> reportCalcVal -> true;
        }

        ReportCalcTree colTree = reportCalcModel.getColTree();
        ReportCalcValTreeNode root = colTree.getRoot();

        TemplateDim templateDim = templateDimOptional.get();

        // Candidates of a summary cell on a row-summary row always pass.
        return currentLittleSumCell -> reportCalcVal -> {
            if (rowLittleSumFilter.test(currentLittleSumCell.getRow())) {
                return true;
            }

            List<ReportCalcValTreeNode> children = root.getChildren();
            int currentCol = currentLittleSumCell.getCol();
            for (int level = getRealLevelIfNeed(templateDim, colTree, currentLittleSumCell); level > 1; level--) {
                Optional<ReportCalcValTreeNode> first = children.stream().filter(node -> node.getCol() <= currentCol && node.getCol() + node.getColSpan() - 1 >= currentCol).findFirst();
                if (!first.isPresent()) {
                    break;
                }
                children = first.get().getChildren();
            }

            Long dimensionId = templateDim.getDimensionId();
            Optional<ReportCalcValTreeNode> first = children.stream()
                    .filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId)
                            && node.isSummary()
                            && node.getRow() == templateDim.getLevel() - 1
                            && node.getCol() == currentLittleSumCell.getCol()
                    ).findFirst();
            if (!first.isPresent()) {
                first = children.stream().filter(node -> Objects.equals(node.getCalcVal().getDimensionId(), dimensionId)
                        && currentCol > node.getCol() && currentCol <= node.getCol() + node.getColSpan()).findFirst();
            }
            if (!first.isPresent()) {
                return true;
            }
            ReportCalcValTreeNode treeNode = first.get();
            int colStart = treeNode.getCol();
            int colEnd = colStart + treeNode.getColSpan() - 1;
            // Unlike filterPeriodSummary, only nodes flagged as summary widen the range here;
            // total-summary nodes keep their own span.
            if (treeNode.isSummary()) {
                ReportCalcValTreeNode parent = treeNode.getParent();
                Long summaryCellDimensionId = treeNode.getCalcVal().getDimensionId();
                Long parentCellDimensionId = parent.getCalcVal().getDimensionId();
                List<ReportCalcValTreeNode> parentChildren = parent.getChildren();
                colStart = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? parent.getCol() : parentChildren.get(0).getCol();
                colEnd = Objects.equals(summaryCellDimensionId, parentCellDimensionId) ? colStart + parent.getColSpan() - 1 : treeNode.getCol();
            }
            // 修改小计，若其跨列，每列都需有其独自的范围
            int littleColEnd = currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1;
            if ((currentLittleSumCell.getCol() + currentLittleSumCell.getColSpan() - 1) < colEnd) {
                colEnd = littleColEnd;
            }

            return colStart <= reportCalcVal.getCol() && colEnd > reportCalcVal.getCol() && currentLittleSumCell.getRow() == reportCalcVal.getRow();
        };
    }

    /**
     * Returns the template dimension's level, adding one for period dimensions of a Report whose
     * rolling includes detail periods and whose dimension is expanded. The extra level is taken
     * back for the last column of the top-level period node when that node has a summary child.
     * For example, level 2 becomes 3, or stays 2 in that period's total column.
     */
    private int getRealLevelIfNeed(TemplateDim templateDim, ReportCalcTree colTree, ReportCalcVal currentLittleSumCell) {
        int level = templateDim.getLevel();
        if (!templateDim.getDimType().isPeriodDim()) {
            return level;
        }
        if (!Report.class.isInstance(this.report)) {
            return level;
        }
        Report currentReport = (Report) this.report;
        // 滚动方式为包含明细期间
        if (!currentReport.isRollContainsDetail()) {
            return level;
        }
        // Without expansion, detail periods add no header level, so the template level is used.
        if (!templateDim.isExpand()) {
            return level;
        }

        // The expanded detail periods add one header level below the period node.
        level++;
        ReportCalcValTreeNode root = colTree.getRoot();
        Optional<ReportCalcValTreeNode> first =
                root.getChildren().stream().filter(rcv -> Objects.equals(rcv.getCalcVal().getDimensionId(), templateDim.getDimensionId())).findFirst();
        if (!first.isPresent()) {
            return level;
        }
        ReportCalcValTreeNode treeNode = first.get();
        Optional<ReportCalcValTreeNode> summaryNodeOP = treeNode.getChildren().stream().filter(ReportCalcValTreeNode::isSummary).findFirst();

        // 判断是否是期间的合计列
        if (treeNode.getCol() + treeNode.getColSpan() - 1 == currentLittleSumCell.getCol() && summaryNodeOP.isPresent()) {
            // The total column sits one level higher than the detail columns, so the descent stops
            // one level earlier.
            level--;
        }
        return level;
    }

    /**
     * Builds a formula whose left side is the target cell and whose right side is "cell * rate +
     * cell * rate + …" over the given cells, in list order. POI's CellReference with row 4 and
     * column 2 formats as "C5". An empty list yields a formula with no operators.
     */
    protected Formula getSumFormula(ReportCalcVal leftCalcVal, List<ReportCalcVal> reportCalcValList, Map<String, Object> currencyInfoMap) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        // The left value has a name only, without a value.
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);

        Map<Object, BigDecimal> rateInfo = Collections.emptyMap();
        Set<Object> currencyIdSet = new HashSet<>(currencyInfoMap.values());

        // Same multi-currency rule as getCurrencyRate: with a single currency every rate is 1.
        if (currencyIdSet.size() > 1 && this.report instanceof Report) {
            rateInfo = ((Report) this.report).getExchangeRateMap();
        }

        // 公式形如 A1*rate+B1*rate+...
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // For example, two cells "B2" with value 10 and "C2" with value 20, both at rate 1, give
        // "B2 * 1 + C2 * 1".
        for (int i = 0; i < reportCalcValList.size(); i++) {
            ReportCalcVal reportCalcVal = reportCalcValList.get(i);
            int currCol = reportCalcVal.getCol();
            int currRow = reportCalcVal.getRow();
            String excelPost = new CellReference(currRow, currCol).formatAsString();
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);
            if (reportCalcVal.getValue() != null) {
                rightVal.setValue(reportCalcVal.getValue().toString());
            }

            operator.add(rightVal);

            FormulaOperatorSymbol multiSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.MULTI);
            operator.add(multiSymbol);

            FormulaOperationVal rateVal = new FormulaOperationVal();
            String key = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            // A cell missing from the currency map uses currency 0L, which normally has no rate
            // and so gets 1.
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            BigDecimal rate = rateInfo.getOrDefault(currencyId, BigDecimal.ONE);
            rateVal.setName(rate.toPlainString());
            rateVal.setValue(rate.toPlainString());
            rateVal.setValType(FormulaOperationValType.CONSTANT);
            operator.add(rateVal);

            FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.PLUS);
            operator.add(addSymbol);
        }
        // Each term ends with a plus, so the trailing one is removed.
        if (!EmptyUtil.isEmpty(operator)) {
            operator.removeLast();
        }

        formula.setOperator(operator);

        return formula;
    }

    /**
     * Fills rowLittleSumIndex with every row spanned by a summary row header and colLittleSumIndex
     * with every column spanned by a summary column header the filter accepts.
     */
    protected void fillRowAndColIndex(Set<Integer> rowLittleSumIndex, Set<Integer> colLittleSumIndex, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> filter) {
        // Row summaries are never filtered; only the column side takes the filter.
        List<ReportCalcVal> rowDimValList = reportCalcModel.getRowDimValList();
        List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();

        // calculate row summary index
        rowDimValList.stream().filter(ReportCalcVal::isSummary).forEach(reportCalcVal -> {
            int row = reportCalcVal.getRow();
            for (int i = row; i < row + reportCalcVal.getRowSpan(); i++) {
                rowLittleSumIndex.add(i);
            }
        });

        // calculate col summary index
        if (EmptyUtil.isEmpty(filter)) {
            // Without a filter every summary column counts, which the little-sum pass relies on.
            filter = reportCalcVal -> true;
        }
        colDimValList.stream().filter(ReportCalcVal::isSummary).filter(filter::test).forEach(reportCalcVal -> {
            int col = reportCalcVal.getCol();
            for (int i = col; i < col + reportCalcVal.getColSpan(); i++) {
                colLittleSumIndex.add(i);
            }
        });

    }

    /**
     * Parses a simple "+"/"-" expression of cell positions and numbers into a Formula for
     * leftCalcVal. "SUM(" and every ")" are removed first. Positions are resolved through
     * ExcelUtils to "col_row" keys to pick up current values. For example, "B3-0" gives B3 with
     * its value, a minus symbol and the constant 0.
     */
    private Formula getFormula(String excelFormula, ReportCalcVal leftCalcVal, Map<String, ReportCalcVal> dataMap) {
        Formula formula = new Formula();
        FormulaOperationVal leftOperationVal = new FormulaOperationVal();
        leftOperationVal.setName(new CellReference(leftCalcVal.getRow(), leftCalcVal.getCol()).formatAsString());
        formula.setLeftVal(leftOperationVal);
        Deque<IFormulaOperator> operator = new LinkedList<>();
        // Only the "SUM(" prefix and closing parentheses are stripped; other parentheses stay in
        // the tokens.
        excelFormula = excelFormula.replaceAll("SUM\\(", "");
        excelFormula = excelFormula.replaceAll("\\)", "");
        String regEx = "\\+|\\-";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(excelFormula);
        // The split gives the operands, and the matcher below walks the same separators to record
        // the operators in order.
        String[] excelPostArr = p.split(excelFormula);
        final List<String> symbolArr = new ArrayList<>(excelPostArr.length - 1);
        // m.find is called at most once per operand, so n operands give at most n operators.
        if (excelPostArr.length > 0) {
            for (int count = 0; count < excelPostArr.length; count++) {
                if (m.find()) {
                    final String key = m.group();
                    symbolArr.add(key);
                }
            }
        }

        for (int i = 0; i < excelPostArr.length; i++) {
            String excelPost = excelPostArr[i];
            // Numeric tokens become constants; every other token is taken as a cell position.
            boolean numeric = NumberUtils.isNumber(excelPost);
            FormulaOperationVal rightVal = new FormulaOperationVal();
            rightVal.setName(excelPost);

            if (!numeric) {
                // A position with no cell in dataMap, or a cell with a null value, leaves the
                // operand with a name but no value.
                int col = ExcelUtils.pos2X(excelPost);
                int row = ExcelUtils.pos2Y(excelPost);
                String key = String.join("_", String.valueOf(col), String.valueOf(row));
                ReportCalcVal item = dataMap.get(key);
                if (EmptyUtil.isNoEmpty(item) && Objects.nonNull(item.getValue())) {
                    rightVal.setValue(item.getValue().toString());
                }
            } else {
                rightVal.setValue(excelPost);
                rightVal.setValType(FormulaOperationValType.CONSTANT);
            }
            operator.add(rightVal);

            // An operator follows operand i only if one was found after it, so the last operand
            // gets none.
            if (i < symbolArr.size()) {
                FormulaOperatorSymbol addSymbol = new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(symbolArr.get(i)));
                operator.add(addSymbol);
            }
        }

        formula.setOperator(operator);

        return formula;
    }

    /**
     * Indexes every given cell, applying no extra filter.
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel model) {
        return build(calcValColRowInfoList, model, reportCalcVal -> true);
    }

    /**
     * Builds the query index. For each cell, every main-dimension member is mapped to the cell's
     * "col_row" key, and dataMap maps that key back to the cell. With subject flow combine
     * enabled, the dimensions of virtual leaf columns are indexed as well. Member ids are cast to
     * Long.
     */
    public CalcValColQueryIndex build(List<CalcValColRowInfo> calcValColRowInfoList, ReportCalcModel reportCalcModel, Predicate<ReportCalcVal> predicate) {
        calcValColRowInfoList = calcValColRowInfoList.stream().filter(Objects::nonNull)
                .filter(calcValColRowInfo -> predicate.test(calcValColRowInfo.getReportCalcVal()))
                .collect(Collectors.toList());

        ReportDataIndexQueryMap<String> map = new ReportDataIndexQueryMap<>(calcValColRowInfoList.size());

        // A local set, separate from the field, so adding virtual dimensions below never changes
        // the field used by filterNullIfNeed.
        Set<Long> mainDimensionIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        boolean enableSubjectFlowCombine = TemplateInfoHelper.hasEnableSubjectFlowCombine(this.report.getTemplate());
        // Virtual leaf columns carry dimensions outside the main list, which are added here so
        // queries on them can match.
        if (enableSubjectFlowCombine) {
            List<Long> dimensionIds = reportCalcModel.getColTree().getLeafList().stream()
                    .filter(item -> item.getCalcVal().isVirtualCell())
                    .map(item -> item.getCalcVal().getDimensionId())
                    .collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(dimensionIds)) {
                mainDimensionIds.addAll(dimensionIds);
            }
        }

        Map<String, ReportCalcVal> dataMap = new HashMap<>(calcValColRowInfoList.size());
        for (CalcValColRowInfo calcValColRowInfo : calcValColRowInfoList) {
            ReportCalcVal reportCalcVal = calcValColRowInfo.getReportCalcVal();
            // Indexing reads dimension info with virtual dimensions, whereas most queries use
            // getDimensionInfo without them.
            DimensionInfoBean dimensionInfo = reportCalcModel.getDimensionInfoWithVirtual(reportCalcVal.getCol(), reportCalcVal.getRow());
            filterNullIfNeed(dimensionInfo);
            List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
            List<Object> memberIdList = dimensionInfo.getMemberIdList();
            for (int i = 0; i < dimensionIdList.size(); i++) {
                Long dimensionId = dimensionIdList.get(i);
                if (!mainDimensionIds.contains(dimensionId)) {
                    continue;
                }
                Long memberId = (Long) memberIdList.get(i);
                // Only main, or added virtual, dimensions are indexed; other positions in the bean
                // are ignored.
                map.addData(dimensionId, memberId, calcValColRowInfo.getColRow());
            }
            // Two cells with the same position key would overwrite each other, the later one
            // winning.
            dataMap.put(calcValColRowInfo.getColRow(), reportCalcVal);
        }
        return new CalcValColQueryIndex(map, dataMap);
    }

    /**
     * Applies to detail templates only, changing the bean in place. It removes each position whose
     * member is null, or whose dimension is a known system dimension that is not a main one.
     * Removing from the end backwards keeps the unvisited indexes valid. Dimensions unknown to the
     * system, such as virtual ones, are kept.
     */
    protected void filterNullIfNeed(DimensionInfoBean dimensionInfo) {
        ReportTemplate template = this.report.getTemplate();
        if (template.getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        List<Long> dimensionIdList = dimensionInfo.getDimensionIdList();
        List<Object> memberIdList = dimensionInfo.getMemberIdList();
        // The dimension and member lists are parallel, so each removal is made on both at the same
        // index.
        for (int i = dimensionIdList.size() - 1; i >= 0; i--) {
            if (Objects.isNull(memberIdList.get(i))
                    || (!mainDimensionIds.contains(dimensionIdList.get(i)) && allDimIdSet.contains(dimensionIdList.get(i)))) {
                memberIdList.remove(i);
                dimensionIdList.remove(i);
            }
        }
    }

    /**
     * Pairs the dimension lookup map with the cells its keys refer to; both maps use "col_row"
     * keys.
     */
    public static class CalcValColQueryIndex {
        private ReportDataIndexQueryMap<String> indexQueryMap;
        private Map<String, ReportCalcVal> dataMap;

        public CalcValColQueryIndex(ReportDataIndexQueryMap<String> indexQueryMap, Map<String, ReportCalcVal> dataMap) {
            this.indexQueryMap = indexQueryMap;
            this.dataMap = dataMap;
        }

        public ReportDataIndexQueryMap<String> getIndexQueryMap() {
            return indexQueryMap;
        }

        public void setIndexQueryMap(ReportDataIndexQueryMap<String> indexQueryMap) {
            this.indexQueryMap = indexQueryMap;
        }

        public Map<String, ReportCalcVal> getDataMap() {
            return dataMap;
        }

        public void setDataMap(Map<String, ReportCalcVal> dataMap) {
            this.dataMap = dataMap;
        }

        /**
         * Resolves the keys the lookup returns into cells, dropping keys not present in dataMap.
         */
        public List<ReportCalcVal> findList(DimensionInfoBean dimensionInfoBean) {
            return indexQueryMap.findList(dimensionInfoBean).stream().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
        }
    }

    /**
     * Holds a cell together with its position key.
     */
    public static class CalcValColRowInfo {

        private ReportCalcVal reportCalcVal;
        private String colRow;

        public CalcValColRowInfo(ReportCalcVal reportCalcVal) {
            // Column first, then row, joined by "_": column 3, row 7 gives "3_7", the same format
            // used by getCurrencyInfoMap, getFormula and the rate lookups.
            this.colRow = String.join("_", String.valueOf(reportCalcVal.getCol()), String.valueOf(reportCalcVal.getRow()));
            this.reportCalcVal = reportCalcVal;
        }

        public ReportCalcVal getReportCalcVal() {
            return reportCalcVal;
        }

        public String getColRow() {
            return colRow;
        }
    }

    /**
     * 百分比类型的汇总公式加括号并除以大于0的值的个数
     */
    protected void handlePercentVal(ReportCalcVal rcv, List<ReportCalcVal> reportCalcValList) {
        // Turns a percent cell's sum formula into an average over positive contributors. Only
        // BigDecimal and Integer values above zero count; other types and nulls do not. For
        // example, 20%, 0 and 40% give count 2, so the formula becomes "(a*1 + b*1 + c*1) / 2".
        // With no positive values the plain sum stays.
        if (rcv.getValueType() != null && rcv.getValueType().getReportCellType() == ReportCellType.PERCENT) {
            if (rcv.getFormula() == null) return;
            if (EmptyUtil.isEmpty(rcv.getFormula().getOperator())) return;
            // Counting uses the cells' current values, read before any formula is evaluated.
            long count = reportCalcValList.stream().filter(item -> Objects.nonNull(item.getValue()))
                    .filter(item -> {
                        if (item.getValue() instanceof BigDecimal) return ((BigDecimal) item.getValue()).compareTo(BigDecimal.ZERO) > 0;
                        if (item.getValue() instanceof Integer) return ((Integer) item.getValue()).compareTo(0) > 0;
                        return false;
                    }).count();
            if (count <= 0) {
                return;
            }

            // The deque is changed in place: the brackets wrap the existing terms, then the
            // division and its constant are appended after the closing bracket.
            Deque<IFormulaOperator> operator = rcv.getFormula().getOperator();
            FormulaOperatorSymbol division = new FormulaOperatorSymbol(FormulaSymbolEnum.DIVI);
            FormulaOperatorSymbol bracketLeft = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_LEFT);
            FormulaOperatorSymbol bracketRight = new FormulaOperatorSymbol(FormulaSymbolEnum.BRACKET_RIGHT);
            FormulaOperationVal divisionVal = new FormulaOperationVal();
            divisionVal.setName(count + "");
            divisionVal.setValue(count + "");
            divisionVal.setValType(FormulaOperationValType.CONSTANT);
            // addFirst puts the opening bracket before the first term; add appends at the tail,
            // after addLast's closing bracket.
            operator.addFirst(bracketLeft);
            operator.addLast(bracketRight);
            operator.add(division);
            operator.add(divisionVal);
        }
    }

    /**
     * Sums the matching cells' values, converted by rate, into the cell's value and clears its
     * formula. Values must be BigDecimal; null values are skipped, and no matches leave the cell
     * unchanged.
     */
    private void calTotalRowBaseMetricValCal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel) {
        List<ReportCalcVal> reportCalcValList = this.findReportCalcValListByDimensionInfoInfo(dimensionInfo, queryTotalRowIndex);
        if (EmptyUtil.isEmpty(reportCalcValList)) {
            return;
        }

        Map<String, Object> currencyInfoMap = this.getCurrencyInfoMap(reportCalcModel, reportCalcValList);
        BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
        for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
            if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                continue;
            }

            String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
            Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
            // The currency id is cast to Long, so a member id of another type would fail here.
            BigDecimal rate = this.getCurrencyRate((Long) currencyId, currencyInfoMap);
            BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
            currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
        }
        reportCalcVal.setValue(currBaseMetricTotalAmt);
        reportCalcVal.setDisplayVal(currBaseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }

    /**
     * Returns the cells the index finds for the bean, duplicates removed; no matches give a new
     * empty list.
     */
    private List<ReportCalcVal> findReportCalcValListByDimensionInfoInfo(DimensionInfoBean dimensionInfo, CalcValColQueryIndex queryTotalRowIndex) {
        ReportDataIndexQueryMap<String> indexQueryMap = queryTotalRowIndex.getIndexQueryMap();
        Map<String, ReportCalcVal> dataMap = queryTotalRowIndex.getDataMap();

        List<String> list = indexQueryMap.findList(dimensionInfo);
        if (EmptyUtil.isEmpty(list)) {
            return new ArrayList<>(0);
        }
        // Keys missing from dataMap are dropped rather than returning nulls.
        return list.stream().distinct().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 分析度量值处理逻辑
     */
    private void calTotalRowAnalyseMetricVal(ReportCalcVal reportCalcVal, DimensionInfoBean dimensionInfo, MetricMember analyseMetricMember, CalcValColQueryIndex queryTotalRowIndex, ReportCalcModel reportCalcModel) {
        // Computes an analyse metric's value for a fixed-template summary cell. Each base metric
        // in the metric's expression gets its own rate-converted sum of matching cells within the
        // period range. Those sums are then put through the expression. For example, plan cells
        // 100 and 50 and one actual cell of 30 give plan "150" and actual "30" as parameters.
        Set<Integer> rowSummaryNum = reportCalcModel.getRowDimValList().stream().filter(ReportCalcVal::isSummary).map(ReportCalcVal::getRow).collect(Collectors.toSet());
        boolean isRowSummary = rowSummaryNum.contains(reportCalcVal.getRow());
        // isSum is false, so the range filter is built; on row-summary rows it accepts every cell.
        Function<ReportCalcVal, Predicate<ReportCalcVal>> periodSummaryOnOneLevelFunction = getPeriodSummaryOnOneLevelFilter(reportCalcModel, rowSummaryNum::contains, false);
        Predicate<ReportCalcVal> periodSummaryOnOneLevelFilter = periodSummaryOnOneLevelFunction.apply(reportCalcVal);
        Map<TemplateMetricType, String> calculateParam = new HashMap<>(8);
        // 统计该分析度量值包含的基础度量值
        List<ReportValueFormulaTypeEnum> reportValueFormulaTypeEnums = MetricValueUtils.splitFormulaBaseMetricType(analyseMetricMember.getValStr());
        // Each base metric gets its own copy of the dimension info, so its substitution never
        // leaks into the next metric's lookup.
        for (ReportValueFormulaTypeEnum reportValueFormulaTypeEnum : reportValueFormulaTypeEnums) {
            TemplateMetricType templateMetricType = MetricValueUtils.switchType(reportValueFormulaTypeEnum);
            MetricMember currBaseMetricMember = templateMetricType2MetricMemberMap.get(templateMetricType.getCode());
            DimensionInfoBean dimensionInfoBeanCopy = dimensionInfo.copy();
            // The metric member is replaced only if the bean contains the analyse member's
            // dimension.
            dimensionInfoBeanCopy.replaceValueIfContains(analyseMetricMember.getDimensionId(), currBaseMetricMember.getId());
            List<ReportCalcVal> reportCalcValList = this.findReportCalcValListByDimensionInfoInfo(dimensionInfoBeanCopy, queryTotalRowIndex);
            if (EmptyUtil.isEmpty(reportCalcValList)) {
                // A single base metric with no matching cells sets the whole cell to zero and ends
                // the method, skipping the expression.
                reportCalcVal.setValue(BigDecimal.ZERO);
                reportCalcVal.setDisplayVal(BigDecimal.ZERO.toPlainString());
                reportCalcVal.setFormula(null);
                return;
            }

            // Only cells inside the summary cell's own period range remain.
            reportCalcValList = reportCalcValList.stream().filter(Objects::nonNull)
                    .filter(periodSummaryOnOneLevelFilter)
                    .collect(Collectors.toList());

            // On ordinary rows of period-direction subjects one cell stands for the range.
            // Beginning subjects take the first remaining cell and ending subjects the last,
            // rather than summing across periods.
            if (!isRowSummary) {
                Long subjectDimId = system.getMainDimensionByDimType(DimensionType.SUBJECTS).getId();
                Long subjectMemId = (Long) dimensionInfoBeanCopy.getMemberByDimensionId(subjectDimId);
                AccountMember accountMember= periodStartEndMap.get(subjectMemId);
                if (accountMember != null && !reportCalcValList.isEmpty()) {
                    if (accountMember.getPeriodDirection().isBeginning()) {
                        reportCalcValList = Collections.singletonList(reportCalcValList.get(0));
                    } else {
                        reportCalcValList = Collections.singletonList(reportCalcValList.get(reportCalcValList.size() - 1));
                    }
                }
            }

            Map<String, Object> currencyInfoMap = this.getCurrencyInfoMap(reportCalcModel, reportCalcValList);
            BigDecimal currBaseMetricTotalAmt = BigDecimal.ZERO;
            for (ReportCalcVal baseMetricReportCalcVal : reportCalcValList) {
                if (Objects.isNull(baseMetricReportCalcVal.getValue())) {
                    continue;
                }

                String key = String.join("_", String.valueOf(baseMetricReportCalcVal.getCol()), String.valueOf(baseMetricReportCalcVal.getRow()));
                Object currencyId = currencyInfoMap.getOrDefault(key, 0L);
                BigDecimal rate = this.getCurrencyRate((Long) currencyId, currencyInfoMap);
                BigDecimal baseMetricValAmt = rate.multiply((BigDecimal) baseMetricReportCalcVal.getValue());
                currBaseMetricTotalAmt = currBaseMetricTotalAmt.add(baseMetricValAmt);
            }
            // Sums are passed as plain strings keyed by metric type, e.g. "150" for the plan
            // amount.
            calculateParam.put(templateMetricType, currBaseMetricTotalAmt.toPlainString());
        }
        // 获取分析度量值计算结果
        BigDecimal analyseMetricTotalAmt = MetricValueUtils.computeByExpress(analyseMetricMember, calculateParam);
        // The expression result goes through transferScaleIfPercent with the metric's percent flag
        // before it becomes the cell's value; the formula is cleared so the stored value stands.
        analyseMetricTotalAmt = MetricValueUtils.transferScaleIfPercent(analyseMetricMember.getDataType().isPercent(), analyseMetricTotalAmt);
        reportCalcVal.setValue(analyseMetricTotalAmt);
        reportCalcVal.setDisplayVal(analyseMetricTotalAmt.toPlainString());
        reportCalcVal.setFormula(null);
    }

}
