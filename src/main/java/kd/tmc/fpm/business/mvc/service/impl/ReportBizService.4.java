/*
 * Prepares and submits fund-plan reports in batches, choosing a path for each report by its
 * template kind and init flag. Rolling planning reports query the previous period's effective
 * data, turn each result into a ReportData for the current period, and for detail templates
 * compact the row numbers on each page. Uninitialized fixed reports go through data creation,
 * calculation, pre-amount calculation, rebuild and summing to parents before they are saved. Every
 * path recomputes the zero-report flag and then either saves the report or writes only that flag.
 * The service fields are shared by all calls.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * 维度资源库
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    /**
     * 预算报表资源库
     */
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * 报表领域服务
     */
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    /**
     * 预算查询领域服务
     */
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /**
     * 预算保存领域服务
     */
    private IReportDataSaveService reportDataSaveService;

    /**
     * Used only by updateZeroReport, which writes the zero-report flag with a direct SQL update
     * instead of saving the whole report.
     */
    private IDataSaveService dataSaveService;
    /**
     * 滚动金额计算
     */
    private ReportCalculateService scopeCalculateService;

    /**
     * 加载上一期间预算数据值
     *
     * @param report 报表
     * @param system 预算方案
     * @return 操作结果
     */
    private FpmOperateResult<Report> loadRollDataAndAutoPlanAmt(Report report, FundPlanSystem system) {
        // An initialized report keeps its stored data, so nothing is rolled in and success is
        // returned at once.
        if (report.getInitFlag()) {
            return FpmOperateResult.success();
        }
        // Always loads non-split roll data. The rows are appended to the report's current data
        // list, so any data already on the report stays next to them.
        FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
        if (!rollDataResult.isSuccess()) {
            // On failure the messages are passed on and the report's data list is left unchanged.
            return FpmOperateResult.error(rollDataResult.getMessageList());
        }
        report.getReportDataList().addAll(rollDataResult.getData());

        if (!EmptyUtil.isEmpty(report.getReportDataList())) {
            PeriodMember firstPeriod = ReportHelper.getFirstPeriod(report);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // Keys and values are both subject member ids. Only the keys decide which rows are
            // cleared below, while keys and values together decide which rows are recalculated.
            Map<Long, Long> beginEndSubjectMap = DimensionInfoHelper.getBeginEndSubjectMap(system, false);
            List<ReportData> reportDataList = report.getReportDataList();

            // 清除期初期末科目首期间的值
            reportDataList.stream()
                    .filter(item -> {
                        // The subject is read by the main subject dimension's id. A value that is
                        // not a Long, such as null, means the row is kept.
                        Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                        // 判断是否为期初期末科目
                        if (!(dimVal instanceof Long)) {
                            return false;
                        }
                        boolean offAutoPlanAmt = !beginEndSubjectMap.containsKey((Long) dimVal);
                        if (offAutoPlanAmt) {
                            return false;
                        }
                        Object periodId = item.getDimValByDimType(DimensionType.PERIOD);
                        // 判断是否为当前期间
                        if (!(periodId instanceof Long)) {
                            return false;
                        }
                        // Only rows that are on a key subject and in the first period are cleared.
                        // With the map {A→B}, a first-period row on A loses its amounts, while
                        // rows on B, or on A in later periods, keep theirs.
                        return Objects.equals(periodId, firstPeriod.getId());
                    })
                    .forEach(ReportData::clearAmt);

            // Flattens both sides of every begin/end pair into one set of subject ids.
            Set<Long> beginEndSet = new HashSet<>(16);
            beginEndSubjectMap.forEach((k, v) -> {
                beginEndSet.add(k);
                beginEndSet.add(v);
            });

            // 计算期初期末科目金额
            List<ReportData> beginEndData = reportDataList.stream()
                    .filter(item -> {
                        // Rows on either side of a pair form the scope that the roll calculation
                        // works on.
                        Object dimVal = item.getDimValByDimensionId(subjectDim.getId());
                        return beginEndSet.contains((Long) dimVal);
                    })
                    .collect(Collectors.toList());
            // The calculation runs only when such rows exist. The DTO carries the whole report and
            // system, plus these rows as the scope.
            if (!EmptyUtil.isEmpty(beginEndData)) {
                ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
                reportCalculateDTO.setReport(report);
                reportCalculateDTO.setSystem(system);
                reportCalculateDTO.setScopeData(beginEndData);
                scopeCalculateService.calculateReport(reportCalculateDTO);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 加载滚动数据
     *
     * @param report 报表
     * @param system 预算方案
     * @return 滚动数据
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system) {
        // Loads the rolled rows without split, the same mode that loadRollDataAndAutoPlanAmt uses.
        return loadRollReportData(report, system, false);
    }

    /**
     * 加载滚动数据
     *
     * @param report 报表
     * @param system 预算方案
     * @param isSplit 是否拆分
     * @return 滚动数据
     */
    @Override
    public FpmOperateResult<List<ReportData>> loadRollReportData(Report report, FundPlanSystem system, boolean isSplit) {

        // Stays empty, and is still returned as success, when the report is not a rolling planning
        // report or has no earlier period.
        List<ReportData> reportDataList = new ArrayList<>(16);
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        ReportTemplate template = report.getTemplate();

        logger.info("计划编制滚动编报-是否滚动数据查询，{}|{}", reportPeriodType.isRoll(), template.getTemplateUse() == TemplateUseType.PLANING);
        // 滚动且为计划模板时取上一期数据
        if (reportPeriodType.isRoll() && template.getTemplateUse() == TemplateUseType.PLANING) {
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // The first period member is taken as the current period, so the report must have at
            // least one period member.
            PeriodMember currPeriod = periodMemberList.get(0);
            List<PeriodMember> periodDimMemberList = periodDim.getMemberList(PeriodMember.class);

            PeriodType periodType = reportPeriodType.getPeriodType();
            List<PeriodMember> reportPeriodMemList = new ArrayList<>(8);

            // Collects the candidate periods of the report's period type under the report period
            // id from every member of the period dimension. For MONTH_WEEK, year-week members are
            // candidates too.
            for (PeriodMember periodMember : periodDimMemberList) {
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType, reportPeriodType.getReportPeriodId()));
                if (PeriodType.MONTH_WEEK == periodType) {
                    reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodType.getReportPeriodId()));
                }
            }
            // The previous period is the candidate with the latest start date strictly before the
            // current one. With candidates starting on Jan 1, Feb 1 and Mar 1 and the current
            // period on Mar 1, Feb 1 is chosen. A candidate with the same start date is never
            // chosen.
            Optional<PeriodMember> prePeriodOp = reportPeriodMemList.stream()
                    .filter(item -> item.getStartDate().compareTo(currPeriod.getStartDate()) < 0)
                    .max(Comparator.comparing(PeriodMember::getStartDate));

            logger.info("存在上一期间，则需要查询滚动数据，{}", prePeriodOp.isPresent());
            if (prePeriodOp.isPresent()) {
                boolean isFixed = template.getTemplateType().isFixed();
                DimensionIndexTree indexTree = null;
                // Only fixed templates build the index tree, which is used below to skip dimension
                // combinations the report already holds.
                if (isFixed) {
                    indexTree = report.getIndexTree(system, Boolean.FALSE);
                }
                ReportDataQueryObject queryDTO = new ReportDataQueryObject();
                // Queries effective data of the previous period's report, matched by the template
                // copy id and the first company member.
                queryDTO.setEffectFlag(true);
                PeriodMember prePeriodMember = prePeriodOp.get();
                queryDTO.setOrgTemplateId(template.getCopyId());
                queryDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
                queryDTO.setReportPeriodId(prePeriodMember.getId());
                queryDTO.setSplit(isSplit);
                TemplateDim metricTplDim = template.getMetricTplDim();
                if (EmptyUtil.isNoEmpty(metricTplDim)) {
                    queryDTO.setMetricMemberScope(metricTplDim.getMemberScope());
                }
                // The dimension list and the value list below are read by position. The period
                // dimension always comes first, and the subject dimension is added only when the
                // type is TemplateType.FIXED.
                List<Dimension> dimIdList = new ArrayList<>(1);
                dimIdList.add(periodDim);
                if (template.getTemplateType() == TemplateType.FIXED) {
                    dimIdList.add(subjectDim);
                }
                queryDTO.setDimIdList(dimIdList);
                ReportPeriodType reportType = report.getReportPeriodType();
                List<List<Object>> dimValList = new ArrayList<>(1);
                List<Object> periDimValList;
                // 有明细期间时，按滚动是否包含明细确定查询的期间成员
                if (Objects.nonNull(reportType.getDetailPeriodType())) {
                    if (!report.isRollContainsDetail()) {
                        periDimValList = periodMemberList.subList(1, periodMemberList.size())
                                .stream()
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                    } else {
                        periDimValList = periodMemberList.stream()
                                .map(DimMember::getAllChildMember)
                                .flatMap(Collection::stream)
                                .map(DimMember::getId)
                                .collect(Collectors.toList());
                    }
                } else {
                    periDimValList = periodMemberList.stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                }
                dimValList.add(periDimValList);
                if (isFixed) {
                    // For fixed templates, the subject values to match are the account member ids
                    // from the template's account settings.
                    List<Object> accountIdList = template.getAccountSettings()
                            .stream()
                            .map(item -> item.getAccountMemId())
                            .collect(Collectors.toList());
                    dimValList.add(accountIdList);
                }
                queryDTO.setDimValList(dimValList);
                List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
                // 过滤零值
                resultList = resultList.stream()
                        .filter(item -> !NumberUtils.equals(item.getPlanAmt(), BigDecimal.ZERO))
                        .collect(Collectors.toList());
                List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
                List<TemplateAccountSetting> accountSettings = template.getAccountSettings();

                // 主表过滤明细录入科目的数据
                Set<Long> detailInputSubjectIds = accountSettings.stream()
                        .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                        .map(TemplateAccountSetting::getAccountMemId)
                        .collect(Collectors.toSet());
                // The check looks at every non-null dimension value of a result, not only at the
                // subject position.
                if (template.isMainTable() && !EmptyUtil.isEmpty(detailInputSubjectIds)) {
                    resultList = resultList.stream()
                            .filter(item -> item.getDimValList().stream()
                                    .filter(Objects::nonNull)
                                    .noneMatch(detailInputSubjectIds::contains))
                            .collect(Collectors.toList());
                }

                for (ReportDataQueryResult reportDataQueryResult : resultList) {
                    List<Object> currDimValList = reportDataQueryResult.getDimValList();
                    if (EmptyUtil.isNoEmpty(metricTplDim)) {
                        allTemplateDim.add(metricTplDim);
                    }
                    // Matches each result dimension id to the first template dimension with that
                    // id, so dimList follows the order of the result's value list.
                    List<TemplateDim> dimList = new ArrayList<>(reportDataQueryResult.getDimIdList().size());
                    for (Long dimId : reportDataQueryResult.getDimIdList()) {
                        TemplateDim templateDim = allTemplateDim.stream()
                                .filter(item -> dimId.equals(item.getDimensionId()))
                                .findFirst()
                                .get();
                        dimList.add(templateDim);
                    }
                    if (isFixed) {
                        // 报表中已存在该维度组合的数据则跳过
                        TreeNode treeNode = indexTree.find(
                                DimensionInfoHelper.getDimensionInfoBean(
                                        dimList,
                                        currDimValList,
                                        td -> {
                                            // 拆分滚动不去掉度量
                                            if (isSplit) {
                                                return true;
                                            }
                                            return td.getDimType() != DimensionType.METRIC;
                                        })
                        );
                        // The result is skipped only when the node exists and already holds data.
                        if (Objects.nonNull(treeNode) && !EmptyUtil.isEmpty(treeNode.getDataList())) {
                            continue;
                        }
                    }
                    // Copies the amounts and metadata. The version is the stored version plus one,
                    // and the period is the current first period, so the rolled row belongs to
                    // this report.
                    ReportData reportData = new ReportData();
                    reportData.setActAmt(reportDataQueryResult.getActAmt());
                    reportData.setPlanAmt(reportDataQueryResult.getPlanAmt());
                    reportData.setLockAmt(reportDataQueryResult.getLockAmt());
                    reportData.setOriginalPlanAmt(reportDataQueryResult.getOriginalPlanAmt());
                    reportData.setOffsetAmt(reportDataQueryResult.getOffsetAmt());
                    reportData.setReportPlanAmt(reportDataQueryResult.getReportPlanAmt());
                    reportData.setVersion(reportDataQueryResult.getVersion() + 1);
                    reportData.setBigDecimalValueOrDefault(reportDataQueryResult.getBigDecimalValue());
                    reportData.setDimValList(currDimValList);
                    reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                    reportData.setAmountUnit(reportDataQueryResult.getAmountUnit());
                    reportData.setMainTable(template.isMainTable());
                    reportData.setCol(reportDataQueryResult.getCol());
                    reportData.setRow(reportDataQueryResult.getRow());
                    reportData.setSourceIdList(reportDataQueryResult.getSourceIdList());
                    reportData.setDimList(dimList);
                    reportData.putAllMetricVal(reportDataQueryResult.getMetricValMap());
                    reportData.setAuxiliaryValMap(reportDataQueryResult.getAuxiliaryValMap());
                    // The auxiliary flag is true exactly when the result carries a non-empty
                    // auxiliary map.
                    reportData.setAuxiliaryInfo(!EmptyUtil.isEmpty(reportDataQueryResult.getAuxiliaryValMap()));
                    reportDataList.add(reportData);
                }
                // The index tree is cleared once all lookups for the results are done.
                report.clearIndexTree();
            }
            // Only detail templates have their rows renumbered. The flag tells the template
            // whether a detail period type exists, which changes its data start row.
            if (template.getTemplateType().isDetail()) {
                rollDataResetPosition(reportDataList, template, reportPeriodType.getDetailPeriodType() != null);
            }
        }
        return FpmOperateResult.success(reportDataList);
    }

    /**
     * Packs row numbers page by page so each page's rows follow one another from the first data
     * row, keeping their order.
     */
    private void rollDataResetPosition(List<ReportData> reportDataList, ReportTemplate template, boolean hasDetailPeriod) {
        // The temporary report only wraps the list so its dimension filter can be used. It holds
        // the same ReportData objects, so the rows changed here are the caller's rows.
        Report tempReport = new Report();
        tempReport.setReportDataList(reportDataList);

        // The first data row is the template's start row plus its total rows.
        int dataStartRow = template.getDataStartRow(hasDetailPeriod);
        dataStartRow += template.getTotalRow();

        // The left side holds the page dimension ids, and the right side holds one list of member
        // ids for each page.
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();

        List<Long> pageDimList = pageDimAndValGroup.getLeft();
        List<List<Long>> right = pageDimAndValGroup.getRight();
        for (List<Long> pageDimIdList : right) {
            List<Object> pageDimValList = pageDimIdList.stream()
                    .map(item -> (Object) item)
                    .collect(Collectors.toList());
            List<ReportData> currPageDataList = tempReport.getReportDataByDimInfo(pageDimList, pageDimValList);

            // 按行号顺序把每页的数据行紧凑排列
            int currPageMinRow = dataStartRow;
            // A TreeMap keeps the row numbers ascending, so rows are packed in their original
            // order.
            Map<Integer, List<ReportData>> rowAndDataMap = currPageDataList.stream().collect(Collectors.groupingBy(ReportData::getRow, TreeMap::new, Collectors.toList()));
            Iterator<Map.Entry<Integer, List<ReportData>>> iterator = rowAndDataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, List<ReportData>> next = iterator.next();
                Integer row = next.getKey();
                List<ReportData> currRowDataList = next.getValue();
                // Each distinct row takes the next free row, and rows only ever move up. With a
                // start of 5, rows 5, 8 and 12 become 5, 6 and 7. A row above the start, such as
                // 3, stays as it is but still uses up a slot, so rows 3 and 8 become 3 and 6.
                if (row > currPageMinRow) for (ReportData reportData : currRowDataList) {
                    reportData.setRow(currPageMinRow);
                }
                currPageMinRow++;
            }
        }
    }

    /**
     * 批量提交报表数据
     *
     * @param reportIds 报表id
     */
    @Override
    public void batchSubmitReport(Set<Long> reportIds) {
        // An empty id set fails the assertion before anything is loaded.
        FpmAssertUtil.isNotEmpty(reportIds, "reportIds is empty");

        List<Report> reports = reportRepo.loadReportWithAllDimension(reportIds);
        if (EmptyUtil.isEmpty(reports)) {
            return;
        }
        // Every report in the batch is handled with the system of the first report.
        FundPlanSystem system = dimRepo.loadSystem(reports.get(0).getSystemId());
        // Detail templates are handled before fixed ones. Each handler filters the batch for its
        // own template kind.
        handleDetailReports(reports, system);
        handleFixedReport(reports, system);
    }

    /**
     * 固定模板
     */
    private void handleFixedReport(List<Report> reports, FundPlanSystem system) {

        // Every template that is not a detail template goes this way.
        List<Report> reportList = reports.stream()
                .filter(item -> !item.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportList)) {
            return;
        }

        for (Report report : reportList) {
            // 已初始化的子表，只更新零报表标识
            if (!report.getTemplate().isMainTable() && report.getInitFlag()) {
                setZeroReport(report);
                updateZeroReport(report.getId(), report.isZeroReport());
                continue;
            }
            // 已初始化的主表，重新生成空数据
            if (report.getTemplate().isMainTable() && report.getInitFlag()) {
                // An initialized main table has its empty data regenerated, with false as the
                // third argument, and is then saved.
                reportService.genEmptyReportData(report, system, false);
                setZeroReport(report);
                reportDataSaveService.saveReportData(report);
                continue;
            }

            // An uninitialized report goes through these steps in order. Data is created first,
            // because every later step works on the report's data list.
            createReportData(report, system);
            reportService.calculateReport(report, system);
            calculatePreAmount(report, system);
            reportService.reBuildReportData(report, system);
            sumDataToParent(report, system);
            // The informant is set to the current user only when none is recorded yet.
            if (EmptyUtil.isEmpty(report.getInformantErId())) {
                report.setInformantErId(RequestContext.get().getCurrUserId());
                report.setInformanStr(RequestContext.get().getUserName());
            }
            // Setting the init flag before the save means a later submit takes one of the
            // initialized paths above.
            report.setInitFlag(Boolean.TRUE);
            // The zero flag is computed from the final data, after summing to the parents.
            setZeroReport(report);
            reportDataSaveService.saveReportData(report);
        }
    }

    /**
     * 明细模板
     */
    private void handleDetailReports(List<Report> reports, FundPlanSystem system) {
        List<Report> detailReport = reports.stream()
                .filter(item -> item.getTemplate().getTemplateType().isDetail())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(detailReport)) {
            return;
        }
        detailReport.forEach(item -> {
            // 已初始化的报表只更新零报表标识
            if (item.getInitFlag()) {
                setZeroReport(item);
                updateZeroReport(item.getId(), item.isZeroReport());
                return;
            }
            FpmOperateResult<List<ReportData>> operateResult = loadRollReportData(item, system);
            List<ReportData> dataList = operateResult.getData();
            if (!EmptyUtil.isEmpty(dataList)) {
                // The amounts of the rolled rows are cleared, so only their dimension positions
                // carry over.
                dataList.forEach(ReportData::clearAmt);
                item.setReportDataList(dataList);
                sumDataToParent(item, system);
            }

            item.setInitFlag(Boolean.TRUE);
            // Unlike the fixed path, the informant is always overwritten with the current user
            // here.
            item.setInformantErId(RequestContext.get().getCurrUserId());
            item.setInformanStr(RequestContext.get().getUserName());
            // 提交时不生成数据的，做保存清空
            item.setReportDataList(new ArrayList<>(0));
            // 明细模板都标记为零报表
            item.setZeroReport(true);
            // The detail report is saved with an empty data list and the zero flag set to true.
            reportDataSaveService.saveReportData(item);
        });
    }

    /**
     * A report counts as zero when it has no data, or when every plan amount is zero. Rows with 0
     * and 0 give true, and rows with 0 and 5 give false.
     */
    private void setZeroReport(Report report) {
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            report.setZeroReport(true);
            return;
        }
        Optional<ReportData> any = reportDataList.stream()
                .filter(rd -> !NumberUtils.equalsZero(rd.getPlanAmt()))
                .findAny();
        report.setZeroReport(!any.isPresent());
    }

    /**
     * Writes the flag as "1" or "0". The parameters are added flag first and id second, which is
     * the order of the placeholders in the SQL.
     */
    private void updateZeroReport(Long reportId, boolean zeroReport) {
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fzeroreport=? where fid= ?",
                Collections.singletonList(reportId),
                (t, d) -> {
                    d.add(zeroReport ? "1" : "0");
                    d.add(t);
                }
        );
    }

    /**
     * 创建报表数据
     *
     * @param report  报表
     * @param system  预算方案
     */
    private void createReportData(Report report, FundPlanSystem system) {
        // 查询上一期间预算数据值
        loadRollDataAndAutoPlanAmt(report, system);
        // Reference-period data is loaded only when the report has a reference period member.
        if (Objects.nonNull(report.getReferencePeriodMember())) {
            loadReferencePeriodReportData(system, report);
        }
        // Empty data is generated last, after the rolled and reference data have been added to the
        // report.
        reportService.genEmptyReportData(report, system);
    }
}
