/*
 * Builds analysis views of a summarized fund plan. The summary path reads the summary record's
 * status and loads the summary report with its sub reports. It then trims the report's period
 * settings and exchange rates to fit an analysis template, optionally pulls lower-level sub-report
 * data, and hands everything to the sum plan domain service to transfer and rebuild report data.
 * The detail path derives a query range for each template dimension from the header's selections,
 * loads lower units' detail-template data, sorts it and lays it out from a computed start row.
 * Both paths change the passed template and the loaded report in place, so the order of steps
 * matters.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Stateless apart from its collaborators, so one instance serves calls that each work on their own
 * template, header and report objects.
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);

    /** 报表仓储 */
    private IReportRepository reportRepository;

    /**
     * Domain service obtained once when the instance is created; it performs the transfer, index
     * and rebuild steps of the summary path.
     */
    private ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);
    /**
     * Used by the detail path to query data of lower-level detail reports.
     */
    private IReportDataBizService reportDataBizService;
    private ISummaryConfigService iSummaryConfigService;

    @Override
    public FpmOperateResult<Report> loadSumPlanAnalysisReport(FundPlanSystem system, ReportTemplate analysisReportTemplate, AnalysisHeader headerInfo) {
        //主流程
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {

            //获取子报表记录
            span.addTag("load step1: getSumPlanReports");

            // Loads only the planstatus field of the summary record, which is all this method
            // needs from the database here.
            DynamicObject sumPlanRecordDBDy = BusinessDataServiceHelper.loadSingle(
                    headerInfo.getReportSumRecordId(), "fpm_reportplansum", "planstatus");
            ReportStatus reportStatus = ReportStatus.getByVal(sumPlanRecordDBDy.getString("planstatus"));

            // Minimal record carrying the record id, the single summary report id and its status;
            // loadSumPlanReport fills in the sub-report list that is read further down.
            SumPlanRecord sumPlanRecord = new SumPlanRecord();
            sumPlanRecord.setId(headerInfo.getReportSumRecordId());
            sumPlanRecord.setOriginalReportIdList(Collections.singletonList(headerInfo.getReportSumId()));
            sumPlanRecord.setReportStatus(reportStatus);

            //加载汇总报表
            loadSumPlanReport(sumPlanRecord, system, false);

            //加载报表
            span.addTag("load step2: getSumPlanInfo");
            SumPlanHeader sumPlanHeader = new SumPlanHeader();
            // The header holds the internal offset state as a string; an empty value falls back to
            // DATA_STATUS_INNER_CANCEL_BEFORE, and a non-numeric one throws NumberFormatException,
            // which the KDBizException catch below does not log.
            int dataStatus = EmptyUtil.isNoEmpty(headerInfo.getInternalOffsetState()) ?
                    Integer.parseInt(headerInfo.getInternalOffsetState()) : SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE;
            sumPlanHeader.setDataStatus(dataStatus);
            // The report org must be set before getSumPlanInfo and before
            // getDownSubReportDataIfNeed reads it from the record.
            sumPlanRecord.setReportOrg(headerInfo.getSumReportOrg());
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);

            //准备报表信息
            Report report = sumPlanInfo.getReport();

            //填充汇率信息
            fillIntoExchangeRate(system, analysisReportTemplate, report);
            //去除参照期间
            report.setReferencePeriodMember(null);
            //去除分析模板需要的明细期间
            removeDetailPeriodTypeIfAnalyseTemplateNeed(headerInfo, report, analysisReportTemplate);
            // 处理明细期间
            removeDetailPeriodType(headerInfo, report);

            //设置分析报表的模板，后续会修改范围，见：analysisTemplateAdaptor
            report.setTemplate(analysisReportTemplate);

            //取子报表
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();

            //获取子报表中要使用的数据
            span.addTag("load step3: getDownSubReportDataIfNeed");
            // Starts empty so transfer always gets a non-null list when no sub-report data is
            // pulled.
            List<ReportData> subReportDataList = new ArrayList<>(10);
            //判断分析模板的组织维度是否在页面上
            boolean orgDimInPage = analysisReportTemplate.getAllTemplateDim().stream()
                    .filter(item -> item.getDimType().isOrgDim())
                    .anyMatch(item -> item.getLocation().inPage());

            //加载的组织包含汇总单位且组织维度在页面上时，直接使用汇总单位数据
            //否则下拉子报表，组装报表数据
            if (!headerInfo.getOrg().contains(headerInfo.getSumReportOrg()) ||
                    !orgDimInPage) {
                // Sub data is pulled unless the header orgs include the summary org and the org
                // dimension is on the page. Example: header orgs {A, B} with summary org S pulls
                // data even when org is on the page. Only the first sub report is used.
                subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0),
                        sumPlanRecord.getReportOrg(),
                        system,
                        false);
            }

            // 适配分析模板
            analysisTemplateAdaptor(analysisReportTemplate, report);

            //重置报表数据
            if (!CollectionUtils.isEmpty(subReportDataList) && orgDimInPage) {
                // When sub data was pulled and org is on the page, the report's own data is
                // replaced by an empty list sized to the sub data. Transfer then builds the rows
                // from the sub data alone. With org off the page, the existing data is kept.
                report.setReportDataList(Lists.newArrayListWithCapacity(subReportDataList.size()));
            }
            //transfer，使用数据进行展开，汇总
            span.addTag("load step4: transfer");
            // A failed transfer is returned as an error result with its messages instead of being
            // thrown.
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }

            //构建sumInfo的索引
            sumPlanInfo.rebuildIndex();
            //使用headerInfo适配分析模板
            adaptorAnalysisTemplateByAnalysisHeader(analysisReportTemplate, headerInfo);

            //重建报表数据
            service.rebuildReportData(sumPlanInfo);

            // Returns the same Report object held by sumPlanInfo, with all the in-place changes
            // above.
            return FpmOperateResult.success(report);
        } catch (KDBizException e) {
            // Business exceptions are logged and rethrown unchanged; other runtime exceptions pass
            // through without logging.
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * 表头过滤掉某期间的全部明细期间时，去除明细期间类型，并将页面期间维度范围中的明细期间换成该期间
     *
     * @param headerInfo       表头信息
     * @param report
     * @param analyseTemplate
     */
    private void removeDetailPeriodTypeIfAnalyseTemplateNeed(AnalysisHeader headerInfo, Report report, ReportTemplate analyseTemplate) {
        // Without a detail period type there is nothing to collapse.
        if (Objects.isNull(report.getReportPeriodType().getDetailPeriodType())) {
            return;
        }
        //1. 页面展汇模板是否存在期间维度
        Optional<TemplateDim> periodPageDimOpt = analyseTemplate
                .getPageDimList().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim()).findAny();
        // The page period dimension is required because its member scope is what gets rewritten
        // below.
        if (!periodPageDimOpt.isPresent()) {
            return;
        }
        PeriodMember currentPeriod = report.getCurrentReportPeriod();
        boolean isRollContainDetail = report.isRollContainsDetail();
        // A null header selection becomes an empty set. A period with no children then still
        // counts as fully filtered, because allMatch on an empty stream is true.
        Set<Long> periodFilterMemberIdSet = Objects.isNull(headerInfo.getPeriodId()) ? new HashSet<>(0)
                : new HashSet<>(headerInfo.getPeriodId());
        //2. 填报期间处理动态展汇期间(本期及明细）
        for (PeriodMember periodMember : report.getPeriodMemberList()) {
            // Only the current period is examined unless rolling periods include details; in that
            // case every period member is.
            boolean isCurrentPeriod = Objects.equals(periodMember.getId(), currentPeriod.getId());
            if (!isCurrentPeriod && !isRollContainDetail) {
                continue;
            }
            //2.1 过滤全选此期间则关闭展汇明细
            List<DimMember> detailPeriods = periodMember.getAllChildMember();
            // Example: period 10 with children 11, 12, 13. Header ids {10} or {11, 12, 13} give
            // true, while {11} gives false.
            boolean filterAllDetailPeriod = periodFilterMemberIdSet.contains(periodMember.getId()) ||
                    detailPeriods.stream().map(DimMember::getId)
                            .allMatch(periodFilterMemberIdSet::contains);
            if (filterAllDetailPeriod) {
                // Clears the detail type on the report's shared period type, so it affects the
                // whole report even when only one period matched.
                report.getReportPeriodType().setDetailPeriodType(null);
                TemplateDim periodPageDim = periodPageDimOpt.get();
                List<Long> memberScope = periodPageDim.getMemberScope();
                //移除明细期间
                Set<Long> detailPeriodIdSet = detailPeriods.stream().map(DimMember::getId).collect(Collectors.toSet());
                // Changes the template dimension's own scope list in place. Example: scope [11,
                // 12, 13, 20] for period 10 becomes [20, 10].
                memberScope.removeIf(detailPeriodIdSet::contains);
                //添加上级期间
                if (!memberScope.contains(periodMember.getId())) {
                    memberScope.add(periodMember.getId());
                }
            }
        }
    }

    /**
     * For non-rolling reports, drops detail periods when the header selects nothing from the
     * current period or its details. The header period list must be non-null here, because it is
     * streamed directly.
     */
    private void removeDetailPeriodType(AnalysisHeader headerInfo, Report report) {
        //3. 处理滚动类型
        if (report.isRollContainsDetail()) {
            return;
        }
        //当前期间及其明细期间
        List<PeriodMember> currentPeriodWithDetail = ReportHelper.getCurrentPeriodWithDetail(report);
        Set<Long> currIdSet = currentPeriodWithDetail.stream().map(DimMember::getId).collect(Collectors.toSet());
        //交集判断
        boolean containCurrPeriod = headerInfo.getPeriodId().stream().anyMatch(currIdSet::contains);
        if (containCurrPeriod) {
            return;
        }
        //3.1 表头期间不含当前期间及其明细时，去除明细期间类型
        report.getReportPeriodType().setDetailPeriodType(null);
    }

    /**
     * Builds a map from each currency member id of the system's currency dimension to its rate
     * against the system currency, and stores it on the report.
     */
    public void fillIntoExchangeRate(FundPlanSystem system, ReportTemplate template, Report report) {
        //获取系统中币别维的关联币别
        Long targetCurrencyId = system.getCurrencyId();
        //判断报表是否存在币别维
        boolean existsCurrency = template.getAllTemplateDim().stream()
                .anyMatch(item -> item.getDimType() == DimensionType.CURRENCY && item.isIncludeSum());
        //获取报表中的汇率日期
        Date exchangeRateDate = report.getExchangeRateDate();
        // Rates cannot be looked up without a date, so a summed currency dimension with no date
        // stops the load.
        if (existsCurrency && exchangeRateDate == null) {
            throw new KDBizException(ResManager.loadKDString("未获取到正确的汇率日期，请检查计划编制中的汇率日期。", "SumPlanBizServiceImpl_0", "tmc-fpm-business", new Object[0]));
        }
        BigDecimal baseRate = BigDecimal.ONE;
        //准备产生到汇总结果中的汇率关系
        Map<Object, BigDecimal> exchangeRateMap = Maps.newHashMapWithExpectedSize(10);
        //查找币别维度
        Dimension currencyDim = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        // Map keys are dimension member ids, not the source currency ids used for the lookup.
        List<Long> currencyIdList = currencyDim.getAllDimMemberList().stream()
                .map(DimMember::getId).collect(Collectors.toList());
        for (Long currencyRangeId : currencyIdList) {
            DimMember currencyMember = currencyDim.getDimMemberById(currencyRangeId);
            Long sourceId = currencyMember.getSourceId();
            BigDecimal exchangeRate = null;
            //存在币别维且源币别与目标币别不同时，从汇率表取汇率；否则汇率为1
            if (existsCurrency && sourceId.compareTo(targetCurrencyId) != 0) {
                exchangeRate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceId, targetCurrencyId, exchangeRateDate);
                //如果存在币别维同时汇率获取不到，只移除无汇率的关系不中断
                if (Objects.isNull(exchangeRate)) {
                    // A missing rate only leaves that member out of the map; the load continues.
                    continue;
                }
            } else {
                exchangeRate = baseRate;
            }
            exchangeRateMap.put(currencyRangeId, exchangeRate);

        }
        // An empty map leaves whatever map the report already had.
        if (exchangeRateMap.size() > 0) {
            report.setExchangeRateMap(exchangeRateMap);
        }
    }

    /**
     * 使用表头的多选要素值修改展汇模板
     *
     * @param analysisReportTemplate
     * @param headerInfo
     */
    private void adaptorAnalysisTemplateByAnalysisHeader(ReportTemplate analysisReportTemplate, AnalysisHeader headerInfo) {
        // Removes entries from the template's own page dimension list through the iterator, so
        // that list must support removal.
        List<TemplateDim> pageDimList = analysisReportTemplate.getPageDimList();
        Iterator<TemplateDim> iterator = pageDimList.iterator();
        while (iterator.hasNext()) {
            TemplateDim templateDim = iterator.next();
            DimensionType dimType = templateDim.getDimType();
            // Dimension types not listed keep their page entry.
            switch (dimType) {
                case ORG:
                    removePageDimIfNeed(iterator, () -> headerInfo.getOrg());
                    break;
                case PERIOD:
                    removePageDimIfNeed(iterator, () -> headerInfo.getPeriodId());
                    break;
                case COMPANY:
                    removePageDimIfNeed(iterator, () -> headerInfo.getCompany());
                    break;
                case SUBJECTS:
                    removePageDimIfNeed(iterator, () -> headerInfo.getSubjects());
                    break;
                case SETTLEMENT_TYPE:
                    removePageDimIfNeed(iterator, () -> headerInfo.getSettlementMethod());
                    break;
                case CUSTOM:
                    Long dimensionId = templateDim.getDimensionId();
                    Map<String, List<Long>> customDimension = headerInfo.getCustomDimension();
                    // Custom selections are keyed by dimension id as a string; a missing key gives
                    // an empty list, so the page dimension is kept.
                    List<Long> customDimensionOrDefault = customDimension.getOrDefault(dimensionId.toString(), Collections.emptyList());
                    removePageDimIfNeed(iterator, () -> customDimensionOrDefault);
                    break;
            }
        }
    }

    /**
     * Removes the iterator's current element when the header supplied a non-empty member list. It
     * must be called at most once per next().
     */
    private void removePageDimIfNeed(Iterator<TemplateDim> iterator, Supplier<List<Long>> memberScopeSupplier) {
        List<Long> memberScope = memberScopeSupplier.get();
        if (EmptyUtil.isEmpty(memberScope)) {
            return;
        } else {
            //如果加载的要素为非空，以加载的初始数据作为数据范围，并移除页面要素
            iterator.remove();
        }
    }


    @Override
    public FpmOperateResult<Report> loadSumPlanDetailAnalysisReport(FundPlanSystem fundPlanSystem, ReportTemplate reportTemplate, AnalysisHeader headerInfo) {
        //查询报表
        Long reportSumId = headerInfo.getReportSumId();
        // Loads only the template, period members and period type of the summary report; the first
        // result is taken as the report.
        List<Report> reports = reportRepository.loadSimpleReport(Sets.newHashSet(reportSumId), p -> {
            p.setNeedTemplate(true);
            p.setNeedPeriodMember(true);
            p.setNeedReportPeriodType(true);
        });
        Report report = reports.get(0);
        // 期间类型
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();

        //查找汇总参数配置
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        // Without a summary parameter config there is no approval chain, so the load stops.
        if (Objects.isNull(sumPlanParamConfig)) {
            throw new KDBizException("sumPlanParamConfigs is null");
        }
        //取汇总审核节点的组织
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // Summary audit node orgs are ordered by level; at least one must exist or the load fails
        // below.
        List<Long> sumOrgIds = configInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel))
                .map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumOrgIds)) {
            logger.warn("sumPlanParamConfigs isSumAuditNode sumOrgIds is null， number:{}", sumPlanParamConfig.getNumber());
            throw new KDBizException("sumPlanParamConfigs isSumAuditNode sumOrgIds is null");
        }

        RDBizLoadDto rdBizLoadDto = new RDBizLoadDto();
        // Parallel lists: the i-th dimension pairs with the i-th value list, and both are only
        // added together further down.
        List<Dimension> dimIdList = new ArrayList<>(6);
        List<List<Object>> dimValList = new ArrayList<>(6);
        // 模板维度
        List<TemplateDim> allTemplateDim = reportTemplate.getAllTemplateDim().stream().filter(tpl -> !tpl.isViDim()).collect(Collectors.toList());
        boolean onlyIncludeDetailPeriod = false;
        // 记录合计维度和展开维度，并按维度组装下级明细报表数据的查询范围
        TemplateDim totalDim = null;
        TemplateDim expandDim = null;
        // Invisible dimensions are skipped entirely. If several visible dimensions are total rows
        // or expanded, the last one wins.
        for (TemplateDim templateDim : allTemplateDim) {
            if (!templateDim.isVisible()) {
                continue;
            }
            if (templateDim.isTotalRow()) {
                totalDim = templateDim;
            }
            if (templateDim.isExpand()) {
                expandDim = templateDim;
            }
            // Detail dimensions can still be the total or expand dimension but add no query range.
            if (templateDim.getDimType() == DimensionType.DETAILDIM) {
                continue;
            }
            Dimension dimension = fundPlanSystem.getMainDimensionByDimensionId(templateDim.getDimensionId());
            // 默认使用模板维度的范围
            List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
            //获取组织使用页面选择的组织，不使用模板上的组织(包含汇总单位)
            if (templateDim.getDimType() == DimensionType.ORG) {
                // The org range comes from the header, not from the template; an empty header org
                // list drops the org filter below.
                memberScope = headerInfo.getOrg();
            }
            if (templateDim.getDimType() == DimensionType.CUSTOM) {
                Map<String, List<Long>> customDimension = headerInfo.getCustomDimension();
                List<Long> memberIds = customDimension.get(templateDim.getDimensionId().toString());
                // Custom dimensions keep the template scope unless the header selected members.
                if (CollectionUtils.isNotEmpty(memberIds)) {
                    memberScope = memberIds;
                }
            }
            // With detail periods, the query range becomes child periods so that lower detail
            // reports are matched.
            if (templateDim.getDimType() == DimensionType.PERIOD && detailPeriodType != null) {
                //存在明细期间时，取期间的所有子层级期间作为查询下级明细报表的查询范围
                Map<Long, DimMember> periodMembersMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
                List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                //滚动期间不含明细时，只取首个期间的明细，其余滚动期间不下钻
                List<PeriodMember> memberList = periodMemberList;
                List<Long> rollPeriodMembers = Collections.emptyList();
                if (!report.isRollContainsDetail()) {
                    // Example: periods [Q1, Q2, Q3] with Q1 children m1, m2, m3 give scope [m1,
                    // m2, m3, Q2, Q3] when rolling periods exclude details.
                    PeriodMember periodMember = periodMemberList.get(0);
                    memberList = Collections.singletonList(periodMember);
                    rollPeriodMembers = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId).collect(Collectors.toList());
                }
                memberScope = memberList.stream()
                        .map(DimMember::getAllChildMember).flatMap(Collection::stream)
                        .map(DimMember::getId).collect(Collectors.toList());
                memberScope.addAll(rollPeriodMembers);
                //与表头选择的期间范围取交集
                if (!CollectionUtils.isEmpty(headerInfo.getPeriodId())) {
                    List<Long> members = new ArrayList<>(headerInfo.getPeriodId().size());
                    List<Long> periodId = new ArrayList<>(16);
                    //选择出包含多选期间以及多选明细期间维度信息
                    for (Long id : headerInfo.getPeriodId()) {
                        DimMember member = periodMembersMap.get(id);
                        if (Objects.isNull(member)) {
                            continue;
                        }
                        List<Long> childMembers = member.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toList());
                        periodId.addAll(childMembers);
                        periodId.add(member.getId());
                    }
                    //只保留在查询范围内的期间
                    for (Long id : periodId) {
                        if (memberScope.contains(id)) {
                            members.add(id);
                        }
                    }
                    memberScope = members;
                    //区分表头选择的明细期间和上级期间
                    List<DimMember> periodMembers = headerInfo.getPeriodId().stream().map(periodMembersMap::get).filter(Objects::nonNull).collect(Collectors.toList());

                    // When both leaf and parent periods are selected, the template scope becomes
                    // the parents only. When only leaves are selected, a flag moves the start row
                    // up by one.
                    List<DimMember> leafPeriodMembers = periodMembers.stream().filter(DimMember::isLeaf).collect(Collectors.toList());
                    List<DimMember> parentPeriodMembers = periodMembers.stream().filter(item -> !item.isLeaf()).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(leafPeriodMembers) && CollectionUtils.isNotEmpty(parentPeriodMembers)) {
                        //取非明细的期间作为展汇范围
                        List<Long> tplMemberScope = parentPeriodMembers.stream().map(DimMember::getId).collect(Collectors.toList());
                        templateDim.setMemberScope(tplMemberScope);
                    } else if (CollectionUtils.isNotEmpty(leafPeriodMembers)) {
                        //只选择了明细期间
                        onlyIncludeDetailPeriod = true;
                    }
                }
            }
            // An empty scope leaves the dimension out, so the query does not filter on it.
            if (CollectionUtils.isNotEmpty(memberScope)) {
                dimIdList.add(dimension);
                // Copies the Long ids into a List of Object as the DTO expects.
                dimValList.add(memberScope.stream().map(item -> item).collect(Collectors.toList()));
            }
        }
        rdBizLoadDto.setDimIdList(dimIdList);
        rdBizLoadDto.setDimValList(dimValList);
        //报表期间取首个期间
        rdBizLoadDto.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
        // Only lower reports in reporting or enabled status are read.
        List<ReportStatus> statusList = new ArrayList<>(2);
        statusList.add(ReportStatus.REPORTING);
        statusList.add(ReportStatus.ENABLE);
        rdBizLoadDto.setReportStatusList(statusList);
        rdBizLoadDto.setTemplateType(TemplateType.DETAIL);
        //不查询主表
        rdBizLoadDto.setMainTable(false);
        //查询下级明细报表
        FpmOperateResult<List<ReportData>> subReportDataResult = reportDataBizService.loadReportData(rdBizLoadDto, fundPlanSystem);
        List<ReportData> subReportDataList = subReportDataResult.getData();

        // Converts amounts to the summary template's unit before sorting and layout.
        transferAmountUnit(subReportDataList, report.getTemplate().getAmountUnit());

        subReportDataList = subReportDataList.stream().sorted(getReportDataComparator(report, fundPlanSystem)).collect(Collectors.toList());

        // Example: start row 5 with detail periods; selecting only detail periods gives 4, and an
        // expand dimension with a total row then gives 3.
        int rowOffset = reportTemplate.getDataStartRow(detailPeriodType != null);
        rowOffset = onlyIncludeDetailPeriod ? rowOffset - 1 : rowOffset;
        // 存在展开维度且有合计行时，数据起始行上移一行
        if (expandDim != null) {
            rowOffset = totalDim == null ? rowOffset : rowOffset - 1;
        }

        // Lays the sorted lower-level data into the report from the computed row, using the expand
        // dimension when there is one.
        summarizingDataIfExpand(report, rowOffset, subReportDataList, reportTemplate, expandDim);

        return FpmOperateResult.success(report);
    }

}
