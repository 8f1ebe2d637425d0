/*
 * Builds analysis reports for a fund plan system, mainly the view of the sub-reports that feed a
 * summary plan report. loadSumPlanSubReport drives the work in order. It loads the summary
 * parameter config and builds a template and an empty report. It may hide detail periods, builds
 * the rate tables and queries sub-report data into the report. It then takes the approved rows,
 * recalculates the report and rolls approved amounts up the org tree into parent rows. Last, it
 * rebuilds the metric values and the metric column. The Report and AnalysisHeader passed along are
 * changed in place: header orgs, the report's period type, rate settings and data list.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.enums.AnalysisReportType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildFactory;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataBuildService;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IAnalysisReportBizService;
import kd.tmc.fpm.business.domain.service.IAnalysisReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * description: 分析报表构建逻辑
 *
 */
public class AnalysisReportBizService implements IAnalysisReportBizService {

    private static Log logger = LogFactory.getLog(AnalysisReportBizService.class);

    private IAnalysisReportService analysisReportService = new AnalysisReportService();

    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private IReportRepository reportRepository = new ReportRepository();

    private ITemplateRepository templateRepository = new TemplateRepository();

    private ISumPlanRepository iSumPlanRepository = new SumPlanRepository();

    /**
     * Unlike the repositories above, which are created directly for each instance, this
     * collaborator is obtained through the service factory.
     */
    private ISummaryConfigService iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);

    @Override
    public FpmOperateResult<Report> loadReport(AnalysisReportType type, AnalysisHeader headerInfo, FundPlanSystem system) {
        // A type already set on the header wins, so the argument only fills a missing type before
        // delegating.
        if (Objects.isNull(headerInfo.getAnalysisReportType())) {
            headerInfo.setAnalysisReportType(type);
        }
        return this.loadReport(headerInfo, system);
    }

    @Override
    public FpmOperateResult<Report> loadReport(AnalysisHeader headerInfo, FundPlanSystem system) {
        // With no system passed in, the system is loaded from the header's body system id; the
        // factory then picks the build service from both.
        if (Objects.isNull(system)) {
            system = this.dimensionRepository.loadSystem(headerInfo.getBodySystemId());
        }
        AnalysisReportDataBuildService service = AnalysisReportDataBuildFactory.getService(system, headerInfo);
        AnalysisReport analysisReport = service.getAnalysisReport();
        return FpmOperateResult.success(analysisReport);
    }

    /**
     * 构造外币的汇率
     *
     * @param headerInfo        头信息
     * @param sumPlanParamConfig 汇总参数配置
     * @return 汇率组合
     */
    private Map<Long, Map<Long, BigDecimal>> initSumPlanSubReportExchangeRate(Report report, AnalysisHeader headerInfo, SumPlanParamConfig sumPlanParamConfig) {
        // Builds a two-level rate table. The outer key is a currency member from the report's
        // currency template scope, treated as a summary currency. The inner map holds, for each
        // sub-org report currency mapped to it, the rate into that summary currency. For example,
        // if summary currency A maps sub currencies A and B, the entry is A → {A: 1, B:
        // rate(B→A)}. The rate table and date are stored on the report first because
        // initReportExchangeRate reads them from there.
        report.setExchangeRateDate(headerInfo.getExchangeRateDate());
        report.setExchangeRateTableId(headerInfo.getExchangeRateTableId());
        // findAny().get() throws NoSuchElementException when the template has no currency
        // dimension.
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream()
                .filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY))
                .findAny().get();
        // Picks the config entry of the summary org; get() throws if the config has none for that
        // org.
        SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream()
                .filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg()))
                .findAny().get();
        SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = new HashMap<>(4);

        // 没有汇总间货币映射方案，则以默认1的汇率
        if (Objects.isNull(currencyMapCase)) {
            // Each currency then maps only to itself, so transferReportCurrencyId later leaves
            // every row currency unchanged.
            currencyTpl.getMemberScope().forEach(currencyId -> {
                Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                currRateMap.put(currencyId, BigDecimal.ONE);
                sumCurrencyRateMap.put(currencyId, currRateMap);
            });
            return sumCurrencyRateMap;
        } else {
            // 取本次所有涉及的汇总和子报表币种
            Set<Long> currencyIdList = new HashSet<>(8);
            // All summary and sub currency ids are gathered so their base data ids can be resolved
            // in a single member query.
            List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
            for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
                Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
                List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
                currencyIdList.add(sumCurrencyId);
                currencyIdList.addAll(subOrgReportCurrencyId);
            }
            currencyIdList.addAll(currencyTpl.getMemberScope());
            // 查询币种成员对应的币种基础资料id
            DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query(
                    "fpm_member",
                    String.join(",",
                            "id",
                            "sourceid"),
                    new QFilter[]{
                            new QFilter("id", "in", currencyIdList)
                    });
            // Maps member id to the sourceid of the currency base data record, which is what the
            // rate lookup expects.
            Map<Long, Object> idAndSourceIdMap = currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));

            // Missing rates are collected rather than thrown at once, so one exception lists every
            // missing currency pair, joined by newlines.
            List<String> errMsg = new ArrayList<>(5);

            for (Long reportCurrencyId : currencyTpl.getMemberScope()) {
                // The report currency is looked up as a summary currency in the mapping case;
                // currencies not mapped get only a rate of 1 to themselves.
                Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList().stream().filter(item -> reportCurrencyId.compareTo(item.getSumCurrencyId()) == 0).findAny();
                if (!sumCurrencyOpt.isPresent()) {
                    // 找不到映射关系则以默认1的汇率
                    final BigDecimal exchangeRate = BigDecimal.ONE;
                    Map<Long, BigDecimal> currRateMap = new HashMap<>(2);
                    currRateMap.put(reportCurrencyId, exchangeRate);
                    sumCurrencyRateMap.put(reportCurrencyId, currRateMap);
                } else {
                    // 查询所有的汇率存map
                    Map<Long, BigDecimal> currRateMap = new HashMap<>(4);

                    List<Long> subOrgReportCurrencyId = sumCurrencyOpt.get().getSubOrgReportCurrencyId();
                    for (Long subCurrencyId : subOrgReportCurrencyId) {
                        if (sumCurrencyOpt.get().getSumCurrencyId().compareTo(subCurrencyId) == 0) {
                            //相等，直接1
                            final BigDecimal exchangeRate = BigDecimal.ONE;
                            currRateMap.put(subCurrencyId, exchangeRate);
                        } else {
                            Object subSourceId = idAndSourceIdMap.get(subCurrencyId);
                            Object targetSourceId = idAndSourceIdMap.get(sumCurrencyOpt.get().getSumCurrencyId());
                            // The rate converts from the sub currency into the summary currency,
                            // using the table and date chosen on the header.
                            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(headerInfo.getExchangeRateTableId(), (Long) subSourceId, (Long) targetSourceId, headerInfo.getExchangeRateDate());
                            if (exchangeRate == null) {
                                DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(subSourceId, "bd_currency");
                                DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetSourceId, "bd_currency");
                                errMsg.add(String.format(ResManager.loadKDString("“%1$s”和“%2$s”币种之间缺少转换汇率，请先进行维护。", "AnalysisReportBizService_2", "tmc-fpm-business"), sourceCurrency.getString("name"), targetCurrency.getString("name")));
                            } else {
                                currRateMap.put(subCurrencyId, exchangeRate);
                            }
                        }
                    }
                    // A sub currency whose rate was missing is absent from this inner map, but the
                    // collected errors stop the method before the table is used.
                    sumCurrencyRateMap.put(reportCurrencyId, currRateMap);
                }
            }
            if (CollectionUtils.isNotEmpty(errMsg)) {
                throw new KDBizException(String.join("\n", errMsg));
            }
        }
        return sumCurrencyRateMap;
    }

    /**
     * 构造外币的汇率
     *
     * @param report
     */
    private void initReportExchangeRate(Report report, Long targetCurrencySourceId) {
        // Builds the per-member rate into the system currency and stores it on the report, keyed
        // by currency member id. Rates are looked up only when the currency dimension includes a
        // sum row; otherwise every member gets 1. Members whose source currency already equals the
        // target also get 1. It reads the rate table and date that
        // initSumPlanSubReportExchangeRate stored on the report.
        TemplateDim currencyTpl = report.getTemplate().getAllTemplateDim().stream()
                .filter(tpl -> Objects.equals(tpl.getDimType(), DimensionType.CURRENCY))
                .findAny().get();
        boolean existIncludeSum = currencyTpl.isIncludeSum();
        List<Long> currencyMemberIds = currencyTpl.getMemberScope();
        DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query(
                "fpm_member",
                String.join(",", "id", "sourceid"),
                new QFilter[]{new QFilter("id", "in", currencyMemberIds)});
        Map<Long, Object> idAndSourceIdMap =
                currencyMemberColl.stream().collect(Collectors.toMap(item -> item.getLong("id"),
                        item -> item.get("sourceid")));

        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(4);
        List<String> errMsg = new ArrayList<>(1);
        for (Long currencyMemberId : currencyMemberIds) {
            Long sourceCurrencySourceId = (Long) idAndSourceIdMap.get(currencyMemberId);
            // The target id is compared against source currency ids, so it must be a currency base
            // data id, not a member id.
            if (existIncludeSum && sourceCurrencySourceId.compareTo(targetCurrencySourceId) != 0) {
                BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(
                        report.getExchangeRateTableId(),
                        sourceCurrencySourceId, targetCurrencySourceId,
                        report.getExchangeRateDate());

                if (exchangeRate == null) {
                    DynamicObject sourceCurrency = TmcDataServiceHelper.loadSingle(sourceCurrencySourceId, "bd_currency");
                    DynamicObject targetCurrency = TmcDataServiceHelper.loadSingle(targetCurrencySourceId, "bd_currency");
                    errMsg.add(String.format(ResManager.loadKDString("“%1$s”和“%2$s”币种之间缺少转换汇率，请先进行维护。", "AnalysisReportBizService_3", "tmc-fpm-business"), sourceCurrency.getString("name"), targetCurrency.getString("name")));
                } else {
                    exchangeRateMap.put(currencyMemberId, exchangeRate);
                }
            } else {
                // putIfAbsent keeps the first value when a member id appears twice in the scope.
                exchangeRateMap.putIfAbsent(currencyMemberId, BigDecimal.ONE);
            }
        }

        if (CollectionUtils.isNotEmpty(errMsg)) {
            throw new KDBizException(String.join("\n", errMsg));
        }
        report.setExchangeRateMap(exchangeRateMap);
    }

    @Override
    public FpmOperateResult<Report> loadSumPlanSubReport(
            AnalysisHeader headerInfo, FundPlanSystem system,
            IFpmPageCacheService cacheService) {
        // The summary config is required; an empty result stops the load with a business error
        // before any template is built.
        SumPlanParamConfig sumPlanParamConfig = this.iSummaryConfigService
                .getSummaryParamConfigWithoutNoneUpperSumOrg(headerInfo.getReportSumId());
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            throw new KDBizException(ResManager.loadKDString("缺少汇总参数配置，请先进行维护。", "AnalysisReportBizService_4", "tmc-fpm-business"));
        }
        final FpmOperateResult<ReportTemplate> tAnalysisTemplate = analysisReportService.generateSumPlanSubReportTemplate(
                system, sumPlanParamConfig, headerInfo, cacheService);
        if (!tAnalysisTemplate.isSuccess()) {
            // Only the template result is checked here; the report built from it is used directly.
            return FpmOperateResult.error(tAnalysisTemplate.getMessageList());
        }
        FpmOperateResult<Report> tAnalysisReport = analysisReportService.generateAnalysisReport(tAnalysisTemplate.getData(), headerInfo);
        Report report = tAnalysisReport.getData();

        // Runs before the data query so a cleared detail period type is already on the report.
        this.disableContainDetailReportTypeIfNeed(headerInfo, report, system);
        // 所有的汇率
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = this.initSumPlanSubReportExchangeRate(report, headerInfo, sumPlanParamConfig);
        // Must follow the call above, which stores the rate table and date this method reads from
        // the report.
        this.initReportExchangeRate(report, system.getCurrencyId());
        // The summary report is loaded with company, period, status and system id filled; a single
        // result is expected and the first is taken.
        Set<Long> reportSumIdSet = new HashSet<>(2, 1.0F);
        reportSumIdSet.add(headerInfo.getReportSumId());
        Report sumReport = this.reportRepository.loadSimpleReport(reportSumIdSet
                , t -> {
                    t.setNeedCompanyMember(true);
                    t.setNeedPeriodMember(true);
                    t.setNeedReportStatus(true);
                    t.setNeedSystemId(true);
                }).get(0);
        this.buildSumPlanSubReportData(system, report, headerInfo, sumReport, sumPlanParamConfig);

        logger.info("查询到的报表数据量：{}", report.getReportDataList().size());

        SumPlanInfo sumPlanInfo = SumPlanInfo
                .builder()
                .sumOrgMember(system.getMainDimensionByDimType(DimensionType.ORG)
                        .getDimMemberById(headerInfo.getSumReportOrg()))
                .report(report)
                .system(system)
                .currencyRateMap(sumCurrencyRateMap)
                .build();
        // Approved rows are taken from the report data as queried, before
        // calculateSumPlanSubReport recalculates the report.
        List<ReportData> approvedReportDataList = this.filterApprovedReportDataList(sumReport
                , sumPlanInfo, sumPlanParamConfig);
        FpmOperateResult<Report> reportFpmOperateResult = this.analysisReportService
                .calculateSumPlanSubReport(sumPlanInfo, headerInfo);
        report = reportFpmOperateResult.getData();
        logger.info("重新计算后的报表数据量：{}", report.getReportDataList().size());

        // The approved amounts are added into parent-org rows only after the recalculation, so
        // they are not recalculated away.
        this.dealAnalysisReportDataApprovedAmt(
                sumPlanInfo, approvedReportDataList, sumPlanParamConfig);

        logger.info("汇总核定金额后的报表数据量：{}", report.getReportDataList().size());

        // Runs last so the metric values reflect the final planned and approved amounts.
        this.updateMetricIfShowApprovedAmt(report, cacheService, system);

        return FpmOperateResult.success(report);
    }

    /**
     * Builds a report data query from two parallel lists: entry i of dimIdList is a dimension and
     * entry i of dimValList holds its allowed members. A dimension without a header filter is left
     * out, so the query does not restrict it. The org dimension is always added, with the selected
     * orgs and all their sub-orgs, and this expanded list is also written back to the header. Rows
     * found are converted against the template dimensions and appended to the report.
     */
    private void buildSumPlanSubReportData(FundPlanSystem system, Report report, AnalysisHeader headerInfo
            , Report sumPlanReport, SumPlanParamConfig sumPlanParamConfig) {
        ReportDataQueryObject queryObject = new ReportDataQueryObject();

        List<Dimension> dimIdList = new ArrayList<>(0);
        List<List<Object>> dimValList = new ArrayList<>(0);
        ReportTemplate template = report.getTemplate();
        List<Dimension> dimList = system.getDimList();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        //待汇总子报表组织
        Set<Long> orgMemberIdSet = Collections.EMPTY_SET;
        for (Dimension dimension : dimList) {
            //科目
            if (DimensionType.SUBJECTS == dimension.getDimType()) {
                dimIdList.add(dimension);
                TemplateDim templateDim = allTemplateDim.stream()
                        .filter(item -> item.getDimType() == dimension.getDimType()).findFirst().get();
                // Subjects are always restricted to the template's subject member scope.
                dimValList.add(templateDim.getMemberScope().stream().map(item -> (Object) item).collect(Collectors.toList()));
            } else if (DimensionType.PERIOD == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getPeriodId())) {
                dimIdList.add(dimension);
                // Periods use every period member id of the report, not the raw header selection.
                dimValList.add(new ArrayList<>(report.getAllPeriodMemberIds()));
            } else if (DimensionType.ORG == dimension.getDimType()) {
                dimIdList.add(dimension);
                orgMemberIdSet = this.listSumOrgAllSubReportOrg(sumPlanParamConfig,
                        headerInfo);
                List<Long> orgMemberIds = new ArrayList<>(orgMemberIdSet);
                headerInfo.setOrg(orgMemberIds);
                dimValList.add(new ArrayList(orgMemberIds));
            } else if (DimensionType.CURRENCY == dimension.getDimType() && CollectionUtils.isNotEmpty(headerInfo.getCurrency())) {
                SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList().stream()
                        .filter(item -> item.getOrgMemberId().equals(headerInfo.getSumReportOrg()))
                        .findAny().get();
                SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
                if (Objects.isNull(currencyMapCase)) {
                    dimIdList.add(dimension);
                    dimValList.add(headerInfo.getCurrency().stream().map(currency -> (Object) currency).collect(Collectors.toList()));
                } else {
                    // With a currency mapping, each chosen currency also pulls in the sub-report
                    // currencies mapped to it. For example, choosing summary currency A with sub
                    // currencies B and C queries {A, B, C}, so sub-reports kept in other
                    // currencies are found.
                    Set<Object> currencyIdList = new HashSet<>(8);
                    for (Long reportCurrencyId : headerInfo.getCurrency()) {
                        currencyIdList.add(reportCurrencyId);
                        Optional<SumPlanParamConfigInfo.CurrencyMapCaseInfo> sumCurrencyOpt = currencyMapCase.getCurrencyMapCaseInfoList().stream().filter(item -> reportCurrencyId.compareTo(item.getSumCurrencyId()) == 0).findAny();
                        sumCurrencyOpt.ifPresent(currencyMapCaseInfo -> currencyIdList.addAll(currencyMapCaseInfo.getSubOrgReportCurrencyId()));
                    }
                    dimIdList.add(dimension);
                    dimValList.add(currencyIdList.stream().collect(Collectors.toList()));
                }
            } else if (DimensionType.SETTLEMENT_TYPE == dimension.getDimType()
                    && !CollectionUtils.isEmpty(headerInfo.getSettlementMethod())) {
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getSettlementMethod().stream().map(item -> (Object) item)
                        .collect(Collectors.toList()));
            } else if (DimensionType.COMPANY == dimension.getDimType() && !CollectionUtils.isEmpty(headerInfo.getCompany())) {
                dimIdList.add(dimension);
                dimValList.add(headerInfo.getCompany().stream().map(item -> (Object) item)
                        .collect(Collectors.toList()));
            } else if (DimensionType.CUSTOM == dimension.getDimType() && !MapUtils.isEmpty(headerInfo.getCustomDimension())) {
                // Custom dimension filters are keyed by dimension number; a dimension with no or
                // empty members stays unrestricted.
                List<Long> members = headerInfo.getCustomDimension().get(dimension.getNumber());
                if (CollectionUtils.isNotEmpty(members)) {
                    dimIdList.add(dimension);
                    dimValList.add(members.stream().map(item -> (Object) item)
                            .collect(Collectors.toList()));
                }
            }
        }
        queryObject.setDimIdList(dimIdList);
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(true);
        // All queries are limited to the summary report's current report period.
        Long reportPeriodId = sumPlanReport.getCurrentReportPeriod().getId();
        queryObject.setReportPeriodId(reportPeriodId);
        //查询报表的报表状态
        List<ReportStatus> reportStatusList = new ArrayList<>(2);
        Collections.addAll(reportStatusList, ReportStatus.REPORTING, ReportStatus.ENABLE);

        List<ReportDataQueryResult> resultList;
        //若汇总数据正式数据，只查询汇报和启用状态的子表数据，否则，查询已审核的子数据查询数据加汇总表的汇报数据
        if (ReportProcessStatus.AUDIT == sumPlanReport.getProcessStatus()) {
            // For an audited summary, only sub-report data in reporting or enabled status is read.
            queryObject.setReportStatuss(reportStatusList);
            resultList = this.reportDataQueryService.queryReportData(queryObject);
        } else {
            // Otherwise the summary report's own rows are read first, with no status filter, and
            // then sub-report rows are appended below.
            queryObject.setReportIdS(Collections.singletonList(headerInfo.getReportSumId()));
            resultList = this.reportDataQueryService.queryReportData(queryObject);
            // Finds the list position of the org dimension so its values can be swapped; getAsInt
            // throws if no org dimension was added.
            int idx = IntStream.range(0, dimIdList.size())
                    .filter(i -> DimensionType.ORG == dimIdList.get(i).getDimType())
                    .findAny()
                    .getAsInt();
            List<Long> subAuditedReportOrgList = this.listSubAuditedReportOrg(
                    sumPlanParamConfig, orgMemberIdSet, headerInfo.getSumReportOrg()
                    , queryObject.getReportPeriodId());
            // The org values are replaced by the sub-orgs whose data counts as audited, so the
            // second query reads only those.
            queryObject.getDimValList().set(idx, subAuditedReportOrgList
                    .stream()
                    .map(o1 -> (Object) o1)
                    .collect(Collectors.toList()));

            // The report id filter is cleared so the second query is no longer limited to the
            // summary report.
            queryObject.setReportIdS(null);
            queryObject.setReportStatuss(reportStatusList);

            resultList.addAll(this.reportDataQueryService.queryReportData(queryObject));
        }
        List<ReportData> reportDataList = report.getReportDataList();
        reportDataList.addAll(ReportHelper.convertSpecialDimReportData(resultList, allTemplateDim));
    }

    private void updateMetricIfShowApprovedAmt(Report report, IFpmPageCacheService cacheService, FundPlanSystem system) {
        //获取所有指标成员
        List<MetricMember> metricMembers = system.getDimList()
                .stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.METRIC)
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .map(dimMember -> (MetricMember) dimMember)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(metricMembers)) {
            return;
        }
        for (ReportData reportData : report.getReportDataList()) {
            for (MetricMember metricMember : metricMembers) {
                // Every metric value of every row is recomputed from the metric member's template
                // metric type.
                reportData.putMetricVal(metricMember.getId(), MetricValueUtils.getMetricValue(metricMember.getTemplateMetricType(), reportData));
            }
        }
        // Boolean.parseBoolean returns false for null, so a missing cache entry shows only the
        // plan amount metric.
        boolean isShowApprovedAmt = Boolean.parseBoolean(cacheService.get("showlimit"));
        //根据指标数恢复指标维度
        Predicate<MetricMember> memberScopeFilter = metricMember -> isShowApprovedAmt ?
                metricMember.getTemplateMetricType() == TemplateMetricType.REPORTPLANAMT ||
                        metricMember.getTemplateMetricType() == TemplateMetricType.ORIGINALPLANAMT :
                metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT;
        //恢复指标维
        List<Long> memberScope = metricMembers.stream()
                .filter(memberScopeFilter)
                .map(DimMember::getId)
                .collect(Collectors.toList());
        Dimension metricMainDim = system.getMainDimList()
                .stream()
                .filter(dimension -> dimension.getDimType() == DimensionType.METRIC)
                .findAny()
                .get();
        //指标维度层级要在普通维表头基础上+1，否则指标维会和普通维合并显示
        int metricDimLevel = 1 + report.getTemplate()
                .getColDimList()
                .stream()
                .mapToInt(TemplateDim::getLevel)
                .max().getAsInt();
        // A fresh fixed-member metric column dimension replaces the template's metric dimension,
        // limited to the member scope chosen above.
        TemplateDim metricTplDim = new TemplateDim();
        metricTplDim.setDimensionId(metricMainDim.getId());
        metricTplDim.setDimensionName(metricMainDim.getName());
        metricTplDim.setDetailDim(false);
        metricTplDim.setIncludeSum(false);
        metricTplDim.setVisible(true);
        metricTplDim.setExpand(false);
        metricTplDim.setScopeType(TemplateDimMemScopeType.FIXED_MEMBER);
        metricTplDim.setLocation(DimLocation.COL);
        metricTplDim.setLevel(metricDimLevel);
        metricTplDim.setDimType(DimensionType.METRIC);
        metricTplDim.setMemberScope(memberScope);
        report.getTemplate().setMetricTplDim(metricTplDim);
    }

    /**
     * Rolls each approved row's amount up into the summary report rows of its parent orgs.
     * Auxiliary rows and rows without an org are skipped. The row's dimension key has its currency
     * swapped for the mapped summary currency. The loop then walks up the config's parent chain,
     * and each parent found in the report's query index gets the amount added. The walk stops at
     * the summary org or when the current org has no config entry.
     */
    private void calAmtAfterApprovedAndInnerCancel(
            List<ReportData> relateReportDataList
            , Map<Long, BigDecimal> amtMap
            , SumPlanParamConfig sumPlanParamConfig
            , SumPlanInfo sumPlanInfo) {
        //查询索引
        Report report = sumPlanInfo.getReport();
        FundPlanSystem fundPlanSystem = sumPlanInfo.getSystem();
        QueryIndexInfo<Object, ReportData> queryIndexInfo = report.getQueryIndexInfo(fundPlanSystem);
        Long sumOrgMemberId = sumPlanInfo.getSumOrgMember().getId();
        Long orgDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.ORG).getId();
        Long currencyDimId = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY).getId();
        // Collects every dimension id used by report rows, leaving out detail dimensions, so the
        // lookup key has only dimensions the query index matches on.
        Set<Long> reportDataAllDimIdSet = report.getReportDataList()
                .stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId()) &&
                        templateDim.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        //汇总参数map
        Map<Long, SumPlanParamConfigInfo> sumPlanParamConfigInfoMap = sumPlanParamConfig.getConfigInfoList()
                .stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // Ids of target rows already reset; the first contribution to a target replaces its
        // amounts and later ones add to them.
        Set<Long> updatedTargetReportDataIdSet = new HashSet<>(16);
        Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap = sumPlanInfo.getCurrencyRateMap();
        for (ReportData reportData : relateReportDataList) {
            if (reportData.isAuxiliaryInfo()) {
                //过滤掉辅助核算的数据
                continue;
            }
            Object orgMemberId = reportData.getDimValByDimensionId(orgDimId);
            if (Objects.isNull(orgMemberId)) {
                continue;
            }
            DimensionInfoBean originalDimensionInfoBean = DimensionInfoHelper
                    .getDimensionInfoBeanByFilter(reportData, templateDim ->
                            reportDataAllDimIdSet.contains(templateDim.getDimensionId()));
            Object currencyMemberId = reportData.getDimValByDimensionId(currencyDimId);
            Long reportCurrencyId = this.transferReportCurrencyId((Long) currencyMemberId, sumCurrencyRateMap);

            // For example, a row in sub currency B mapped under summary currency A is looked up
            // under A and converted with A's inner rate map; an unmapped row is looked up as is,
            // with no rate.
            boolean isTransferReportCurrency = !Objects.equals(currencyMemberId, reportCurrencyId);
            if (isTransferReportCurrency) {
                originalDimensionInfoBean.replaceValueIfContains(currencyDimId, reportCurrencyId);
            }
            // The org is moved to its parent before the emptiness check, so an empty parent ends
            // the walk when the loop condition is tested again.
            while (sumPlanParamConfigInfoMap.containsKey(orgMemberId)) {
                Long parentOrgId = sumPlanParamConfigInfoMap.get(orgMemberId).getParentId();

                orgMemberId = parentOrgId;

                if (EmptyUtil.isEmpty(parentOrgId)) {
                    continue;
                }
                DimensionInfoBean dimensionInfoBean = originalDimensionInfoBean.copy();
                dimensionInfoBean.replaceValueIfContains(orgDimId, parentOrgId);
                List<ReportData> parentOrgReportDataList = queryIndexInfo.findList(dimensionInfoBean);
                //上级组织在汇总表中没有对应数据
                if (EmptyUtil.isEmpty(parentOrgReportDataList)) {
                    if (parentOrgId.compareTo(sumOrgMemberId) == 0) {
                        break;
                    }
                    continue;
                }
                // More than one summary row for one dimension combination is treated as corrupt
                // data and stops the whole load.
                if (parentOrgReportDataList.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】",
                            dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据。", "AnalysisReportBizService_5", "tmc-fpm-business"));
                }
                final ReportData targetReportData = parentOrgReportDataList.get(0);
                boolean firstUpdated = updatedTargetReportDataIdSet.add(targetReportData.getId());

                this.updateAmtAfterApproved(reportData, targetReportData, amtMap, firstUpdated,
                        isTransferReportCurrency ? sumCurrencyRateMap.get(reportCurrencyId) : null);

                // Stops at the summary org so amounts are never added to rows above it.
                if (parentOrgId.compareTo(sumOrgMemberId) == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns the currency unchanged if it is itself a summary currency key. Otherwise it returns
     * the first summary currency whose inner map lists it, or the currency unchanged if none does.
     * When a sub currency is listed under several summary currencies, HashMap iteration order
     * decides which one is returned.
     */
    private Long transferReportCurrencyId(Long currencyMemberId, Map<Long, Map<Long, BigDecimal>> sumCurrencyRateMap) {
        if (!sumCurrencyRateMap.containsKey(currencyMemberId)) {
            for (Map.Entry<Long, Map<Long, BigDecimal>> sumCurrencyRateMapEntry : sumCurrencyRateMap.entrySet()) {
                if (sumCurrencyRateMapEntry.getValue().containsKey(currencyMemberId)) {
                    return sumCurrencyRateMapEntry.getKey();
                }
            }
        }
        return currencyMemberId;
    }

    /**
     * 处理审批后的金额，现在是将已核定的金额加到上级主体对应的组合中
     *
     * @param reportData
     * @param targetReportData 要被加到的报表数据
     * @param approvedAmtMap   审批的金额
     * @param firstUpdated     是否第一次更新
     * @param exchangeMap      汇率
     */
    private void updateAmtAfterApproved(
            ReportData reportData, ReportData targetReportData,
            Map<Long, BigDecimal> approvedAmtMap,
            boolean firstUpdated, Map<Long, BigDecimal> exchangeMap) {
        // Rows without an approved amount add zero. For example, 100 at rate 0.5 gives 50, which
        // is then converted from the source row's amount unit into the target row's unit.
        BigDecimal amt = approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
        if (exchangeMap != null) {
            amt = amt.multiply(exchangeMap.get(reportData.getDimValByDimType(DimensionType.CURRENCY)));
        }

        amt = AmountUtil.convert(AmountUnitEnum.get(reportData.getAmountUnit().getNumber()),
                AmountUnitEnum.get(targetReportData.getAmountUnit().getNumber()), amt);

        // The reset on the first contribution makes the target's amounts the sum of the approved
        // children rather than its stored values plus them.
        if (firstUpdated) {
            //初始化一次，以后加法
            targetReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            targetReportData.setPlanAmt(BigDecimal.ZERO);
        }
        // Original plan and plan amount both get the same addition, so they stay equal after the
        // rollup.
        targetReportData.setOriginalPlanAmt(
                targetReportData.getOriginalPlanAmt().add(amt));
        //反算后金额等同于核定金额
        targetReportData.setPlanAmt(targetReportData.getPlanAmt().add(amt));
    }

    /**
     * Picks, from the summary org's descendants in the config that are also in reportOrgSet, the
     * orgs whose data counts. A descendant that is a sum audit node counts only if its own sum
     * record for the period is audited. Any other descendant walks up its parents. It counts if it
     * reaches the summary org first, or if the first sum audit node above it is audited. For
     * example, with leaf L under audit node M under summary org S, L counts only when M's record
     * is audited. A leaf directly under S always counts.
     */
    private List<Long> listSubAuditedReportOrg(SumPlanParamConfig sumPlanParamConfig, Set<Long> reportOrgSet,
                                               Long sumReportOrg, Long reportPeriodId) {
        //获取这次涉及到的所有子公司
        List<SumPlanParamConfigInfo> allChildConfigInfoList = sumPlanParamConfig.getConfigInfoList()
                .stream()
                .filter(item -> item.getOrgMemberId().equals(sumReportOrg))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        Map<Long, SumPlanParamConfigInfo> allChildConfigInfoMap = allChildConfigInfoList
                .stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));

        Set<Long> allChildSumReportOrgSet = allChildConfigInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        // One load fetches the sum records of all descendant audit nodes for the period; only
        // those with audited status are kept.
        List<SumPlanRecord> allChildSumReportList = this.iSumPlanRepository.loadSumPlanRecord(allChildSumReportOrgSet, reportPeriodId);
        Set<Long> allChildAuditSumReportOrgSet = allChildSumReportList.stream()
                .filter(sumPlanRecord -> BillStatus.AUDITED == sumPlanRecord.getStatus())
                .map(SumPlanRecord::getReportOrg)
                .collect(Collectors.toSet());
        //得到所有涉及的子公司配置
        List<Long> subAuditedReportOrgIds = new ArrayList<>(allChildConfigInfoList.size());
        for (SumPlanParamConfigInfo childConfigInfo : allChildConfigInfoList) {
            if (!reportOrgSet.contains(childConfigInfo.getOrgMemberId())) {
                continue;
            }
            if (childConfigInfo.isSumAuditNode()) {
                if (allChildAuditSumReportOrgSet.contains(childConfigInfo.getOrgMemberId())) {
                    subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                }
                continue;
            }

            // The walk ends without adding the org once a parent is neither the summary org nor a
            // known descendant.
            for (Long currParentOrgId = childConfigInfo.getParentId();
                 Objects.equals(sumReportOrg, currParentOrgId) || allChildConfigInfoMap.containsKey(currParentOrgId);
                 currParentOrgId = allChildConfigInfoMap.get(currParentOrgId).getParentId()) {

                if (Objects.equals(sumReportOrg, currParentOrgId)) {
                    subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                    break;
                }
                if (allChildSumReportOrgSet.contains(currParentOrgId)) {
                    if (allChildAuditSumReportOrgSet.contains(currParentOrgId)) {
                        subAuditedReportOrgIds.add(childConfigInfo.getOrgMemberId());
                    }
                    break;
                }
            }
        }
        return subAuditedReportOrgIds;
    }

    /**
     * The selected orgs are the header's orgs, or the summary org alone when none are chosen.
     * Every config descendant of a selected org is then added; the returned set is mutable and has
     * no duplicates.
     */
    private Set<Long> listSumOrgAllSubReportOrg(SumPlanParamConfig sumPlanParamConfig
            , AnalysisHeader headerInfo) {
        Set<Long> selectedReportOrgSet;
        if (CollectionUtils.isEmpty(headerInfo.getOrg())) {
            selectedReportOrgSet = new HashSet<>(2, 1.0F);
            selectedReportOrgSet.add(headerInfo.getSumReportOrg());
        } else {
            selectedReportOrgSet = new HashSet<>(headerInfo.getOrg());
        }
        //选中的报表全部子公司
        Set<Long> allSubReportOrgSet = sumPlanParamConfig.getConfigInfoList()
                .stream()
                .filter(item -> selectedReportOrgSet.contains(item.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren)
                .flatMap(Collection::stream)
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .collect(Collectors.toSet());
        selectedReportOrgSet.addAll(allSubReportOrgSet);
        return selectedReportOrgSet;
    }

    /**
     * 滚动且不包含细节期间的报表期间类型下，若分析表的首个期间与汇总表最早的期间不一致，则不显示细节期间
     *
     * @param header
     * @param report
     * @param system
     */
    private void disableContainDetailReportTypeIfNeed(AnalysisHeader header, Report report, FundPlanSystem system) {
        // Returns unless the report period type has a detail period type, is rolling and does not
        // include the detail period. Otherwise it reads the summary report's period list, maps
        // each entry to its period member and sorts them by start date. When the analysis report's
        // first period is not the earliest of these, the detail period type is cleared on the
        // report's own period type object.
        if (report.getReportPeriodType().getDetailPeriodType() == null ||
                !report.getReportPeriodType().isRoll() ||
                report.getReportPeriodType().isRollIncludeDetailPeriod()) {
            // 不存在隐藏细节期间选项，直接返回
            return;
        }
        Map<Long, PeriodMember> periodMemberMap = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList(PeriodMember.class).stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        String prop = "periodlist.fbasedataid.id";
        DynamicObjectCollection reportPeriodDyColl = QueryServiceHelper.query("fpm_report", prop, new QFilter[]{new QFilter("id", "=", header.getReportSumId())});

        List<PeriodMember> sumReportPeriodMembers = reportPeriodDyColl.stream().map(dy -> dy.getLong(prop)).map(periodMemberMap::get).sorted(Comparator.comparing(PeriodMember::getStartDate)).collect(Collectors.toList());

        if (!Objects.equals(report.getPeriodMemberList().get(0).getId(), sumReportPeriodMembers.get(0).getId())) {
            report.getReportPeriodType().setDetailPeriodType(null);
            return;
        }
    }

    /**
     * 汇总表未启用且当前汇总树存在核定记录时，返回非汇总组织的报表数据作为核定数据，否则返回空列表
     *
     * @param sumReport
     * @param sumPlanInfo
     * @return
     */
    private List<ReportData> filterApprovedReportDataList(Report sumReport, SumPlanInfo sumPlanInfo
            , SumPlanParamConfig sumPlanParamConfig) {
        // An enabled summary report yields no approved rows. Otherwise approved rows are returned
        // only when two things hold. First, some non-auxiliary row belongs to the current or a sub
        // summary org. Second, the sum records of the whole tree, both parents and current and sub
        // orgs, have an approved record for the system in the period. The rows returned are then
        // the non-auxiliary rows of orgs outside the current and sub summary orgs.
        if (sumReport.getReportStatus() == ReportStatus.ENABLE) {
            return new ArrayList<>(0);
        }
        Long sumOrgId = sumReport.getCompanyMemberList().get(0).getId();
        Long reportPeriodId = sumReport.getCurrentReportPeriod().getId();
        List<Long> currentAndSubSumOrgIds = SumPlanRelationHelper.
                listAllCurrentAndSubSumOrgId(sumOrgId, sumPlanParamConfig);
        Set<Long> currentAndSubSumOrgIdSet = new HashSet<>(currentAndSubSumOrgIds);
        FundPlanSystem system = sumPlanInfo.getSystem();
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<ReportData> dbReportDataList = sumPlanInfo.getReport().getReportDataList();
        //不存在汇总组织的报表数据，直接返回
        boolean noneExistSumReportData = dbReportDataList.stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .map(rd -> ((Long) rd.getDimValByDimensionId(orgDim.getId())))
                .noneMatch(currentAndSubSumOrgIdSet::contains);
        if (noneExistSumReportData) {
            return new ArrayList<>(0);
        }
        //当前汇总树上的汇总记录存在核定记录时，才填充核定数据
        List<Long> currentTreeAllSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(sumOrgId, sumPlanParamConfig);
        // Parent, current and sub summary orgs are merged so an approval anywhere on the tree
        // counts.
        currentTreeAllSumOrgIds.addAll(currentAndSubSumOrgIdSet);
        List<SumPlanRecord> currentAndSubSumPlanRecords = this.iSumPlanRepository.loadSumPlanRecordForLinkSearchSubReport(
                currentTreeAllSumOrgIds, reportPeriodId);
        List<Long> sumPlanRecordIds = currentAndSubSumPlanRecords.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
        boolean existApprovedAmtRecordForCurrentAndSubSumOrg = this.iSumPlanRepository.existApprovedRecord(
                system.getId(),
                sumPlanRecordIds);
        if (existApprovedAmtRecordForCurrentAndSubSumOrg) {
            return dbReportDataList.stream()
                    .filter(rd -> !rd.isAuxiliaryInfo())
                    .filter(rd -> {
                        //排除当前及下级汇总组织的数据
                        Long orgMemberId = (Long) rd.getDimValByDimensionId(orgDim.getId());
                        return !currentAndSubSumOrgIdSet.contains(orgMemberId);
                    }).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * 将核定金额汇总到上级组织对应的报表数据中
     *
     * @param sumPlanInfo
     * @param approvedReportDataList
     */
    private void dealAnalysisReportDataApprovedAmt(SumPlanInfo sumPlanInfo,
                                                   List<ReportData> approvedReportDataList,
                                                   SumPlanParamConfig sumPlanParamConfig) {
        // Skips the work when the report has no data or nothing is approved. The map keys each
        // approved row id to its original plan amount, keeping the first on duplicate ids. Related
        // rows must be added to the list and the map before the rollup so their amounts are rolled
        // up too.
        Report analysisReport = sumPlanInfo.getReport();
        if (EmptyUtil.isEmpty(analysisReport.getReportDataList())) {
            //查询的数据为空，不需要再处理核定金额
            return;
        }
        if (EmptyUtil.isEmpty(approvedReportDataList)) {
            return;
        }
        //避免对原始数据的修改
        List<ReportData> approveAmtRDList = new ArrayList<>(approvedReportDataList);
        //报表数据id -> 核准金额
        Map<Long, BigDecimal> approvedAmtMap = approveAmtRDList
                .stream()
                .collect(Collectors.toMap(ReportData::getId,
                        ReportData::getOriginalPlanAmt, (a, b) -> a));
        FundPlanSystem fundPlanSystem = sumPlanInfo.getSystem();
        this.fillRelatedApprovedReportData(fundPlanSystem,
                approvedAmtMap, approveAmtRDList);
        this.calAmtAfterApprovedAndInnerCancel(approveAmtRDList, approvedAmtMap,
                sumPlanParamConfig, sumPlanInfo);
    }

    /**
     * 填充与核定数据关联的报表数据及其核定金额
     *
     * @param fundPlanSystem
     * @param approvedAmtMap
     * @param approveAmtRDList
     */
    private void fillRelatedApprovedReportData(FundPlanSystem fundPlanSystem, Map<Long, BigDecimal> approvedAmtMap,
                                               List<ReportData> approveAmtRDList) {
        // Finds report data related to the approved rows with roll data calculation on, using a
        // control context that holds only this system. Each related row's original plan amount is
        // put into the map, overwriting any entry with the same id. The rows are appended to the
        // caller's working copy.
        if (EmptyUtil.isEmpty(approveAmtRDList)) {
            return;
        }
        RelateReportDataManager relateReportDataManager = new RelateReportDataManager();
        relateReportDataManager.setCalculateRollData(true);
        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(fundPlanSystem);
        relateReportDataManager.buildManager(approveAmtRDList, controlContext);
        List<ReportData> relatedApprovedRdList = relateReportDataManager
                .getRelateReportDataListBySourceCanDiff(approveAmtRDList);
        if (EmptyUtil.isEmpty(relatedApprovedRdList)) {
            return;
        }
        relatedApprovedRdList.forEach(rd -> approvedAmtMap.put(rd.getId(), rd.getOriginalPlanAmt()));
        approveAmtRDList.addAll(relatedApprovedRdList);
    }

}
