/*
 * Assembles a fund-plan report for display by loading it with its body system and optionally
 * adding rolled data, reference-period data and opening balances. Rows of detail-input subjects
 * are then collapsed into one summed row per index-tree node. Reference data is fetched for the
 * reference period from the same organisation's reports and summed per dimension combination.
 * Opening-balance rows are derived from the reference period's closing actual amounts. Auxiliary
 * rows are pulled in separately because their dimension layout excludes column dimensions. Every
 * load path ends with the merge step, which replaces the report's row list and clears its cached
 * index tree.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Gets its repositories and query service from FpmServiceFactory when an instance is created, so
 * it holds no per-report state between calls.
 */
public class ReportBizService implements IReportBizService {
    private static Log logger = LogFactory.getLog(ReportBizService.class);

    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /**
     * Only main-table reports are merged, and a report with no rows is left unchanged. Rows whose
     * subject is set to DETAIL_INPUT in the template are grouped by their index-tree node, and
     * each group becomes one row carrying the summed amounts. Example: two rows on one node with
     * plan amounts 30 and 20 become a single row with plan amount 50.
     */
    private void mergeDetailInputReportData(FundPlanSystem system, Report report) {
        if (!report.getTemplate().isMainTable()) {
            return;
        }
        List<ReportData> reportDataList = report.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }

