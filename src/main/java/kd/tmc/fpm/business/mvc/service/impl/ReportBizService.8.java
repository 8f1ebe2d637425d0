/*
 * Recalculates plan amounts of fund-plan reports and holds helpers for smart filling and currency
 * conversion. recalculateReportPlanAmt reads report header rows and sorts them by reporting
 * organization into one main report, detail sub-reports and fixed sub-reports. For each
 * organization it recalculates the detail sub-reports, each saved in its own transaction and then
 * summed into the main report, then the fixed sub-reports, and last the main report, which is
 * given the ids of sub-reports that saved. The conversion helpers share a caller-owned rate map:
 * convertCurrencyAmtIfNeed fills it, including misses, and buildNonExistRateErrorMsgIfNeed turns
 * the misses into messages. unSubmitReport acts only for service-triggered operations.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.property.ReportProp;

import org.apache.commons.lang3.tuple.Pair;

public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * Repositories and services are resolved through FpmServiceFactory once, when the instance is
     * created, and then reused by every call.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);
    private IReportDataSaveService reportDataSaveService;
    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private TaskHandleService taskHandleService;

    @Override
    public FpmOperateResult unSubmitReport(Report report, ReportOpType opType) {
        // Matching is by number, so only a SERVICE operation unsubmits through the repository;
        // every other type returns success without touching the report.
        if (ReportOpType.SERVICE.getNumber().equals(opType.getNumber())) {
            reportRepo.unSubmit(report.getId());
        }
        return FpmOperateResult.success();
    }

    /**
     * 转换明细维度成员值，主要支持智能填列
     */
    private Pair<Boolean, Object> transferDetailDimVal4SmartGel(Dimension currDim, BizProps bizProps, Object counterpartyTypeVal,
                                                                BaseDataByNameProvider baseDataByNameProvider) {
        // The left flag is false only for the plan-amount dimension, which callers should leave
        // alone; in every other case it is true, even when the converted value is null, empty or
        // 0.
        MemberType memberType = currDim.getMemberType();
        //计划金额维度不做转换
        if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            return Pair.of(Boolean.FALSE, null);
        }
        Object bizVal = null;
        Long baseDataId = null;
        if (Objects.nonNull(bizProps)) {
            bizVal = bizProps.getValue();
            baseDataId = bizProps.getBaseDataId();
        }
        // Starts from the raw value, so member types not handled below pass the bill value through
        // unchanged.
        Object finalBizVal = bizVal;
        if (memberType == MemberType.DATE) {
            // The value is parsed as text in year-month-day form; a null value stays null.
            finalBizVal = Objects.isNull(bizVal) ? null : DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
        }
        if (memberType == MemberType.AMOUNT) {
            // A null amount becomes ZERO; text that is not a number makes the BigDecimal
            // constructor throw NumberFormatException.
            finalBizVal = bizVal != null ? new BigDecimal(bizVal.toString()) : BigDecimal.ZERO;
        }
        if (memberType == MemberType.TEXT) {
            // A null text value becomes an empty string, never null.
            finalBizVal = bizVal != null ? bizVal.toString() : "";
        }
        if (memberType == MemberType.BASE_DATA) {
            DetailDimType detailDimType = currDim.getDetailDimType();
            List<DynamicObject> baseDataList;
            switch (detailDimType) {
                case BANK_CATE:
                case BANK_ACCOUNT:
                case BUSINESS_PARTNER:
                    // For these three kinds the entity type to search by name comes from the
                    // enum's extVal, not from the dimension's own base data type.
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(detailDimType.getExtVal().toString(),
                            bizVal);
                    break;
                case COUNTERPARTY_NAME:
                    // The counterparty type value decides which entity to search; without it the
                    // list is empty, so the result below becomes 0.
                    baseDataList = Objects.isNull(counterpartyTypeVal) ? Collections.emptyList() : baseDataByNameProvider
                            .getBaseDataListByName(counterpartyTypeVal.toString(), bizVal);
                    break;
                default:
                    baseDataList = baseDataByNameProvider.getBaseDataListByName(currDim.getBaseDataType(), bizVal);
                    break;
            }
            // No match gives 0L, one match gives its id, and several matches prefer the id already
            // carried by bizProps. For example, if names match ids 11 and 12 and bizProps holds
            // 12, the result is 12; if it holds 99 or nothing, the first match, 11, is used.
            if (EmptyUtil.isEmpty(baseDataList)) {
                finalBizVal = 0L;
            } else if (baseDataList.size() == 1) {
                finalBizVal = baseDataList.get(0).getLong("id");
            } else {
                // The copy is needed because the lambda below may only read effectively final
                // locals.
                Long finalBaseDataId = baseDataId;
                boolean isSameBaseData = EmptyUtil.isNoEmpty(baseDataId)
                        && baseDataList.stream().map(item -> item.getLong("id")).anyMatch(itemId -> Objects.equals(itemId, finalBaseDataId));
                if (isSameBaseData) {
                    finalBizVal = baseDataId;
                } else {
                    finalBizVal = baseDataList.get(0).getLong("id");
                }
            }
        }
        return Pair.of(Boolean.TRUE, finalBizVal);
    }

    //维匹配
    private MappingInfo matchingDimMemberMapping(MatchMapping matchMapping, BillBizInfo billBizInfo,
                                                 Set<Long> tplMemberScope, DimMappingBaseDataProvider dimMappingBaseDataProvider) {
        // A new strategy is built for every call; process must run before getResult is read.
        DimMemberMappingStrategy iMappingStrategy = new DimMemberMappingStrategy(matchMapping, billBizInfo, true,
                tplMemberScope, dimMappingBaseDataProvider);
        iMappingStrategy.process();
        return iMappingStrategy.getResult();
    }

    /**
     * Converts only when the matched member belongs to a currency dimension found in dimList;
     * otherwise the amount comes back unchanged. It returns null when no rate exists.
     * exchangeRateMap is shared across calls and caches rates under "source#target", including
     * misses as null. For example, a mapping main id 1 and a member source id 2 give key "1#2";
     * with rate 0.5, an amount of 100 becomes 50.0.
     */
    private BigDecimal convertCurrencyAmtIfNeed(DimMember matchedDimMember, MappingInfo matchedMappingInfo,
                                                Map<Long, Dimension> dimList, Map<String, BigDecimal> exchangeRateMap,
                                                BigDecimal matchedPlanAmt, Report report) {
        //匹配到币种维度成员时，将映射币种的金额按汇率转换到该成员的币种
        if (matchedDimMember != null && matchedMappingInfo != null &&
                dimList.containsKey(matchedDimMember.getDimensionId()) &&
                dimList.get(matchedDimMember.getDimensionId()).getDimType().isCurrencyDim()) {
            // The member's source id is the target currency, and the mapping's main id is the
            // currency the amount is in.
            Long targetCurrencyId = matchedDimMember.getSourceId();
            Long sourceCurrencyId = matchedMappingInfo.getMainId();
            //源与目标币种一致，直接返回
            if (Objects.equals(sourceCurrencyId, targetCurrencyId)) {
                return matchedPlanAmt;
            }
            String rateKey = sourceCurrencyId + "#" + targetCurrencyId;
            BigDecimal rate;
            // containsKey, not get, tells a cached miss (stored as null) apart from a pair never
            // asked for, so a missing rate is looked up only once.
            if (exchangeRateMap.containsKey(rateKey)) {
                rate = exchangeRateMap.get(rateKey);
                if (rate == null) {
                    return null;
                }
            } else {
                // The rate comes from the report's own exchange rate table at the report's rate
                // date.
                rate = BaseDataServiceHelper.getExchangeRate(report.getExchangeRateTableId(), sourceCurrencyId,
                        targetCurrencyId, report.getExchangeRateDate());
                if (rate == null) {
                    // The miss is recorded so later calls skip the lookup and
                    // buildNonExistRateErrorMsgIfNeed can report the pair.
                    exchangeRateMap.put(rateKey, null);
                    return null;
                }
                exchangeRateMap.put(rateKey, rate);
            }
            //转换
            matchedPlanAmt = matchedPlanAmt.multiply(rate);
        }
        return matchedPlanAmt;
    }

    /**
     * Produces one localized message for every pair cached with a null rate. Keys must have the
     * "sourceId#targetId" form written by convertCurrencyAmtIfNeed, because they are split on "#"
     * and each part is parsed as a currency id. Names are loaded from the currency cache.
     */
    private List<String> buildNonExistRateErrorMsgIfNeed(Map<String, BigDecimal> exchangeRateMap) {
        List<String> errorMsgList = new LinkedList<>();
        exchangeRateMap.forEach((rateKey, rate) -> {
            if (rate == null) {
                String[] currencyId = rateKey.split("#");
                DynamicObject sourceCurrency =
                        TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(currencyId[0])), "bd_currency", "name");
                DynamicObject targetCurrency =
                        TmcDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(currencyId[1])), "bd_currency", "name");
                errorMsgList.add(String.format(ResManager.loadKDString("%1$s和%2$s币种之间缺少转换汇率，请先进行维护。", "ReportPoConverter_1", "tmc-fpm-business", new Object[0]),
                        sourceCurrency.getString("name"), targetCurrency.getString("name")));
            }
        });
        return errorMsgList;
    }

    /**
     * Tidies report rows after a smart-fill batch. Set membership relies on ReportData's equals
     * and hashCode.
     */
    private void afterSmartGelReportData(Report report, Set<ReportData> currBatchGelDataSet, FundPlanSystem system) {
        ReportTemplate template = report.getTemplate();
        // 固定-智能填列：当前填列之外的其它手工输入栏位置为0
        if (template.getTemplateType() == TemplateType.FIXED) {
            // Fixed templates: rows outside the current batch whose subject is a manual-input
            // account get a zero plan reference amount. They are marked dirty so the zero is
            // saved, while filled rows and non-manual accounts keep their values.
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<Long> inputMemIdList = accountSettings.stream()
                    // 只处理手工输入的科目
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId)
                    .collect(Collectors.toList());
            report.getReportDataList().stream()
                    .forEach(item -> {
                        Object subjectId = item.getDimValByDimType(DimensionType.SUBJECTS);
                        if (!currBatchGelDataSet.contains(item) && inputMemIdList.contains(subjectId)) {
                            item.setPlanReferenceAmt(BigDecimal.ZERO);
                            item.setDirty(true);
                        }
                    });
        }
        // 基础明细表-智能填列：以当前智能填列结果为基准编辑，只有生效的模板行和智能填列结果有效
        if (template.getTemplateType() == TemplateType.DETAIL) {
            // Detail templates keep only rows from this batch plus rows with no source ids.
            // Everything else produced by earlier fills is dropped before the rows are rebuilt for
            // the system.
            List<ReportData> finalList = report.getReportDataList().stream()
                    // 当前生效数据
                    .filter(item -> currBatchGelDataSet.contains(item) || EmptyUtil.isEmpty(item.getSourceIdList()))
                    .collect(Collectors.toList());
            report.setReportDataList(finalList);
            ReportHelper.resetDetailReportRow(report, system);
        }
    }



    private void asyncUpdateUnCompleteApprovedRecordIfNeed(Long sumOrgId, Long reportPeriodId, SumPlanReport sumPlanReport) {
        // Looks up summary plan records for the same organization and period; without one there is
        // nothing to update yet.
        QFilter qFilter = new QFilter("reportorg", "=", sumOrgId).and("reportperiod", "=", reportPeriodId);
        List<Object> sumPlanRecordIds = QueryServiceHelper.queryPrimaryKeys("fpm_reportplansum", qFilter.toArray(), null, -1);
        // 汇总表还没变更出来，不需要异步更新数据
        if (EmptyUtil.isEmpty(sumPlanRecordIds)) {
            return;
        }
        // Only the first id is used when the query returns several.
        Long sumPlanRecordId = (Long) sumPlanRecordIds.get(0);
        ApprovedAmountRecord approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecordId);
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            return;
        }
        // A globally unique id identifies the task both in storage and in the message.
        Long taskId = DB.genGlobalLongId();
        logger.info("主表追加上汇汇总表[{}]-需要更新汇总记录[{}]-未完全核定的核定记录[{}]-异步更新任务ID[{}]", sumPlanReport.getId(), sumPlanRecordId, approvedAmountRecord.getId(), taskId);
        TaskRecord taskRecord = new TaskRecord();
        taskRecord.setId(taskId);
        taskRecord.setTaskType(TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        // The group id is the fund plan system id, so tasks of one system share a group.
        taskRecord.setGroupId(String.valueOf(sumPlanReport.getSystemId()));
        Map<String, Object> param = new HashMap<>(2);
        param.put("sumPlanRecordId", sumPlanRecordId);
        param.put("systemId", sumPlanReport.getSystemId());
        // Only the summary record id and system id travel in the task info, serialized as JSON.
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));
        // The task is saved before the message carrying the same serialized record is published.
        taskHandleService.saveTask(taskRecord);
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK, SerializationUtils.toJsonString(taskRecord));
    }


    @Override
    public FpmOperateResult<Void> recalculateReportPlanAmt(RecalculateReportPlanAmtParamDTO qParam) {
        //加载所有报表的数据
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report", String.join(",", ReportProp.loadRecalculateAmtProps()),
                new QFilter[]{new QFilter("id", "in", qParam.getReportIds())});
        // Duplicate ids keep the first row.
        Map<Long, DynamicObject> reportDyMap = (Map<Long, DynamicObject>) reportDyColl.stream().collect(Collectors.toMap(key -> key.getLong("id"),
                Function.identity(), (a, b) -> a));
        Set<Long> reportOrgIdSet = new HashSet(16);
        Map<Long, List<Long>> detailSubReportMap = new HashMap<>(16);
        Map<Long, List<Long>> fixSubReportMap = new HashMap<>(16);
        //按组织维度分类的主表
        Map<Long, Long> mainReportMap = new HashMap<>(16);
        // Ids with no stored report are skipped. A main report is kept per organization, and a
        // later one overwrites an earlier one. Sub-reports go by template type, and other types
        // only record their organization.
        qParam.getReportIds().stream().filter(reportDyMap::containsKey).forEach(reportId -> {
            DynamicObject reportDy = reportDyMap.get(reportId);
            Long reportOrgId = reportDy.getLong("reportorg.id");
            reportOrgIdSet.add(reportOrgId);
            boolean isMainTable = reportDy.getBoolean("templatebak.ismaintable");
            if (isMainTable) {
                mainReportMap.put(reportOrgId, reportId);
                return;
            }
            String templateType = reportDy.getString("templatebak.templatetype");
            if(TemplateType.DETAIL == TemplateType.getByNumber(templateType)){
                List<Long> detailSubReportIds = detailSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                detailSubReportIds.add(reportId);
                return;
            }
            if(TemplateType.FIXED == TemplateType.getByNumber(templateType)){
                List<Long> fixSubReportIds = fixSubReportMap.computeIfAbsent(reportOrgId, val -> new LinkedList<>());
                fixSubReportIds.add(reportId);
            }
        });
        FundPlanSystem fundPlanSystem = dimRepo.loadSystem(qParam.getSystemId());
        // Order per organization matters: the main report is loaded first because detail
        // sub-reports are summed into it, and it is recalculated last using the ids of sub-reports
        // that saved.
        for (Long reportOrgId : reportOrgIdSet) {
            Report mainReport = null;
            Set<Long> successSubReportIdSet = new HashSet<>(4);
            //加载主表
            if(mainReportMap.containsKey(reportOrgId)) {
                mainReport = reportRepo.loadReportWithAllDimension(mainReportMap.get(reportOrgId));
            }
            //加载明细表并重算+向上填报
            if(detailSubReportMap.containsKey(reportOrgId)){
                List<Long> detailSubReportIds = detailSubReportMap.get(reportOrgId);
                //重算明细表金额并且向上追加
                Set<Long> successDetailSubReportIdSet = this.recalculateDetailSubReportAmt(detailSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successDetailSubReportIdSet);
            }
            //重算固定表
            if(fixSubReportMap.containsKey(reportOrgId)) {
                List<Long> fixSubReportIds = fixSubReportMap.get(reportOrgId);
                Set<Long> successFixSubReportIdSet = this.recalculateFixSubReportAmt(fixSubReportIds, fundPlanSystem, mainReport);
                successSubReportIdSet.addAll(successFixSubReportIdSet);
            }
            //重算主表金额
            if(mainReport != null){
                recalculateMainReportAmt(mainReport, fundPlanSystem, successSubReportIdSet);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * 重算并保存报表金额，不向上汇总
     */
    private FpmOperateResult saveReportWithoutSumToParent(Report report, FundPlanSystem system) {
        // Saves through one required transaction. On any exception it rolls back and returns an
        // error result instead of throwing, so the caller can carry on with other reports. Steps
        // run in order: calculate, rebuild data, mark rows effective, check amounts, save.
        logger.info(String.format("报表保存，%s", report.getId()));
        try (TXHandle txHandle = TX.required()) {
            try {
                reportService.calculateReport(report, system);
                reportService.reBuildReportData(report, system, true);
                // Rows still not effective after the rebuild are switched on and flagged dirty so
                // the save writes them.
                report.getReportDataList().stream()
                        .filter(rd -> !rd.isEffectFlag())
                        .forEach(rd -> {
                            rd.setEffectFlag(true);
                            rd.setDirty(Boolean.TRUE);
                        });
                ReportHelper.checkReportDataAmt(report);
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error("报表[{}]保存异常, {}", report.getId(), e.getMessage(), e);
                txHandle.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }


    private Set<Long> recalculateDetailSubReportAmt(List<Long> detailSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {
        //分组重算明细表
        List<List<Long>> detailSubReportIdGroup = ListUtils.splitList(detailSubReportIds, 2L);
        // The set starts with every requested id and only failed saves are removed, so an id the
        // repository does not return stays in it.
        Set<Long> successReportIdSet = new HashSet<>(detailSubReportIds);
        for (List<Long> subReportIds : detailSubReportIdGroup) {
            List<Report> detailSubReports = reportRepo.loadReport(new HashSet(subReportIds));
            for (Report detailReport : detailSubReports) {
                FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(detailReport, fundPlanSystem);
                // A failed report is neither summed into the main report nor counted as a success.
                if (!saveResult.isSuccess()) {
                    successReportIdSet.remove(detailReport.getId());
                    continue;
                }
                //向上填列
                if (mainReport != null) {
                    //清空主表里对应的科目金额
                    clearMainReportDetailInputSubjectAmt(mainReport, detailReport, fundPlanSystem);
                    reportService.sumToParent(mainReport, detailReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }
        }
        return successReportIdSet;
    }

}
