/*
 * Loads fund plan reports and holds helpers for generating summary plans. loadReportData fetches
 * the report and resolves its planning system when the caller gave none. It then loads roll data,
 * optionally adds reference-period data, merges detail input and splits metrics. For summary
 * generation, queryEffectedDownReport finds summary orgs whose subordinate orgs already have
 * effective planning main-table reports in the target periods, and indexes them by org and period
 * in a BitMap. filterReportGenerateInfoList uses that index to drop matching generate requests and
 * set a warning. Other helpers compute a declaration start deadline from a work calendar, cache
 * calendars per org source, and build SumPlanRecord entries for new summary reports.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

/**
 * Holds no per-call state; the two repository fields are resolved once per instance and shared by
 * every call on it.
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * Used only to load the FundPlanSystem when the query parameter does not carry one.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    /**
     * Supplies the report itself at the start of loadReportData.
     */
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * 把触碰到的报表数据去掉
     */
    private void filterReportGenerateInfoList(BitMap<Long, Long> bitMap, List<ReportGenerateInfo> reportGenerateInfoList,
                                              FpmOperateResult<List<Long>> result, FundPlanSystem system) {
        // An empty index means nothing to filter, so the list and the result stay untouched and no
        // warning is set.
        if (bitMap.isEmpty()) {
            return;
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        // These lookups turn removed ids into display names; the merge function keeps the first
        // member when an id repeats, where plain toMap would throw.
        Map<Long, DimMember> dimMemberMap = orgDim.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a,b)->a));
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList()
                .stream()
                .map(PeriodMember.class::cast)
                .collect(Collectors.toMap(PeriodMember::getId, Function.identity(), (a,b)->a));
        // 记录被过滤掉的报表对应的时期和汇总主体
        Set<String> periodNames = new LinkedHashSet<>(16);
        // LinkedHashSet keeps first-seen order and drops duplicates, so each name appears once in
        // the joined message.
        Set<String> sumOrgNames = new LinkedHashSet<>(16);
        // Iterator.remove drops entries from the caller's list while walking it, so the list
        // passed in is changed in place.
        for (Iterator<ReportGenerateInfo> iterator = reportGenerateInfoList.iterator(); iterator.hasNext();) {
            ReportGenerateInfo reportGenerateInfo = iterator.next();
            Long reportOrgId = reportGenerateInfo.getReportOrgId();
            Long periodMemberId = reportGenerateInfo.getPeriodMemberId();
            // The lookup key pairs the summary org id with the period id, the same two kinds of id
            // getEffectedReportBitMap puts into each stored key set; a non-null result means an
            // effective subordinate report was recorded for this org and period.
            Set<Long> keys = ListHelper.asSet(reportOrgId, periodMemberId);
            Long one = bitMap.findOne(keys);
            if (one != null) {
                periodNames.add(periodMemberMap.get(periodMemberId).getName());
                sumOrgNames.add(dimMemberMap.get(reportOrgId).getName());
                iterator.remove();
            }
        }
        // The warning is set only when at least one entry was removed; all removed periods and
        // orgs are joined with "、" into one message.
        if (EmptyUtil.isNoEmpty(periodNames) && EmptyUtil.isNoEmpty(sumOrgNames)) {
            String message = String.format(
                    ResManager.loadKDString("%1$s当期存在已生效的下级编报主体资金计划单据，暂不生成汇总主体“%2$s”的汇总单据。",
                            "ReportBizService_20", "tmc-fpm-business"),
                    String.join("、", periodNames),
                    String.join("、", sumOrgNames)
            );
            result.setWarnMessage(message);
        }
    }

    /**
     * Builds the index of effective subordinate reports that block summary generation. Any missing
     * input (no config, no periods, no summary-use template) yields an empty index, which makes
     * filterReportGenerateInfoList a no-op.
     */
    private BitMap<Long, Long> queryEffectedDownReport(List<ReportTemplate> templateList, SumPlanParamConfig sumPlanParamConfig
            , FundPlanSystem system, List<PeriodMember> finalReportPeriodMemList) {
        BitMap<Long, Long> bitMap = new BitMap<>(16);
        if (sumPlanParamConfig == null) {
            // 没有汇总参数配置，不过滤
            return bitMap;
        }
        if (EmptyUtil.isEmpty(finalReportPeriodMemList)) {
            // 没有报表时期，不过滤
            return bitMap;
        }
        // Only summary-use templates matter here; their user ids are looked up as org member ids
        // of summary orgs.
        List<ReportTemplate> sumPlanReportTemplateList = templateList.stream()
                .filter(reportTemplate -> reportTemplate.getTemplateUse().isSummary())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportTemplateList)) {
            // 没有汇总用途的模板
            return bitMap;
        }
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        Map<Long, DimMember> dimMemberMap = orgDim.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a,b)->a));
        Map<Long, Set<Long>> childParentOrgIdMap = new HashMap<>(16);
        Set<Long> reportPeriodIds = finalReportPeriodMemList
                .stream()
                .map(PeriodMember::getId)
                .collect(Collectors.toSet());

        // 一个下级主体的报表，可能被多个汇总主体使用
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = sumPlanParamConfig.getConfigInfoList().stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a,b)->a));
        // Fills childParentOrgIdMap. For each summary org with the audit node enabled, every
        // member from getAllChildMember maps to the set of such summary orgs. Example: orgs 1 and
        // 2 are both enabled and org 5 is a child of both, so 5 maps to {1, 2}.
        for (ReportTemplate sumPlanReportTemplate : sumPlanReportTemplateList) {
            List<Long> userIdList = sumPlanReportTemplate.getUserIdList();
            if (EmptyUtil.isEmpty(userIdList)) {
                continue;
            }
            for (Long userId : userIdList) {
                // 汇总参数中没有编报主体id，则不过滤
                SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfigInfoMap.get(userId);
                if (sumPlanParamConfigInfo == null || !sumPlanParamConfigInfo.isSumAuditNode()) {
                    // 是否进行汇总审核节点为否，则不过滤
                    continue;
                }
                // User ids with no member in the org dimension are skipped.
                DimMember orgMember = dimMemberMap.get(userId);
                if (orgMember == null) {
                    continue;
                }
                // 记录所有下级主体对应的汇总主体
                orgMember.getAllChildMember().stream().map(DimMember::getId)
                        .forEach(cId -> childParentOrgIdMap
                                .computeIfAbsent(cId, k -> new HashSet<>(16))
                                .add(orgMember.getId()));
            }
        }
        // Period ids go in as a set, so duplicates in the period list collapse.
        return getEffectedReportBitMap(childParentOrgIdMap, reportPeriodIds);
    }

    /**
     * 查询下级主体已生效的编报主体资金报表
     * @param childParentOrgIdMap 下级主体id-父级主体id的映射
     * @param reportPeriodIds 资金计划表时期
     */
    private BitMap<Long, Long> getEffectedReportBitMap(Map<Long, Set<Long>> childParentOrgIdMap, Set<Long> reportPeriodIds) {
        String selectFields = String.join(",", "id", "reportperiod", "reportorg");
        Set<Long> allChildren = childParentOrgIdMap.keySet();
        String mainTableProp = String.join(".", "template", "ismaintable");
        String reportPlanUse = String.join(".", "template", "templateuses");
        // 过滤条件：
        // 1. 在编报主体id范围内；
        // 2. 在汇总申报时期范围内；
        // 3. 是主表；
        // 4. 模板用途为资金计划；
        // 5. 已生效；
        QFilter qFilter = new QFilter("reportorg", "in", allChildren)
                .and(new QFilter("reportperiod", "in", reportPeriodIds))
                .and(new QFilter(mainTableProp, "=", true))
                .and(new QFilter(reportPlanUse, "=", TemplateUseType.PLANING.getNumber()))
                .and(new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue()));
        // Only the id, period and org columns are read from fpm_report, and the five conditions
        // are ANDed.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("fpm_report", selectFields, new QFilter[]{qFilter});
        // 记录已生效的下级编报主体资金报表id，键是汇总主体和时期id
        BitMap<Long, Long> bitMap = new BitMap<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            long reportId = dynamicObject.getLong("id");
            long reportPeriodId = dynamicObject.getLong("reportperiod");
            long reportOrgId = dynamicObject.getLong("reportorg");
            // 如果reportOrgId树上有汇总父, 则记录reportId
            Set<Long> parentOrgIds = new HashSet<>(childParentOrgIdMap.getOrDefault(reportOrgId, Collections.emptySet()));
            parentOrgIds.add(reportPeriodId);
            bitMap.addValue(parentOrgIds, reportId);
        }
        return bitMap;
    }

    /**
     * 计算申报开始截止日期：有工作日历时按工作日顺延，否则按自然日顺延
     */
    private Date getStartDateEnd(ReportPrepare prepare,Date nextYear,ReportWorkCalendar workCalendar){
        // Counting starts from the current moment, not from nextYear or any report date.
        Date nowDate=new Date();
        Date startDateEnd=nowDate;
        // 不存在工作日历时按自然日顺延
        if (workCalendar == null || workCalendar.getStartDate() == null
                || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
            // Without a usable calendar, the deadline is simply now plus startDateDay natural
            // days.
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        } else {
            Set<Date> calendarSet = workCalendar.getCalendarSet();
            int index = 0;
            // Moves forward one day at a time and counts only days found in the calendar set, so
            // non-working days push the deadline back. Example: startDateDay is 2 and the next
            // three days are holiday, work, work; the result is now plus 3 days.
            while (index < prepare.getStartDateDay()) {
                // 超过nextYear后不再按工作日历，直接按剩余天数顺延
                if (startDateEnd.compareTo(nextYear) > 0) {
                    startDateEnd = DateUtils.getNextDay(startDateEnd, prepare.getStartDateDay() - index - 1);
                    break;
                }
                startDateEnd = DateUtils.getNextDay(startDateEnd, 1);
                // 工作日历中包含该日才计为一天
                if (calendarSet.size() > 0 && calendarSet.contains(startDateEnd)) {
                    index++;
                }
            }
        }
        return startDateEnd;
    }

    /**
     * 获取工作日历
     * @param orgMember  汇总组织
     * @return 工作日历
     */
    private ReportWorkCalendar getWorkCalendar(Map<Long, ReportWorkCalendar> reportWorkCalendarMap, DimMember orgMember, Date dateFrom, Date dateTo) {
        // A null org gives no calendar; getStartDateEnd treats null as natural-day counting.
        if (orgMember == null) {
            return null;
        }
        Long sourceId = orgMember.getSourceId();
        // The cache is keyed by the member's source id. A hit returns whatever was loaded first,
        // whatever dateFrom and dateTo are on this call.
        if (reportWorkCalendarMap.containsKey(sourceId)) {
            return reportWorkCalendarMap.get(sourceId);
        }
        // Orgs without a calendar are not put in the cache, so this existence check runs again on
        // every call for them.
        if (!WorkCalenderLoadUtils.existCalendar(sourceId)) {
            return null;
        }
        ReportWorkCalendar reportWorkCalendar = WorkCalenderLoadUtils.loadWorkCalendar(orgMember, dateFrom, dateTo);
        reportWorkCalendarMap.put(orgMember.getSourceId(), reportWorkCalendar);
        return reportWorkCalendar;
    }

    /**
     * 构成汇总资金计划记录
     * @param reportList 报表列表
     * @param system 体系
     * @param backTemplateMap 模板id-备份模板的映射
     */
    private List<SumPlanRecord> buildSumPlanRecord(List<Report> reportList, FundPlanSystem system, Map<Long, ReportTemplate> backTemplateMap) {
        // Only SUMPLAN reports get records; other reports in the list are ignored and keep their
        // ids.
        List<Report> sumPlanReportList = reportList.stream().filter(item -> item.getReportPlanType() == ReportPlanType.SUMPLAN).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumPlanReportList)) {
            return new ArrayList<>(0);
        }
        // 主子表报表全部生成id, 用于获取汇总的子报表
        long[] newIdS = DB.genLongIds("fpm_report", sumPlanReportList.size());
        // Main and sub reports all get ids before grouping, because each record lists the ids of
        // its whole group.
        for (int i = 0; i < sumPlanReportList.size(); i++) {
            Report report = sumPlanReportList.get(i);
            report.setId(newIdS[i]);
        }

        // One record is built per main-table report; sub reports appear only inside the group of
        // their main report.
        List<Report> mainReportList = sumPlanReportList.stream().filter(item -> item.getTemplate().isMainTable()).collect(Collectors.toList());
        List<SumPlanRecord> sumPlanRecordList = new ArrayList<>(mainReportList.size());
        for (Report report : mainReportList) {
            // 依据父模板、编报主体和时期，找出同一组的主子表报表
            List<Report> currSameReportList = new ArrayList<>(16);
            currSameReportList.add(report);
            ReportTemplate template = report.getTemplate();
            // The template must have a currency dimension, since Optional.get throws
            // NoSuchElementException when none is found.
            TemplateDim currencyTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.CURRENCY)
                    .findFirst().get();
            List<ReportTemplate> statAnalysisTemplateList = template.getStatAnalysisTemplateList();
            // Each statistical analysis template is mapped to its backup template id, so
            // backTemplateMap must hold an entry for every such template id.
            List<Long> anaBakTplIdList = statAnalysisTemplateList.stream().map(item -> backTemplateMap.get(item.getId()).getId())
                    .collect(Collectors.toList());
            int analysisSize = anaBakTplIdList.size();
            List<OrgMember> companyMemberList = report.getCompanyMemberList();
            List<PeriodMember> periodMemberList = report.getPeriodMemberList();
            // The first period member and the first company member stand for the report's period
            // and org throughout the record.
            Long reportPeriodId = periodMemberList.get(0).getId();
            Long reportOrgId = companyMemberList.get(0).getId();
            logger.info("当前汇总主表：id:{}，reportOrgId:{}，reportPeriodId:{}", report.getId(), reportOrgId, reportPeriodId);
            // A sub report joins this group when its parent template id equals this template's
            // copy id and its first org and first period equal this report's.
            currSameReportList.addAll(sumPlanReportList.stream().filter(item -> item.getParentTemplateId() != null
                    && item.getParentTemplateId().equals(template.getCopyId())
                    && item.getCompanyMemberList().get(0).getId().equals(reportOrgId) && item.getPeriodMemberList().get(0).getId().equals(reportPeriodId))
                    .collect(Collectors.toList()));
            logger.info("当前汇总主表+子表数量：{}", currSameReportList.size());
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setSumPlanReportIdList(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecord.setSystemId(report.getSystemId());
            sumPlanRecord.setName(report.getName());
            // New summary records start in DISABLE status.
            sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
            sumPlanRecord.setReportOrg(reportOrgId);
            sumPlanRecord.setReportType(periodMemberList.get(0).getPeriodTypeId());
            sumPlanRecord.setReportPeriod(reportPeriodId);
            sumPlanRecord.setOriginalReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setSumPlanSumType(SumPlanSumType.REPORTPLAN);
            sumPlanRecord.setOrgId(reportOrgId);

            sumPlanRecord.setReportPeriodTypeId(report.getReportPeriodType().getReportPeriodId());
            sumPlanRecord.setReportPeriodId(reportPeriodId);
            sumPlanRecord.setCurrencyIdList(currencyTplDim.getMemberScope());
            // The count covers the grouped reports plus the analysis templates. Example: a main
            // report with two sub reports and one analysis template gives 3 + 1 = 4.
            sumPlanRecord.setReportCount(currSameReportList.size() + analysisSize);
            sumPlanRecord.setExchangeRateTableId(report.getExchangeRateTableId());
            sumPlanRecord.setRateDate(report.getExchangeRateDate());
            sumPlanRecord.setAmountUnit(template.getAmountUnit());
            sumPlanRecord.setSumPlanReportIdList(currSameReportList.stream().map(Report::getId).collect(Collectors.toList()));
            sumPlanRecord.setAttachtplIdList(anaBakTplIdList);
            sumPlanRecord.setDeclareStartDate(report.getStartDate());
            sumPlanRecord.setDeclareEndDate(report.getCloseDate());
            sumPlanRecord.setPeriodMemberIdList(report.getPeriodMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
            sumPlanRecordList.add(sumPlanRecord);
        }
        return sumPlanRecordList;
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId) {
        // This overload always asks for reference-period data and lets loadReportData load the
        // system from the report.
        return loadReportData(new ReportQueryParamDTO(reportId), Boolean.TRUE);
    }

    @Override
    public FpmOperateResult<Report> loadReport(Long reportId, FundPlanSystem system, boolean isQueryRefData) {
        // Passing the caller's system avoids loading it again, and the caller can turn reference
        // data off.
        return loadReportData(new ReportQueryParamDTO(reportId, system), isQueryRefData);
    }

    @Override
    public FpmOperateResult<Report> loadReportContainRefData(ReportQueryParamDTO param) {
        return loadReportData(param, Boolean.TRUE);
    }

    /**
     * The steps run in a fixed order. Reference data is appended before merging detail input and
     * splitting, so trySplitReportData sees both periods and can separate them. Only
     * KDBizException becomes an error result; other exceptions propagate to the caller.
     */
    private FpmOperateResult<Report> loadReportData(ReportQueryParamDTO param, boolean isQueryRefData) {
        try {
            FundPlanSystem system = param.getSystem();
            Report report = reportRepo.loadReport(param.getReportId());
            // The system is loaded from the report's system id only when the parameter carries
            // none.
            if (system == null) {
                system = dimRepo.loadSystem(report.getSystemId());
            }
            logger.info("报表初始化标识，{},{}", report.getId(), report.getInitFlag());
            FpmOperateResult<Report> rollDataResult = loadRollDataAndAutoPlanAmt(report, system);
            // A failed roll-data load stops here and passes its messages on, so the later steps
            // are skipped.
            if (!rollDataResult.isSuccess()) {
                return FpmOperateResult.error(rollDataResult.getMessageList());
            }
            // 查询参照数据
            PeriodMember referencePeriodMember = report.getReferencePeriodMember();
            // Reference data is fetched only when it is requested and the report has a reference
            // period member.
            boolean queryRefData = isQueryRefData && referencePeriodMember != null;
            if (queryRefData) {
                List<ReportData> reportData = loadReferencePeriodReportData(system, report);
                report.getReportDataList().addAll(reportData);
            }
            // 合并明细填报数据
            mergeDetailInputReportData(system, report);
            // 需要时拆分指标
            trySplitReportData(report, queryRefData);
            // 明细模板需要时添加科目流水列
            TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);
            return FpmOperateResult.success(report);
        } catch (KDBizException kdBizException) {
            return FpmOperateResult.error(kdBizException.getMessage());
        }
    }

    /**
     * 拆分报表数据中的指标，包括参照期数据
     *
     * @param report
     */
    private void trySplitReportData(Report report, boolean queryRefData) {
        // 判断是否需要拆分
        if (report.needSplit()) {
            ReportTemplate template = report.getTemplate();
            // A copy is taken because setReportDataList below replaces the report's list, while
            // the filtered lists built from this copy are still needed.
            List<ReportData> reportDataList = new ArrayList<>(report.getReportDataList());
            // Auxiliary-info rows are held aside without being split, and are appended again at
            // the very end.
            List<ReportData> auxiliaryReportDataList = reportDataList.stream().filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());
            List<ReportData> amtReportDataList = reportDataList.stream().filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            report.setReportDataList(amtReportDataList);
            // 获取本期金额
            if (queryRefData) {
                List<ReportData> currentPeriodReportData = amtReportDataList.stream()
                        .filter(item -> !item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId()))
                        .collect(Collectors.toList());
                report.setReportDataList(currentPeriodReportData);
            }
            MetricValueUtils.splitMetric(report);
            if (queryRefData) {
                List<ReportData> refReportData = amtReportDataList.stream()
                        .filter(item -> item.getDimValByDimType(DimensionType.PERIOD).equals(report.getReferencePeriodMember().getId()))
                        .collect(Collectors.toList());
                // 如果有参照期间，需要额外展开一列参照数据
                List<Long> metricIdList = template.getReportTypeList().stream()
                        .filter(rt -> Objects.equals(rt.getReportTypeId(), report.getReportPeriodType().getReportPeriodId()))
                        .map(TemplateReportType::getReferencePosList)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                List<ReportData> newReportDataList = MetricValueUtils.splitMetric(refReportData, report.getTemplate(), metricIdList);
                // The split reference rows go after the current-period result in the report's
                // list, and the auxiliary rows follow last.
                report.getReportDataList().addAll(newReportDataList);
            }
            report.getReportDataList().addAll(auxiliaryReportDataList);
        }
    }
}