        // The subject dimension is looked up on the system because rows store subject members by
        // dimension id.
        Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
        DimensionIndexTree indexTree = report.getIndexTree(system, Boolean.FALSE);
        ReportTemplate template = report.getTemplate();
        List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
        Set<Long> detailInputSubjects = accountSettings.stream().filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType()).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

        // Auxiliary rows and rows with no subject value are left out and pass through unmerged.
        List<ReportData> detailInputRdList = reportDataList.stream()
                .filter(item -> !item.isAuxiliaryInfo())
                .filter(item -> {
                    Object subjectMemId = item.getDimValByDimensionId(subjectDim.getId());
                    if (subjectMemId == null) {
                        return false;
                    }
                    return detailInputSubjects.contains((Long) subjectMemId);
                }).collect(Collectors.toList());

        // Collecting into a set means several rows on the same node produce one lookup, so each
        // node is summed once.
        Set<DimensionInfoBean> dimBeanList = detailInputRdList.stream()
                .map(rd -> DimensionInfoHelper.getDimensionInfoBean(rd, template)).collect(Collectors.toSet());
        // The working set is synchronized because the parallel loop below removes and adds rows
        // from several threads. Removal depends on ReportData equality, so a row equal to a summed
        // one is also dropped.
        Set<ReportData> reportDataSet = Collections.synchronizedSet(new HashSet<>(reportDataList));
        dimBeanList.parallelStream().forEach(dimensionInfoBean -> {
            // A bean with no node or an empty node is logged and skipped, so its rows stay as they
            // were.
            TreeNode treeNode = indexTree.find(dimensionInfoBean);
            if (treeNode == null || EmptyUtil.isEmpty(treeNode.getDataList())) {
                logger.info("ReportBizService treeNode is null or dataList is empty");
                return;
            }
            List<Object> dataList = treeNode.getDataList();
            // The summed row is built from the first row on the node and its amounts are cleared,
            // so only the running sums below end up in it.
            ReportData sumReportData = new ReportData((ReportData) dataList.get(0));
            sumReportData.clearAmt();
            dataList.forEach(item -> {
                ReportData reportData = (ReportData) item;
                sumReportData.addPlanAmt(reportData.getPlanAmt());
                sumReportData.addActAmt(reportData.getActAmt());
                sumReportData.addLockAmt(reportData.getLockAmt());
                sumReportData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
                sumReportData.addReportPlanAmt(reportData.getReportPlanAmt());
                sumReportData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
                // Each source row is removed, so only the summed replacement remains for that
                // node.
                reportDataSet.remove(reportData);
            });
            reportDataSet.add(sumReportData);
        });

        // Row order is not kept because the rows come from a hash set. The index tree is cleared
        // because it still points at the rows that were replaced.
        report.setReportDataList(new ArrayList<>(reportDataSet));
        report.clearIndexTree();

    }

    /**
     * Returns reference-period rows summed per dimension combination, or an empty list when no
     * matching report, report id or query result exists. The opening-balance step may also add
     * rows straight into the report, and auxiliary rows go into both the report and the returned
     * list.
     */
    private List<ReportData> loadReferencePeriodReportData(FundPlanSystem system, Report report) {
        ReportTemplate template = report.getTemplate();
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();

        ReportQDTO reportQDTO = new ReportQDTO();
        // Only the first company member is used to find reference reports, so the report must have
        // at least one.
        reportQDTO.setReportOrgId(((OrgMember) report.getCompanyMemberList().get(0)).getId());
        reportQDTO.setBodySysId(system.getId());
        reportQDTO.setReportPeriodId(referencePeriodMember.getId());
        // Templates are loaded with the simple reports because the choice below depends on each
        // template's main-table flag and subject scope.
        List<Report> reports = reportRepo.loadSimpleReport(reportQDTO, prop -> prop.setNeedTemplate(Boolean.TRUE));
        if (EmptyUtil.isEmpty(reports)) {
            return new ArrayList<>(0);
        }

        List<Long> reportIds = null;

        // A non-main-table report takes only the first non-main-table reference report whose
        // subject scope covers every subject in the current template. Example: current subjects
        // {7, 8} match a reference scope {7, 8, 9} but not {7}.
        if (!report.getTemplate().isMainTable()) {
            List<TemplateDim> subjectDim = report.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).collect(Collectors.toList());
            Set<Long> subjectMemIds = subjectDim.stream().map(TemplateDim::getMemberScope).flatMap(Collection::stream).collect(Collectors.toSet());

            for (Report refReport : reports) {
                if (refReport.getTemplate().isMainTable()) {
                    continue;
                }
                Optional<TemplateDim> subjectDimOp = refReport.getTemplate().getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst();
                if (!subjectDimOp.isPresent()) {
                    continue;
                }
                TemplateDim templateDim = subjectDimOp.get();
                boolean containsAll = templateDim.getMemberScope().containsAll(subjectMemIds);
                if (containsAll) {
                    reportIds = Collections.singletonList(refReport.getId());
                    break;
                }
            }
        } else {
            // A main-table report takes every main-table report found for the reference period.
            reportIds = reports.stream().filter(item -> item.getTemplate().isMainTable()).map(Report::getId).collect(Collectors.toList());
        }

        if (EmptyUtil.isEmpty(reportIds)) {
            return new ArrayList<>(0);
        }

        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setReportIdS(reportIds);
        queryDTO.setEffectFlag(true);
        queryDTO.setMainTable(report.getTemplate().isMainTable());
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        //查询的数据也要带有组织维，这样才能确定是哪个组织的数据
        List<Dimension> dimIdList = new ArrayList<>(allTemplateDim.size() - 1);
        List<List<Object>> dimValList = new ArrayList<>(allTemplateDim.size() - 1);
        // Every non-period template dimension is mapped to the system's main dimension of the same
        // type and filtered by its member scope. The period is appended last with only the
        // reference period id.
        for (TemplateDim templateDim : allTemplateDim) {
            if (templateDim.getDimType() == DimensionType.PERIOD) {
                continue;
            }
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList(templateDim.getMemberScope()));
        }
        dimIdList.add(system.getMainDimensionByDimType(DimensionType.PERIOD));
        List<Object> periodValList = new ArrayList<>(1);
        periodValList.add(referencePeriodMember.getId());
        dimValList.add(periodValList);
        // Custom-dimension value lists are widened so that each one holds every custom member.
        addCustomMemberIfNeed(dimIdList, dimValList);
        queryDTO.setReportPeriodId(referencePeriodMember.getId());
        queryDTO.setDimIdList(dimIdList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setNeedDimIfValueIsNotEmpty(true);

        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(queryDTO);
        if (EmptyUtil.isEmpty(resultList)) {
            return new ArrayList<>(0);
        }
        List<ReportData> reportDataList = ReportHelper.convert(resultList);
        // Rows that share a dimension combination are grouped so that each combination yields one
        // row.
        Map<EvalDimensionCombination, List<ReportData>> dimValMap = reportDataList.stream().collect(Collectors.groupingBy(EvalDimensionCombination::getEvalDimensionCombinationByReportData));

        List<ReportData> finalAddReportDataList = new ArrayList<>(reportDataList.size());
        Collection<List<ReportData>> values = dimValMap.values();
        for (List<ReportData> currReportDataList : values) {
            // Each group is summed with null amounts skipped, so a group where every amount is
            // null gives zero rather than null.
            ReportData needCopyData = currReportDataList.get(0);

            BigDecimal reduce = currReportDataList.stream().map(ReportData::getPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal actAmt = currReportDataList.stream().map(ReportData::getActAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal lockAmt = currReportDataList.stream().map(ReportData::getLockAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal reportPlanAmt = currReportDataList.stream().map(ReportData::getReportPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal originalPlanAmt = currReportDataList.stream().map(ReportData::getOriginalPlanAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal planReferenceAmt = currReportDataList.stream().map(ReportData::getPlanReferenceAmt).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);

            // The copy keeps the first row's id. Row and column are reset to 0 because the summed
            // row has no grid position of its own.
            ReportData reportData = new ReportData(needCopyData);
                reportData.setId(needCopyData.getId());
                reportData.setRow(0);
                reportData.setCol(0);
                reportData.setPlanAmt(reduce);
                reportData.setLockAmt(lockAmt);
                reportData.setActAmt(actAmt);
                reportData.setReportPlanAmt(reportPlanAmt);
                reportData.setOriginalPlanAmt(originalPlanAmt);
                reportData.setPlanReferenceAmt(planReferenceAmt);

                finalAddReportDataList.add(reportData);

        }

        //期初数据查询
        obtainBeginOfTermData(report, finalAddReportDataList, system);

        //查询辅助数据
        List<Long> auxIdList = template.getReportTypeList().stream().filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId())).map(TemplateReportType::getAuxiliaryFieldList).flatMap(Collection::stream).map(AuxiliaryField::getId).collect(Collectors.toList());
        // Auxiliary rows are loaded only when the template's report type matching this report's
        // period type declares auxiliary fields.
        if (!EmptyUtil.isEmpty(auxIdList)) {
            List<ReportData> refAuxDataList = queryRefAuxData(template, system, referencePeriodMember);
            report.getReportDataList().addAll(refAuxDataList);
            finalAddReportDataList.addAll(refAuxDataList);
        }

        return finalAddReportDataList;
    }

    /**
     * Gathers the values of every custom dimension into one list and puts that same list in place
     * of each custom dimension's values. Example: custom dims A [1, 2] and B [3] both become [1,
     * 2, 3], sharing a single list instance. Non-custom entries are left alone.
     */
    protected void addCustomMemberIfNeed(List<Dimension> dimensionList, List<List<Object>> dimValList) {
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                allCusMemberId.addAll(dimValList.get(i));
            }
        }

        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                dimValList.set(i, allCusMemberId);
            }
        }
    }

    /**
     * Only runs for a REPORTPLAN report whose init flag is false. Each reference row on a
     * closing-balance subject with a non-null actual amount has its subject changed to the paired
     * opening subject and its period changed to the earliest current period. That actual amount
     * then becomes the plan amount of the matching current row, or of a new row when none matches.
     */
    private void obtainBeginOfTermData(Report report, List<ReportData> finalAddReportDataList, FundPlanSystem system) {
        //如果非期初新建，则参考期间的数据，只取参考期间期末的数据作为期初规划数的值塞入即可
        if (report.getInitFlag() || report.getReportPlanType() != ReportPlanType.REPORTPLAN) {
            //期初已执行，则不取参考期间的值
            return;
        }
        ReportTemplate template = report.getTemplate();
        //手工录入的科目集合
        Set<Long> manualInputSubjects = template.getAccountSettings().stream().filter(i -> ReportInputType.isManualInput(i.getInputType().getNumber())).map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());
        //返回的Map，key=期末科目，value=期初科目
        Map<Long, Long> endToBeginOfTermMap = DimensionInfoHelper.getAutoPlanAmtBeginEndSubjectReverseMap(system);
        // With no closing-to-opening subject pairs configured there is nothing to carry over.
        if (endToBeginOfTermMap.isEmpty()) {
            return;
        }

        List<ReportData> endOfTermDataList = finalAddReportDataList.stream().filter(reportData -> {
            Long dimVal = (Long)reportData.getDimValByDimType(DimensionType.SUBJECTS);
            return endToBeginOfTermMap.containsKey(dimVal);
        }).collect(Collectors.toList());

        // Periods are sorted by start date so that index 0 is the earliest. This needs at least
        // one current period, otherwise get(0) throws.
        List<PeriodMember> sortedPeriodList = report.getCurrentAllPeriodMembers().stream().map(PeriodMember.class::cast).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());
        PeriodMember firstPeriodMember = sortedPeriodList.get(0);

         for (ReportData reportData : endOfTermDataList) {
             if (reportData.getActAmt() == null) {
                 continue;
             }

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            List<Object> targetDimValList = new ArrayList<>(dimValList);
            // The subject and period dimensions must both be present in the row's dimension list,
            // otherwise get() on the empty Optional throws.
            int accountIndex = dimList.indexOf(dimList.stream().filter(item->item.getDimType() == DimensionType.SUBJECTS).findFirst().get());
            // The closing subject id is taken out by position and the paired opening subject is
            // later put back at the same index, so the dimension order is kept. Example: closing
            // 101 maps to opening 100, so [org, 101, period] becomes [org, 100, period].
            Long removeId = (Long) targetDimValList.remove(accountIndex);
            Long beginId = endToBeginOfTermMap.get(removeId);
            // A row is skipped when its opening subject is not manual input, since only manually
            // entered opening subjects take the carried value.
            if (!manualInputSubjects.contains(beginId)) {
                //非手工录入的科目不纳入计算
                continue;
            }
            targetDimValList.add(accountIndex, beginId);

            int periodIndex = dimList.indexOf(dimList.stream().filter(item->item.getDimType() == DimensionType.PERIOD).findFirst().get());
            targetDimValList.remove(periodIndex);
            targetDimValList.add(periodIndex, firstPeriodMember.getId());//参照期间的期初取当前期间的第一个期间

            // The match compares value sets of equal size, so order does not matter. The first
            // matching row in the report's list wins.
            Optional<ReportData> first = report.getReportDataList().stream().filter(item -> item.getDimValList().size() == targetDimValList.size() && new HashSet<>(item.getDimValList()).containsAll(targetDimValList)).findFirst();
            if (first.isPresent()) {
                ReportData targetReportData = first.get();
                // Only the plan amount is overwritten, and the existing row's other amounts are
                // kept.
                targetReportData.setPlanAmt(reportData.getActAmt());
            } else {
                // A new row gets zero for every amount except the plan amount, and version 1. Its
                // reporting period is the report's first period member.
                ReportData newReportData = new ReportData();
                newReportData.setActAmt(BigDecimal.ZERO);
                newReportData.setPlanAmt(reportData.getActAmt());
                newReportData.setLockAmt(BigDecimal.ZERO);
                newReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                newReportData.setOffsetAmt(BigDecimal.ZERO);
                newReportData.setReportPlanAmt(BigDecimal.ZERO);
                newReportData.setVersion(1);
                //只设置对应的值，不需要指标，调整项等值
                newReportData.setDimValList(targetDimValList);
                newReportData.setReportPeriodId(((PeriodMember) report.getPeriodMemberList().get(0)).getId());
                newReportData.setAmountUnit(report.getTemplate().getAmountUnit());

                newReportData.setMainTable(report.getTemplate().isMainTable());
                newReportData.setCol(0);
                newReportData.setRow(0);
                newReportData.setDimList(dimList);
                report.getReportDataList().add(newReportData);
            }
         }
        return;
    }


    /**
     * Loads reference-period rows for the template's non-column dimensions and keeps only those
     * flagged as auxiliary information.
     */
    @Override
    public List<ReportData> queryRefAuxData(ReportTemplate template, FundPlanSystem system, PeriodMember referencePeriodMember) {
        //加载参考期间的辅助科目数据
        ReportDataQueryObject auxDataQueryDTO = new ReportDataQueryObject();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The list capacity is the total dimension count minus the column dimensions, which
        // matches the number of entries the loop adds.
        int size = allTemplateDim.size() - template.getColDimList().size();
        List<Dimension> dimIdList = new ArrayList<>(size);
        List<List<Object>> dimValList = new ArrayList<>(size);
        for (TemplateDim templateDim : allTemplateDim) {
            // 过滤掉列维度
            if (templateDim.getLocation() == DimLocation.COL) {
                continue;
            }
            Dimension periodDim = system.getMainDimensionByDimType(templateDim.getDimType());
            dimIdList.add(periodDim);
            dimValList.add(new ArrayList<>(templateDim.getMemberScope()));
        }
        auxDataQueryDTO.setReportPeriodId(referencePeriodMember.getId());
        auxDataQueryDTO.setMainTable(template.isMainTable());
        auxDataQueryDTO.setDimIdList(dimIdList);
        auxDataQueryDTO.setDimValList(dimValList);
        auxDataQueryDTO.setEffectFlag(true);

        List<ReportDataQueryResult> resultList = reportDataQueryService.queryReportData(auxDataQueryDTO);
        // The query result list is filtered in place before conversion, so non-auxiliary rows
        // never reach the converter.
        resultList.removeIf(result ->  !result.isAuxiliaryInfo());
        List<ReportData> auxReportData = ReportHelper.convert(resultList);
        return auxReportData;
    }

    /**
     * Delegates with metric splitting turned off.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, MetricHeader metricHeader) {
        return this.loadReportNotContRefData(reportId, false, metricHeader);
    }

    /**
     * Any KDBizException raised while loading is returned as an error result instead of being
     * thrown. A failed roll-data load returns its messages and the report is not returned.
     */
    @Override
    public FpmOperateResult<Report> loadReportNotContRefData(Long reportId, boolean isSplit, MetricHeader metricHeader) {
        try {
            Report report = reportRepo.loadReport(reportId);
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());

            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            // Roll data is appended only while the report's init flag is false.
            if (!report.getInitFlag()) {
                FpmOperateResult<List<ReportData>> rollDataResult = loadRollReportData(report, system, false);
                if (!rollDataResult.isSuccess()) {
                    return FpmOperateResult.error(rollDataResult.getMessageList());
                }
                report.getReportDataList().addAll(rollDataResult.getData());
            }
            // Merging runs after the roll rows are appended, so detail-input roll rows are summed
            // together with the stored ones.
            this.mergeDetailInputReportData(system, report);
            if (isSplit) {
                //指标切分
                MetricValueUtils.splitMetric(report);
            }
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * The report id and the DTO must be non-null. The two query flags are unboxed, so a null flag
     * throws. A system supplied in the DTO is used as given, and otherwise the system is loaded
     * from the report.
     */
    @Override
    public FpmOperateResult<Report> loadReportByParam(ReportQueryParamDTO queryParamDTO) {
        FpmAssertUtil.isNotNull(queryParamDTO, "param dto is null");
        FpmAssertUtil.isNotNull(queryParamDTO.getReportId(), "param report id is null");
        Long reportId = queryParamDTO.getReportId();
        Boolean queryRefData = queryParamDTO.getQueryRefData();
        Boolean queryRollData = queryParamDTO.getQueryRollData();

        Report report = reportRepo.loadReport(reportId);
        FundPlanSystem system = queryParamDTO.getSystem();
        if (system == null) {
            system = dimRepo.loadSystem(report.getSystemId());
        }

        // The roll-data result here is only checked for failure, and its returned report is not
        // used further.
        if (queryRollData) {
            FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
        }
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // Reference data is loaded only when asked for and when the report has a reference period.
        if (queryRefData && Objects.nonNull(referencePeriodMember)) {
            List<ReportData> reportData = loadReferencePeriodReportData(system, report);
            report.getReportDataList().addAll(reportData);
        }

        // The merge runs after reference rows are added, so they take part in the detail-input
        // summing.
        mergeDetailInputReportData(system, report);

        // Splitting comes after the merge so that it works on the final row list, and it is told
        // whether reference data was requested.
        trySplitReportData(report, queryRefData);

        // The subject-flow column step runs last and is given the template and system.
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);

        return FpmOperateResult.success(report);
    }

}
