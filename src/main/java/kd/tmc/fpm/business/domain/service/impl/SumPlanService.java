/*
 * Rolls lower-level plan report data up into a summary plan report owned by one summarizing
 * organization. The view path (transfer, buildSumReportData, rebuildReportData) first overlays
 * approved amounts and inner-cancel offsets onto the indexed relation rows. It then builds one row
 * for every combination of template dimension members, summing the matching indexed rows across
 * currencies. The write paths (sum or cancel upper, rebuild, SDK sum, change upper) fold each
 * source row into one summary row and record the rows and source links to insert or update in a
 * SumPlanUpdateInfo. A summary row is either found through a dimension index or stored source-id
 * links, or newly created. The SumPlanInfo query index, the currency rate map and the summary
 * report's data list are shared, mutable state across these steps, so the overlay must finish
 * before rebuildReportData reads the index.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.BatchSaveSDKReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateMetric;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.common.utils.AmountUtil;

import org.apache.commons.collections.CollectionUtils;

public class SumPlanService implements ISumPlanService {

    private static Log logger = LogFactory.getLog(SumPlanService.class);

    @Override
    public FpmOperateResult<Void> transfer(SumPlanInfo sumPlanInfo, List<ReportData> subReportDataList) {
        logger.info("汇总表数据转换,{}",sumPlanInfo.getReport().getId());
        //设置查询维度
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();
        // An explicit list of metric member ids in the header replaces the metric dimension's
        // scope outright, so rebuildReportData generates rows only for those metrics. Without that
        // list, the scope is instead trimmed according to the show-approved-amount flag.
        if (Objects.nonNull(sumPlanHeader) && CollectionUtils.isNotEmpty(sumPlanHeader.getMetricMemberIds())) {
            Report report = sumPlanInfo.getReport();
            ReportTemplate template = report.getTemplate();
            TemplateDim metricTplDim = template.getMetricTplDim();
            metricTplDim.setMemberScope(sumPlanHeader.getMetricMemberIds());
        } else {
            updateMetricIfShowApprovedAmt(sumPlanInfo);
        }
        // The overlay mutates rows held by the current query index, so it must run before those
        // rows are summed by rebuildReportData. An empty string means success.
        String message = buildSumReportData(sumPlanInfo);
        if (EmptyUtil.isNotEmpty(message)) {
            return FpmOperateResult.error(message);
        }
        // Sub report rows are appended to the report's own list, and the index is rebuilt over the
        // whole list with auxiliary rows excluded. The summing lookup in getSumReportDataFunction
        // can then find sub rows as sources. The new index replaces the old one on sumPlanInfo.
        if (!EmptyUtil.isEmpty(subReportDataList)) {
            List<ReportData> reportDataList = sumPlanInfo.getReport().getReportDataList();
            reportDataList.addAll(subReportDataList);
            sumPlanInfo.setQueryIndexInfo(QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList
                            , sumPlanInfo.getSystem(), rd -> !rd.isAuxiliaryInfo()));
        }
        rebuildReportData(sumPlanInfo);
        return FpmOperateResult.success();
    }

    @Override
    public void rebuildReportData(SumPlanInfo sumPlanInfo) {
        logger.info("汇总报表查看-创建数据-按模板重新生成数据");
        Report report = sumPlanInfo.getReport();
        // Optional falls back to a new PeriodMember, so a report without a reference period yields
        // that object's id here instead of failing on null.
        Long referencePeriodMemberId = Optional.ofNullable(report.getReferencePeriodMember())
                .orElseGet(PeriodMember::new).getId();
        ReportTemplate template = report.getTemplate();
        // Auxiliary rows are set aside before regeneration because the Cartesian product only
        // produces non-auxiliary rows. They are re-added at the end.
        List<ReportData> auxReportDataList = report.getReportDataList().stream().filter(ReportData::isAuxiliaryInfo)
                .collect(Collectors.toList());
        // Template dimension order fixes the position of every member id in each combination, in
        // the dimension id list and in each generated row's dimension values.
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        //构建查询条件
        List<List<Long>> dimMemScopeList = allTemplateDim.stream()
                .map(item -> getMemberScope(item, report)).collect(Collectors.toList());
        // Position of the first currency dimension within the template order. It is read from each
        // combination to pick that combination's rate map.
        int currencyIndex = -1;
        Optional<TemplateDim> first = allTemplateDim.stream().filter(item -> item.getDimType() == DimensionType.CURRENCY)
                .findFirst();
        if (first.isPresent()) {
            currencyIndex = allTemplateDim.indexOf(first.get());
        }
        List<List<Long>> descartes = descartes(dimMemScopeList);
        // Keyed by target currency member id; each inner map goes from a source currency member id
        // to the rate that converts its amounts into the target.
        Map<Long, Map<Long, BigDecimal>> currencyRateMap = sumPlanInfo.getCurrencyRateMap();

        //需要转换的币别
        Set<Long> needTransferCurrency = currencyRateMap.values().stream().map(Map::keySet)
                .flatMap(Collection::stream).collect(Collectors.toSet());

        List<Long> dimIdList = allTemplateDim.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
        BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> sumReportDataFunction
                = getSumReportDataFunction(sumPlanInfo);
        List<ReportData> resultDataList = new ArrayList<>(descartes.size());
        for (List dimInfo : descartes) {
            Long currencyMemId = (Long) dimInfo.get(currencyIndex);
            // A default map is not stored back into currencyRateMap, but a map taken from it is
            // the shared instance. The later putIfAbsent therefore permanently adds a self-rate of
            // one to the map held by sumPlanInfo.
            Map<Long, BigDecimal> currencyMap = currencyRateMap.getOrDefault(currencyMemId, new HashMap<>(4));
            // A currency that is only a conversion source and has no rate map of its own gets no
            // row. Example: with rates {10:{20:7}}, a combination with currency 20 is skipped,
            // while currency 10 sums with {20:7, 10:1}.
            if (currencyMap.isEmpty() && needTransferCurrency.contains(currencyMemId)) {
                continue;
            }
            // The combination's own currency is summed at rate one, unless the rate map already
            // lists it with another rate.
            currencyMap.putIfAbsent(currencyMemId, BigDecimal.ONE);
            DimensionInfoBean dimensionInfoBean = DimensionInfoBean.of(dimIdList, dimInfo);
            ReportData sumReportData = sumReportDataFunction.apply(dimensionInfoBean, currencyMap);
            // The last argument tells fillMetricValMap whether this row lies in the reference
            // period, comparing the period set while summing with the reference id.
            MetricValueUtils.fillMetricValMap(sumReportData, report,
                    Objects.equals(sumReportData.getReportPeriodId(), referencePeriodMemberId));
            resultDataList.add(sumReportData);
        }
        resultDataList.addAll(auxReportDataList);
        // The generated rows plus the auxiliary rows fully replace the report's previous data
        // list.
        report.setReportDataList(resultDataList);
    }

    /**
     * Captures the index, the data map, the system's main currency dimension id and a row factory
     * once. It returns a function that makes a blank row for one combination and adds the matching
     * source rows for every currency in the rate map. Example: rate map {10:1, 20:7} sums rows
     * indexed under currency 10 at rate 1 and rows under currency 20 at rate 7 into the same row.
     */
    private BiFunction<DimensionInfoBean, Map<Long, BigDecimal>, ReportData> getSumReportDataFunction(SumPlanInfo sumPlanInfo){
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        FundPlanSystem system = sumPlanInfo.getSystem();
        Dimension currencyDimension = system.getMainDimensionByDimType(DimensionType.CURRENCY);
        Long currencyDimensionId = currencyDimension.getId();
        Function<DimensionInfoBean, ReportData> reportDataFunction = getGenerateSumReportDataFunction(sumPlanInfo.getReport());
        return ((dimensionInfoBean, currencyMap) -> {
            // Lookups run against the copy while the original bean feeds the new row. The currency
            // slot overwritten for each lookup is therefore never the bean that supplied the row's
            // dimension values.
            DimensionInfoBean copy = dimensionInfoBean.copy();
            List<Long> dimensionIdList = copy.getDimensionIdList();
            int index = dimensionIdList.indexOf(currencyDimensionId);
            ReportData sumReportData = reportDataFunction.apply(dimensionInfoBean);
            // If the template lacks the system's main currency dimension, no source rows are
            // looked up at all and the row keeps its zero amounts.
            if (index == -1) {
                return sumReportData;
            }
            List<Object> memberIdList = copy.getMemberIdList();
            for (Map.Entry<Long, BigDecimal> entry : currencyMap.entrySet()) {
                Long currencyMemId = entry.getKey();
                //替换为具体币别
                memberIdList.set(index, currencyMemId);
                // The index returns data ids only; they are resolved through the shared data map
                // into the rows to add.
                List<Long> list = indexQueryMap.findList(copy);
                if (EmptyUtil.isEmpty(list)) {
                    continue;
                }
                List<ReportData> reportDataList = list.stream().map(dataMap::get)
                        .collect(Collectors.toList());
                BigDecimal rate = currencyMap.getOrDefault(currencyMemId, BigDecimal.ONE);
                sumReportData(sumReportData, reportDataList, rate);
            }
            return sumReportData;
        });
    }

    /**
     * Adds six amounts of every source row into the summary row. Each amount is converted from the
     * source's amount unit to the summary's unit and then multiplied by the rate. Example: rate 7
     * and a source plan amount of 100 in the same unit raise the plan amount by 700. Each source
     * id is appended to the summary row's source list, without checking for duplicates.
     */
    private void sumReportData(ReportData sumReportData, List<ReportData> reportDataList, BigDecimal rate){
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        for (ReportData reportData : reportDataList) {
            String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
            sumReportData.addPlanAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getPlanAmt())));
            sumReportData.addLockAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getLockAmt())));
            sumReportData.addActAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getActAmt())));
            sumReportData.addReportPlanAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getReportPlanAmt())));
            sumReportData.addOriginalPlanAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getOriginalPlanAmt())));
            sumReportData.addPlanReferenceAmt(rate.multiply(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                    AmountUnitEnum.get(sumReportAmountUnit),reportData.getPlanReferenceAmt())));
            sourceIdList.add(reportData.getId());
        }
        // Overwrites the period set by the row factory with the first source's period. When
        // several currencies match, the last non-empty currency batch decides.
        sumReportData.setReportPeriodId(reportDataList.get(0).getReportPeriodId());
    }

    /**
     * Incremental fold used by the sum and cancel paths, driven by the requested metric type
     * numbers. The PLANAMT, REPORTPLANAMT and ORIGINALPLANAMT cases all read the source's original
     * plan amount. Every value is unit-converted and, for cancel, negated before it is added. The
     * source id is recorded only once, so repeated calls still add amounts but leave a single
     * link.
     */
    private void calcSumReportData(ReportData sumReportData, ReportData reportData, List<String> metricTypeList, SunReportSumStatus sumStatus){
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
        }
        for (String metricType : metricTypeList) {
            // Numbers that are not TemplateMetricType values fall into the string switch. Only
            // "preCalcActAmt" is handled there; any other unknown number is ignored.
            TemplateMetricType byNumber = ITypeEnum.getByNumber(metricType, TemplateMetricType.class);
            if (Objects.isNull(byNumber)) {
                switch (metricType) {
                    case "preCalcActAmt": {
                        BigDecimal preCalcActAmt = AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                                AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getPreCalcActAmt()));
                        // preCalcActAmt has no add helper on ReportData, so the sum is computed
                        // here with both operands passed through CommonUtils.getValueIfNull and
                        // written back.
                        BigDecimal addRes = CommonUtils.getValueIfNull(sumReportData.getPreCalcActAmt())
                                .add(CommonUtils.getValueIfNull(preCalcActAmt));
                        sumReportData.setPreCalcActAmt(addRes);
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }

            switch (byNumber) {
                case PLANAMT:
                    sumReportData.addPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getOriginalPlanAmt())));
                    break;
                case ACTMAT:
                    sumReportData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getActAmt())));
                    break;
                case LOCKAMT:
                    sumReportData.addLockAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getLockAmt())));
                    break;
                case REPORTPLANAMT:
                    sumReportData.addReportPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getOriginalPlanAmt())));
                    break;
                case ORIGINALPLANAMT:
                    sumReportData.addOriginalPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getOriginalPlanAmt())));
                    break;
                case PLANREFERENCEAMT:
                    sumReportData.addPlanReferenceAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getPlanReferenceAmt())));
                    break;
            }

        }
    }

    /**
     * Same fold as calcSumReportData, except that each metric reads its own field from the source:
     * plan from plan and report plan from report plan. The rebuild business type selects it. It
     * also adds to the summary row's current values rather than overwriting them.
     */
    private void reCalcSumReportData(ReportData sumReportData, ReportData reportData, List<String> metricTypeList, SunReportSumStatus sumStatus){
        AmountUnit amountUnit = sumReportData.getAmountUnit();
        String sumReportAmountUnit = amountUnit.getNumber();
        String reportDataAmountUnit = reportData.getAmountUnit().getNumber();
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
        }
        for (String metricType : metricTypeList) {
            TemplateMetricType byNumber = ITypeEnum.getByNumber(metricType, TemplateMetricType.class);
            if (Objects.isNull(byNumber)) {
                switch (metricType) {
                    case "preCalcActAmt": {
                        BigDecimal preCalcActAmt = AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                                AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getPreCalcActAmt()));
                        BigDecimal addRes = CommonUtils.getValueIfNull(sumReportData.getPreCalcActAmt())
                                .add(CommonUtils.getValueIfNull(preCalcActAmt));
                        sumReportData.setPreCalcActAmt(addRes);
                        break;
                    }
                    default:
                        break;
                }
                continue;
            }

            switch (byNumber) {
                case PLANAMT:
                    sumReportData.addPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getPlanAmt())));
                    break;
                case ACTMAT:
                    sumReportData.addActAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getActAmt())));
                    break;
                case LOCKAMT:
                    sumReportData.addLockAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getLockAmt())));
                    break;
                case REPORTPLANAMT:
                    sumReportData.addReportPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getReportPlanAmt())));
                    break;
                case ORIGINALPLANAMT:
                    sumReportData.addOriginalPlanAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getOriginalPlanAmt())));
                    break;
                case PLANREFERENCEAMT:
                    sumReportData.addPlanReferenceAmt(AmountUtil.convert(AmountUnitEnum.get(reportDataAmountUnit),
                            AmountUnitEnum.get(sumReportAmountUnit), getAmountNegate(sumStatus, reportData.getPlanReferenceAmt())));
                    break;
            }

        }
    }

    /**
     * SUM passes the amount through unchanged; any other status, which is CANCEL in practice,
     * negates it. Example: cancelling a source worth 100 adds -100, taking back exactly what
     * summing it added if the source is unchanged.
     */
    private BigDecimal getAmountNegate(SunReportSumStatus sumStatus, BigDecimal amount){
        if (sumStatus == SunReportSumStatus.SUM) {
            return amount;
        }
        return amount.negate();
    }

    /**
     * Captures the template dimensions, the report's first period member and the template amount
     * unit once. Each call of the returned function builds a fresh row with a new global id,
     * version 0, zero plan, lock, actual, original and report plan amounts, an empty source list,
     * and row and column 1.
     */
    private Function<DimensionInfoBean, ReportData> getGenerateSumReportDataFunction(Report report){
        ReportTemplate template = report.getTemplate();
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        // The first period member is taken as every generated row's period until summing replaces
        // it with a source's period.
        Long periodMemId = report.getPeriodMemberList().get(0).getId();
        AmountUnit amountUnit = template.getAmountUnit();
        return (dimensionInfoBean -> {
            ReportData reportData = new ReportData();
            reportData.setDimList(allTemplateDim);
            reportData.setDimValList(dimensionInfoBean.getMemberIdList());
            reportData.setVersion(0);
            reportData.setReportPeriodId(periodMemId);
            reportData.setAmountUnit(amountUnit);
            reportData.setMainTable(template.isMainTable());
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setSourceIdList(new ArrayList<>(4));
            reportData.setRow(1);
            reportData.setCol(1);
            reportData.setId(DB.genGlobalLongId());
            return reportData;
        });
    }

    /**
     * Returns the member ids used in the Cartesian product for one template dimension. Only the
     * period dimension is expanded. A current period becomes its child members, rolling periods
     * are added depending on isRollContainsDetail, and a reference period, when present, is
     * appended at the end.
     */
    private List<Long> getMemberScope(TemplateDim templateDim, Report report) {
        // Copying the template scope lets later additions, such as the reference period, avoid
        // changing the template's own list.
        List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
        if (templateDim.getDimType() != DimensionType.PERIOD) {
            return memberScope;
        }
        // The first entry of the report's period list is treated as the current period when
        // deciding whether to expand into child members.
        PeriodMember currPeriodMember = report.getPeriodMemberList().get(0);
        // Keeps only report periods that lie in the template scope, in the report's order. When
        // none match, the plain scope is returned without a reference period.
        List<PeriodMember> periodMemberList = report.getPeriodMemberList().stream()
                .filter(p -> memberScope.contains(p.getId())).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(periodMemberList)) {
            return memberScope;
        }
        PeriodMember firstPeriodMember = periodMemberList.get(0);
        PeriodMember referencePeriodMember = report.getReferencePeriodMember();
        // A missing reference period becomes id 0, and the consumer appends the id only when
        // EmptyUtil.isNoEmpty accepts it.
        Long referencePeriodId = Objects.isNull(referencePeriodMember) ? Long.valueOf(0L) : referencePeriodMember.getId();
        Consumer<List<Long>> referencePeriodConsumer = scope -> {
            if (EmptyUtil.isNoEmpty(referencePeriodId)) {
                scope.add(referencePeriodId);
            }
        };

        // Without a detail period type nothing is expanded: the template scope is used as is, plus
        // the reference period.
        PeriodType detailPeriodType = report.getReportPeriodType().getDetailPeriodType();
        if (Objects.isNull(detailPeriodType)) {
            referencePeriodConsumer.accept(memberScope);
            return memberScope;
        }
        // One matching period: if it is the current period it is replaced by all its child
        // members, otherwise only that single id is used.
        if (periodMemberList.size() == 1) {
            List<Long> periodMemberIdList;
            if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                periodMemberIdList = firstPeriodMember.getAllChildMember().stream().map(DimMember::getId)
                        .collect(Collectors.toList());
            } else {
                periodMemberIdList = Collections.singletonList(firstPeriodMember.getId());
            }
            referencePeriodConsumer.accept(periodMemberIdList);
            return periodMemberIdList;
        } else {
            List<Long> rollMember = new ArrayList<>(4);
            List<PeriodMember> memberList = periodMemberList;
            // Rolling periods without detail: when the current period is first, it becomes its
            // children followed by the later rolling period ids; otherwise the listed period ids
            // are used unexpanded.
            if (!report.isRollContainsDetail()) {
                List<Long> memberIdList;
                if (firstPeriodMember.getId().equals(currPeriodMember.getId())) {
                    rollMember = periodMemberList.subList(1, periodMemberList.size()).stream().map(DimMember::getId)
                            .collect(Collectors.toList());
                    memberIdList = firstPeriodMember.getAllChildMember().stream().map(DimMember::getId)
                            .collect(Collectors.toList());
                    memberIdList.addAll(rollMember);
                } else {
                    memberIdList = memberList.stream().map(DimMember::getId)
                            .collect(Collectors.toList());
                }
                referencePeriodConsumer.accept(memberIdList);
                return memberIdList;
            }
            //递归获取成员
            List<Long> memberIdList = memberList.stream().map(DimMember::getAllChildMember)
                    .flatMap(Collection::stream)
                    .map(DimMember::getId)
                    .collect(Collectors.toList());
            memberIdList.addAll(rollMember);
            // When rolling periods contain detail, every listed period is expanded into its
            // children. As in the other branches, the reference period is appended last, so it
            // ends up at the end of this dimension's scope.
            referencePeriodConsumer.accept(memberIdList);
            return memberIdList;
        }
    }

    /**
     * Applies at most two overlays to the indexed relation rows: approved amounts first, then
     * inner-cancel offsets, and the second runs only when the first produced no message. With no
     * relation data nothing is changed and an empty message is returned.
     */
    private String buildSumReportData(SumPlanInfo sumPlanInfo){
        List<ReportData> relationDataList = sumPlanInfo.getRelationDataList();
        if (EmptyUtil.isEmpty(relationDataList)) {
            return "";
        }
        String message = buildApprovedAmountData(sumPlanInfo, relationDataList);
        if (EmptyUtil.isNotEmpty(message)) {
            return message;
        }
        return buildInnerCancelData(sumPlanInfo, relationDataList);
    }

    /**
     * Builds a map from relation row id to the total offset to cancel, summing repeated ids
     * (details of 10 and 5 for one row give 15). It then widens the set of cancelled rows and
     * subtracts each offset from the matching summary row. No inner-cancel records means no
     * change.
     */
    private String buildInnerCancelData(SumPlanInfo sumPlanInfo,List<ReportData> relationDataList){
        List<InnerCancelRecord> innerCancelRecordList = sumPlanInfo.getInnerCancelRecordList();
        if (EmptyUtil.isEmpty(innerCancelRecordList)) {
            return "";
        }
        // Only the first record is read, and only for logging.
        InnerCancelRecord innerCancelRecord = innerCancelRecordList.get(0);
        logger.info("数据查看方式为查看抵消后数据，{},{}",innerCancelRecord.getSumPlanRecordId(),innerCancelRecordList.size());
        Map<Long, BigDecimal> innerCancelMap = innerCancelRecordList.stream()
                .filter(item -> item.getCancelDetailList() != null)
                .map(InnerCancelRecord::getCancelDetailList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(InnerCancelDetail::getReportDataId,
                        InnerCancelDetail::getCancelAmt, BigDecimal::add));
        // 被抵消的数据
        List<ReportData> innerCancelRDList = relationDataList.stream()
                .filter(item -> innerCancelMap.containsKey(item.getId()))
                .collect(Collectors.toList());
        // Mutates both the map and the list: non-main-table rows are swapped for their related
        // main-table rows, and rows derived through the DAG recalculation are added with their own
        // offsets.
        fillInnerCancelRelateReportData(sumPlanInfo, innerCancelMap, innerCancelRDList);
        // The same offset comes off three amounts of the target. Several sources that resolve to
        // one target reduce it cumulatively.
        BiConsumer<ReportData, BigDecimal> consumer = (reportData, amt) -> {
            reportData.setOriginalPlanAmt(reportData.getOriginalPlanAmt().subtract(amt));
            reportData.setReportPlanAmt(reportData.getReportPlanAmt().subtract(amt));
            reportData.setPlanAmt(reportData.getPlanAmt().subtract(amt));
        };
        Function<List<ReportData>, String> innerCancelFunction = getBuildInnerCancelAmtDataFunction(sumPlanInfo, innerCancelMap,
                consumer);
        return innerCancelFunction.apply(innerCancelRDList);
    }

    /**
     * Overlays approved amounts onto the summary rows named by the approval record. It gathers
     * approved amounts per source row and widens the sources to parent-period rows and to
     * unapproved siblings. It then keeps only sources whose report is in REPORTING status, adds
     * DAG-derived rows, and finally rewrites the matched summary rows' original and plan amounts.
     * A missing record or no approved details leaves everything unchanged.
     */
    private String buildApprovedAmountData(SumPlanInfo sumPlanInfo, List<ReportData> relationDataList ) {
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        if (Objects.isNull(approvedAmountRecord)) {
            //用户未选择核定数据查看
            return "";
        }
        logger.info("存在核定记录，{}",approvedAmountRecord.getSumPlanRecordId());
        // Evaluation details are excluded. Collectors.toMap without a merge function throws
        // IllegalStateException if two details carry the same report data id.
        Map<Long, BigDecimal> approvedAmtMap = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .flatMap(Collection::stream)
                .filter(item -> !item.getEvalDetail())
                .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId,
                        ApprovedAmountAmtDetailInfo::getApprovedAmt));
        if (approvedAmtMap.isEmpty()) {
            return "";
        }
        Report sumPlanReport = sumPlanInfo.getReport();
        // Each info carries comma-separated summary row ids, so "11,12" contributes ids 11 and 12.
        Set<Long> sumReportDataIdSet = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                .map(str -> str.split(","))
                .flatMap(Arrays::stream)
                .map(Long::valueOf)
                .collect(Collectors.toSet());
        List<ReportData> sumReportData = sumPlanReport.getReportDataList().stream()
                .filter(i -> sumReportDataIdSet.contains(i.getId()))
                .collect(Collectors.toList());
        FundPlanSystem system = sumPlanInfo.getSystem();
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<ReportData> relData = new ArrayList<>(sumReportData);
        // The index tree is rebuilt here to look up summary rows by dimensions, and it is cleared
        // again once the period walk is done.
        DimensionIndexTree indexTree = sumPlanReport.rebuildTree(system);
        //获取期间的映射关系
        Map<Long, PeriodMember> periodMemberIdReportPeriodMap = ReportUtils.getPeriodMemberIdReportPeriodMap(sumPlanReport);
        // For every non-auxiliary approved summary row whose period maps to a different, parent
        // report period, the row with the same dimensions under the parent period is found and its
        // rows added. Their sources are then considered as well.
        for (ReportData reportData : sumReportData) {
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
            PeriodMember periodMember = periodMemberIdReportPeriodMap.get(periodMemberId);
            if (Objects.isNull(periodMember)) {
                continue;
            }
            Long parentPeriodId = periodMember.getId();
            // A period that maps to itself has no parent row to add.
            if (Objects.equals(parentPeriodId, periodMemberId)) {
                continue;
            }
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
            dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodId);
            TreeNode node = indexTree.find(dimensionInfoBean);
            if (node != null && !org.apache.commons.collections4.CollectionUtils.isEmpty(node.getDataList())) {
                List<ReportData> rdList = node.getDataList().stream().map(ReportData.class::cast).collect(Collectors.toList());
                relData.addAll(rdList);
            }
        }
        //清除缓存信息
        sumPlanReport.clearIndexTree();
        // Source ids of all collected summary rows, including parent-period rows. Matching
        // relation rows without an approved amount default to their original plan amount, because
        // putIfAbsent leaves approved entries untouched.
        Set<Long> subMainReportDataIds = relData.stream()
                .map(ReportData::getSourceIdList)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        List<ReportData> subMainData = relationDataList.stream().filter(i -> subMainReportDataIds.contains(i.getId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(subMainData)) {
            subMainData.forEach(item -> approvedAmtMap.putIfAbsent(item.getId(), item.getOriginalPlanAmt()));
        }
        // Collects the sources that have no amount yet but sit under a summary row with at least
        // one approved source. Example: a summary row with sources [1,2] where only 1 is in the
        // map contributes 2.
        Set<Long> nonApprovedAmtLeafRDIdSet = sumPlanReport.getReportDataList().stream()
                .filter(item -> {
                    if (CollectionUtils.isNotEmpty(item.getSourceIdList())) {
                        return item.getSourceIdList().stream().anyMatch(approvedAmtMap::containsKey);
                    }
                    return false;
                })
                .map(item -> item.getSourceIdList()
                        .stream()
                        .filter(sourceId -> !approvedAmtMap.containsKey(sourceId)).collect(Collectors.toList()))
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        // A relation row qualifies when it has an amount or is one of those unapproved siblings.
        // The list is then narrowed to rows whose report is in REPORTING status.
        List<ReportData> approveAmtRDList = relationDataList.stream()
                .filter(item -> approvedAmtMap.containsKey(item.getId())
                        || nonApprovedAmtLeafRDIdSet.contains(item.getId()))
                .collect(Collectors.toList());
        approveAmtRDList = getReportingApprovedAmtRdList(approveAmtRDList);
        // Siblings that survived the status filter take their own original plan amount. put
        // overwrites any value already in the map for them.
        approveAmtRDList.stream()
                .filter(item -> nonApprovedAmtLeafRDIdSet.contains(item.getId()))
                .forEach(item -> approvedAmtMap.put(item.getId(), item.getOriginalPlanAmt()));
        fillRelateReportData(sumPlanInfo, approvedAmtMap, approveAmtRDList);
        return updateApproveAmt(sumPlanInfo, approvedAmtMap, approveAmtRDList);
    }

    /**
     * 过滤出所属报表为报批中状态的关联数据
     *
     * @param approveAmtRDList 关联数据列表
     * @return 符合的关联数据列表
     */
    private List<ReportData> getReportingApprovedAmtRdList(List<ReportData> approveAmtRDList) {
        Set<Long> reportIdSet = approveAmtRDList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "planstatus"),
                new QFilter[]{new QFilter("id", "in", reportIdSet)});
        Set<Long> reportingReportIdSet = reportDyColl.stream()
                .filter(dy -> {
                    String planSts = dy.getString("planstatus");
                    return Objects.equals(ReportStatus.REPORTING.getVal(), planSts);
                })
                .map(dy -> dy.getLong("id")).collect(Collectors.toSet());
        return approveAmtRDList.stream()
                .filter(rd -> reportingReportIdSet.contains(rd.getReportId()))
                .collect(Collectors.toList());
    }

    /**
     * Runs the relation manager with roll data enabled over copies whose original plan amount is
     * the approved amount, or zero if none. Any recalculated row whose id is not yet in the map is
     * added to both the map and the list with its recalculated amount. Existing entries are never
     * overwritten.
     */
    private void fillRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> approvedAmtMap, List<ReportData> approveAmtRDList) {
        if (EmptyUtil.isEmpty(approveAmtRDList)) {
            return;
        }
        List<ReportData> sourceReportDataList = new ArrayList<>(approveAmtRDList.size());
        for (ReportData approveAmtRD : approveAmtRDList) {
            // The copy gets the source's id explicitly so the recalculated rows can be matched
            // back to the map by id.
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOriginalPlanAmt(approvedAmtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }
        RelateReportDataManager mainTableReportRelateManager = new RelateReportDataManager();
        mainTableReportRelateManager.setCalculateRollData(true);
        ControlContext controlContext = new ControlContext();
        controlContext.addSystem(sumPlanInfo.getSystem());
        mainTableReportRelateManager.buildManager(sourceReportDataList, controlContext);
        List<ReportData> reportDataList = mainTableReportRelateManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            if (approvedAmtMap.containsKey(reportDataId)) {
                continue;
            }
            approvedAmtMap.put(reportDataId, reportData.getOriginalPlanAmt());
            approveAmtRDList.add(reportData);
        }
    }

    /**
     * Same pattern as fillRelateReportData, but it carries the offset amount on each copy and gets
     * its manager from the factory. Sub-table rows are first replaced by main-table rows when any
     * non-auxiliary sub-table row is present.
     */
    private void fillInnerCancelRelateReportData(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> innerCancelMap, List<ReportData> innerCancelRDList) {
        boolean existSubReportData = innerCancelRDList.stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .anyMatch(rd -> !rd.isMainTable());
        if (existSubReportData) {
            replaceInnerCancelSubReportData(innerCancelMap, innerCancelRDList, sumPlanInfo.getSystem());
        }
        List<ReportData> sourceReportDataList = new ArrayList<>(innerCancelRDList.size());
        for (ReportData approveAmtRD : innerCancelRDList) {
            ReportData reportData = new ReportData(approveAmtRD);
            reportData.setId(approveAmtRD.getId());
            reportData.setOffsetAmt(innerCancelMap.getOrDefault(reportData.getId(), BigDecimal.ZERO));
            sourceReportDataList.add(reportData);
        }
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory
                .getRelateReportDataManagerInstance(sourceReportDataList, sumPlanInfo.getSystem());
        List<ReportData> reportDataList = relateReportDataManager.reCalculateRelateDataByDAG();
        for (ReportData reportData : reportDataList) {
            Long reportDataId = reportData.getId();
            if (innerCancelMap.containsKey(reportDataId)) {
                continue;
            }
            innerCancelMap.put(reportDataId, reportData.getOffsetAmt());
            innerCancelRDList.add(reportData);
        }
    }

    /**
     * Queries main-table report-plan rows of enabled or reporting reports that share the sub rows'
     * report periods and main dimension values. The query is built from one value set per
     * dimension, so it can return combinations no single sub row has. The caller narrows the
     * result through an index lookup.
     */
    private List<ReportData> loadMainReportDataByInnerCancelSubReportData(List<ReportData> subReportDataList, FundPlanSystem fundPlanSystem) {
        Map<Long, Set<Long>> allMainDimInfoMap = DimensionInfoHelper.getReportDataMainDimInfo(subReportDataList);
        List<Dimension> dimensions = new ArrayList<>(allMainDimInfoMap.size());
        List<List<Object>> dimValLst = new ArrayList<>(allMainDimInfoMap.size());
        // Main dimensions keyed by id to translate the dimension ids found on the sub rows; an id
        // not among the system's main dimensions yields null here.
        Map<Long, Dimension> dimMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        for (Map.Entry<Long, Set<Long>> entry : allMainDimInfoMap.entrySet()) {
            Long dimensionId = entry.getKey();
            Dimension dimension = dimMap.get(dimensionId);
            dimensions.add(dimension);
            dimValLst.add(new ArrayList<>(entry.getValue()));
        }
        List<Long> reportPeriodIds = subReportDataList.stream().map(ReportData::getReportPeriodId)
                .distinct().collect(Collectors.toList());
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        queryObject.setDimIdList(dimensions);
        queryObject.setDimValList(dimValLst);
        queryObject.setReportPeriodIds(reportPeriodIds);
        queryObject.setReportPlanType(ReportPlanType.REPORTPLAN);
        queryObject.setMainTable(true);
        queryObject.setResource("openApi");
        queryObject.setQueryDetail(Boolean.FALSE);
        queryObject.setNeedDimIfValueIsNotEmpty(true);

        List<ReportStatus> reportStatusList = new ArrayList<>(2);
        reportStatusList.add(ReportStatus.ENABLE);
        reportStatusList.add(ReportStatus.REPORTING);
        queryObject.setReportStatuss(reportStatusList);
        IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        List<ReportDataQueryResult> mainReportDataQueryResultList = iReportDataQueryService.queryReportData(queryObject);
        return ReportHelper.convert(mainReportDataQueryResultList);
    }

    // 将非主表数据的抵消金额累加到其关联的主表数据上，
    // 再将非主表数据从 innerCancelAmtMap 和 innerCancelRDList 中移除，最后用其关联的主表数据替换
    private void replaceInnerCancelSubReportData(Map<Long, BigDecimal> innerCancelAmtMap, List<ReportData> innerCancelRDList, FundPlanSystem fundPlanSystem) {
        List<ReportData> subReportDataList = innerCancelRDList.stream()
                .filter(rd -> !rd.isMainTable())
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.toList());
        Set<Long> allSubReportDataIdSet = subReportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> mainReportDataList = loadMainReportDataByInnerCancelSubReportData(subReportDataList, fundPlanSystem);
        QueryIndexInfo<Long, ReportData> mainReportDataQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(mainReportDataList, fundPlanSystem);
        Map<Long, BigDecimal> relateMainReportDataInnerCancelAmtMap = new HashMap<>(subReportDataList.size(), 1.0f);
        // Each sub row's offset is added to every main row sharing its main dimensions. Example: a
        // sub row offset of 30 matching main rows 7 and 8 gives both +30, and a second sub row of
        // 20 matching row 7 brings it to 50.
        for (ReportData subReportData : subReportDataList) {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getMainDimensionInfoBean(subReportData);
            List<ReportData> relateMainReportDataList = mainReportDataQueryIndexInfo.findList(dimensionInfoBean);
            for (ReportData mainReportData : relateMainReportDataList) {
                BigDecimal mainReportDataInnerCancelAmt = relateMainReportDataInnerCancelAmtMap.getOrDefault(mainReportData.getId(), BigDecimal.ZERO);
                mainReportDataInnerCancelAmt = mainReportDataInnerCancelAmt.add(innerCancelAmtMap.get(subReportData.getId()));
                relateMainReportDataInnerCancelAmtMap.put(mainReportData.getId(), mainReportDataInnerCancelAmt);
            }
        }
        // Sub rows leave both the map and the list before the main rows are added. This keeps
        // their offsets from being applied twice.
        allSubReportDataIdSet.forEach(innerCancelAmtMap::remove);
        innerCancelRDList.removeIf(rd -> allSubReportDataIdSet.contains(rd.getId()));
        List<ReportData> relateInnerCancelMainReportDataList = new ArrayList<>(relateMainReportDataInnerCancelAmtMap.size());
        mainReportDataList.stream()
                .filter(rd -> relateMainReportDataInnerCancelAmtMap.containsKey(rd.getId()))
                .forEach(relateInnerCancelMainReportDataList::add);
        innerCancelRDList.addAll(relateInnerCancelMainReportDataList);
        // putAll replaces, rather than adds to, any offset a main row already carried as a direct
        // entry.
        innerCancelAmtMap.putAll(relateMainReportDataInnerCancelAmtMap);
    }

    /**
     * Each source row has its org dimension swapped for the summary org and is looked up in the
     * index. Several hits are narrowed to exact dimension matches, and more than one left returns
     * an error message. The first time a target is touched its original and plan amounts are
     * zeroed. Main-table sources then add their unit-converted amount to both. Example: main
     * sources of 100 and 50 on one target give 150, and a non-main source only causes the zeroing.
     */
    private String updateApproveAmt(SumPlanInfo sumPlanInfo, Map<Long, BigDecimal> amtMap, List<ReportData> reportDataList) {
        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();
        AmountUnitEnum targetAmountUnit = AmountUnit.convert(template.getAmountUnit());
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        Set<Long> reportDataIdSet = new HashSet<>(16);
        for (ReportData reportData : reportDataList) {
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(
                    reportData, sumOrgMember.getId());
            List<ReportData> rdList = queryIndexInfo.findList(dimensionInfoBean);
            if (EmptyUtil.isEmpty(rdList)) {
                continue;
            }
            if (rdList.size() > 1) {
                rdList = rdList.stream()
                        .filter(rd -> Objects.equals(dimensionInfoBean, DimensionInfoHelper.getDimensionInfoBean(rd)))
                        .collect(Collectors.toList());
                if (rdList.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】",
                            dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据。",
                            "SumPlanService_0", "tmc-fpm-business", new Object[0]);
                }
            }
            ReportData targetReportData = rdList.get(0);
            BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
            AmountUnit target = reportData.getAmountUnit();
            AmountUnitEnum sourceAmountUnit = AmountUnit.convert(target);
            // Converts from the source row's amount unit to the summary template's unit so targets
            // are always summed in one unit.
            BigDecimal approveAmt = AmountCurrencyRateHelper.convertAmt(amt, sourceAmountUnit, targetAmountUnit);
            // The id set marks targets already zeroed during this call, so later sources
            // accumulate instead of resetting.
            if (reportDataIdSet.add(targetReportData.getId())) {
                targetReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                targetReportData.setPlanAmt(BigDecimal.ZERO);
            }
            if (reportData.isMainTable()) {
                targetReportData.setOriginalPlanAmt(targetReportData.getOriginalPlanAmt().add(approveAmt));
                //主表类型的核定数据同步到计划金额字段
                targetReportData.setPlanAmt(targetReportData.getPlanAmt().add(approveAmt));
            }
        }
        return "";
    }

    /**
     * Returns a function that subtracts each row's offset from its summary row. The lookup key
     * uses only the dimensions present on the summary report's rows, excluding detail dimensions,
     * with the org value replaced by the summary org. Rows without a match are skipped and the
     * function returns an empty message on success.
     */
    private Function<List<ReportData>, String> getBuildInnerCancelAmtDataFunction(SumPlanInfo sumPlanInfo,
                                                                                 Map<Long, BigDecimal> amtMap,
                                                                                 BiConsumer<ReportData, BigDecimal> consumer) {
        QueryIndexInfo<Long, ReportData> queryIndexInfo = sumPlanInfo.getQueryIndexInfo();
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        DimMember sumOrgMember = sumPlanInfo.getSumOrgMember();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        // Non-detail dimension ids of the summary template, used only to judge ambiguous matches.
        List<Long> sumPlanTemplateDimList = sumPlanInfo.getReport().getTemplate().getAllTemplateDim()
                .stream()
                .filter(Objects::nonNull)
                .filter(tpl -> Objects.nonNull(tpl.getDimensionId()) && tpl.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        Set<Long> originSumReportAllDimIdSet = sumPlanInfo.getReport().getReportDataList()
                .stream()
                .map(ReportData::getDimList)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .filter(templateDim -> Objects.nonNull(templateDim.getDimensionId())
                        && templateDim.getDimType() != DimensionType.DETAILDIM)
                .map(TemplateDim::getDimensionId)
                .collect(Collectors.toSet());
        // The template must contain an ORG dimension; findAny().get() throws
        // NoSuchElementException otherwise.
        Long orgDimId = sumPlanInfo.getReport().getTemplate().getAllTemplateDim()
                .stream()
                .filter(Objects::nonNull)
                .filter(templateDim -> templateDim.getDimType() == DimensionType.ORG)
                .map(TemplateDim::getDimensionId)
                .findAny().get();
        return (reportDataList) -> {
            for (ReportData reportData : reportDataList) {
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBeanByFilter(reportData,
                        templateDim -> originSumReportAllDimIdSet.contains(templateDim.getDimensionId()));
                dimensionInfoBean.replaceValueIfContains(orgDimId, sumOrgMember.getId());
                List<Long> reportDataIdList = indexQueryMap.findList(dimensionInfoBean);
                if (EmptyUtil.isEmpty(reportDataIdList)) {
                    continue;
                }
                // Several hits are an error only when the summary template has a dimension the
                // source row lacks. Otherwise the first hit is used.
                if (reportDataIdList.size() > 1) {
                    // 同一维度组合下存在多个数据时，检查汇总模板中是否有当前数据不具备的维度
                    Set<Long> currDataDimList = reportData.getDimList().stream()
                            .filter(Objects::nonNull)
                            .filter(tpl -> Objects.nonNull(tpl.getDimensionId())
                                    && tpl.getDimType() != DimensionType.DETAILDIM)
                            .map(TemplateDim::getDimensionId)
                            .collect(Collectors.toSet());
                    Optional<Long> sumTplNonExistDimOpt = sumPlanTemplateDimList.stream().filter(dimId -> !currDataDimList.contains(dimId)).findAny();
                    if (sumTplNonExistDimOpt.isPresent()) {
                        logger.info("汇总表中数据异常，内部抵消场景下同一维度组合下存在多个数据, 【{}】,【{}】，且报表数据【{}】的维度【{}】不在模板中",
                                dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList(),
                                reportData.getId(), sumTplNonExistDimOpt.get());
                        return ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据。",
                                "SumPlanService_1", "tmc-fpm-business", new Object[0]);
                    }
                }
                // The first id from the index is the target whenever the hits are accepted.
                Long reportDataId = reportDataIdList.get(0);
                ReportData targetReportData = dataMap.get(reportDataId);
                BigDecimal amt = amtMap.getOrDefault(reportData.getId(), BigDecimal.ZERO);
                consumer.accept(targetReportData, amt);
            }
            return "";
        };
    }

    /**
     * Trims the metric dimension scope by the header's show-approved-amount flag. True removes the
     * plan-amount metrics and false keeps only them. A missing header or flag leaves the scope
     * unchanged.
     */
    private void updateMetricIfShowApprovedAmt(SumPlanInfo sumPlanInfo) {
        SumPlanHeader sumPlanHeader = sumPlanInfo.getSumPlanHeader();
        if (EmptyUtil.isEmpty(sumPlanHeader) || EmptyUtil.isEmpty(sumPlanHeader.isShowApprovedAmt())) {
            return;
        }
        Report report = sumPlanInfo.getReport();
        ReportTemplate template = report.getTemplate();
        List<TemplateMetric> metrics = template.getMetrics();
        // Plan-amount metric ids come from the template's metrics, skipping metrics that have no
        // member.
        Set<Long> planAmtMetricIdS = metrics.stream().map(TemplateMetric::getMetricMember)
                .filter(Objects::nonNull)
                .filter(metricMember -> metricMember.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        TemplateDim templateDim = template.getMetricTplDim();
        Predicate<Long> memberScopeFilter = id -> {
            if (sumPlanHeader.isShowApprovedAmt()) {
                return !planAmtMetricIdS.contains(id);
            } else {
                return planAmtMetricIdS.contains(id);
            }
        };
        List<Long> memberScope = templateDim.getMemberScope();
        memberScope = memberScope.stream().filter(memberScopeFilter).collect(Collectors.toList());
        templateDim.setMemberScope(memberScope);
        template.setMetricTplDim(templateDim);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport,
                                                                  FundPlanSystem system) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM, system, null);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport,
                                                                  FundPlanSystem system, List<MetricMember> needSumMetricS) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.SUM, system, needSumMetricS);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> cancelSumPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumReport, FundPlanSystem system) {
        return sumOrCancelPlanReportUpper(reportPlanList, sumReport, SunReportSumStatus.CANCEL, system, null);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport,
                                                                           FundPlanSystem system, List<MetricMember> needSumMetrics) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                    "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }
        logger.info("编报主体数据汇总，[{}]，[{}], [{}]，[{}]", reportPlanList.stream().map(Report::getId).collect(Collectors.toList()),
                sumPlanReport.getId(), SunReportSumStatus.SUM,
                needSumMetrics.stream().map(MetricMember::getTemplateMetricType).collect(Collectors.toList()));
        return sdkReportPlanReportUpperSum(reportPlanList, sumPlanReport, SunReportSumStatus.SUM, system, needSumMetrics);
    }

    /**
     * Shared guard for sum and cancel: it rejects empty input, fills the default metric list and
     * requires the summary to be in SAVE processing status before handing off.
     */
    private FpmOperateResult<SumPlanUpdateInfo> sumOrCancelPlanReportUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport,
                                                                           SunReportSumStatus sumStatus, FundPlanSystem system,
                                                                           List<MetricMember> needSumMetricS) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                    "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }
        if (EmptyUtil.isEmpty(needSumMetricS)) {
            ReportTemplate template = sumPlanReport.getTemplate();
            needSumMetricS = template.getMetrics().stream()
                    .map(TemplateMetric::getMetricMember)
                    .collect(Collectors.toList());
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            // Requires a PLANREFERENCEAMT member in the system's metric dimension; the first one
            // found is appended and get() throws if none exists.
            MetricMember planRefMetric = metricDim.getAllDimMemberList().stream()
                    .map(item -> (MetricMember) item)
                    .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANREFERENCEAMT)
                    .findFirst().get();
            needSumMetricS.add(planRefMetric);
        }
        logger.info("编报主体数据汇总，{}，{},{}", reportPlanList.size(), sumPlanReport.getId(), sumStatus, null);
        // Only summaries still in SAVE status may be summed into or cancelled from; the message
        // names the first plan report.
        if (sumPlanReport.getProcessStatus() != ReportProcessStatus.SAVE) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("操作失败，计划编制单据“%1$s”所关联的上级汇总单据“%2$s”为非暂存状态。",
                    "SumPlanService_3", "tmc-fpm-business", new Object[0]),
                    reportPlanList.get(0).getName(),
                    sumPlanReport.getName()));
        }

        SumOrCancelPlanReportUpperParam upperParam = new SumOrCancelPlanReportUpperParam();
        upperParam.setReportPlanList(reportPlanList);
        upperParam.setSumPlanReport(sumPlanReport);
        upperParam.setSystem(system);
        upperParam.setSumStatus(sumStatus);
        upperParam.setNeedSumMetricS(needSumMetricS);
        return doSumOrCancelPlanReportUpper(upperParam);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> sumPlanReportChangeUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport, FundPlanSystem fundPlanSystem, boolean hasChangeBeginPeriod) {
        if (CollectionUtils.isEmpty(reportPlanList) || Objects.isNull(sumPlanReport)) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                    "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }
        if (sumPlanReport.getProcessStatus() != ReportProcessStatus.AUDIT) {
            return FpmOperateResult.error(String.format(ResManager.loadKDString("调整审核上汇失败，计划编制单据“%1$s”所关联的上级汇总单据“%2$s”为非审核状态。",
                    "SumPlanService_10", "tmc-fpm-business", new Object[0]),
                    reportPlanList.stream().map(Report::getNumber).collect(Collectors.joining(",")),
                    sumPlanReport.getNumber()));
        }
        logger.info("调整审核上汇，计划编制单据[{}]，上级汇总单据[{}]", reportPlanList.stream().map(Report::getId).map(String::valueOf).collect(Collectors.joining(",")),
                sumPlanReport.getId());
        return dealSumPlanReportChangeUpper(reportPlanList, sumPlanReport, fundPlanSystem, hasChangeBeginPeriod);
    }

    @Override
    public FpmOperateResult<SumPlanUpdateInfo> rebuildSumReportData(
            SumOrCancelPlanReportUpperParam upperParam) {
        if (CollectionUtils.isEmpty(upperParam.getReportPlanList()) || Objects.isNull(upperParam.getSumPlanReport())) {
            return FpmOperateResult.error(ResManager.loadKDString("参数异常，编制表数据或汇总表数据不能为空。",
                    "SumPlanService_2", "tmc-fpm-business", new Object[0]));
        }
        // 未指定指标时重算所有基础指标
        if (EmptyUtil.isEmpty(upperParam.getNeedSumMetricS())) {
            upperParam.setNeedSumMetricS(MetricValueUtils.listAllBaseMetricMember(upperParam.getSystem()));
        }
        return doSumOrCancelPlanReportUpper(upperParam);
    }

    /**
     * Folds the filtered rows of each plan report into the summary inside one trace span and
     * returns the collected inserts and updates. Nothing is persisted here; the caller saves what
     * SumPlanUpdateInfo holds.
     */
    private FpmOperateResult<SumPlanUpdateInfo> doSumOrCancelPlanReportUpper(SumOrCancelPlanReportUpperParam upperParam) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            List<Report> reportPlanList = upperParam.getReportPlanList();
            SumPlanReport sumPlanReport = upperParam.getSumPlanReport();
            SunReportSumStatus sumStatus = upperParam.getSumStatus();
            FundPlanSystem system = upperParam.getSystem();

            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);
            Predicate<Report> skip;
            // With the rebuild business type no plan report is skipped; otherwise needSkip applies
            // the per-report sum record rules.
            if (Objects.equals(upperParam.getBusinessType(), "REBUILD_SUM_REPORT_DATA")) {
                skip = report -> false;
            } else {
                skip = needSkip(sumPlanReport, sumStatus);
            }

            Function<Report, Set<Long>> skipSubjectMemIdSetFunction = getSkipSubjectMemIdSetFunction(reportPlanList);
            Consumer<Long> addOrUpdateReportSumRecordConsumer = addOrUpdateReportSumRecord(sumPlanUpdateInfo, sumStatus);
            // One index over the summary's rows is shared by all plan reports. New summary rows
            // are added to it while folding, so later reports with the same dimensions reuse them.
            QueryIndexInfo<Object, ReportData> queryIndexInfo = sumPlanReport.getQueryIndexInfo(system);
            span.addTag("foreach sum Report");
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                ReportTemplate template = planReport.getTemplate();
                if (skip.test(planReport)) {
                    continue;
                }
                span.addTag("foreach sum Report skipSubjectMemIdSet");
                Set<Long> skipSubjectMemIdSet = skipSubjectMemIdSetFunction.apply(planReport);
                span.addTag("foreach sum Report addOrUpdateReportSumRecordConsumer");
                // The sum record is added or updated before the empty-data check, so a plan report
                // without rows is still marked as summed or cancelled.
                addOrUpdateReportSumRecordConsumer.accept(planReportId);
                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }
                span.addTag("foreach sum Report getReportDataFilter");
                Predicate<ReportData> filter = getReportDataFilter(skipSubjectMemIdSet, template);
                span.addTag("foreach sum Report getReportDataSumFunction");
                Consumer<ReportData> reportDataSumFunction = getReportDataSumFunction(sumPlanUpdateInfo, queryIndexInfo, upperParam);
                span.addTag("foreach sum Report ReportDataSum");
                reportDataList.stream()
                        .filter(filter)
                        .forEach(reportDataSumFunction);
            }
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }
    }

    /**
     * Keeps a row only if it is not auxiliary, has no remark, has at least as many dimensions as
     * the template, and its subject is not in the skip set. Rows failing any test are never
     * summed.
     */
    private Predicate<ReportData> getReportDataFilter(Set<Long> skipSubjectMemIdSet, ReportTemplate template){
        List<Long> tplDimIdList = template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId)
                .collect(Collectors.toList());
        return (reportData -> {
            if (reportData.isAuxiliaryInfo()) {
                return false;
            }
            if (StringUtils.isEmpty(reportData.getRemark()) && reportData.getDimList().size() >= tplDimIdList.size()) {
                //过滤公式
                Object currSubjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS);
                return !skipSubjectMemIdSet.contains(currSubjectId);
            } else {
                return false;
            }
        });
    }

    /**
     * Returns the per-row fold. It finds or creates the summary row matching the source with the
     * org swapped, records the source link once, and adds the requested metrics through the
     * incremental or recalculation fold. A null summary report gives a no-op.
     */
    private Consumer<ReportData> getReportDataSumFunction(SumPlanUpdateInfo sumPlanUpdateInfo, QueryIndexInfo<Object, ReportData> queryIndexInfo, SumOrCancelPlanReportUpperParam upperParam){
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return reportData -> {};
        }
        SunReportSumStatus sumStatus = upperParam.getSumStatus();
        List<MetricMember> needSumMetricS = upperParam.getNeedSumMetricS();
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();
        return (reportData) -> {
            //逐个汇总数据
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(reportData,
                    sumOrgMemberId);
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            // Several index hits are narrowed to exact dimension matches. More than one left
            // throws KDBizException, which stops the whole operation.
            if (list.size() > 1) {
                list = list.stream()
                        .filter(rd -> Objects.equals(dimensionInfoBean, DimensionInfoHelper.getDimensionInfoBean(rd)))
                        .collect(Collectors.toList());
                if (list.size() > 1) {
                    logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】,【{}】,【{}】,【{}】",
                            reportData.getId(), list, sumPlanReport.getName(),
                            dimensionInfoBean.getDimensionIdList(), dimensionInfoBean.getMemberIdList());
                    throw new KDBizException(
                            ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据。",
                                    "SumPlanService_4", "tmc-fpm-business", new Object[0]));
                }
            }
            // Cancelling needs an existing summary row to subtract from, so no match is an error.
            if (EmptyUtil.isEmpty(list) && sumStatus == SunReportSumStatus.CANCEL) {
                //抵消，未找到对应的数据，则抛出异常
                throw new KDBizException(
                        String.format(ResManager.loadKDString("汇总表数据异常，主表中未找到相关维度数据“%1$s”。",
                                "SumPlanService_5", "tmc-fpm-business", new Object[0]), sumPlanReport.getName()));
            }
            ReportData sumReportData;
            // An existing match is updated in place. No match creates a new row from the source
            // with the org replaced, a new id, zero amounts and the summary template's unit.
            if (list.size() == 1) {
                sumReportData = list.get(0);
                //添加更新的数据
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            } else {
                //汇总
                sumReportData = new ReportData(reportData);
                //将维度替换为汇总主体
                List<TemplateDim> dimList = sumReportData.getDimList();
                TemplateDim templateDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG)
                        .findFirst()
                        .orElse(null);
                int index = dimList.indexOf(templateDim);
                if (index != -1) {
                    sumReportData.getDimValList().set(index, sumOrgMemberId);
                }
                sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
                sumReportData.setId(DB.genGlobalLongId());
                sumReportData.setRemark(null);
                sumReportData.setEffectFlag(false);
                sumReportData.setSystemId(reportData.getSystemId());
                sumReportData.setMainTable(template.isMainTable());
                //设置汇总表的金额单位
                sumReportData.setAmountUnit(template.getAmountUnit());

                sumReportData.setPlanAmt(BigDecimal.ZERO);
                sumReportData.setLockAmt(BigDecimal.ZERO);
                sumReportData.setActAmt(BigDecimal.ZERO);
                sumReportData.setReportPlanAmt(BigDecimal.ZERO);
                sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
                sumReportData.setPreCalcActAmt(BigDecimal.ZERO);
                sumReportData.setSourceIdList(new ArrayList<>(8));
                //这里需要更新索引，存在着多个报表合并汇总的情况
                queryIndexInfo.updateIndex(new WarpBean<>(sumReportData.getId(), dimensionInfoBean, sumReportData));
                sumPlanUpdateInfo.addSaveReportData(sumReportData);
            }

            // Each source is linked at most once, and a new link is also queued for saving as a
            // SourceIdEntryData.
            List<Long> sourceIdList = sumReportData.getSourceIdList();
            if (!sourceIdList.contains(reportData.getId())) {
                sourceIdList.add(reportData.getId());
                sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(),
                        sumReportData.getId(), reportData.getId()));
            }

            List<String> templateMetricTypes = needSumMetricS.stream()
                    .map(MetricMember::getTemplateMetricType)
                    .filter(Objects::nonNull)
                    .map(TemplateMetricType::getNumber)
                    .collect(Collectors.toList());
            // preCalcActAmt has no TemplateMetricType value, so it is always appended and always
            // folded.
            templateMetricTypes.add("preCalcActAmt");
            //重建汇总数据时走重算逻辑，否则增量计算
            boolean needReCalc = Objects.equals(upperParam.getBusinessType(), "REBUILD_SUM_REPORT_DATA");
            if (needReCalc) {
                reCalcSumReportData(sumReportData, reportData, templateMetricTypes, sumStatus);
            } else {
                calcSumReportData(sumReportData, reportData, templateMetricTypes, sumStatus);
            }
        };
    }

    /**
     * Returns a consumer that marks a plan report as summed or cancelled on the summary. An
     * existing record gets the new status and is queued for update. A missing one is created with
     * SUM status and queued for saving. Records created here are not put back into the map.
     */
    private Consumer<Long> addOrUpdateReportSumRecord(SumPlanUpdateInfo sumPlanUpdateInfo, SunReportSumStatus sumStatus){
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return (reportId -> {});
        }
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanReport.getSunReportSumRecordList();
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumRecordMap = sunReportSumRecordList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId, Function.identity(), (a, b) -> a));
        return (reportId -> {
            SumPlanReport.SunReportSumRecord sunReportSumRecord = reportSumRecordMap.get(reportId);
            if (Objects.nonNull(sunReportSumRecord)) {
                //进行状态更新
                sunReportSumRecord.setSumStatus(sumStatus);
                sumPlanUpdateInfo.addUpdateReportSumRecord(sunReportSumRecord);
                return;
            }
            sunReportSumRecord = new SumPlanReport.SunReportSumRecord();
            sunReportSumRecord.setSunReportId(reportId);
            sunReportSumRecord.setSumStatus(SunReportSumStatus.SUM);
            sumPlanUpdateInfo.addSaveReportSumRecord(sunReportSumRecord);
        });
    }

    /**
     * Subjects whose input type is not detail input in any main-table template of this batch are
     * collected once. Non-main-table reports then skip rows with those subjects, and main-table
     * reports skip nothing. Example: subject 5 entered non-detail in a main template is dropped
     * from every sub-table report.
     */
    private Function<Report, Set<Long>> getSkipSubjectMemIdSetFunction(List<Report> reportPlanList){
        List<ReportTemplate> planReportTemplateList = reportPlanList.stream().
                map(Report::getTemplate)
                .collect(Collectors.toList());
        //主表类型全部为非明细的编制表都不需要汇总到明细表来
        Set<Long> mainReportNotDetailSubjects = planReportTemplateList.stream()
                .filter(ReportTemplate::isMainTable)
                .map(ReportTemplate::getAccountSettings)
                .flatMap(Collection::stream)
                .filter(item -> item.getInputType() != ReportInputType.DETAIL_INPUT)
                .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toSet());

        return (planReport -> {
            ReportTemplate template = planReport.getTemplate();
            if (template.isMainTable()) {
                //主表类型不过滤
                return Collections.emptySet();
            }
            return mainReportNotDetailSubjects;
        });
    }

    /**
     * Decides per plan report whether to skip. Detail templates are always skipped. With no sum
     * record, cancel is skipped and sum proceeds. With a record whose status equals the requested
     * one, the report is skipped. Example: a record in SUM with a CANCEL request proceeds.
     */
    private Predicate<Report> needSkip(SumPlanReport sumPlanReport, SunReportSumStatus sumStatus){
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanReport.getSunReportSumRecordList();

        //反查已经汇总到当前汇总单的编制单据
        Map<Long, SumPlanReport.SunReportSumRecord> reportSumStatusMap = sunReportSumRecordList.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(SumPlanReport.SunReportSumRecord::getSunReportId,
                        Function.identity(), (a, b) -> a));
        return (planReport -> {
            ReportTemplate template = planReport.getTemplate();
            TemplateType templateType = template.getTemplateType();
            if (templateType == TemplateType.DETAIL) {
                logger.info("明细表不汇总");
                return true;
            }
            Long planReportId = planReport.getId();
            if (!reportSumStatusMap.containsKey(planReportId)) {
                if (sumStatus == SunReportSumStatus.CANCEL) {
                    logger.info("编制表未汇总过无需撤回");
                    return true;
                } else {
                    logger.info("编制表:{}首次汇总到汇总表：{}", planReportId, sumPlanReport.getNumber());
                    return false;
                }
            } else {
                //汇总表已经做过汇总或者撤回则不再做汇总和撤回
                SunReportSumStatus sunReportSumStatus = reportSumStatusMap.get(planReportId).getSumStatus();
                if (sunReportSumStatus == sumStatus) {
                    logger.info("汇总表已" + (sunReportSumStatus == SunReportSumStatus.SUM ? "汇总" : "撤回") +
                            "过当前编制表，reportId：{}，sumReportId:{}", planReportId, sumPlanReport.getId());
                    return true;
                }
            }
            return false;
        });
    }


    /**
     * Builds the Cartesian product of the scopes, with the first dimension varying slowest.
     * Example: [[1,2],[3,4]] gives [1,3],[1,4],[2,3],[2,4], one list per combination in scope
     * order. Empty input gives an empty result.
     */
    private List<List<Long>> descartes(List<List<Long>> dimScopeListS) {
        List<List<Long>> resultList = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(dimScopeListS)) {
            return resultList;
        }
        for (int i = 0; i < dimScopeListS.size(); i++) {
            List<Long> currDimScopeList = dimScopeListS.get(i);
            if (i == 0) {
                // The first scope seeds singleton lists, which cannot grow, so every later level
                // copies into a new ArrayList before appending.
                resultList = currDimScopeList.stream().map(item -> Collections.singletonList(item)).collect(Collectors.toList());
            } else {
                resultList = resultList.stream().map(item -> {
                    return currDimScopeList.stream().map(item2->{
                        List<Long> item2List = new ArrayList<>(item);
                        item2List.add(item2);
                        return item2List;
                    }).collect(Collectors.toList());
                }).flatMap(o -> o.stream()).collect(Collectors.toList());
            }
        }
        return resultList;
    }

    /**
     * Sums only dirty rows of main-table plan reports. Summary rows are found through source-id
     * links loaded once for all dirty ids, with no dimension index involved.
     */
    private FpmOperateResult<SumPlanUpdateInfo> sdkReportPlanReportUpperSum(List<Report> reportPlanList, SumPlanReport sumPlanReport,
                                                                            SunReportSumStatus sumStatus, FundPlanSystem system, List<MetricMember> needSumMetrics) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper")) {
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);
            Predicate<Report> skipPlanReportIfNonMainTable = (report -> !report.getTemplate().isMainTable());
            // isDirty may be null; null counts as not dirty.
            Predicate<ReportData> dirtyReportDataPredicate = (reportData -> Objects.nonNull(reportData.isDirty()) && reportData.isDirty());

            List<Long> allSourceIds = reportPlanList.stream()
                    .map(Report::getReportDataList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .filter(dirtyReportDataPredicate)
                    .map(ReportData::getId)
                    .collect(Collectors.toList());

            Map<Long, List<ReportData>> sourceId2SumReportDataMap = getSourceId2ReportDataMap(sumPlanReport.getId(), allSourceIds);
            span.addTag("foreach sum Report");
            for (Report planReport : reportPlanList) {
                Long planReportId = planReport.getId();
                logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
                if (skipPlanReportIfNonMainTable.test(planReport)) {
                    continue;
                }

                List<ReportData> reportDataList = planReport.getReportDataList();
                if (EmptyUtil.isEmpty(reportDataList)) {
                    continue;
                }

                span.addTag("foreach sum Report ReportDataSum");
                reportDataList.stream()
                        .filter(dirtyReportDataPredicate)
                        .forEach(data -> dealReportDataSum(data, sumPlanUpdateInfo, needSumMetrics, sourceId2SumReportDataMap));
            }
            return FpmOperateResult.success(sumPlanUpdateInfo);
        }
    }

    /**
     * Folds one dirty row: reuses the single linked summary row or creates one, rejecting multiple
     * links. New rows are appended directly to the summary's data list. reportData must be a
     * BatchSaveSDKReportData, or the cast for the amount update fails.
     */
    private void dealReportDataSum(ReportData reportData, SumPlanUpdateInfo sumPlanUpdateInfo,
                                   List<MetricMember> needSumMetricS, Map<Long, List<ReportData>> sourceId2SumReportDataMap) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return;
        }
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();
        List<TemplateMetricType> templateMetricTypes = needSumMetricS.stream()
                .map(MetricMember::getTemplateMetricType)
                .collect(Collectors.toList());

        // Matching is by source id only, not by dimensions, so a dirty row never linked before
        // always gets a new summary row.
        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.getOrDefault(reportData.getId(), new LinkedList<>());
        if (sumReportDataList.size() > 1) {
            logger.info("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】",
                    reportData.getId(), sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()));
            throw new KDBizException(ResManager.loadKDString("汇总表中数据异常，同一维度组合下存在多个数据。", "SumPlanService_4",
                    "tmc-fpm-business", new Object[0]));
        }
        ReportData sumReportData;
        if (sumReportDataList.size() == 1) {
            sumReportData = sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else {
            //汇总
            sumReportData = new ReportData(reportData);
            //将维度替换为汇总主体
            List<TemplateDim> dimList = sumReportData.getDimList();
            TemplateDim templateDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG)
                    .findFirst()
                    .orElse(null);
            int index = dimList.indexOf(templateDim);
            if (index != -1) {
                sumReportData.getDimValList().set(index, sumOrgMemberId);
            }
            sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
            sumReportData.setId(DB.genGlobalLongId());
            sumReportData.setRemark(null);
            sumReportData.setEffectFlag(false);
            sumReportData.setSystemId(reportData.getSystemId());
            sumReportData.setMainTable(template.isMainTable());
            //设置汇总表的金额单位
            sumReportData.setAmountUnit(template.getAmountUnit());

            sumReportData.setPlanAmt(BigDecimal.ZERO);
            sumReportData.setLockAmt(BigDecimal.ZERO);
            sumReportData.setActAmt(BigDecimal.ZERO);
            sumReportData.setReportPlanAmt(BigDecimal.ZERO);
            sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            sumReportData.setSourceIdList(new ArrayList<>(8));
            sumPlanReport.getReportDataList().add(sumReportData);
            sumPlanUpdateInfo.addSaveReportData(sumReportData);
        }

        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
            sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(),
                    sumReportData.getId(), reportData.getId()));
        }

        // Amounts are updated from the differences carried by the SDK row, restricted to the
        // requested metric types.
        MetricValueUtils.updateSDKReportDataDiffAmt(templateMetricTypes, sumReportData, (BatchSaveSDKReportData) reportData);

    }

    /**
     * Maps each source id to the summary rows of reportId that list it as a source. Rows are
     * loaded in batches of at most 1000 ids, so 2500 ids take three queries of 1000, 1000 and 500.
     * Ids that load nothing are dropped, and no linked ids at all gives an empty map.
     */
    private Map<Long, List<ReportData>> getSourceId2ReportDataMap(Long reportId, List<Long> sourceId) {
        IReportRepository iReportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        Map<Long, List<Long>> sourceId2ReportDataIdMap = iReportRepository.getSourceId2ReportDataIdMap(reportId, sourceId);
        List<Long> reportDataIds = sourceId2ReportDataIdMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(reportDataIds)) {
            return new HashMap<>(1);
        }
        IReportDataQueryService iReportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

        List<ReportData> allReportDataList = new LinkedList<>();
        List<List<Long>> splitList = ListUtils.splitList(reportDataIds, 1000L);
        for (List<Long> dataIds : splitList) {
            List<ReportData> queryReportDataList = iReportDataQueryService.queryReportData(t -> {
                t.setIdList(dataIds);
                t.setNeedDimIfValueIsNotEmpty(true);
            });
            allReportDataList.addAll(queryReportDataList);
        }
        // A row loaded more than once keeps its first instance, so all links to it share one
        // object.
        Map<Long, ReportData> reportDataMap = allReportDataList.stream().collect(Collectors.toMap(ReportData::getId
                , Function.identity(), (a1, a2) -> a1));
        Map<Long, List<ReportData>> sourceId2ReportDataMap = new HashMap<>(sourceId2ReportDataIdMap.size(), 1.0f);
        for (Map.Entry<Long, List<Long>> entry : sourceId2ReportDataIdMap.entrySet()) {
            List<ReportData> reportDataList = sourceId2ReportDataMap.computeIfAbsent(entry.getKey(), val -> new LinkedList<>());
            entry.getValue().stream()
                    .map(reportDataMap::get)
                    .filter(Objects::nonNull)
                    .forEach(reportDataList::add);
        }
        return sourceId2ReportDataMap;
    }

    /**
     * Applies changes from dirty, non-auxiliary rows of main-table plan reports to the audited
     * summary. Linked summary rows are loaded by source id and indexed by dimensions, excluding
     * auxiliary rows. A changed row can then also match a summary row it is not linked to. Nothing
     * is persisted here.
     */
    private FpmOperateResult<SumPlanUpdateInfo> dealSumPlanReportChangeUpper(List<Report> reportPlanList, SumPlanReport sumPlanReport, FundPlanSystem fundPlanSystem, boolean hasChangeBeginPeriod) {
        SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanReport);
        Predicate<Report> skipPlanReportIfNonMainTable = (report -> !report.getTemplate().isMainTable());
        Predicate<ReportData> dirtyReportDataPredicate = (reportData -> !reportData.isAuxiliaryInfo() && Objects.nonNull(reportData.isDirty()) && reportData.isDirty());

        List<Long> allSourceIds = reportPlanList.stream()
                .map(Report::getReportDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .filter(dirtyReportDataPredicate)
                .map(ReportData::getId)
                .collect(Collectors.toList());

        // 获取汇总表中的数据与source的映射关系
        Map<Long, List<ReportData>> sourceId2SumReportDataMap = getSourceId2ReportDataMap(sumPlanReport.getId(), allSourceIds);
        // 多个编制表的数据可以汇总到同一个汇总表的数据上，这里将其全部汇成一个集合
        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
        // 构建维度索引，排除辅助信息数据
        QueryIndexInfo<Object, ReportData> sumReportQueryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(sumReportDataList, fundPlanSystem, rd -> !rd.isAuxiliaryInfo());

        for (Report planReport : reportPlanList) {
            Long planReportId = planReport.getId();
            logger.info("计划编制子表数据汇总：reportId:{}", planReportId);
            if (skipPlanReportIfNonMainTable.test(planReport)) {
                continue;
            }

            List<ReportData> reportDataList = planReport.getReportDataList();
            if (EmptyUtil.isEmpty(reportDataList)) {
                continue;
            }

            reportDataList.stream()
                    .filter(dirtyReportDataPredicate)
                    .forEach(data -> dealChangeReportDataSum(data, sumPlanUpdateInfo, sourceId2SumReportDataMap, sumReportQueryIndexInfo, planReport.getTemplate(), hasChangeBeginPeriod));
        }
        return FpmOperateResult.success(sumPlanUpdateInfo);

    }

    /**
     * Chooses the target summary row in order. Exactly one linked row is reused. Several linked
     * rows or several index hits log a warning and use the first linked row, else the first hit. A single index hit is
     * reused after its dimensions are reset from the source. Otherwise a new row is created. The
     * source link is then recorded and the plan amount updated incrementally.
     */
    private void dealChangeReportDataSum(ReportData reportData, SumPlanUpdateInfo sumPlanUpdateInfo,
                                         Map<Long, List<ReportData>> sourceId2SumReportDataMap,
                                         QueryIndexInfo<Object, ReportData> sumReportQueryIndexInfo, ReportTemplate reportTemplate,
                                         boolean hasChangeBeginPeriod) {
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            return;
        }
        OrgMember sumOrgMember = sumPlanReport.getCompanyMemberList().get(0);
        Long sumOrgMemberId = sumOrgMember.getId();
        ReportTemplate template = sumPlanReport.getTemplate();

        List<ReportData> sumReportDataList = sourceId2SumReportDataMap.getOrDefault(reportData.getId(),
                new LinkedList<>());
        DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData, reportTemplate);
        // The lookup key uses the plan template's dimensions with the org dimension set to the
        // summary org, matching how summary rows are keyed.
        DimensionInfoHelper.replaceDimValue(dimensionInfoBean, sumOrgMember.getDimensionId(), sumOrgMemberId);
        ReportData sumReportData;
        if (sumReportDataList.size() == 1) {
            sumReportData = sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else if (sumReportDataList.size() > 1 || sumReportQueryIndexInfo.findList(dimensionInfoBean).size() > 1) {
            logger.warn("汇总表中数据异常，同一维度组合下存在多个数据,【{}】,【{}】",
                    reportData.getId(), sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()));
            sumReportData = sumReportDataList.isEmpty() ? sumReportQueryIndexInfo.findList(dimensionInfoBean).get(0) : sumReportDataList.get(0);
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else if (sumReportQueryIndexInfo.findList(dimensionInfoBean).size() == 1) {
            //存在
            sumReportData = sumReportQueryIndexInfo.findList(dimensionInfoBean).get(0);
            // An index-matched row takes fresh copies of the source's dimensions and values, with
            // the org slot then set to the summary org. The source's own lists are not altered.
            sumReportData.setDimList(new ArrayList<>(reportData.getDimList()));
            sumReportData.setDimValList(new ArrayList<>(reportData.getDimValList()));
            int index = IntStream.range(0, sumReportData.getDimList().size())
                    .filter(i -> sumReportData.getDimList().get(i).getDimType() == DimensionType.ORG)
                    .findAny()
                    .getAsInt();
            if (index != -1) {
                sumReportData.getDimValList().set(index, sumOrgMemberId);
            }
            sumPlanUpdateInfo.addUpdateReportData(sumReportData);
        } else {
            //汇总
            sumReportData = new ReportData(reportData);
            //将维度替换为汇总主体
            List<TemplateDim> dimList = sumReportData.getDimList();
            TemplateDim templateDim = dimList.stream().filter(dim -> dim.getDimType() == DimensionType.ORG)
                    .findFirst()
                    .orElse(null);
            int index = dimList.indexOf(templateDim);
            if (index != -1) {
                sumReportData.getDimValList().set(index, sumOrgMemberId);
            }
            sumReportData.setReportId(sumPlanUpdateInfo.getSumPlanReport().getId());
            sumReportData.setId(DB.genGlobalLongId());
            sumReportData.setRemark(null);
            sumReportData.setEffectFlag(false);
            sumReportData.setSystemId(reportData.getSystemId());
            sumReportData.setMainTable(template.isMainTable());
            //设置汇总表的金额单位
            sumReportData.setAmountUnit(template.getAmountUnit());

            sumReportData.setPlanAmt(BigDecimal.ZERO);
            sumReportData.setLockAmt(BigDecimal.ZERO);
            sumReportData.setActAmt(BigDecimal.ZERO);
            sumReportData.setReportPlanAmt(BigDecimal.ZERO);
            sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
            sumReportData.setPreCalcActAmt(BigDecimal.ZERO);
            sumReportData.setSourceIdList(new ArrayList<>(8));
            sumPlanReport.getReportDataList().add(sumReportData);
            sumPlanUpdateInfo.addSaveReportData(sumReportData);
        }
        List<Long> sourceIdList = sumReportData.getSourceIdList();
        if (!sourceIdList.contains(reportData.getId())) {
            sourceIdList.add(reportData.getId());
            sumPlanUpdateInfo.addSaveSourceIdEntryData(new SourceIdEntryData(sumReportData.getReportId(),
                    sumReportData.getId(), reportData.getId()));
        }
        // When the begin period changed, the unit-converted preCalcActAmt is added to the summary
        // row's value. If EmptyUtil.isNoEmpty accepts the sum, it also becomes the actual amount,
        // replacing the previous one.
        if (hasChangeBeginPeriod) {
            BigDecimal preCalcActAmt = AmountUtil.convert(AmountUnitEnum.get(reportData.getAmountUnit().getNumber()),
                    AmountUnitEnum.get(sumReportData.getAmountUnit().getNumber()), reportData.getPreCalcActAmt());
            BigDecimal addRes = CommonUtils.getValueIfNull(sumReportData.getPreCalcActAmt())
                    .add(CommonUtils.getValueIfNull(preCalcActAmt));
            sumReportData.setPreCalcActAmt(addRes);
            if (EmptyUtil.isNoEmpty(addRes)) {
                sumReportData.setActAmt(addRes);
            }
        }
        // Only the plan amount is updated incrementally from the source; other metrics are left as
        // they are.
        MetricValueUtils.incrementalUpdateReportDataAmt(Collections.singletonList(TemplateMetricType.PLANAMT), sumReportData, reportData);
    }
}
