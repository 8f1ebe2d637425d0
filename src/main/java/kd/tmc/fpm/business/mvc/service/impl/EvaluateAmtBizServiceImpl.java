/*
 * Backs amount approval of a summary fund plan: it loads the stored approval record with the
 * summary report data it covers, finds the lower-level plan report data feeding each summary cell,
 * and writes approved amounts back. load chains fillCurrencyMap, which sets the lower orgs and
 * currency mapping, and fillReportData, which merges summary data per currency group.
 * loadWaitApprovedAmountAmtInfo widens a summary cell across lower orgs and mapped currencies and
 * expands main, sub and fixed child tables. save converts units, merges into the stored record and
 * checks ranges, then in a new transaction lets the nested ReportCalculate push differences into
 * report data, parent periods and main tables.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.io.IOUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.dataproc.save.impl.SyncShrekReportDataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.control.DimValueListInfo;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.EvalReportData;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecordMore;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombinationCurrencyMap;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionVal;
import kd.tmc.fpm.business.domain.model.sumplan.MainSubReport;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.dto.EvalDetailParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.EvalLoadParamDTO;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtDTO;
import kd.tmc.fpm.business.mvc.service.dto.WaitApprovedAmountAmtInfoResultDTO;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.LogFormatUtil;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * Holds no per-call state: every field is a collaborator assigned once when the instance is
 * created, so one instance can serve many calls, and ReportCalculate builds its own instance to
 * reach the repositories and private helpers.
 */
public class EvaluateAmtBizServiceImpl implements IEvaluateAmtBizService {
    /**
     * Repositories and services are built directly with new rather than passed in, so each
     * instance of this class owns separate copies; only the custom dimension sequence service
     * comes from FpmServiceFactory.
     */
    private ISumPlanRepository sumPlanRepository = new SumPlanRepository();

    private IReportDataQueryService reportDataQueryService = new ReportDataQueryService();

    private IReportRepository reportRepository = new ReportRepository();
    private ITemplateRepository templateRepository = new TemplateRepository();

    private IDimensionRepository dimensionRepository = new DimensionRepository();

    private IReportService reportService = new ReportService();

    private ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);

    private ISummaryConfigService summaryConfigService = new SummaryConfigServiceImpl();

    /**
     * Shared with the nested ReportCalculate class, so its log lines also appear under this class
     * name.
     */
    private static Log LOGGER = LogFactory.getLog(EvaluateAmtBizServiceImpl.class);

    /**
     * Loads only the left-hand summary rows of the approval record for a summary record id,
     * optionally narrowed to the given summary report data ids. Each string may hold several
     * comma-separated ids, so the input is split, trimmed and parsed first; blank strings are
     * skipped and a non-numeric item raises NumberFormatException. The repository is always asked
     * with Boolean.FALSE as its third argument.
     */
    @Override
    public ApprovedAmountRecord load(Long sumReportId, List<String> reportDataIdList, boolean needDetailEntry) {
        LOGGER.info("金额核定，只加载左侧分录：汇总额度信息，汇总记录id:{}, 汇总核定计划编制数据id:{}", sumReportId, reportDataIdList);
        // Example: ["11, 12", "", "13"] becomes [11, 12, 13]; a null or empty input gives an empty
        // list, which is still passed on to the repository.
        List<Long> collect = EmptyUtil.isEmpty(reportDataIdList) ? Collections.emptyList() :
                reportDataIdList.stream()
                        .filter(StringUtils::isNotEmpty).map(s -> s.split(",")).flatMap(Arrays::stream)
                        .map(String::trim).map(Long::valueOf).collect(Collectors.toList());
        return sumPlanRepository.loadApprovedAmtBySumId(sumReportId, collect, Boolean.FALSE);
    }

    /**
     * Loads the detail rows of one left-hand approval row and drops every detail whose plan report
     * data no longer exists in fpm_report, so the result never lists rows for deleted report data.
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> load(Long sumRecordId, Long approvalId, Boolean isDetail) {
        LOGGER.info("查询金额核定待核定记录信息，汇总记录id:{}, 左侧分录核定记录id:{}，是否明细核定:{}", sumRecordId, approvalId, isDetail);
        List<ApprovedAmountAmtDetailInfo> detailInfoList = sumPlanRepository.loadApprovedAmtBySumId(sumRecordId, approvalId, isDetail);
        removeDeletedSumPlanDetailInfo(detailInfoList);
        return detailInfoList;
    }

    /**
     * Builds everything the approval screen needs for one summary record: the approval header
     * (stored or freshly built), the enable flag, the fund plan system, the lower orgs, the
     * currency mapping, the merged summary report data and the custom dimension order. Returns
     * null when there is nothing to show, that is when no ids were passed and no record is stored,
     * or when no lower org takes part.
     */
    @Override
    public ApprovedAmountRecordMore load(EvalLoadParamDTO evalLoadParamDTO) {
        ApprovedAmountRecordMore approvedAmountRecordMore = new ApprovedAmountRecordMore();
        List<String> reportDataIdList = evalLoadParamDTO.getReportDataIdList();
        ApprovedAmountRecord approvedAmountRecord = load(evalLoadParamDTO.getSumRecordId(), reportDataIdList, Boolean.FALSE);
        // With neither selected cells nor a stored record there is no summary data to work from,
        // so null tells the caller there is nothing to approve.
        if (CollectionUtils.isEmpty(reportDataIdList) && EmptyUtil.isEmpty(approvedAmountRecord)) {
            return null;
        }
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(evalLoadParamDTO.getSumRecordId());
        // No stored record yet: a header is built from the request and the summary plan record, so
        // that later currency conversion has a unit, an exchange rate table and a rate date to
        // work with.
        if (EmptyUtil.isEmpty(approvedAmountRecord)) {
            approvedAmountRecord = new ApprovedAmountRecord();
            approvedAmountRecord.setMember(evalLoadParamDTO.getSumOrgId());
            approvedAmountRecord.setSystemId(evalLoadParamDTO.getSystemId());
            approvedAmountRecord.setOrgReportType(evalLoadParamDTO.getReportTypeId());
            approvedAmountRecord.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
            approvedAmountRecord.setAmountUnit(sumPlanRecord.getAmountUnit());
            approvedAmountRecord.setExRateDate(sumPlanRecord.getRateDate());
            approvedAmountRecord.setExRateTable(sumPlanRecord.getExchangeRateTableId());
        }
        // The enable flag must be set before fillApprovedAmountRecordMore, because fillCurrencyMap
        // passes isEnable to loadAllSubOrgIds to decide whether lower orgs are filtered by their
        // reporting status.
        approvedAmountRecordMore.setEnable(sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);
        approvedAmountRecordMore.setRecord(approvedAmountRecord);
        fillApprovedAmountRecordMore(approvedAmountRecordMore, evalLoadParamDTO, sumPlanRecord);
        // fillCurrencyMap leaves the lower org list unset when the summary config has no entries,
        // and loadAllSubOrgIds may return an empty list; in both cases there is nothing to approve
        // and null is returned.
        if (EmptyUtil.isEmpty(approvedAmountRecordMore.getAllSubOrgIds())) {
            return null;
        }
        approvedAmountRecordMore.setCustomDimSeqMap(iCustomDimSeqService.loadCustomDimSeqMap(sumPlanRecord.getSystemId()));
        return approvedAmountRecordMore;
    }

    /**
     * 更新未完成核定的核定记录，不修改编制数据
     *
     * @param approvedAmountRecord
     */
    @Override
    public FpmOperateResult<Void> updateUnCompleteApprovedRecord(ApprovedAmountRecord approvedAmountRecord, SumPlanRecord sumPlanRecord,
                                                                 FundPlanSystem fundPlanSystem, List<Long> approvalIds) {
        // Recomputes the unfinished approval rows named by approvalIds (summary report data ids)
        // and saves only the approval record; plan report data amounts are left alone. For each
        // chosen row it drops details of deleted report data, reloads the lower report data
        // awaiting approval, sets the row amount to their converted sum and appends details for
        // report data not yet listed. approvalIds must not be null, since it is copied into a
        // HashSet.
        Set<Long> approvalIdSet = new HashSet<>(approvalIds);
        List<ApprovedAmountAmtDetailInfo> approvalIdDetailInfoList =
                approvedAmountRecord.getAmountAmtInfoList()
                        .stream().filter(item -> approvalIdSet.contains(item.getReportDataId()))
                        .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                        .flatMap(Collection::stream).collect(Collectors.toList());
        // Pruning works on a flattened copy, so the surviving detail ids are collected next and
        // the original per-row lists are trimmed to them in the loop below.
        removeDeletedSumPlanDetailInfo(approvalIdDetailInfoList);
        Set<Long> existDetailInfoIdSet =
                approvalIdDetailInfoList.stream()
                        .map(ApprovedAmountAmtDetailInfo::getId).collect(Collectors.toSet());
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : approvedAmountRecord.getAmountAmtInfoList()) {
            if (approvalIdSet.contains(approvedAmountAmtInfo.getReportDataId())) {
                approvedAmountAmtInfo.getAmtDetailInfoList()
                        .removeIf(detailInfo ->
                                !existDetailInfoIdSet.contains(detailInfo.getId()));
            }
        }
        // 加载汇总参数配置
        SumPlanParamConfig sumPlanParamConfig =
                summaryConfigService.getSummaryParamConfig(sumPlanRecord.getSumPlanReportList().get(0));
        // 所有下级组织
        List<Long> allSubReportOrgIds =
                loadAllSubOrgIds(sumPlanParamConfig, sumPlanRecord.getOrgId(),
                        sumPlanRecord.getReportPeriodId(), sumPlanRecord.getReportStatus() == ReportStatus.ENABLE);
        // Lower orgs come from the config of the first summary plan report, so that list must not
        // be empty; they are filtered by reporting status only while the summary record is not
        // enabled.
        Set<Long> allSubReportOrgIdSet = new HashSet<>(allSubReportOrgIds);
        // 加载币种映射
        Map<Long, List<Long>> loadCurrencyMap = loadCurrencyMap(sumPlanParamConfig, sumPlanRecord.getOrgId());
        // loadCurrencyMap maps each summary currency member id to the lower currency ids mapped to
        // it, with the summary currency itself added to each list.
        Dimension currencyDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        // Currency members are looked up by id when converting lower amounts; on duplicate ids the
        // first member is kept.
        Map<Long, DimMember> currencyMemberMap =
                currencyDim.getAllDimMemberList()
                        .stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
        // Summary report data of the first summary plan report keyed by id; each approval id must
        // be one of them, since its currency is read from the matched data.
        Map<Long, ReportData> sumReportDataMap =
                sumPlanRecord.getSumPlanReportList().get(0).getReportDataList()
                        .stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : approvedAmountRecord.getAmountAmtInfoList()) {
            if (!approvalIdSet.contains(approvedAmountAmtInfo.getReportDataId())) {
                continue;
            }
            ReportData sumReportData = sumReportDataMap.get(approvedAmountAmtInfo.getReportDataId());
            Long currencyId = (Long) sumReportData.getDimValByDimensionId(currencyDim.getId());
            // A summary currency without a mapping gets a new list holding just itself, so lower
            // data in the same currency is always searched; computeIfAbsent also stores that list
            // in loadCurrencyMap. Example: summary currency 5 mapped to [7, 8] searches [7, 8, 5];
            // unmapped currency 9 searches [9].
            List<Long> mapCurrencyIds = loadCurrencyMap.computeIfAbsent(currencyId, val -> new ArrayList<>(2));
            if (!mapCurrencyIds.contains(currencyId)) {
                mapCurrencyIds.add(currencyId);
            }
            // The request names the summary record, all lower orgs, the summary cell ids and the
            // currencies to search; loadWaitApprovedAmountAmtInfo expands the cell across those
            // orgs and currencies.
            WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO = WaitApprovedAmountAmtDTO
                    .builder()
                    .sumRecordId(sumPlanRecord.getId())
                    .allSubOrgId(allSubReportOrgIdSet)
                    .reportDataIdStr(approvedAmountAmtInfo.getReportDataIdStr())
                    .currencyId(currencyId)
                    .currencyIds(loadCurrencyMap.get(currencyId))
                    .build();
            List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOS =
                    loadWaitApprovedAmountAmtInfo(waitApprovedAmountAmtDTO);
            // Report data already listed under this row; they still count towards the recomputed
            // total but get no second detail.
            Set<Long> approvedPlanReportDataIdSet =
                    approvedAmountAmtInfo.getAmtDetailInfoList().stream()
                            .map(ApprovedAmountAmtDetailInfo::getReportDataId)
                            .collect(Collectors.toSet());
            // Only entries marked level 1 are summed, each first converted into the summary cell's
            // currency and amount unit. Example: two lower entries of 100 and 50 in the summary
            // currency and unit give an approved amount of 150; at an exchange rate of 7 from
            // their currency the same entries give 1050.
            BigDecimal sumReportDataEvaluateAmt = BigDecimal.ZERO;
            List<ApprovedAmountAmtDetailInfo> addDetailInfoList = new LinkedList<>();
            for (WaitApprovedAmountAmtInfoResultDTO waitApprovedDTO : waitApprovedAmountAmtInfoResultDTOS) {
                ReportData reportData = waitApprovedDTO.getReportData();
                if (waitApprovedDTO.getLevel() == 1) {
                    BigDecimal realSourceAmt =
                            getAddSumReportDataEvaluateAmt(
                                    reportData,
                                    sumReportData, currencyDim,
                                    currencyMemberMap,
                                    approvedAmountRecord.getExRateTable(),
                                    approvedAmountRecord.getExRateDate(),
                                    waitApprovedDTO.getEvaluateAmt());
                    sumReportDataEvaluateAmt = sumReportDataEvaluateAmt.add(realSourceAmt);
                }
                // A detail already present is kept as it is, so its stored approved amount and
                // fill user stay untouched.
                if (approvedPlanReportDataIdSet.contains(waitApprovedDTO.getReportData().getId())) {
                    continue;
                }
                ApprovedAmountAmtDetailInfo detailInfo = new ApprovedAmountAmtDetailInfo();
                // New details take the lower data's original plan amount as both approved and
                // original approved amount, and fall back to the current user when the lower data
                // has no fill user.
                detailInfo.setFillUser(EmptyUtil.isEmpty(waitApprovedDTO.getFillUser()) ? Long.valueOf(RequestContext.get().getCurrUserId()) : waitApprovedDTO.getFillUser());
                detailInfo.setApprovedAmt(waitApprovedDTO.getEvaluateAmt());
                detailInfo.setOriginalApprovedAmt(waitApprovedDTO.getReportData().getOriginalPlanAmt());
                detailInfo.setReportDataId(waitApprovedDTO.getReportData().getId());
                detailInfo.setPlanReportNumber(waitApprovedDTO.getReport().getNumber());
                detailInfo.setReportId(waitApprovedDTO.getReport().getId());
                detailInfo.setEvalDetail(false);
                addDetailInfoList.add(detailInfo);
            }
            // The row amount is replaced by the fresh total, not adjusted by a difference.
            approvedAmountAmtInfo.setApprovedAmt(sumReportDataEvaluateAmt);
            approvedAmountAmtInfo.getAmtDetailInfoList().addAll(addDetailInfoList);
        }
        // 更新
        try (TXHandle tx = TX.required()) {
            // TX.required joins a transaction already open in the caller or starts one, so the
            // save commits or rolls back together with it.
            FpmOperateResult saveResult = sumPlanRepository.saveApprovedAmountRecord(approvedAmountRecord);
            if (!saveResult.isSuccess()) {
                return FpmOperateResult.error(saveResult.getMessageList());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Saves a submitted approval record. Detail amounts arrive in the base unit ONE and are
     * converted to each report's unit; the record is then merged into the stored one (or becomes
     * it on first approval), its summary amounts are range-checked, and only then are report data
     * and record written together in a new transaction. Failures come back as an error result
     * rather than as an exception.
     */
    @Override
    public FpmOperateResult save(ApprovedAmountRecord approvedAmountRecord) {
        ApprovedAmountRecord amountRecord = sumPlanRepository.loadApprovedAmtBySumId(approvedAmountRecord.getSumPlanRecordId());
        // Details of deleted report data are removed from the stored record and each stored row
        // total is recomputed from the remaining details before the merge, so the stored side
        // holds no stale rows.
        removeDeletedSumPlanApprovedRecord(amountRecord);
        // Detail amounts are converted from the base unit ONE into each plan report's own unit; a
        // report whose unit cannot be found raises KDBizException before anything is saved.
        convertApprovalAmt(approvedAmountRecord);
        // First approval for this summary record: the submitted record itself becomes the record
        // to save.
        if (amountRecord == null) {
            SumPlanRecord sumPlanRecord =
                    sumPlanRepository.loadSumPlanRecord(approvedAmountRecord.getSumPlanRecordId());
            // A submitted record without an org carries no header, so the header fields are copied
            // from the summary plan record.
            if (EmptyUtil.isEmpty(approvedAmountRecord.getMember())) {
                LOGGER.info("首次核定，从明细表保存，从汇总记录单获取单头信息,汇总记录id：{}", approvedAmountRecord.getSumPlanRecordId());
                approvedAmountRecord.setNumber(sumPlanRecord.getNumber());
                approvedAmountRecord.setSystemId(sumPlanRecord.getSystemId());
                approvedAmountRecord.setSummaryt(sumPlanRecord.getSumPlanSumType());
                approvedAmountRecord.setMember(sumPlanRecord.getOrgId());
                approvedAmountRecord.setOrgReportType(sumPlanRecord.getReportPeriodTypeId());
                approvedAmountRecord.setOrgReportPeriod(sumPlanRecord.getReportPeriodId());
                approvedAmountRecord.setExRateTable(sumPlanRecord.getExchangeRateTableId());
                approvedAmountRecord.setExRateDate(sumPlanRecord.getRateDate());
                approvedAmountRecord.setNumber(sumPlanRecord.getNumber());
            }
            amountRecord = approvedAmountRecord;
            // Summary row amounts are converted from the submitted unit into the summary plan
            // record's unit, which then becomes the record's unit.
            transferApprovedAmtUnitBeforeSave(approvedAmountRecord, sumPlanRecord.getAmountUnit());
        } else {
            // Later approvals convert into the stored record's unit and merge: matching rows and
            // details are updated in the stored record, new ones are appended, and the stored
            // record is what gets saved.
            transferApprovedAmtUnitBeforeSave(approvedAmountRecord, amountRecord.getAmountUnit());
            List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
            // 处理已存在的金额核定项和新增的金额核定项
            updateSameAndAddDiff(amountRecord.getAmountAmtInfoList(), amountAmtInfoList);
        }
        // 保存前校验
        FpmOperateResult checkAmtRoundResult = checkApprovedRecordAmtRoundBeforeSave(amountRecord);
        // Any summary row amount outside the allowed range stops the save before the transaction
        // opens, returning all messages at once.
        if (!checkAmtRoundResult.isSuccess()) {
            return checkAmtRoundResult;
        }
        // 在新事务中更新编制数据并保存核定记录，失败时回滚
        try (TXHandle tx = TX.requiresNew()) {
            // updateUnderlyingReportDataNew runs first so that report data changes and the record
            // save share this new, separate transaction; a failed save is turned into an exception
            // so the catch marks the transaction for rollback and the report data updates are
            // undone too. The caller's own transaction is not affected.
            try {
                updateUnderlyingReportDataNew(amountRecord);
                FpmOperateResult saveResult = sumPlanRepository.saveApprovedAmountRecord(amountRecord);
                if (!saveResult.isSuccess()) {
                    List<String> errorMsgList = saveResult.getMessageList();
                    throw new KDBizException(errorMsgList.stream().collect(Collectors.joining(",")));
                }
            } catch (Exception e) {
                tx.markRollback();
                LOGGER.error(e.getMessage(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Finds, for one summary cell (possibly several merged summary report data ids), the lower
     * plan report data waiting for approval. It queries plan data across all lower orgs and mapped
     * currencies, sorts main tables ahead of sub tables, keeps one entry per main cell, parks sub
     * table data that duplicate a main cell, and emits entries with their fill way, child template
     * and starting amount. When child templates occur, duplicates are split per sub table row and
     * fixed child templates are expanded into subject trees.
     */
    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountAmtInfo(WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        String reportDataIdStr = waitApprovedAmountAmtDTO.getReportDataIdStr();
        // The id string is split on commas without trimming, so it must look like "11,12"; an item
        // such as " 12" raises NumberFormatException. All ids are expected to belong to one
        // summary report, since only the first data's report and template are loaded.
        List<Long> sumReportDataIdList = Arrays.stream(reportDataIdStr.split(",")).map(Long::valueOf).collect(Collectors.toList());
        List<ReportData> sumReportDataList = getReportDataQueryResults(sumReportDataIdList);
        Report sumReport = getReport(sumReportDataList.get(0).getReportId(), rp -> rp.setNeedTemplate(true));
        ReportTemplate sumReportTemplate = sumReport.getTemplate();
        // 所有下级组织
        Set<Long> sumOrgIds = waitApprovedAmountAmtDTO.getAllSubOrgId();
        // 同币种
        List<Long> currencyIds = waitApprovedAmountAmtDTO.getCurrencyIds();
        // 直接下级的编制数据集合
        List<ReportData> directReportData = getDirectReportData(sumReportDataList, sumReportTemplate, waitApprovedAmountAmtDTO);
        // Lower reports are loaded once and looked up by id in the loop below.
        Set<Long> reportIds = directReportData.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        Map<Long, Report> reportMap = getReportMap(reportIds);
        // Next, auxiliary rows are dropped and main table data (score 1) is sorted ahead of sub
        // table data (score 10), so every main key is in uniqueSet before any sub table row is
        // tested against it; main rows whose subject has left their template are removed as well.
        List<WaitApprovedAmountAmtInfoResultDTO> list = new ArrayList<>(directReportData.size());
        // 优先遍历主表
        List<ReportData> soredReportDataList = directReportData.stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .sorted(Comparator.comparing(this::getScore)).collect(Collectors.toList());
        // 主表编制数据的科目在对应主表模板中已经不存在了，需要过滤掉
        removeMainReportChildReportDataIfNeed(reportMap, soredReportDataList);
        // Collects the child template of each emitted entry; whether it ends up empty decides
        // below if splitting and fixed child expansion run at all.
        List<Long> childTemplateIds = new ArrayList<>(4);
        Set<String> uniqueSet = new HashSet<>(soredReportDataList.size());
        // Combinations of the summary cell, limited to the summary template's dimensions, are
        // copied once per lower org and mapped currency so lower data can be matched by equality.
        // Example: one cell with 2 lower orgs and 2 currencies yields 4 combinations.
        Set<EvalDimensionCombination> evalDimensionCombinationSet =
                EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, sumReportTemplate);
        Set<EvalDimensionCombination> dimensionCombinations = updateSubOrgAndCurrency(evalDimensionCombinationSet,
                sumOrgIds, currencyIds);

        // When the summary record is enabled, every lower row returned by the query is kept;
        // otherwise each row must match one of the expanded combinations.
        boolean enable = waitApprovedAmountAmtDTO.isEnable();
        // Holds, per subject-period-currency key, the sub table data that duplicate a main table
        // row and so are not emitted on their own.
        Map<String, List<ReportData>> uniqueSubReportDataMap = new HashMap<>(16);
        Map<String, ReportTemplate> mainTemplateMap = new HashMap<>(16);
        LOGGER.info("开始筛选汇总额度信息：{} 的下级待核定的编制数据", reportDataIdStr);
        for (ReportData rd : soredReportDataList) {
            WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
            Report report = reportMap.get(rd.getReportId());
            resultDTO.setReport(report);
            resultDTO.setReportData(rd);
            resultDTO.setLevel(1);
            resultDTO.setParentSubjectId(0L);
            EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, sumReportTemplate);
            if (!enable && !dimensionCombinations.contains(combination)) {
                continue;
            }
            // Data from a template of type DETAIL produces no entry here.
            ReportTemplate template = report.getTemplate();
            // 明细表模板不处理
            if (template.getTemplateType() == TemplateType.DETAIL) {
                continue;
            }
            Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS, null);
            // 组织_科目
            String orgSubjectKey = rd.getDimValByDimType(DimensionType.ORG, null).toString() + "_" + subjectId;
            // 主子表按科目、期间、币种比较
            combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd,
                    templateDim -> templateDim.getDimType() == DimensionType.SUBJECTS ||
                            templateDim.getDimType() == DimensionType.PERIOD ||
                            templateDim.getDimType() == DimensionType.CURRENCY);
            // Main and sub table data are compared on subject, period and currency only; org and
            // other dimensions are left out of this key. Example: a main row and a sub row with
            // subject 100, period 3 and currency 5 share a key even if their other dimensions
            // differ.
            String key = combination.getUniqueKey();
            // Main rows register their key and are always emitted; a sub row whose key already
            // exists is parked for dealMainMapMoreChild, while a sub row with no matching main row
            // falls through and is emitted on its own.
            if (rd.isMainTable()) {
                uniqueSet.add(key);
                mainTemplateMap.putIfAbsent(orgSubjectKey, report.getTemplate());
            } else if (uniqueSet.contains(key)) {
                LOGGER.info("当前编制数据:{}，在主表中存在编报主体:{},科目:{},币种：{}一样的数据，忽略子表数据", rd.getId());
                List<ReportData> subReportDataList =
                        uniqueSubReportDataMap.computeIfAbsent(key, k -> new ArrayList<>(4));
                subReportDataList.add(rd);
                continue;
            }
            // The fill way and child template come from the template's setting for the row's
            // subject; a subject with no setting is logged and skipped.
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            Optional<TemplateAccountSetting> first = accountSettings.stream()
                    .filter(as -> Objects.equals(subjectId, as.getAccountMemId()))
                    .findFirst();
            if (!first.isPresent()) {
                LOGGER.warn("科目id：{}，不在主表模板：{}，配置的科目属性配置中", subjectId, template.getNumber());
                continue;
            }
            TemplateAccountSetting templateAccountSetting = first.get();
            ReportInputType inputType = templateAccountSetting.getInputType();
            resultDTO.setFillWay(inputType == null ? "" : inputType.getNumber());
            // For main tables the child template is the one configured on the subject; for sub
            // table rows it is the row's own template, so both kinds can be expanded later.
            Long childTemplateId = templateAccountSetting.getChildTemplateId();
            // 如果是子表，childTemplateId 取当前模板id
            if (!template.isMainTable()) {
                childTemplateId = template.getId();
            }
            resultDTO.setChildTemplateId(childTemplateId);
            if (EmptyUtil.isNoEmpty(childTemplateId)) {
                childTemplateIds.add(childTemplateId);
            }
            // The starting approved amount of every entry is the lower data's original plan
            // amount.
            resultDTO.setEvaluateAmt(rd.getOriginalPlanAmt());
            list.add(resultDTO);
        }
        // Without any child template the splitting of duplicated main rows and the fixed child
        // expansion are both skipped, and the entries are returned as collected.
        if (EmptyUtil.isEmpty(childTemplateIds)) {
            LOGGER.info("所有待核定记录中不包含明细填报，直接返回");
            return list;
        }
        // 同一主表数据对应多条子表数据时，拆分为多条待核定记录
        list = dealMainMapMoreChild(list, sumReportTemplate, uniqueSubReportDataMap);
        // 已启用时，子表编制数据范围取所有编制数据id
        if (enable) {
            // An enabled record limits the later fixed child query to the report data ids of the
            // request instead of selecting by status alone.
            waitApprovedAmountAmtDTO.setAllChildReportDataIds(new HashSet<>(waitApprovedAmountAmtDTO.getAllReportDataIds()));
        }
        // 处理固定子表下级科目的待核定记录
        dealFixedDetailSubjectChildren(list, childTemplateIds, reportMap, waitApprovedAmountAmtDTO);
        // dealFixedDetailSubjectChildren changes entries in place and may add reports to
        // reportMap; the list object returned here is the split one.
        return list;
    }

    /**
     * Drops main table data whose subject is no longer among its report template's account
     * settings; sub table data is never removed here. The iterator lets rows be removed while the
     * list is walked.
     */
    private void removeMainReportChildReportDataIfNeed(Map<Long, Report> reportMap, List<ReportData> soredReportDataList) {
        Iterator<ReportData> iterator = soredReportDataList.iterator();
        while (iterator.hasNext()) {
            ReportData next = iterator.next();
            if (!next.isMainTable()) {
                continue;
            }
            Long subjectId = (Long) next.getDimValByDimType(DimensionType.SUBJECTS);
            Report report = reportMap.get(next.getReportId());
            List<TemplateAccountSetting> accountSettings = report.getTemplate().getAccountSettings();
            Optional<TemplateAccountSetting> first = accountSettings.stream()
                    .filter(as -> Objects.equals(subjectId, as.getAccountMemId()))
                    .findFirst();
            if (first.isPresent()) {
                continue;
            }
            iterator.remove();
        }
    }

    /**
     * Returns the merged approved details of the nearest lower summary (audit) orgs for the given
     * lowest-level plan report data ids. The summary org must appear in the config's info list,
     * otherwise get() raises NoSuchElementException. The walk goes down through plain plan orgs
     * and stops at each audit node; those orgs' summary records for the same period provide the
     * details.
     */
    @Override
    public List<ApprovedAmountAmtDetailInfo> queryDirectionDownLevel(Long sumRecordId, List<Long> downReportDataIdList) {
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumRecordId);
        Long sumOrgId = sumPlanRecord.getOrgId();
        SumPlanParamConfig sumPlanParamConfig
                = summaryConfigService.getSummaryParamConfig(sumPlanRecord.getOriginalReportIdList().get(0));
        SumPlanParamConfigInfo configInfo =
                sumPlanParamConfig.getConfigInfoList()
                        .stream().filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                        .findFirst().get();
        List<Long> subSumOrgIdList = new ArrayList<>(4);
        getDirectorDownLevelSumOrg(configInfo.getChildren(), subSumOrgIdList);
        // No audit org below this one means no lower approvals exist, so an empty list is returned
        // before any record query.
        if (EmptyUtil.isEmpty(subSumOrgIdList)) {
            return Collections.emptyList();
        }
        List<SumPlanRecord> sumPlanRecords = sumPlanRepository.loadSumPlanRecord(subSumOrgIdList, sumPlanRecord.getReportPeriodId());
        List<Long> sumPlanRecordIdList = sumPlanRecords.stream()
                .map(SumPlanRecord::getId).collect(Collectors.toList());
        List<ApprovedAmountAmtDetailInfo> downDetailInfoList =
                sumPlanRepository.loadDownOrgApprovedAmt(sumPlanRecordIdList, downReportDataIdList);
        LOGGER.info("开始查询直接下级核定记录，下级汇总编制记录ids：{}，末级计划编制数据ids:{}", subSumOrgIdList, downReportDataIdList);
        if (EmptyUtil.isEmpty(downDetailInfoList)) {
            return Collections.emptyList();
        }
        // Several lower summary records may approve the same report data; mergeApprovalDetailInfo
        // sums their amounts into one detail per report data id.
        return mergeApprovalDetailInfo(downDetailInfoList);
    }

    /**
     * 查询主表编制数据对应的子表明细填报数据：
     * 按主表编制数据的维度组装查询条件查询子表编制数据，
     * 再筛选出子模板匹配且维度组合与主表编制数据一致的数据
     *
     * @param evalDetailParamDTO
     * @return
     */
    @Override
    public List<WaitApprovedAmountAmtInfoResultDTO> loadWaitApprovedAmountDetailInfo(List<EvalDetailParamDTO> evalDetailParamDTO, boolean enable) {
        // An empty request returns an empty list at once. Otherwise the main rows are loaded with
        // their non-empty dimensions, one query over sub tables is built from their dimensions and
        // values, and each result is kept only if its template was requested and its combination
        // equals that of a main row naming that template.
        if (EmptyUtil.isEmpty(evalDetailParamDTO)) {
            return Collections.emptyList();
        }
        // Maps each child template id to the main report data ids that asked for it, so a result
        // row is only compared with main rows of its own child template.
        Map<Long, Set<Long>> childTemplateIdReportDataIdSetMap = evalDetailParamDTO.stream()
                .collect(Collectors.groupingBy(EvalDetailParamDTO::getChildTemplateId,
                        Collectors.mapping(EvalDetailParamDTO::getReportDataId, Collectors.toSet())));
        List<Long> reportDataIdList = evalDetailParamDTO.stream().map(EvalDetailParamDTO::getReportDataId).collect(Collectors.toList());
        List<ReportData> reportDataList = listReportDataQueryResult(reportDataIdList, reportDataQueryObject -> {
            reportDataQueryObject.setNeedDimIfValueIsNotEmpty(true);
        });
        Map<Long, ReportData> mainReportDataMap = reportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity()));
        Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        Map<Long, Report> mainReportMap = getReportMap(reportIds);
        // Non-detail template dimensions seen on any main row, first one kept per dimension id;
        // used to build placeholder dimensions.
        Map<Long, TemplateDim> templateDimMap = reportDataList.stream().map(ReportData::getDimList).flatMap(Collection::stream)
                .filter(td -> !td.isDetailDim())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        Map<Long, Dimension> dimensionMap = new HashMap<>(4);
        Map<Long, Set<Object>> dimensionValueMap = new HashMap<>(4);
        // 组装查询纬度和纬度值
        Set<EvalDimensionCombination> evalDimensionCombinations = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(reportDataList);
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // A snapshot of the dimensions collected from earlier rows, taken before this row adds
            // its own. It is empty for the first row, so from the second row on 0L is added to
            // every dimension already collected. Example: rows A(org 1, subject 5) then B(org 1,
            // project 9) give org {1, 0}, subject {5, 0}, project {9}.
            Set<Long> dimensionIdSet = new HashSet<>(dimensionMap.keySet());
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                Long dimensionId = templateDim.getDimensionId();
                Dimension dimension = getDimension(templateDim);
                dimensionMap.put(dimensionId, dimension);
                Set<Object> valSet = dimensionValueMap.computeIfAbsent(dimensionId, key -> new HashSet<>(4));
                valSet.add(dimValList.get(i));
            }
            if (EmptyUtil.isEmpty(dimensionIdSet)) {
                continue;
            }
            for (Long dimensionId : dimensionIdSet) {
                dimensionMap.putIfAbsent(dimensionId, getDimension(templateDimMap.get(dimensionId)));
                Set<Object> objects = dimensionValueMap.computeIfAbsent(dimensionId, key -> new HashSet<>(8));
                // 组合优化，通过0占位查询出因为下级子类型不同，而额外多出来的数据，如 表A(org,subject,创建部门),  表B(org,subject)， 表C(org,drill,project)
                // 语句 org=1L and 创建部门=1L and subject=1L and drill=0L and project=0L and 期间=xx, 然后遍历返回值结果，判断org,subject 是否在组合中
                objects.add(0L);
            }
        }
        // Dimensions and value lists are built in the same order, so position i of one matches
        // position i of the other; only sub tables (mainTable FALSE) are searched.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        List<Dimension> dimensionList = new ArrayList<>(dimensionMap.values());
        queryObject.setDimIdList(dimensionList);
        List<List<Object>> dimValList = new ArrayList<>(dimensionList.size());
        for (Dimension dimension : dimensionList) {
            Long key = dimension.getId();
            List<Object> valList = new ArrayList<>(dimensionValueMap.get(key));
            dimValList.add(valList);
        }
        queryObject.setDimValList(dimValList);
        queryObject.setMainTable(Boolean.FALSE);
        // Enabled records search enabled reports, others search reports still in reporting status.
        queryObject.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
        // 按第一条编制数据的所属期间查询
        queryObject.setReportPeriodId(reportDataList.get(0).getReportPeriodId());
        List<ReportDataQueryResult> queryResults = reportDataQueryService.queryReportData(queryObject);
        List<ReportData> dataList = ReportHelper.convert(queryResults);
        List<WaitApprovedAmountAmtInfoResultDTO> waitApprovedAmountAmtInfoResultDTOList = new ArrayList<>(dataList.size());
        Set<Long> reportIdSet = dataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
        Map<Long, Report> reportMap = getReportMap(reportIdSet);
        Set<Long> childTemplateIdSet = evalDetailParamDTO.stream().map(EvalDetailParamDTO::getChildTemplateId).collect(Collectors.toSet());
        LOGGER.info("主表明细汇总数据维度组合：{}", evalDimensionCombinations);
        // Each result is kept only if its template is a requested child template and it matches a
        // main row that named that template.
        for (ReportData reportData : dataList) {
            Report report = reportMap.get(reportData.getReportId());
            ReportTemplate template = report.getTemplate();
            if (!childTemplateIdSet.contains(template.getId())) {
                continue;
            }
            Set<Long> mainReportDataIdSet = childTemplateIdReportDataIdSetMap.get(template.getId());
            Set<ReportData> mainReportDataSet =
                    mainReportDataMap.entrySet().stream()
                            .filter(entry -> mainReportDataIdSet.contains(entry.getKey()))
                            .map(Map.Entry::getValue).collect(Collectors.toSet());
            // 判断是否命中在相应的维度组合中
            if (!matches(mainReportDataSet, reportData, mainReportMap)) {
                continue;
            }
            WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
            resultDTO.setEvaluateAmt(reportData.getOriginalPlanAmt());
            resultDTO.setReportData(reportData);
            resultDTO.setReport(report);
            waitApprovedAmountAmtInfoResultDTOList.add(resultDTO);
        }
        return waitApprovedAmountAmtInfoResultDTOList;
    }

    /**
     * Both combinations are built with the main row's own template, and the first main row giving
     * an equal combination ends the search with true; when none matches, the miss is logged and
     * false is returned.
     */
    private boolean matches(Set<ReportData> mainReportDataSet, ReportData reportData, Map<Long, Report> mainReportMap) {
        for (ReportData mainReportData : mainReportDataSet) {
            ReportTemplate mainReportTemplate =
                    mainReportMap.get(mainReportData.getReportId()).getTemplate();
            EvalDimensionCombination dimensionCombination =
                    EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, mainReportTemplate);
            EvalDimensionCombination mainDimensionCombination =
                    EvalDimensionCombination.getEvalDimensionCombinationByReportData(mainReportData, mainReportTemplate);
            if (Objects.equals(dimensionCombination, mainDimensionCombination)) {
                return true;
            }
        }
        LOGGER.info("编制数据：{}，维度组合不在主表维度组合中", reportData.getId());
        return false;
    }

    /**
     * Loads reports with getReportForEvaluteAmt and keys them by id; two reports with the same id
     * would make toMap throw IllegalStateException.
     */
    private Map<Long, Report> getReportMap(Collection<Long> reportIds) {
        List<Report> reports = reportRepository.getReportForEvaluteAmt(reportIds);
        return reports.stream().collect(Collectors.toMap(Report::getId, Function.identity()));
    }

    /**
     * Loads one report with getReportForEvaluteAmt and returns the first result, so the report
     * must exist or get(0) throws.
     */
    private Report getReport(Long reportId, Consumer<ReportNeedPropDTO> consumer) {
        return reportRepository.getReportForEvaluteAmt(Collections.singleton(reportId)).get(0);
    }

    /**
     * Loads simple reports; the consumer switches on the optional parts to load, such as template,
     * period type, period and company members.
     */
    private List<Report> getReport(Set<Long> reportIds, Consumer<ReportNeedPropDTO> consumer) {
        ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
        if (EmptyUtil.isNoEmpty(consumer)) {
            consumer.accept(reportNeedPropDTO);
        }
        return reportRepository.loadSimpleReport(reportIds, reportNeedPropDTO);
    }

    /**
     * Expands entries whose child template is fixed into subject trees. The fixed child data
     * matching those entries is loaded, grouped by every dimension except subject, and in each
     * group the first row whose values contain all values of an entry's main row becomes that
     * entry's root; its descendant subjects found in the group become children. reportMap is the
     * caller's map and gains the child reports.
     */
    private void dealFixedDetailSubjectChildren(List<WaitApprovedAmountAmtInfoResultDTO> list, List<Long> childTemplateIds, Map<Long, Report> reportMap, WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        LOGGER.info("开始处理所有固定子表下的待核定记录，子模板id:{}", childTemplateIds);
        // Only child templates of type FIXED are expanded; if none are, the entries stay
        // unchanged.
        List<ReportTemplate> reportTemplates = templateRepository.loadTemplateBak(childTemplateIds);
        Map<Long, ReportTemplate> fixedTemMap =
                reportTemplates.stream().filter(reportTemplate -> reportTemplate.getTemplateType() == TemplateType.FIXED)
                        .collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));
        if (CollectionUtils.isEmpty(fixedTemMap)) {
            LOGGER.info("所有子表都为明细表，不处理，直接返回");
            return;
        }
        LOGGER.info("待处理固定子表模板id：{}", fixedTemMap.keySet());
        // 过滤子表填报结果
        List<WaitApprovedAmountAmtInfoResultDTO> fixedDetailInoutList = list.stream()
                .filter(rs -> fixedTemMap.containsKey(rs.getChildTemplateId()))
                .collect(Collectors.toList());
        List<ReportData> reportDataChildList = getAllChildReportData(fixedTemMap, fixedDetailInoutList, waitApprovedAmountAmtDTO);
        if (EmptyUtil.isEmpty(reportDataChildList)) {
            LOGGER.info("所有明细填报固定子表没有填报编制数据，直接返回");
            return;
        }
        Set<Long> childReportIds = reportDataChildList.stream()
                .filter(rd -> !reportMap.containsKey(rd.getReportId()))
                .map(ReportData::getReportId).collect(Collectors.toSet());
        reportMap.putAll(getReportMap(childReportIds));
        Map<Long, Set<Long>> reportFormulaMap = new HashMap<>(16);
        // Grouping ignores subject, so each group holds all subject rows sharing org, period,
        // currency and other dimension values, which is where a subject tree is looked up.
        Map<EvalDimensionCombination, List<ReportData>> groupByOrg = reportDataChildList.stream()
                .filter(rd -> fixedTemMap.containsKey(reportMap.get(rd.getReportId()).getTemplate().getId()))
                .collect(Collectors.groupingBy(
                                rd -> EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, t -> t.getDimType() != DimensionType.SUBJECTS)
                        )
                );
        for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : groupByOrg.entrySet()) {
            List<ReportData> dataList = entry.getValue();
            if (EmptyUtil.isEmpty(dataList)) {
                continue;
            }
            // The filter below records the matched entry for the chosen row as a side effect, so
            // the entry can be read right after findFirst.
            Map<Long, WaitApprovedAmountAmtInfoResultDTO> map = new HashMap<>(2);
            Optional<ReportData> dataOptional =
                    dataList.stream()
                            .filter(rd -> fixedTemMap.containsKey(reportMap.get(rd.getReportId()).getTemplate().getId()))
                            .filter(rd -> {
                                // containsAll compares the value lists as collections, ignoring
                                // position. Example: child row values [1, 5, 3, 7, 0] contain main
                                // row values [1, 5, 3, 7], so this row becomes the root for that
                                // entry.
                                Optional<WaitApprovedAmountAmtInfoResultDTO> first =
                                        fixedDetailInoutList.stream()
                                                .filter(fixedDetail ->
                                                        rd.getDimValList().containsAll(fixedDetail.getReportData().getDimValList())).findFirst();
                                if (first.isPresent()) {
                                    map.put(rd.getId(), first.get());
                                    return true;
                                }
                                return false;
                            }).findFirst();
            if (!dataOptional.isPresent()) {
                continue;
            }
            // The matched entry now points at the child table root row instead of the main row,
            // and takes the root subject's fill way.
            ReportData subMainReportData = dataOptional.get();
            WaitApprovedAmountAmtInfoResultDTO infoResultDTO = map.get(subMainReportData.getId());
            Object rootSubject = subMainReportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            ReportTemplate template = reportMap.get(subMainReportData.getReportId()).getTemplate();
            // The root subject must have a setting in the child template, otherwise get() raises
            // NoSuchElementException.
            TemplateAccountSetting rootAccountSetting =
                    template.getAccountSettings().stream()
                            .filter(as -> Objects.equals(rootSubject, as.getAccountMemId()))
                            .findFirst().get();
            // Formula members are gathered per child report and reused across groups of that
            // report, so the set only grows.
            Set<Long> formulaMemberSet = reportFormulaMap.computeIfAbsent(subMainReportData.getReportId(), key -> new HashSet<>(8));
            getAllFormulaMemberSet(formulaMemberSet, rootAccountSetting);
            // The root is flagged when its own subject appears in any formula within its subtree.
            if (formulaMemberSet.contains(rootAccountSetting.getAccountMemId())) {
                infoResultDTO.setSubFormula(true);
            }
            infoResultDTO.setReportData(subMainReportData);
            infoResultDTO.setFillWay(rootAccountSetting.getInputType().getNumber());
            // Children are added under the root entry starting from the entry's own level.
            populateChildren(infoResultDTO, rootAccountSetting, dataList, reportMap, formulaMemberSet, infoResultDTO.getLevel());
        }
    }

    /**
     * @param fixedTemMap：明细填报的固定子表模板
     * @return
     */
    private List<ReportData> getAllChildReportData(Map<Long, ReportTemplate> fixedTemMap,
                                                   List<WaitApprovedAmountAmtInfoResultDTO> fixedDetailInoutList,
                                                   WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        // Builds one query for data of the fixed child templates. For each entry the child
        // template setting of its subject is found (it must exist or get() throws), and that
        // subject with all its descendants become the subject values; other non-detail dimensions
        // take the entry's own value, and dimensions other entries have but this one lacks get a
        // 0L placeholder.
        LOGGER.info("开始查询所有固定子表下符合条件的编制数据");
        Map<Long, Dimension> dimensionMap = new HashMap<>(8);
        Map<Long, Set<Object>> valSetMap = new HashMap<>(8);
        boolean enable = waitApprovedAmountAmtDTO.isEnable();
        Map<Long, TemplateDim> templateDimMap = fixedDetailInoutList.stream()
                .map(WaitApprovedAmountAmtInfoResultDTO::getReportData)
                .map(ReportData::getDimList).flatMap(Collection::stream)
                .filter(td -> !td.isDetailDim())
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
        for (WaitApprovedAmountAmtInfoResultDTO fixedDetailInout : fixedDetailInoutList) {
            ReportData reportData = fixedDetailInout.getReportData();
            Long childTemplateId = fixedDetailInout.getChildTemplateId();
            // Starting from every dimension seen on any entry and removing this entry's own
            // dimensions leaves exactly the missing ones. Example: entries A(org, subject, dept)
            // and B(org, subject) leave dept for B, so dept gets 0L.
            Set<Long> dimensionIdSet = new HashSet<>(templateDimMap.keySet());
            ReportTemplate childReportTemplate = fixedTemMap.get(childTemplateId);
            List<TemplateAccountSetting> accountSettings = childReportTemplate.getAccountSettings();
            Object subjectId = reportData.getDimValByDimType(DimensionType.SUBJECTS, null);
            TemplateAccountSetting templateAccountSetting
                    = accountSettings.stream().filter(as -> Objects.equals(as.getAccountMemId(), subjectId)).findFirst().get();
            Set<Long> allChildSubjectIds = new HashSet<>(4);
            getAllChildSubjects(allChildSubjectIds, templateAccountSetting);
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (!templateDim.isDetailDim()) {
                    dimensionIdSet.remove(templateDim.getDimensionId());
                    dimensionMap.putIfAbsent(templateDim.getDimensionId(), getDimension(templateDim));
                    Set<Object> objects = valSetMap.computeIfAbsent(templateDim.getDimensionId(), key -> new HashSet<>(8));
                    // Subject values are widened to the whole subtree so rows of every descendant
                    // subject come back in one query.
                    if (templateDim.getDimType() == DimensionType.SUBJECTS) {
                        objects.addAll(allChildSubjectIds);
                    } else {
                        objects.add(dimValList.get(i));
                    }
                }
            }
            if (EmptyUtil.isEmpty(dimensionIdSet)) {
                continue;
            }
            for (Long dimensionId : dimensionIdSet) {
                dimensionMap.putIfAbsent(dimensionId, getDimension(templateDimMap.get(dimensionId)));
                Set<Object> objects = valSetMap.computeIfAbsent(dimensionId, key -> new HashSet<>(8));
                // 组合优化，通过0占位查询出因为下级子类型不同，而额外多出来的数据，如 表A(org,subject,创建部门),  表B(org,subject)， 表C(org,drill,project)
                // 语句 org=1L and 创建部门=1L and subject=1L and drill=0L and project=0L and 期间=xx, 然后遍历返回值结果，判断org,subject 是否在组合中
                objects.add(0L);
            }
        }
        ReportDataQueryObject queryObj = new ReportDataQueryObject();
        List<Dimension> dimensionList = new ArrayList<>(dimensionMap.values());
        List<List<Object>> valList = new ArrayList<>(dimensionMap.size());
        for (Dimension dimension : dimensionList) {
            Set<Object> objectSet = valSetMap.get(dimension.getId());
            valList.add(new ArrayList(objectSet));
        }
        queryObj.setDimIdList(dimensionList);
        queryObj.setDimValList(valList);
        queryObj.setMainTable(Boolean.FALSE);
        queryObj.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
        // 已启用时，仅查询指定的子表编制数据
        if (enable) {
            // With an enabled record and no child ids from the request, nothing is queried and an
            // empty list is returned.
            if (EmptyUtil.isEmpty(waitApprovedAmountAmtDTO.getAllChildReportDataIds())) {
                return Collections.emptyList();
            }
            queryObj.setIdList(new ArrayList<>(waitApprovedAmountAmtDTO.getAllChildReportDataIds()));
        }
        LOGGER.info("查询所有明细填报子表数据，维度组合：{},维度值：{}", dimensionList, valList);
        return ReportHelper.convert(reportDataQueryService.queryReportData(queryObj));
    }

    /**
     * Walks the setting subtree depth-first and adds every subject id referenced by FORMULA
     * settings; a null setting ends that branch.
     */
    private void getAllFormulaMemberSet(Set<Long> formulaMemberSet, TemplateAccountSetting rootAccountSetting) {
        if (EmptyUtil.isEmpty(rootAccountSetting)) {
            return;
        }
        if (rootAccountSetting.getInputType() == ReportInputType.FORMULA) {
            // 科目属性为公式时，获取公式表达式，解析科目成员id，
            Set<Long> formulaSubjectMemberIds = getFormulaSubjectMemberIds(rootAccountSetting.getFormula());
            formulaMemberSet.addAll(formulaSubjectMemberIds);
        }
        List<TemplateAccountSetting> children = rootAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        for (TemplateAccountSetting child : children) {
            getAllFormulaMemberSet(formulaMemberSet, child);
        }
    }

    /**
     * For each child setting, the expected row is the root entry's combination with the subject
     * swapped for the child subject; the first equal row in dataList becomes a child entry at
     * level + 1 with the parent subject recorded, and recursion continues below it. Every
     * descendant is added to the same root entry's children, with level showing depth. Example:
     * root subject 100 at level 1 gives 101 at level 2 and its child 102 at level 3, all in the
     * root's list. A child subject with no row is skipped along with its subtree.
     */
    private void populateChildren(WaitApprovedAmountAmtInfoResultDTO infoResultDTO, TemplateAccountSetting accountSetting,
                                  List<ReportData> dataList, Map<Long, Report> reportMap, Set<Long> formulaMemberSet, int level) {
        List<TemplateAccountSetting> children = accountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            LOGGER.info("填充子表下级科目数据，科目：{}没有下级科目，直接返回", accountSetting.getAccountMemId());
            return;
        }
        ReportData parentReportData = infoResultDTO.getReportData();
        EvalDimensionCombination parentCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(parentReportData);
        for (TemplateAccountSetting as : children) {
            EvalDimensionCombination copy =
                    parentCombination.copy(t -> {
                        if (t.getDimensionType() == DimensionType.SUBJECTS) {
                            t.setValue(as.getAccountMemId());
                        }
                    });
            Optional<ReportData> first = dataList.stream().filter(rd -> {
                EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd);
                if (Objects.equals(combination, copy)) {
                    return true;
                }
                return false;
            }).findFirst();
            if (first.isPresent()) {
                ReportData reportData = first.get();
                WaitApprovedAmountAmtInfoResultDTO resultDTO = new WaitApprovedAmountAmtInfoResultDTO();
                resultDTO.setReport(reportMap.get(reportData.getReportId()));
                resultDTO.setReportData(reportData);
                resultDTO.setLevel(level + 1);
                resultDTO.setParentSubjectId(accountSetting.getAccountMemId());
                resultDTO.setEvaluateAmt(reportData.getOriginalPlanAmt());
                resultDTO.setFillWay(as.getInputType().getNumber());
                if (formulaMemberSet.contains(as.getAccountMemId())) {
                    resultDTO.setSubFormula(true);
                }
                infoResultDTO.getChildren().add(resultDTO);
                populateChildren(infoResultDTO, as, dataList, reportMap, formulaMemberSet, level + 1);
            }
        }
    }

    /**
     * Collects the setting's subject and every descendant subject depth-first into the given set,
     * which is also returned.
     */
    private Set<Long> getAllChildSubjects(Set<Long> allChildSubjectIds, TemplateAccountSetting templateAccountSetting) {
        if (EmptyUtil.isEmpty(templateAccountSetting)) {
            return allChildSubjectIds;
        }
        allChildSubjectIds.add(templateAccountSetting.getAccountMemId());
        List<TemplateAccountSetting> children = templateAccountSetting.getChildren();
        if (EmptyUtil.isEmpty(children)) {
            return allChildSubjectIds;
        }
        for (TemplateAccountSetting child : children) {
            getAllChildSubjects(allChildSubjectIds, child);
        }
        return allChildSubjectIds;
    }

    /**
     * Queries the lower plan data of the summary cells: the summary data's combinations are copied
     * per lower org and mapped currency, and the query over the summary template's dimensions is
     * limited to report plan data of the summary period with reporting or enabled status. An empty
     * summary list returns an empty list.
     */
    private List<ReportData> getDirectReportData(List<ReportData> sumReportDataList, ReportTemplate sumReportTemplate, WaitApprovedAmountAmtDTO waitApprovedAmountAmtDTO) {
        if (EmptyUtil.isEmpty(sumReportDataList)) {
            return Collections.emptyList();
        }
        boolean enable = waitApprovedAmountAmtDTO.isEnable();
        Set<EvalDimensionCombination> combinationSetByReportDataSet =
                EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList);
        // If both lower orgs and currencies are empty, updateSubOrgAndCurrency returns an empty
        // set and the query object gets empty dimension lists.
        Set<EvalDimensionCombination> dimensionCombinations = updateSubOrgAndCurrency(combinationSetByReportDataSet,
                waitApprovedAmountAmtDTO.getAllSubOrgId(), waitApprovedAmountAmtDTO.getCurrencyIds());
        return queryReportDataByDimensionCombination(sumReportTemplate, dimensionCombinations, reportDataQueryObject -> {
            reportDataQueryObject.setReportStatus(enable ? ReportStatus.ENABLE : ReportStatus.REPORTING);
            reportDataQueryObject.setReportPlanType(ReportPlanType.REPORTPLAN);
            reportDataQueryObject.setReportPeriodId(sumReportDataList.get(0).getReportPeriodId());
            LOGGER.info("查询汇总额度编制数据：{} 的下级编制数据，查询的维度组合：{}，维度值:{}",
                    sumReportDataList.stream().map(ReportData::getId).collect(Collectors.toList()),
                    reportDataQueryObject.getDimIdList(), reportDataQueryObject.getDimIdList());
        });
    }

    /**
     * Ascending sort key: main table data 1, sub table data 10, so main data comes first.
     */
    private int getScore(ReportData reportData) {
        return reportData.isMainTable() ? 1 : 10;
    }

    /**
     * Builds a bare Dimension with only type, detail type and id, which is all the query objects
     * here are given.
     */
    private Dimension getDimension(TemplateDim templateDim) {
        Dimension dimension = new Dimension();
        dimension.setDimType(templateDim.getDimType());
        dimension.setDetailDimType(templateDim.getDetailDimType());
        dimension.setId(templateDim.getDimensionId());
        return dimension;
    }

    /**
     * Merges submitted rows into the stored rows, both keyed by summary report data id (duplicate
     * ids make toMap throw). Stored rows with no submitted details are left alone; others take the
     * submitted amount and id string, update overlapping details and append new ones. Submitted
     * rows with details and no stored counterpart are appended at the end. An empty stored list
     * simply receives all submitted rows.
     */
    private void updateSameAndAddDiff(List<ApprovedAmountAmtInfo> dataBaseAmountAmtInfoList, List<ApprovedAmountAmtInfo> waitApprovedAmountAmtInfos) {
        LOGGER.info("开始处理已存在的金额核定项和新增的金额核定项");
        if (EmptyUtil.isEmpty(dataBaseAmountAmtInfoList)) {
            dataBaseAmountAmtInfoList.addAll(waitApprovedAmountAmtInfos);
            return;
        }
        Map<Long, ApprovedAmountAmtInfo> amountAmtInfoMap =
                waitApprovedAmountAmtInfos.stream()
                        .collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        // Per submitted row, its details keyed by lower report data id; a row without details maps
        // to an empty map and is ignored below.
        Map<Long, Map<Long, ApprovedAmountAmtDetailInfo>> approvedDetailMap =
                waitApprovedAmountAmtInfos.stream().collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId,
                        info -> EmptyUtil.isEmpty(info.getAmtDetailInfoList()) ? Collections.emptyMap() :
                                info.getAmtDetailInfoList().stream()
                                        .collect(Collectors.toMap(ApprovedAmountAmtDetailInfo::getReportDataId, Function.identity()))));
        // 更新已经存在的核定记录
        for (ApprovedAmountAmtInfo dataBaseApprovedAmountAmtInfo : dataBaseAmountAmtInfoList) {
            // 汇总主计划编制数据id
            Long dataBaseReportDataId = dataBaseApprovedAmountAmtInfo.getReportDataId();
            // 获取当前核定下的核定额度
            Map<Long, ApprovedAmountAmtDetailInfo> waitDetailInfoMap = approvedDetailMap.get(dataBaseReportDataId);
            if (CollectionUtils.isEmpty(waitDetailInfoMap)) {
                LOGGER.info("当前汇总额度信息计划编制id:{} 本次未核定,不更新", dataBaseApprovedAmountAmtInfo.getReportDataId());
                continue;
            }
            // 更新左侧分录汇总数据金额核定相关信息
            ApprovedAmountAmtInfo approvedAmountAmtInfo = amountAmtInfoMap.get(dataBaseReportDataId);
            if (EmptyUtil.isNoEmpty(approvedAmountAmtInfo)) {
                dataBaseApprovedAmountAmtInfo.setApprovedAmt(approvedAmountAmtInfo.getApprovedAmt());
                dataBaseApprovedAmountAmtInfo.setReportDataIdStr(approvedAmountAmtInfo.getReportDataIdStr());
            }
            List<ApprovedAmountAmtDetailInfo> dataBaseAmtDetailInfoList = dataBaseApprovedAmountAmtInfo.getAmtDetailInfoList();
            Set<Long> detailReportDataIdSet =
                    dataBaseAmtDetailInfoList.stream().map(ApprovedAmountAmtDetailInfo::getReportDataId)
                            .collect(Collectors.toSet());
            // Only details already stored are updated; an empty intersection means this row has no
            // stored detail for any submitted report data, so all submitted details are added.
            Set<Long> waitDetailReportDataIdSet = new HashSet<>(waitDetailInfoMap.keySet());
            waitDetailReportDataIdSet.retainAll(detailReportDataIdSet);
            // 首次核定<当前核定末级编制数据id都不存在>
            if (CollectionUtils.isEmpty(waitDetailReportDataIdSet)) {
                LOGGER.info("当前汇总额度信息计划编制id:{} 为首次核定，在数据库中不存在核定过的待核定记录，直接全部添加所有的待核定的记录信息：{}",
                        waitDetailInfoMap.values());
                dataBaseAmtDetailInfoList.addAll(waitDetailInfoMap.values());
            } else {
                dataBaseAmtDetailInfoList.stream()
                        .filter(detailInfo -> waitDetailReportDataIdSet.contains(detailInfo.getReportDataId()))
                        .forEach(detail -> {
                            ApprovedAmountAmtDetailInfo waitApprovedAmountAmtDetailInfo =
                                    waitDetailInfoMap.get(detail.getReportDataId());
                            // The stored amount is kept in dataBaseApproveAmt before being
                            // replaced, because ReportCalculate later writes only the difference
                            // into the report data. Example: stored 100 and submitted 120 give a
                            // difference of 20.
                            detail.setDataBaseApproveAmt(detail.getApprovedAmt());
                            detail.setApprovedAmt(waitApprovedAmountAmtDetailInfo.getApprovedAmt());
                            detail.setOriginalApprovedAmt(waitApprovedAmountAmtDetailInfo.getOriginalApprovedAmt());
                            detail.setAmountUnit(waitApprovedAmountAmtDetailInfo.getAmountUnit());
                            detail.setEvalAdjustReason(waitApprovedAmountAmtDetailInfo.getEvalAdjustReason());
                            detail.setApproved(Boolean.TRUE);
                            // The fill user falls back from the submitted one to the stored one
                            // and then to the current user.
                            Long fillUser = waitApprovedAmountAmtDetailInfo.getFillUser();
                            fillUser = EmptyUtil.isEmpty(fillUser) ? detail.getFillUser() : fillUser;
                            fillUser = EmptyUtil.isEmpty(fillUser) ? Long.valueOf(RequestContext.get().getCurrUserId()) : fillUser;
                            detail.setFillUser(fillUser);
                        });
                // 追加本次新填报的编制数据
                dataBaseAmtDetailInfoList.addAll(waitDetailInfoMap.entrySet().stream().map(Map.Entry::getValue)
                        .filter(detailInfo -> !waitDetailReportDataIdSet.contains(detailInfo.getReportDataId()))
                        .collect(Collectors.toList()));
            }
            // Handled rows are removed, so what remains in approvedDetailMap are submitted rows
            // with details and no stored counterpart.
            approvedDetailMap.remove(dataBaseReportDataId);
        }
        if (CollectionUtils.isEmpty(approvedDetailMap)) {
            return;
        }
        // 追加本次额度新核定的记录
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : waitApprovedAmountAmtInfos) {
            if (EmptyUtil.isEmpty(approvedAmountAmtInfo.getAmtDetailInfoList()) ||
                    !approvedDetailMap.containsKey(approvedAmountAmtInfo.getReportDataId())) {
                continue;
            }
            dataBaseAmountAmtInfoList.add(approvedAmountAmtInfo);
        }
    }

    /**
     * Removes from the stored record every detail whose report data no longer exists, and resets
     * each row's approved amount to the sum of its remaining details. Example: details of 30, 50
     * and 20 where the 50 belongs to deleted data leave a total of 50. Nothing changes, totals
     * included, when no report data is missing.
     */
    private void removeDeletedSumPlanApprovedRecord(ApprovedAmountRecord amountRecord) {
        if (amountRecord == null) {
            return;
        }
        List<Long> reportDataIdList = amountRecord.getAmountAmtInfoList()
                .stream().map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                .flatMap(Collection::stream)
                .map(ApprovedAmountAmtDetailInfo::getReportDataId).collect(Collectors.toList());
        Set<Long> existReportDataIdList = getExistReportDataIdList(reportDataIdList);
        // 总数减去剩下的记录，即可以获得需要要删除的
        reportDataIdList.removeAll(existReportDataIdList);
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return;
        }
        Set<Long> notExistReportDataIdSet = new HashSet<>(reportDataIdList);
        LOGGER.info("保存前对已删除的参与核定的带核定记录信息进行删除，已删除的计划编制数据id:{}", notExistReportDataIdSet);
        List<ApprovedAmountAmtInfo> amountAmtInfoList = amountRecord.getAmountAmtInfoList();
        for (ApprovedAmountAmtInfo amountAmtInfo : amountAmtInfoList) {
            List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = amountAmtInfo.getAmtDetailInfoList();
            if (EmptyUtil.isEmpty(amtDetailInfoList)) {
                continue;
            }
            Iterator<ApprovedAmountAmtDetailInfo> iterator = amtDetailInfoList.iterator();
            BigDecimal total = BigDecimal.ZERO;
            while (iterator.hasNext()) {
                ApprovedAmountAmtDetailInfo next = iterator.next();
                if (notExistReportDataIdSet.contains(next.getReportDataId())) {
                    iterator.remove();
                    LOGGER.info("删除当前核定详情信息:{}", next);
                } else {
                    total = total.add(next.getApprovedAmt());
                }
            }
            LOGGER.info("重新计算后的核定金额：", total);
            amountAmtInfo.setApprovedAmt(total);
        }
    }

    /**
     * Same pruning as removeDeletedSumPlanApprovedRecord but on a flat detail list, removing in
     * place without touching any total.
     */
    private void removeDeletedSumPlanDetailInfo(List<ApprovedAmountAmtDetailInfo> detailInfoList) {
        if (EmptyUtil.isEmpty(detailInfoList)) {
            return;
        }
        List<Long> reportDataIdList = detailInfoList.stream()
                .map(ApprovedAmountAmtDetailInfo::getReportDataId).collect(Collectors.toList());
        Set<Long> existReportDataIdList = getExistReportDataIdList(reportDataIdList);
        // 总数减去剩下的记录，即可以获得需要要删除的
        reportDataIdList.removeAll(existReportDataIdList);
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return;
        }
        LOGGER.info("存在已参与核定的编制数据删除的情况，需要对核定记录信息进行删除,已删除待核定编制数据id:{}", reportDataIdList);
        Iterator<ApprovedAmountAmtDetailInfo> iterator = detailInfoList.iterator();
        Set<Long> notExistReportDataIdSet = new HashSet<>(reportDataIdList);
        while (iterator.hasNext()) {
            ApprovedAmountAmtDetailInfo next = iterator.next();
            if (notExistReportDataIdSet.contains(next.getReportDataId())) {
                LOGGER.info("删除当前核定详情信息:{}", next);
                iterator.remove();
            }
        }
    }

    /**
     * Returns the ids among the given ones that still exist as maindimentry rows of fpm_report;
     * the DataSet is closed in finally even if reading fails.
     */
    private Set<Long> getExistReportDataIdList(List<Long> reportDataIdList) {
        Set<Long> existReportDataIdList = new HashSet<>(8);
        QFilter qFilter = new QFilter("maindimentry.id", "in", reportDataIdList);
        DataSet dsReport = QueryServiceHelper.queryDataSet("queryReportData",
                "fpm_report",
                "maindimentry.id", qFilter.toArray(), "");
        try {
            for (Row row : dsReport) {
                existReportDataIdList.add(row.getLong("maindimentry.id"));
            }
        } finally {
            IOUtils.closeQuietly(dsReport);
        }
        return existReportDataIdList;
    }

    private List<ReportData> getReportDataQueryResults(List<Long> reportDataIdList) {
        return listReportDataQueryResult(reportDataIdList, null);
    }

    /**
     * An empty id list returns a new empty list without querying; otherwise the consumer, if any,
     * adjusts the query object after the ids are set.
     */
    private List<ReportData> listReportDataQueryResult(List<Long> reportDataIdList, Consumer<ReportDataQueryObject> consumer) {
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return new ArrayList<>(0);
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setIdList(reportDataIdList);
        if (consumer != null) {
            consumer.accept(reportDataQueryObject);
        }
        return ReportHelper.convert(reportDataQueryService.queryReportData(reportDataQueryObject));
    }

    /**
     * Extracts subject ids from a formula: parentheses are removed, the text is split on '+', '-'
     * and '|', and only items of the exact form [digits] are kept. Example:
     * "([101]+[102])-[103]*2" gives items "[101]", "[102]", "[103]*2" and returns {101, 102},
     * since the last item has trailing text.
     */
    private Set<Long> getFormulaSubjectMemberIds(String formula) {
        String[] formulaItemArr = formula
                .replaceAll("\\(", "")
                .replaceAll("\\)", "").split("[\\+|\\-]");
        Set<Long> subjectIdSet = new HashSet<>(formulaItemArr.length);
        for (String formulaItem : formulaItemArr) {
            if (formulaItem.matches("^(\\[)[0-9]+(\\])$")) {
                Long subjectId = Long.valueOf(formulaItem.replace("[", "").replace("]", ""));
                subjectIdSet.add(subjectId);
            }
        }
        return subjectIdSet;
    }

    /**
     * Copies each combination with ORG and/or CURRENCY replaced: one copy per org when only orgs
     * are given, one per currency when only currencies are, one per org-currency pair when both
     * are. Example: one combination, orgs {10, 11}, currencies {5, 6} gives 4 copies; the
     * originals are not included. Both empty returns an empty set. Neither argument may be null,
     * since both sizes are read for the initial capacity.
     */
    private Set<EvalDimensionCombination> updateSubOrgAndCurrency(
            Set<EvalDimensionCombination> evalDimensionCombinationSet, Collection<Long> sumOrgIds, List<Long> currencyIds) {
        if (EmptyUtil.isEmpty(sumOrgIds) && EmptyUtil.isEmpty(currencyIds)) {
            return new HashSet<>(8);
        }
        Set<EvalDimensionCombination> evalDimensionCombinations
                = new HashSet<>(evalDimensionCombinationSet.size() * (sumOrgIds.size() + currencyIds.size()));
        for (EvalDimensionCombination evalDimensionCombination : evalDimensionCombinationSet) {
            if (EmptyUtil.isEmpty(currencyIds) && EmptyUtil.isNoEmpty((sumOrgIds))) {
                for (Long sumOrgId : sumOrgIds) {
                    EvalDimensionCombination copy =
                            evalDimensionCombination.copy(t -> {
                                DimensionType dimensionType = t.getDimensionType();
                                if (dimensionType == DimensionType.ORG) {
                                    t.setValue(sumOrgId);
                                }
                            });
                    evalDimensionCombinations.add(copy);
                }
            } else if (EmptyUtil.isNoEmpty(currencyIds) && EmptyUtil.isEmpty(sumOrgIds)) {
                for (Long currencyId : currencyIds) {
                    EvalDimensionCombination copy =
                            evalDimensionCombination.copy(t -> {
                                DimensionType dimensionType = t.getDimensionType();
                                if (dimensionType == DimensionType.CURRENCY) {
                                    t.setValue(currencyId);
                                }
                            });
                    evalDimensionCombinations.add(copy);
                }
            } else {
                for (Long sumOrgId : sumOrgIds) {
                    for (Long currencyId : currencyIds) {
                        EvalDimensionCombination copy =
                                evalDimensionCombination.copy(t -> {
                                    DimensionType dimensionType = t.getDimensionType();
                                    if (dimensionType == DimensionType.ORG) {
                                        t.setValue(sumOrgId);
                                    }
                                    if (dimensionType == DimensionType.CURRENCY) {
                                        t.setValue(currencyId);
                                    }
                                });
                        evalDimensionCombinations.add(copy);
                    }
                }
            }
        }
        return evalDimensionCombinations;
    }

    /**
     * Order matters: fillCurrencyMap sets the lower orgs and currency map that fillReportData
     * reads.
     */
    private void fillApprovedAmountRecordMore(ApprovedAmountRecordMore approvedAmountRecordMore, EvalLoadParamDTO evalLoadParamDTO, SumPlanRecord sumPlanRecord) {
        ApprovedAmountRecord approvedAmountRecord = approvedAmountRecordMore.getRecord();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(approvedAmountRecord.getSystemId());
        approvedAmountRecordMore.setFundPlanSystem(fundPlanSystem);
        fillCurrencyMap(approvedAmountRecordMore, sumPlanRecord);
        fillReportData(approvedAmountRecordMore, evalLoadParamDTO);
    }

    /**
     * Reads the summary config from the first original report. When the config or its info list is
     * empty it returns without setting lower orgs, so load returns null. Otherwise it stores the
     * lower orgs and a map from summary currency to mapped lower currencies, each list extended by
     * the summary currency. Example: summary currency 5 mapped to [7, 8] becomes [7, 8, 5].
     * Duplicate summary currencies make toMap throw.
     */
    private void fillCurrencyMap(ApprovedAmountRecordMore approvedAmountRecordMore, SumPlanRecord sumPlanRecord) {
        ApprovedAmountRecord record = approvedAmountRecordMore.getRecord();
        Long sumOrgId = record.getMember();
        SumPlanParamConfig sumPlanParamConfig =
                summaryConfigService.getSummaryParamConfig(sumPlanRecord.getOriginalReportIdList().get(0));
        approvedAmountRecordMore.setSumPlanParamConfig(sumPlanParamConfig);
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            return;
        }
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return;
        }
        List<Long> subAuditOrgIdList = loadAllSubOrgIds(sumPlanParamConfig, sumOrgId, record.getOrgReportPeriod(), approvedAmountRecordMore.isEnable());
        approvedAmountRecordMore.setAllSubOrgIds(subAuditOrgIdList);
        Map<Long, List<Long>> currencyMap =
                configInfoList.stream()
                        .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                        .map(SumPlanParamConfigInfo::getCurrencyMapCase)
                        .filter(Objects::nonNull)
                        .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .filter(info -> EmptyUtil.isNoEmpty(info.getSumCurrencyId())
                                && EmptyUtil.isNoEmpty(info.getSubOrgReportCurrencyId()))
                        .collect(Collectors.toMap(
                                SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSumCurrencyId,
                                SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId));
        for (Map.Entry<Long, List<Long>> entry : currencyMap.entrySet()) {
            Long sumCurrencyId = entry.getKey();
            List<Long> mapCurrencyIds = entry.getValue();
            if (!mapCurrencyIds.contains(sumCurrencyId)) {
                mapCurrencyIds.add(sumCurrencyId);
            }
        }
        approvedAmountRecordMore.setCurrencyListMap(currencyMap);
    }

    /**
     * 查询所有需要参与汇总的组织
     * 1.如果已启用，所有下级组织都参与，且不需要进行填报状态的校验。
     * 2.如果未启用，只加载下级填报中的组织
     *
     * @param sumPlanParamConfig
     * @param sumOrgId
     * @param reportPeriodId
     * @param isEnable
     * @return
     */
    private List<Long> loadAllSubOrgIds(SumPlanParamConfig sumPlanParamConfig, Long sumOrgId, Long reportPeriodId, boolean isEnable) {
        // Returns the plan (non audit) orgs below the summary org in the config. When enabled, all
        // of them. When not enabled, two groups are left out: descendants of lower audit nodes
        // whose summary record for the period is not in reporting status, and plan orgs whose main
        // report plan for the period is missing or not in reporting status. Example: plan orgs A
        // and B where A has no main report give [B].
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return new ArrayList<>(0);
        }
        Set<Long> notReportingSubOrgIds = new HashSet<>(4);
        if (!isEnable) {
            List<Long> subPlanOrgIds =
                    configInfoList.stream()
                            .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                            .map(SumPlanParamConfigInfo::getAllChildren)
                            .flatMap(Collection::stream)
                            .filter(info -> !info.isSumAuditNode())
                            .map(SumPlanParamConfigInfo::getOrgMemberId)
                            .distinct().collect(Collectors.toList());
            // The status checks only run when there are plan orgs to check.
            if (EmptyUtil.isNoEmpty(subPlanOrgIds)) {
                List<Long> subAuditOrgIds =
                        configInfoList.stream()
                                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                                .map(SumPlanParamConfigInfo::getAllChildren)
                                .flatMap(Collection::stream)
                                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                                .map(SumPlanParamConfigInfo::getOrgMemberId)
                                .distinct().collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(subAuditOrgIds)) {
                    Set<Long> notReportingAuditOrgIdSet = new HashSet<>(4);
                    List<SumPlanRecord> sumPlanRecords =
                            sumPlanRepository.loadSumPlanRecord(subAuditOrgIds, reportPeriodId);
                    // Audit orgs with a summary record in reporting status are kept; the rest,
                    // including audit orgs without any record, have their descendants excluded. If
                    // no record is found at all, no audit org excludes anything.
                    if (EmptyUtil.isNoEmpty(sumPlanRecords)) {
                        Set<Long> reportingAuditOrgIdSet =
                                sumPlanRecords.stream().filter(sr -> sr.getReportStatus() == ReportStatus.REPORTING)
                                        .map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());
                        subAuditOrgIds.removeAll(reportingAuditOrgIdSet);
                        notReportingAuditOrgIdSet.addAll(subAuditOrgIds);
                        // Audit nodes are looked up among the entries of configInfoList itself,
                        // and all their descendants are excluded.
                        configInfoList
                                .stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
                                .filter(info -> notReportingAuditOrgIdSet.contains(info.getOrgMemberId()))
                                .map(SumPlanParamConfigInfo::getAllChildren).flatMap(Collection::stream)
                                .map(SumPlanParamConfigInfo::getOrgMemberId).forEach(notReportingSubOrgIds::add);
                    }
                }
                // Main report plans of the plan orgs in this period, read for their plan status.
                DynamicObjectCollection subPlanReportDyColl =
                        QueryServiceHelper.query("fpm_report",
                                String.join(",", "id", "reportorg.id", "planstatus", "templatebak.ismaintable"),
                                new QFilter[]{
                                        new QFilter("reportorg", "in", subPlanOrgIds),
                                        new QFilter("reportperiod", "=", reportPeriodId),
                                        new QFilter("reportplantype", "=", ReportPlanTypeEnum.REPORTPLAN.getValue()),
                                        new QFilter("templatebak.ismaintable", "=", "1")
                                });
                // One status per org; for an org with several main reports the first row read
                // wins.
                Map<Long, String> subPlanReportMap =
                        subPlanReportDyColl.stream().collect(Collectors.toMap(dy -> dy.getLong("reportorg.id"), dy -> dy.getString("planstatus"), (a, b) -> a));
                // An org is excluded when it has no main report plan or its status differs from
                // reporting.
                subPlanOrgIds.stream()
                        .filter(orgId -> {
                            if (!subPlanReportMap.containsKey(orgId)) {
                                return true;
                            }
                            String planSts = subPlanReportMap.get(orgId);
                            return !Objects.equals(ReportStatus.REPORTING.getVal(), planSts);
                        }).forEach(notReportingSubOrgIds::add);
            }
        }
        return configInfoList.stream()
                .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                .map(SumPlanParamConfigInfo::getAllChildren).flatMap(Collection::stream)
                .filter(info -> !info.isSumAuditNode()).map(SumPlanParamConfigInfo::getOrgMemberId)
                .filter(id -> !notReportingSubOrgIds.contains(id)).collect(Collectors.toList());
    }

    /**
     * Same currency mapping as fillCurrencyMap, returned instead of stored; an empty config gives
     * an empty map.
     */
    private Map<Long, List<Long>> loadCurrencyMap(SumPlanParamConfig sumPlanParamConfig, Long sumOrgId) {
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        if (EmptyUtil.isEmpty(configInfoList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        Map<Long, List<Long>> currencyMap =
                configInfoList.stream()
                        .filter(info -> Objects.equals(sumOrgId, info.getOrgMemberId()))
                        .map(SumPlanParamConfigInfo::getCurrencyMapCase)
                        .filter(Objects::nonNull)
                        .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
                        .filter(Objects::nonNull)
                        .flatMap(Collection::stream)
                        .filter(info -> EmptyUtil.isNoEmpty(info.getSumCurrencyId())
                                && EmptyUtil.isNoEmpty(info.getSubOrgReportCurrencyId()))
                        .collect(Collectors.toMap(
                                SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSumCurrencyId,
                                SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId));
        for (Map.Entry<Long, List<Long>> entry : currencyMap.entrySet()) {
            Long sumCurrencyId = entry.getKey();
            List<Long> mapCurrencyIds = entry.getValue();
            if (!mapCurrencyIds.contains(sumCurrencyId)) {
                mapCurrencyIds.add(sumCurrencyId);
            }
        }
        return currencyMap;
    }

    /**
     * Converts a lower amount into the summary cell's currency and amount unit. Currency members
     * are compared by their source currency id, so two members of the same currency use a rate of
     * 1; otherwise the rate comes from the given table and date, and a missing rate raises
     * KDBizException naming both currencies. Example: 100 at a rate of 7 becomes 700 before the
     * unit conversion from the lower data's unit to the summary's.
     */
    private BigDecimal getAddSumReportDataEvaluateAmt(ReportData reportData, ReportData sumReportData, Dimension currencyDim, Map<Long, DimMember> currencyMemberMap,
                                                      Long exRateTableId, Date exRateDate, BigDecimal evaluateAmt) {
        DimMember sourceCurrency = currencyMemberMap.get(reportData.getDimValByDimensionId(currencyDim.getId()));
        DimMember targetCurrency = currencyMemberMap.get(sumReportData.getDimValByDimensionId(currencyDim.getId()));
        Long sourceCurrencyId = sourceCurrency.getSourceId();
        Long targetCurrencyId = targetCurrency.getSourceId();
        BigDecimal exchangeRate = BigDecimal.ONE;
        if (!Objects.equals(sourceCurrencyId, targetCurrencyId)) {
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, sourceCurrencyId, targetCurrencyId, exRateDate);
        }
        if (exchangeRate == null) {
            throw new KDBizException(
                    String.format(
                            ResManager.loadKDString("汇率表没有维护源币种“%1$s”到目标币种“%2$s”的汇率信息，请确认后再操作。", "EvaluateAmtBizServiceImpl_1", "tmc-fpm-business"),
                            sourceCurrency.getName(), targetCurrency.getName()));
        }
        AmountUnitEnum sourceAmtUnitEnum = AmountUnit.convert(reportData.getAmountUnit());
        AmountUnitEnum targetAmtUnitEnum = AmountUnit.convert(sumReportData.getAmountUnit());
        return AmountUtil.convert(sourceAmtUnitEnum, targetAmtUnitEnum, evaluateAmt.multiply(exchangeRate));
    }

    /**
     * Loads the summary data shown on the screen. Only the first id of each comma-separated string
     * is used ("11,12" gives 11), and no ids at all raises KDBizException. The summary
     * combinations are widened to every mapped currency, the summary report's SUMPLAN data of that
     * period is queried, and each row is grouped under the currency group of its combination
     * before mergeReportData.
     */
    private void fillReportData(ApprovedAmountRecordMore approvedAmountRecordMore, EvalLoadParamDTO evalLoadParamDTO) {
        List<String> reportDataIdList = evalLoadParamDTO.getReportDataIdList();
        ApprovedAmountRecord approvedAmountRecord = approvedAmountRecordMore.getRecord();
        // Without selected cells, the id strings of the stored rows are used.
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            reportDataIdList = approvedAmountRecord.getAmountAmtInfoList()
                    .stream().map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        List<Long> sumReportDataIdList =
                reportDataIdList.stream().filter(StringUtils::isNotEmpty)
                        .map(idStr -> idStr.split(",")).filter(arr -> arr.length > 0).map(arr -> arr[0])
                        .map(Long::valueOf).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumReportDataIdList)) {
            throw new KDBizException(ResManager.loadKDString("选中的单元格没有对应的汇总编制数据，请确认。", "EvaluateAmtBizServiceImpl_0", "tmc-fpm-business"));
        }
        List<ReportData> sumReportDataList = getReportDataQueryResults(sumReportDataIdList);
        Long reportId = sumReportDataList.get(0).getReportId();
        Report report = getReport(reportId, rp -> rp.setNeedTemplate(true));
        approvedAmountRecordMore.setSumPlanReport(report);
        ReportTemplate template = report.getTemplate();
        Map<Long, List<Long>> currencyListMap = approvedAmountRecordMore.getCurrencyListMap();
        Set<EvalDimensionCombination> evalDimensionCombinationSet =
                EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, template);
        LOGGER.info("当前汇总表：{}筛选数据的维度组合：{}", report.getNumber(), evalDimensionCombinationSet);
        // Each summary combination is paired with its display currency and the currencies mapped
        // to it.
        List<EvalDimensionCombinationCurrencyMap> currencyMapList = sourceCurrencyMap(evalDimensionCombinationSet, currencyListMap);
        // currencyMapEntity(TRUE) yields combination-to-group entries; the same combination in two
        // groups makes toMap throw.
        Map<EvalDimensionCombination, EvalDimensionCombinationCurrencyMap> currencyMapMap = currencyMapList.stream()
                .map(edcc -> edcc.currencyMapEntity(Boolean.TRUE))
                .map(Map::entrySet).flatMap(Collection::stream)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        List<Long> currencyIds = currencyMapList.stream()
                .map(EvalDimensionCombinationCurrencyMap::getCurrencyIdList)
                .filter(org.apache.commons.collections.CollectionUtils::isNotEmpty)
                .flatMap(Collection::stream).distinct().collect(Collectors.toList());
        // The query covers every mapped currency (currency-only copies) plus the original
        // combinations, so rows in both the summary currency and the mapped currencies come back.
        Set<EvalDimensionCombination> dimensionCombinations = updateSubOrgAndCurrency(evalDimensionCombinationSet, Collections.emptyList(), currencyIds);
        dimensionCombinations.addAll(evalDimensionCombinationSet);
        List<ReportData> reportDataList = queryReportDataByDimensionCombination(template, dimensionCombinations,
                t -> {
                    t.setReportPlanType(ReportPlanType.SUMPLAN);
                    t.setReportIdS(Collections.singletonList(report.getId()));
                    t.setReportPeriodId(sumReportDataList.get(0).getReportPeriodId());
                });
        // 根据维度组合分组
        Map<EvalDimensionCombinationCurrencyMap, List<ReportData>> reportDataGroupMap = new HashMap<>(reportDataIdList.size());
        for (ReportData reportData : reportDataList) {
            // 按汇总模板的维度组合查找币种映射
            EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, template);
            LOGGER.info("当前编制数据:{},汇总模板定义内的维度组合：{}", reportData.getId(), combination);
            EvalDimensionCombinationCurrencyMap evalDimensionCombinationCurrencyMap = currencyMapMap.get(combination);
            // Rows with no group are crossings of dimension values that the per-dimension query
            // returns but no combination asked for; they are skipped.
            if (EmptyUtil.isEmpty(evalDimensionCombinationCurrencyMap)) {
                LOGGER.info("编制数据：{}，的维度组合{}，没有对应的EvalDimensionCombinationCurrencyMap,为维度交叉数据", reportData.getId(), combination);
                continue;
            }
            // getConvertEvalDimensionCombination maps the row's combination onto the group
            // currency; the row is grouped only when the result equals the group's own
            // combination.
            EvalDimensionCombination sourceCombination = evalDimensionCombinationCurrencyMap.getCombination();
            EvalDimensionCombination dimensionCombination =
                    evalDimensionCombinationCurrencyMap.getConvertEvalDimensionCombination(combination);
            // 冗余校验，确保数据的正确性
            if (!Objects.equals(sourceCombination, dimensionCombination)) {
                LOGGER.info("汇总编制数据维度组合：{}，与编制数据：{}维度组合：{}转换成员币种后的维度组合：{}不一致",
                        sourceCombination, reportData.getId(), combination, dimensionCombination);
                continue;
            }
            List<ReportData> reportDataListGroup = reportDataGroupMap.computeIfAbsent(evalDimensionCombinationCurrencyMap, key -> new ArrayList<>(8));
            reportDataListGroup.add(reportData);
        }
        mergeReportData(reportDataGroupMap, approvedAmountRecordMore);
    }

    /**
     * Turns each currency group into one EvalReportData. Rows are sorted by id, each is converted
     * in place to the group currency and the record's unit, the first becomes the base object with
     * its currency set to the group currency, and later ones are added to it. The ids are joined
     * into reportDataIdStr, and the approval id is the last id in that order with a stored row, or
     * else the smallest id. Example: ids 5, 3, 9 with a stored row for 9 give "3,5,9" and 9.
     */
    private void mergeReportData(Map<EvalDimensionCombinationCurrencyMap, List<ReportData>> reportDataGroupMap, ApprovedAmountRecordMore approvedAmountRecordMore) {
        StringBuilder sb = new StringBuilder();
        FundPlanSystem fundPlanSystem = approvedAmountRecordMore.getFundPlanSystem();
        ApprovedAmountRecord record = approvedAmountRecordMore.getRecord();
        List<ApprovedAmountAmtInfo> amountAmtInfoList = record.getAmountAmtInfoList();
        // Stored rows keyed by summary report data id; duplicates make toMap throw.
        Map<Long, ApprovedAmountAmtInfo> amountAmtInfoMap = amountAmtInfoList.stream()
                .collect(Collectors.toMap(ApprovedAmountAmtInfo::getReportDataId, Function.identity()));
        List<EvalReportData> evalReportDataList = new ArrayList<>(reportDataGroupMap.size());
        // The record's unit is the target unit for every merged amount.
        AmountUnit targetAmountUnit = record.getAmountUnit();
        for (Map.Entry<EvalDimensionCombinationCurrencyMap, List<ReportData>> entry : reportDataGroupMap.entrySet()) {
            EvalDimensionCombinationCurrencyMap key = entry.getKey();
            List<ReportData> value = entry.getValue();
            // 保证合并顺序
            List<ReportData> reportDataList = value.stream().sorted(Comparator.comparing(ReportData::getId)).collect(Collectors.toList());
            Long initReportDataId = reportDataList.get(0).getId();
            EvalReportData evalReportData = null;
            for (ReportData reportData : reportDataList) {
                Long reportDataId = reportData.getId();
                sb.append(reportDataId).append(",");
                // Exchange rates come from the record's table and date; a missing rate raises
                // KDBizException and stops the whole load.
                currencyReportData(reportData, fundPlanSystem, key.getCurrencyId(), targetAmountUnit,
                        (sourceCurrencyMem, targetCurrencyMem) -> {
                            Date exRateDate = record.getExRateDate();
                            Long exRateTable = record.getExRateTable();
                            BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTable,
                                    sourceCurrencyMem.getSourceId(), targetCurrencyMem.getSourceId(), exRateDate);
                            if (Objects.isNull(exchangeRate)) {
                                throw new KDBizException(
                                        String.format(
                                                ResManager.loadKDString("汇率表没有维护源币种“%1$s”到目标币种“%2$s”的汇率信息，请确认后再操作。", "EvaluateAmtBizServiceImpl_1", "tmc-fpm-business"),
                                                sourceCurrencyMem.getName(), targetCurrencyMem.getName()));
                            }
                            return exchangeRate;
                        });
                if (evalReportData == null) {
                    LOGGER.info("将汇总编制数据对象：{},上报额度：{}，核定额度：{}，转换为金额核定数据对象",
                            reportDataId, reportData.getReportPlanAmt(), reportData.getOriginalPlanAmt());
                    evalReportData = new EvalReportData(reportData);
                    updateCurrency(evalReportData, key.getCurrencyId());
                } else {
                    LOGGER.info("合并汇总编制数据，金额核定编制数据：{}，上报额度：{}，核定额度：{}，待合并的编制数据：{}，经过币种换算后的上报额度：{}，核定额度：{}",
                            evalReportData.getId(), evalReportData.getReportPlanAmt(), evalReportData.getOriginalPlanAmt(),
                            reportDataId, reportData.getReportPlanAmt(), reportData.getOriginalPlanAmt());
                    evalReportData.addReportData(reportData);
                }
                if (amountAmtInfoMap.containsKey(reportDataId)) {
                    initReportDataId = reportDataId;
                }
            }
            if (evalReportData == null) {
                continue;
            }
            // The trailing comma is removed; the builder is cleared after each group so ids do not
            // carry into the next one.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
                evalReportData.setReportDataIdStr(sb.toString());
            }
            evalReportData.setApprovalReportDataId(initReportDataId);
            sb.delete(0, sb.length());
            evalReportDataList.add(evalReportData);
        }
        approvedAmountRecordMore.setReportDataList(evalReportDataList);
    }

    /**
     * Sets the first currency dimension value to the group currency so the merged row displays in
     * that currency; other dimensions are untouched.
     */
    private void updateCurrency(EvalReportData evalReportData, Long currencyId) {
        List<TemplateDim> dimList = evalReportData.getDimList();
        List<Object> dimValList = evalReportData.getDimValList();
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (templateDim.getDimType() == DimensionType.CURRENCY) {
                if (Objects.equals(dimValList.get(i), currencyId)) {
                    return;
                }
                LOGGER.info("金额核定数据对象：{},存在币种映射，更新显示币种：{}", evalReportData.getId(), currencyId);
                dimValList.set(i, currencyId);
                return;
            }
        }

    }

    /**
     * Converts both the report plan amount and the original plan amount of the row in place, then
     * sets the target unit. Nothing happens when currency member and unit already match. Only the
     * two members involved are kept in the lookup map.
     */
    private void currencyReportData(ReportData reportData, FundPlanSystem fundPlanSystem, Long targetCurrencyMemberId, AmountUnit targetAmountUnit,
                                    BiFunction<DimMember, DimMember, BigDecimal> rateFunction) {
        AmountUnit sourceAmountUnit = reportData.getAmountUnit();
        Object sourceCurrencyMemberId = reportData.getDimValByDimType(DimensionType.CURRENCY, null);
        if (Objects.equals(sourceCurrencyMemberId, targetCurrencyMemberId) && sourceAmountUnit == targetAmountUnit) {
            return;
        }
        Dimension currencyDimension = fundPlanSystem.getMainDimensionByDimType(DimensionType.CURRENCY);
        List<DimMember> allDimMemberList = currencyDimension.getAllDimMemberList();
        Map<Long, DimMember> memberMap = allDimMemberList.stream()
                .filter(dm -> Objects.equals(dm.getId(), sourceCurrencyMemberId) || Objects.equals(dm.getId(), targetCurrencyMemberId))
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));
        BigDecimal reportPlanAmt = reportData.getReportPlanAmt();
        reportPlanAmt = convertAmt(reportPlanAmt, memberMap.get(sourceCurrencyMemberId), sourceAmountUnit,
                memberMap.get(targetCurrencyMemberId), targetAmountUnit, rateFunction);
        reportData.setReportPlanAmt(reportPlanAmt);
        BigDecimal originalPlanAmt = reportData.getOriginalPlanAmt();
        originalPlanAmt = convertAmt(originalPlanAmt, memberMap.get(sourceCurrencyMemberId), sourceAmountUnit,
                memberMap.get(targetCurrencyMemberId), targetAmountUnit, rateFunction);
        reportData.setOriginalPlanAmt(originalPlanAmt);
        reportData.setAmountUnit(targetAmountUnit);
    }

    /**
     * An amount EmptyUtil treats as empty returns zero. A unit change goes through the base unit
     * ONE, source unit to ONE and then ONE to target unit; the exchange rate from rateFunction is
     * applied only when the two currency member ids differ.
     */
    private BigDecimal convertAmt(BigDecimal sourceAmt, DimMember sourceCurrencyMem, AmountUnit sourceAmountUnit,
                                  DimMember targetCurrencyMem, AmountUnit targetAmountUnit, BiFunction<DimMember, DimMember, BigDecimal> rateFunction) {
        if (EmptyUtil.isEmpty(sourceAmt)) {
            return BigDecimal.ZERO;
        }
        if (sourceAmountUnit != targetAmountUnit) {
            BigDecimal convertAmt = AmountUtil.convert(AmountUnitEnum.get(sourceAmountUnit.getNumber()), AmountUnitEnum.ONE, sourceAmt);
            sourceAmt = AmountUtil.convert(AmountUnitEnum.ONE, AmountUnitEnum.get(targetAmountUnit.getNumber()), convertAmt);
        }
        if (Objects.equals(sourceCurrencyMem.getId(), targetCurrencyMem.getId())) {
            return sourceAmt;
        }
        return sourceAmt.multiply(rateFunction.apply(sourceCurrencyMem, targetCurrencyMem));
    }

    /**
     * Pairs each summary combination with a display currency and its mapped currencies. Without a
     * mapping, each combination keeps its own currency with an empty list, and combinations
     * lacking a currency are skipped. With a mapping, a currency that is a key keeps it, adding
     * itself to its list; a currency inside a key's list is replaced by that key; any other
     * currency yields nothing. Example: mapping {5: [7, 5]} and a combination in currency 7 gives
     * a copy in currency 5 with list [7, 5].
     */
    private List<EvalDimensionCombinationCurrencyMap> sourceCurrencyMap(Set<EvalDimensionCombination> evalDimensionCombinationSet, Map<Long, List<Long>> currencyListMap) {
        List<EvalDimensionCombinationCurrencyMap> currencyMapList = new ArrayList<>(evalDimensionCombinationSet.size());
        if (CollectionUtils.isEmpty(currencyListMap)) {
            for (EvalDimensionCombination evalDimensionCombination : evalDimensionCombinationSet) {
                Long currencyValue = (Long) evalDimensionCombination.getValueByDimType(DimensionType.CURRENCY);
                if (EmptyUtil.isEmpty(currencyValue)) {
                    continue;
                }
                currencyMapList.add(new EvalDimensionCombinationCurrencyMap(evalDimensionCombination, currencyValue, Collections.emptyList()));
            }
            return currencyMapList;
        }
        for (EvalDimensionCombination combination : evalDimensionCombinationSet) {
            List<EvalDimensionVal> evalDimensionValList = combination.getEvalDimensionValList();
            EvalDimensionVal currencyDimensionVal =
                    evalDimensionValList.stream()
                            .filter(evalDimensionVal -> evalDimensionVal.getDimensionType() == DimensionType.CURRENCY)
                            .findFirst().get();
            Long value = (Long) currencyDimensionVal.getValue();
            if (currencyListMap.containsKey(value)) {
                List<Long> mapCurrency = currencyListMap.get(value);
                if (!mapCurrency.contains(value)) {
                    mapCurrency.add(value);
                }
                currencyMapList.add(new EvalDimensionCombinationCurrencyMap(combination, value, mapCurrency));
                continue;
            }
            for (Map.Entry<Long, List<Long>> entry : currencyListMap.entrySet()) {
                if (entry.getValue().contains(value)) {
                    combination = combination.copy(t -> {
                        if (t.getDimensionType() == DimensionType.CURRENCY) {
                            t.setValue(entry.getKey());
                        }
                    });
                    currencyMapList.add(new EvalDimensionCombinationCurrencyMap(combination, entry.getKey(), entry.getValue()));
                }
            }
        }
        return currencyMapList;
    }


    /**
     * Builds one query from a set of combinations: values are gathered per dimension id, and each
     * non-detail template dimension with at least one value contributes its distinct values. The
     * query therefore covers every cross of those values, which is wider than the combinations.
     * Example: (org 1, currency 5) and (org 2, currency 6) query org {1, 2} and currency {5, 6},
     * so (org 1, currency 6) can also come back; callers filter afterwards. The consumer runs last
     * and can override any setting.
     */
    private List<ReportData> queryReportDataByDimensionCombination(ReportTemplate template, Set<EvalDimensionCombination> dimensionCombinations,
                                                                   Consumer<ReportDataQueryObject> consumer) {
        Map<Long, List<EvalDimensionVal>> listMap = dimensionCombinations.stream()
                .map(EvalDimensionCombination::getEvalDimensionValList).flatMap(Collection::stream)
                .collect(Collectors.groupingBy(EvalDimensionVal::getDimensionId));
        List<TemplateDim> dimList = template.getAllTemplateDim();
        List<Dimension> dimensionList = new ArrayList<>(dimList.size());
        List<List<Object>> dimensionValList = new ArrayList<>(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (!templateDim.isDetailDim()) {
                // 排除明细维度
                Long dimensionId = templateDim.getDimensionId();
                List<EvalDimensionVal> evalDimensionValList = listMap.getOrDefault(dimensionId, Collections.emptyList());
                Set<Object> dimValSet = evalDimensionValList.stream().map(EvalDimensionVal::getValue).collect(Collectors.toSet());
                if (!EmptyUtil.isEmpty(dimValSet)) {
                    dimensionList.add(getDimension(templateDim));
                    dimensionValList.add(new ArrayList(dimValSet));
                }
            }
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setDimIdList(dimensionList);
        reportDataQueryObject.setDimValList(dimensionValList);
        reportDataQueryObject.setNeedDimIfValueIsNotEmpty(Boolean.TRUE);
        if (consumer != null) {
            consumer.accept(reportDataQueryObject);
        }
        List<ReportDataQueryResult> subReportDataQueryResults = reportDataQueryService.queryReportData(reportDataQueryObject);
        return ReportHelper.convert(subReportDataQueryResults);
    }

    /**
     * Sums approved amounts per report data id, using the first detail seen as the accumulator, so
     * that input object is changed. Example: details for report data 7 with 100 and 50 become one
     * detail of 150. The result follows HashMap order, not input order.
     */
    private List<ApprovedAmountAmtDetailInfo> mergeApprovalDetailInfo(List<ApprovedAmountAmtDetailInfo> downDetailInfoList) {
        Map<Long/*reportDataId*/, ApprovedAmountAmtDetailInfo> downDetailInfoMap = new HashMap<>(16);
        LOGGER.info("开始合并直接下级核定记录");
        ApprovedAmountAmtDetailInfo mergedDetailInfo;
        for (ApprovedAmountAmtDetailInfo detailInfo : downDetailInfoList) {
            Long reportDataId = detailInfo.getReportDataId();
            mergedDetailInfo = downDetailInfoMap.get(reportDataId);
            if (EmptyUtil.isEmpty(mergedDetailInfo)) {
                mergedDetailInfo = detailInfo;
                downDetailInfoMap.put(reportDataId, mergedDetailInfo);
                LOGGER.info("计划编制数据id:{}，首次合并，核定记录id:{},当前核定额度：{}",
                        reportDataId, detailInfo.getId(), mergedDetailInfo.getApprovedAmt());
                continue;
            }
            BigDecimal beforeApprovedAmt = mergedDetailInfo.getApprovedAmt();
            BigDecimal approvedAmt = detailInfo.getApprovedAmt();
            mergedDetailInfo.setApprovedAmt(beforeApprovedAmt.add(approvedAmt));
            LOGGER.info("计划编制数据id:{}，与其他汇总编制记录的核定记录合并,核定记录id：{}，合并后的核定额度：{}=核定前的核定额度：{}+当前待合并的核定额度:{}",
                    reportDataId, detailInfo.getId(), mergedDetailInfo.getApprovedAmt(), beforeApprovedAmt, approvedAmt);
        }
        return new ArrayList<>(downDetailInfoMap.values());
    }

    /**
     * Depth-first walk that collects audit nodes and does not go below them; plan nodes are passed
     * through. Example: children [A, N] where plan A has audit child M and N is an audit node give
     * [M, N], and nodes under M or N are not visited.
     */
    private List<Long> getDirectorDownLevelSumOrg(List<SumPlanParamConfigInfo> children, List<Long> subSumOrgIdList) {
        if (EmptyUtil.isEmpty(children)) {
            return subSumOrgIdList;
        }
        for (SumPlanParamConfigInfo info : children) {
            if (info.isSumAuditNode()) {
                subSumOrgIdList.add(info.getOrgMemberId());
                continue;
            }
            List<SumPlanParamConfigInfo> subChildren = info.getChildren();
            getDirectorDownLevelSumOrg(subChildren, subSumOrgIdList);
        }
        return subSumOrgIdList;
    }

    /**
     * Replaces an entry by one copy per parked sub table row when its key finds two or more of
     * them; each copy takes that sub row's data and original plan amount. With none or a single
     * parked row the entry stays as it is. The key here is built with the summary template's
     * dimensions.
     */
    private List<WaitApprovedAmountAmtInfoResultDTO> dealMainMapMoreChild(List<WaitApprovedAmountAmtInfoResultDTO> list,
                                                                          ReportTemplate sumReportTemplate,
                                                                          Map<String, List<ReportData>> uniqueSubReportDataMap) {
        List<WaitApprovedAmountAmtInfoResultDTO> finalList = new ArrayList<>(list.size() + 10);
        for (WaitApprovedAmountAmtInfoResultDTO resultDTO : list) {
            ReportData reportData = resultDTO.getReportData();
            EvalDimensionCombination evalDimensionCombinationByReportData =
                    EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, sumReportTemplate);
            String uniqueKey = evalDimensionCombinationByReportData.getUniqueKey();
            List<ReportData> subReportDataList = uniqueSubReportDataMap.get(uniqueKey);
            if (EmptyUtil.isEmpty(subReportDataList) || subReportDataList.size() == 1) {
                finalList.add(resultDTO);
                continue;
            }
            for (ReportData subRd : subReportDataList) {
                WaitApprovedAmountAmtInfoResultDTO copy = resultDTO.copy();
                copy.setReportData(subRd);
                copy.setEvaluateAmt(subRd.getOriginalPlanAmt());
                finalList.add(copy);
            }
        }
        return finalList;
    }


    /**
     * 1.筛选最终需要计算的主表编制数据
     * 2.筛选参数编制数据对应的子表编制数据
     *
     * @param approvedAmountRecord
     */
    private void updateUnderlyingReportDataNew(ApprovedAmountRecord approvedAmountRecord) {
        // Constructing ReportCalculate already loads the changed report data and applies the
        // amount differences in memory; calculateAndSave then recalculates and writes them.
        ReportCalculate reportCalculate = new ReportCalculate(approvedAmountRecord);
        reportCalculate.calculateAndSave();
    }

    /**
     * Converts each detail's approved and original approved amounts from the base unit ONE into
     * its plan report's unit; a report without a known unit raises KDBizException. Example: 12000
     * in ONE for a report whose unit is a thousand of ONE becomes 12.
     */
    private void convertApprovalAmt(ApprovedAmountRecord approvedAmountRecord) {
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (EmptyUtil.isEmpty(amountAmtInfoList)) {
            return;
        }
        Map<Long, AmountUnit> reportAmountMap = getReportAmountMap(amountAmtInfoList);
        for (ApprovedAmountAmtInfo approvedAmountAmtInfo : amountAmtInfoList) {
            List<ApprovedAmountAmtDetailInfo> amtDetailInfoList = approvedAmountAmtInfo.getAmtDetailInfoList();
            for (ApprovedAmountAmtDetailInfo amtDetailInfo : amtDetailInfoList) {
                Long reportId = amtDetailInfo.getReportId();
                AmountUnit amountUnit = reportAmountMap.get(reportId);
                if (amountUnit == null) {
                    throw new KDBizException("reportId :" + reportId + " amountUnit is null");
                }
                BigDecimal approvedAmt = amtDetailInfo.getApprovedAmt();
                approvedAmt = AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE), AmountUnit.convert(amountUnit), approvedAmt);
                amtDetailInfo.setApprovedAmt(approvedAmt);
                amtDetailInfo.setOriginalApprovedAmt(AmountUtil.convert(AmountUnit.convert(AmountUnit.ONE),
                        AmountUnit.convert(amountUnit), amtDetailInfo.getOriginalApprovedAmt()));
            }
        }
    }

    /**
     * Finds each report's amount unit with one parameterized query: one report data id per report
     * is picked, and fid (the report id) with famountunit is read from t_fpm_reportdatamain for
     * those entries. One '?' is generated per id and the ids are passed as parameters. An empty id
     * set skips the query.
     */
    private Map<Long, AmountUnit> getReportAmountMap(List<ApprovedAmountAmtInfo> amountAmtInfoList) {
        Set<Long> reportDataIds = amountAmtInfoList.stream()
                .map(ApprovedAmountAmtInfo::getAmtDetailInfoList).filter(Objects::nonNull)
                .flatMap(Collection::stream).collect(Collectors.groupingBy(ApprovedAmountAmtDetailInfo::getReportId))
                .values().stream().filter(EmptyUtil::isNoEmpty).map(list -> list.get(0).getReportDataId()).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(reportDataIds)) {
            return new HashMap<>(0);
        }
        String placeHolder = reportDataIds.stream().map(id -> "?").collect(Collectors.joining(","));
        Object[] params = reportDataIds.toArray();
        return DB.query(DBRouteConst.TMC, "select fid,famountunit" +
                " from t_fpm_reportdatamain where fentryid in ( " + placeHolder + ")", params, resultSet -> {
            Map<Long, AmountUnit> reportAmountUnitMap = new HashMap<>(16);
            while (resultSet.next()) {
                long reportId = resultSet.getLong("fid");
                String amountUnitStr = resultSet.getString("famountunit");
                reportAmountUnitMap.put(reportId, AmountUnit.getByNumber(amountUnitStr));
            }
            return reportAmountUnitMap;
        });
    }

    /**
     * Pairs each main report with sub reports from the child templates of its detail input
     * subjects, matched on the first company member; matched sub reports leave the pool. Leftover
     * sub reports are grouped by org, the record's period and their parent template, and the
     * parent report is looked up in the repository; groups whose parent is not found are dropped.
     */
    @Override
    public List<MainSubReport> groupMainSubReport(List<Report> reportList, ApprovedAmountRecord approvedAmountRecord) {
        Map<Boolean, List<Report>> groupMainSubReportMap =
                reportList.stream().collect(Collectors.groupingBy(r -> r.getTemplate().isMainTable()));
        // 子表
        List<Report> subReportList = groupMainSubReportMap.getOrDefault(Boolean.FALSE, Collections.emptyList());
        // 主表
        List<Report> mainReportList = groupMainSubReportMap.getOrDefault(Boolean.TRUE, Collections.emptyList());
        Map<Long/*子模板id*/, List<Report>/*子表报表*/> groupBySubTemReportMap =
                subReportList.stream().collect(Collectors.groupingBy(r -> r.getTemplate().getId()));
        List<MainSubReport> mainSubReportList = new ArrayList<>(8);
        // 按主表匹配同组织的子表
        for (Report mainReport : mainReportList) {
            ReportTemplate mainTemplate = mainReport.getTemplate();
            List<OrgMember> mainReportOrgList = mainReport.getCompanyMemberList();
            List<TemplateAccountSetting> accountSettings = mainTemplate.getAccountSettings();
            Set<Long> childTemplateIds = accountSettings.stream().filter(as -> as.getInputType() == ReportInputType.DETAIL_INPUT
                            && EmptyUtil.isNoEmpty(as.getChildTemplateId()))
                    .map(TemplateAccountSetting::getChildTemplateId).collect(Collectors.toSet());
            MainSubReport mainSubReport = new MainSubReport(mainReport);
            for (Long childTemplateId : childTemplateIds) {
                if (!groupBySubTemReportMap.containsKey(childTemplateId)) {
                    continue;
                }
                List<Report> subReports = groupBySubTemReportMap.get(childTemplateId);
                Iterator<Report> iterator = subReports.iterator();
                while (iterator.hasNext()) {
                    Report next = iterator.next();
                    List<OrgMember> subReportOrgList = next.getCompanyMemberList();
                    // Only the first company member of each report is compared; reports without
                    // company members never match here.
                    if (EmptyUtil.isNoEmpty(mainReportOrgList) && EmptyUtil.isNoEmpty(subReportOrgList)
                            && Objects.equals(mainReportOrgList.get(0).getId(), subReportOrgList.get(0).getId())) {
                        mainSubReport.addChildReport(next);
                        iterator.remove();
                        subReportList.remove(next);
                    }
                }
                if (EmptyUtil.isEmpty(subReports)) {
                    groupBySubTemReportMap.remove(childTemplateId);
                }
            }
            mainSubReportList.add(mainSubReport);
        }
        if (EmptyUtil.isEmpty(subReportList)) {
            return mainSubReportList;
        }
        Map<ReportKey, MainSubReport> mainSubReportMap = new HashMap<>(16);
        for (Report subReport : subReportList) {
            List<OrgMember> companyMemberList = subReport.getCompanyMemberList();
            if (EmptyUtil.isEmpty(companyMemberList)) {
                continue;
            }
            Long orgId = companyMemberList.get(0).getId();
            // For a leftover sub report the key carries its first company member, the approval
            // record's period and its parent template id; each key triggers one parent lookup
            // while its group exists.
            ReportKey reportKey = new ReportKey(orgId, approvedAmountRecord.getOrgReportPeriod(), subReport.getParentTemplateId());
            MainSubReport mainSubReport
                    = mainSubReportMap.computeIfAbsent(reportKey,
                    k -> new MainSubReport(
                            reportRepository.queryParentReport(
                                    reportKey.getOrgId(),
                                    reportKey.getPeriodId(),
                                    reportKey.getTemplateId())));
            // A group without a parent report is removed, so a later sub report with the same key
            // looks up the parent again.
            if (Objects.isNull(mainSubReport.getMainReport())) {
                mainSubReportMap.remove(reportKey);
                continue;
            }
            mainSubReport.addChildReport(subReport);
        }
        mainSubReportList.addAll(mainSubReportMap.values());
        return mainSubReportList;
    }

    /**
     * Converts only the summary row amounts from the record's unit into saveAmtUnit and records
     * the new unit; details are not converted here. An empty row list or equal units change
     * nothing.
     */
    private void transferApprovedAmtUnitBeforeSave(ApprovedAmountRecord approvedAmountRecord, AmountUnit saveAmtUnit) {
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (EmptyUtil.isEmpty(amountAmtInfoList)) {
            return;
        }
        if (!Objects.equals(approvedAmountRecord.getAmountUnit(), saveAmtUnit)) {
            AmountUnitEnum sourceAmtUnit = AmountUnit.convert(approvedAmountRecord.getAmountUnit());
            AmountUnitEnum targetAmtUnit = AmountUnit.convert(saveAmtUnit);
            amountAmtInfoList.forEach(amountAmtInfo -> {
                BigDecimal approvedAmt = amountAmtInfo.getApprovedAmt();
                approvedAmt = AmountUtil.convert(sourceAmtUnit, targetAmtUnit, approvedAmt);
                amountAmtInfo.setApprovedAmt(approvedAmt);
            });
            approvedAmountRecord.setAmountUnit(saveAmtUnit);
        }
    }

    /**
     * Throws on the first report data whose original plan amount fails ReportHelper.checkAmtRound,
     * naming its id, its dimension values, the amount and the unit. Called just before each SQL
     * update, so no out-of-range amount is written.
     */
    private static void checkApprovedDetailAmtRoundBeforeSave(List<ReportData> reportDataList, FundPlanSystem fundPlanSystem) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        String errorMsg =
                ResManager.loadKDString("编制数据id“%1$s”，对应的维度组合“%2$s”填报的核定额度“%3$s（%4$s）”超出最大数值范围，请确认。" + "\n",
                        "EvaluateAmtBizServiceImpl_3", "tmc-fpm-business");
        for (ReportData data : reportDataList) {
            if (!ReportHelper.checkAmtRound(data.getOriginalPlanAmt())) {
                throw new KDBizException(String.format(errorMsg,
                        data.getId(), LogFormatUtil.formatReportData(data, fundPlanSystem),
                        data.getOriginalPlanAmt(), data.getAmountUnit().name()));
            }
        }
    }

    /**
     * Checks every summary row amount and returns all messages together; an empty or null list
     * passes.
     */
    private FpmOperateResult checkApprovedRecordAmtRoundBeforeSave(ApprovedAmountRecord approvedAmountRecord) {
        List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
        if (!EmptyUtil.isEmpty(amountAmtInfoList)) {
            AmountUnit saveAmtUnit = approvedAmountRecord.getAmountUnit();
            List<String> errorMsgList = amountAmtInfoList.stream()
                    .map(amountAmtInfo -> checkAmtRoundBeforeSave(amountAmtInfo.getApprovedAmt(), saveAmtUnit))
                    .filter(StringUtils::isNotEmpty).collect(Collectors.toList());
            if (!EmptyUtil.isEmpty(errorMsgList)) {
                return FpmOperateResult.error(errorMsgList);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * An empty string means the amount is in range or null; otherwise a message with the amount
     * and unit name is returned.
     */
    private String checkAmtRoundBeforeSave(BigDecimal amt, AmountUnit amountUnit) {
        if (amt != null) {
            String errorMsg =
                    ResManager.loadKDString("填报的核定额度“%1$s（%2$s）”超出最大数值范围，请确认。" + "\n",
                            "EvaluateAmtBizServiceImpl_2", "tmc-fpm-business");
            if (!ReportHelper.checkAmtRound(amt)) {
                return String.format(errorMsg, amt, amountUnit != null ? amountUnit.getName() : "");
            }
        }
        return "";
    }

    /**
     * Applies saved approval changes to the report data. The constructor collects details flagged
     * for update, loads their report data and reports, and adds the amount differences to them and
     * to their parent period data; calculateAndSave then recalculates dependent cells, rolls sub
     * tables into main tables and writes amounts with SQL. calculateAndSave does nothing when no
     * detail was flagged.
     */
    static class ReportCalculate {
        private final EvaluateAmtBizServiceImpl evaluateAmtBizService;
        private final IDimensionRepository dimensionRepository = new DimensionRepository();
        private final ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        private final IDataSaveService dataSaveService =
                new SyncShrekReportDataSaveServiceImpl(new DataSaveServiceImpl());
        private final ReportCalculateService preActAmountCalculateService
                = new ReportActAmountCalculateServiceImpl();
        private final ApprovedAmountRecord approvedAmountRecord;
        private final FundPlanSystem fundPlanSystem;
        /**
         * Set in init only when some detail is flagged for update; calculateAndSave returns at
         * once while it is false.
         */
        private boolean calculate;
        /**
         * Report data id to its flagged detail; the source of each difference in
         * updateApprovalReportData.
         */
        private final Map<Long, ApprovedAmountAmtDetailInfo> detailInfoMap;
        /**
         * Report data to write: the flagged ones first, then parent period data that received a
         * difference.
         */
        private final List<ReportData> reportDataList;
        private final Map<Long, Report> reportMap;
        /**
         * Period member id to the member treated as its parent period; an equal id means the
         * period has no separate parent.
         */
        private final Map<Long, PeriodMember> period2ParentPeriodMemberMap;

        public ReportCalculate(ApprovedAmountRecord approvedAmountRecord) {
            // A fresh service instance gives access to its repositories and private helpers.
            this.evaluateAmtBizService = new EvaluateAmtBizServiceImpl();
            this.approvedAmountRecord = approvedAmountRecord;
            this.fundPlanSystem = dimensionRepository.loadSystem(approvedAmountRecord.getSystemId());
            this.detailInfoMap = new HashMap<>(16);
            this.reportDataList = new ArrayList<>(16);
            this.reportMap = new HashMap<>(16);
            this.period2ParentPeriodMemberMap = new HashMap<>(16);
            init();
        }

        /**
         * Runs in two passes. Sub table data is written per child report, recalculated through the
         * relation graph unless the template is detail, then summed into its main report, which is
         * trimmed to the touched cells. Main table data is then merged into those main reports,
         * recalculated through a relation manager built over all main data, refreshed for
         * predicted actual amounts when a period-beginning subject is involved, and written.
         */
        public void calculateAndSave() {
            if (!calculate) {
                return;
            }
            Map<Boolean, Map<Long, List<ReportData>>> mainChildGroupReportMap =
                    reportDataList.stream()
                            .collect(Collectors.groupingBy(ReportData::isMainTable,
                                    Collectors.mapping(
                                            Function.identity(),
                                            Collectors.groupingBy(ReportData::getReportId)
                                    )));
            List<ReportData> allChildReportDataList = reportDataList.stream().filter(rd -> !rd.isMainTable())
                    .collect(Collectors.toList());
            Map<Long, List<ReportData>> childReportMap = mainChildGroupReportMap.get(Boolean.FALSE);
            // Maps each child report id to its main report via groupMainSubReport over every
            // loaded report.
            Map<Long, Report> childMainReportMap = getChildMainReportMap(new ArrayList<>(reportMap.values()));
            Map<Long, Report> waitUpdateMainReportMap = new HashMap<>(16);
            if (MapUtils.isNotEmpty(childReportMap)) {
                // 查询子表编制数据依次计算，
                RelateReportDataManager relateReportDataManager = new RelateReportDataManager();
                ControlContext controlContext = new ControlContext();
                controlContext.addSystem(fundPlanSystem);
                relateReportDataManager.setCalculateRollData(true);
                // One relation manager over all sub table data, so related cells across child
                // reports are recalculated together.
                relateReportDataManager.buildManager(allChildReportDataList, controlContext);
                for (Map.Entry<Long, List<ReportData>> entry : childReportMap.entrySet()) {
                    Long childReportId = entry.getKey();
                    List<ReportData> childReportDataList = entry.getValue();
                    // 明细数据不需要计算编制数据，只用保存到编制数据中，
                    Report currentChildReport = reportMap.get(childReportId);
                    List<ReportData> updateReportDataList = new ArrayList<>(childReportDataList);
                    // Detail templates are written as they are; other child templates also write
                    // every related cell recalculated through the graph, with duplicate ids
                    // removed.
                    if (!currentChildReport.getTemplate().getTemplateType().isDetail()) {
                        List<ReportData> relateReportDataListBySource =
                                relateReportDataManager.getRelateReportDataListBySource(childReportDataList);
                        relateReportDataListBySource.addAll(childReportDataList);
                        // 重新计算关联关系，DAG图
                        updateReportDataList =
                                relateReportDataManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
                        updateReportDataList.addAll(childReportDataList);
                        updateReportDataList = CommonUtils.getDistinctList(updateReportDataList, ReportData::getId);
                    }
                    checkApprovedDetailAmtRoundBeforeSave(updateReportDataList, fundPlanSystem);
                    dataSaveService.updateBySqlInfo(
                            () -> "update t_fpm_reportdatamain set forgplanamt=? where fentryid=?",
                            updateReportDataList,
                            (t, d) -> {
                                d.add(t.getOriginalPlanAmt());
                                d.add(t.getId());
                            }
                    );
                    // The child report is reloaded after the SQL update and summed into its main
                    // report, which is then trimmed to detail-input cells matching approved data.
                    Report childReport = evaluateAmtBizService.reportRepository.loadReport(childReportId);
                    Report mainReport = childMainReportMap.get(childReportId);
                    evaluateAmtBizService.reportService.sumToParent(mainReport, childReport, fundPlanSystem);
                    cleanMainReportData(mainReport);
                    waitUpdateMainReportMap.put(mainReport.getId(), mainReport);
                }
            }
            Map<Long, List<ReportData>> allMainReportMap = mainChildGroupReportMap.get(Boolean.TRUE);
            if (MapUtils.isNotEmpty(allMainReportMap)) {
                for (Map.Entry<Long, List<ReportData>> entry : allMainReportMap.entrySet()) {
                    Long mainReportId = entry.getKey();
                    List<ReportData> mainReportDataList = entry.getValue();
                    Report mainReport
                            = waitUpdateMainReportMap.computeIfAbsent(mainReportId, k -> reportMap.get(mainReportId));
                    List<ReportData> reportDataList = mainReport.getReportDataList();
                    if (reportDataList == null) {
                        reportDataList = new ArrayList<>(16);
                        mainReport.setReportDataList(reportDataList);
                    }
                    Set<Long> reportDataIdSet
                            = reportDataList.stream()
                            .filter(Objects::nonNull)
                            .filter(rd -> EmptyUtil.isNoEmpty(rd.getId()))
                            .map(ReportData::getId)
                            .collect(Collectors.toSet());
                    mainReportDataList.stream()
                            .filter(Objects::nonNull)
                            .filter(rd -> EmptyUtil.isNoEmpty(rd.getId()))
                            .filter(rd -> !reportDataIdSet.contains(rd.getId()))
                            .forEach(reportDataList::add);
                }
            }
            // All data of the main reports touched so far; the relation manager is built over all
            // of it.
            List<ReportData> reportDataList = waitUpdateMainReportMap.values().stream()
                    .map(Report::getReportDataList)
                    .filter(Objects::nonNull)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDataList)) {
                return;
            }
            // Subject members whose period direction is beginning; any updated row on one of them
            // triggers the predicted actual amount calculation. Every subject member must be an
            // AccountMember for the cast.
            Dimension subject = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
            // 仅更新主表编制数据，执行最后的计算
            Set<Long> periodBeginningSet = subject.getAllDimMemberList().stream().map(AccountMember.class::cast)
                    .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection()))
                    .filter(accountMember -> accountMember.getPeriodDirection().isBeginning())
                    .map(DimMember::getId).collect(Collectors.toSet());
            RelateReportDataManager mainTableReportRelateManager = new RelateReportDataManager();
            ControlContext controlContext = new ControlContext();
            controlContext.addSystem(fundPlanSystem);
            mainTableReportRelateManager.setCalculateRollData(true);
            mainTableReportRelateManager.buildManager(reportDataList, controlContext);
            for (Report mainReport : waitUpdateMainReportMap.values()) {
                List<ReportData> mainReportDataList = mainReport.getReportDataList();
                if (EmptyUtil.isEmpty(mainReportDataList)) {
                    continue;
                }
                // Copies of every main row of every touched main report, ids kept, are added after
                // the recalculated rows and duplicates by id are removed, so each write covers the
                // whole set.
                List<ReportData> currentMainReportDataList = reportDataList.stream().map(rd -> {
                    ReportData reportData = new ReportData(rd);
                    reportData.setId(rd.getId());
                    return reportData;
                }).collect(Collectors.toList());
                List<ReportData> relateReportDataListBySource =
                        mainTableReportRelateManager.getRelateReportDataListBySource(mainReportDataList);
                relateReportDataListBySource.addAll(mainReportDataList);
                List<ReportData> updateReportDataList =
                        mainTableReportRelateManager.reCalculateRelateDataByDAGAndCompletionIndex(relateReportDataListBySource);
                updateReportDataList.addAll(currentMainReportDataList);
                updateReportDataList = CommonUtils.getDistinctList(updateReportDataList, ReportData::getId);
                // 涉及期初科目时，需要重新计算预计实际金额
                boolean needCalcPreAmt =
                        updateReportDataList.stream()
                                .anyMatch(i -> {
                                    Object subjects = i.getDimValByDimType(DimensionType.SUBJECTS);
                                    return EmptyUtil.isNoEmpty(subjects) && periodBeginningSet.contains((Long) subjects);
                                });
                if (needCalcPreAmt) {
                    // Before the calculation each related row's plan amount is set to its original
                    // plan amount; the calculation runs on a report copy and only preCalcActAmt is
                    // copied back to the rows to write, matched by id.
                    relateReportDataListBySource.forEach(i -> i.setPlanAmt(i.getOriginalPlanAmt()));
                    Report report = mainReport.copyReport();
                    report.setReportDataList(relateReportDataListBySource);
                    ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
                    reportCalculateDTO.setReport(report);
                    reportCalculateDTO.setSystem(fundPlanSystem);
                    this.preActAmountCalculateService.calculateReport(reportCalculateDTO);
                    Map<Long, ReportData> updateMap =
                            updateReportDataList.stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
                    for (ReportData reportData : relateReportDataListBySource) {
                        ReportData needUpdateRd = updateMap.get(reportData.getId());
                        if (EmptyUtil.isEmpty(needUpdateRd)) {
                            continue;
                        }
                        needUpdateRd.setPreCalcActAmt(reportData.getPreCalcActAmt());
                    }
                }
                checkApprovedDetailAmtRoundBeforeSave(updateReportDataList, fundPlanSystem);
                // Main rows are written with both the original plan amount and the predicted
                // actual amount.
                dataSaveService.updateBySqlInfo(
                        () -> "update t_fpm_reportdatamain set forgplanamt=?, fprecalcrealamt = ? where fentryid=?",
                        updateReportDataList,
                        (t, d) -> {
                            d.add(t.getOriginalPlanAmt());
                            d.add(t.getPreCalcActAmt());
                            d.add(t.getId());
                        }
                );
            }
        }

        /**
         * Trims a main report after sumToParent so that only rows meant to be written remain in
         * its data list.
         */
        private void cleanMainReportData(Report mainReport) {
            List<ReportData> mainReportDataList = mainReport.getReportDataList();
            if (EmptyUtil.isEmpty(mainReportDataList)) {
                return;
            }
            ReportTemplate template = mainReport.getTemplate();
            Set<Long> mainNotDetailInputSubjects = template.getAccountSettings().stream()
                    .filter(templateAccountSetting -> templateAccountSetting.getInputType() != ReportInputType.DETAIL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId)
                    .collect(Collectors.toSet());
            // Rows whose subject has a setting other than DETAIL_INPUT are removed; rows whose
            // subject has no setting stay.
            mainReportDataList.removeIf(rd -> mainNotDetailInputSubjects.contains(
                    (Long) rd.getDimValByDimType(DimensionType.SUBJECTS)));
            // The index is built from this.reportDataList, the approved data plus its parent
            // period data, and main rows with no match in it are removed.
            QueryIndexInfo<Object, ReportData> queryIndexInfo =
                    QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, fundPlanSystem);
            mainReportDataList.removeIf(rd ->
                    queryIndexInfo.findOne(DimensionInfoHelper.getDimensionInfoBean(rd)) == null
            );
        }

        /**
         * Builds child report id to main report from groupMainSubReport; main reports without
         * children add nothing.
         */
        private Map<Long, Report> getChildMainReportMap(List<Report> reportList) {
            List<MainSubReport> mainSubReports = evaluateAmtBizService.groupMainSubReport(reportList, approvedAmountRecord);
            // 子报表id : 主表报表
            Map<Long, Report> childMainReportMap = new HashMap<>(16);
            for (MainSubReport mainSubReport : mainSubReports) {
                List<Report> childReports = mainSubReport.getChildReports();
                if (EmptyUtil.isEmpty(childReports)) {
                    continue;
                }
                for (Report childReport : childReports) {
                    childMainReportMap.put(childReport.getId(), mainSubReport.getMainReport());
                }
            }
            return childMainReportMap;
        }

        /**
         * Collects details flagged for update keyed by report data id, a later duplicate replacing
         * an earlier one; with none, calculate stays false. Otherwise it loads their report data
         * and reports with template, period type, period and company members, builds the parent
         * period map and applies differences through queryParentReportData.
         */
        private void init() {
            List<ApprovedAmountAmtInfo> amountAmtInfoList = approvedAmountRecord.getAmountAmtInfoList();
            if (EmptyUtil.isEmpty(amountAmtInfoList)) {
                return;
            }
            amountAmtInfoList.stream()
                    .map(ApprovedAmountAmtInfo::getAmtDetailInfoList)
                    .filter(t -> !CollectionUtils.isEmpty(t))
                    .flatMap(Collection::stream)
                    .filter(ApprovedAmountAmtDetailInfo::isUpdate)
                    .forEach(t -> {
                        ApprovedAmountAmtDetailInfo info = detailInfoMap.put(t.getReportDataId(), t);
                    });
            if (MapUtils.isEmpty(detailInfoMap)) {
                return;
            }
            calculate = true;
            List<ReportData> reportDataQueryResults =
                    evaluateAmtBizService.getReportDataQueryResults(new ArrayList<>(detailInfoMap.keySet()));
            reportDataList.addAll(reportDataQueryResults);
            Set<Long> reportIds = reportDataList.stream().map(ReportData::getReportId).collect(Collectors.toSet());
            List<Report> reportList = evaluateAmtBizService.getReport(reportIds, r -> {
                r.setNeedTemplate(true);
                r.setNeedReportPeriodType(true);
                r.setNeedPeriodMember(true);
                r.setNeedCompanyMember(true);
            });
            reportList.forEach(report -> {
                Report report1 = reportMap.put(report.getId(), report);
            });
            reportList.stream().map(ReportUtils::getPeriodMemberIdReportPeriodMap)
                    .forEach(period2ParentPeriodMemberMap::putAll);
            queryParentReportData();
        }

        /**
         * Collects query values for each row whose period has a distinct parent: the parent period
         * for the period dimension, the row's own value for system dimensions, and the row's own
         * value and 0 for the others. Rows whose period is missing from the map are logged and
         * skipped. Parent period data is then queried across systems, limited to the loaded
         * reports and report plans, and the differences are applied.
         */
        private void queryParentReportData() {
            DimValueListInfo dimValueListInfo = new DimValueListInfo();
            Dimension periodDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.PERIOD);
            Map<Long, Dimension> dimensionMap = fundPlanSystem.getMainDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity(), (a, b) -> a));
            for (ReportData reportData : reportDataList) {
                Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
                PeriodMember periodMember = period2ParentPeriodMemberMap.get(periodMemberId);
                if (Objects.isNull(periodMember)) {
                    LOGGER.warn("期间id：{}的维度成员已删除，或者它的上级期间成员已删除。", periodMemberId);
                    continue;
                }
                Long parentPeriodId = periodMember.getId();
                if (Objects.equals(parentPeriodId, periodMemberId)) {
                    continue;
                }
                List<TemplateDim> dimList = reportData.getDimList();
                List<Object> dataDimValList = reportData.getDimValList();
                for (int i = 0; i < dimList.size(); i++) {
                    TemplateDim templateDim = dimList.get(i);
                    DimensionType dimType = templateDim.getDimType();
                    if (!dimType.isDetailDim()) {
                        Dimension dimension = dimensionMap.get(templateDim.getDimensionId());
                        if (dimension == null) {
                            // Every non-detail dimension of a row must exist in the fund plan
                            // system; otherwise KDBizException stops the save.
                            throw new KDBizException(ResManager.loadKDString("维度信息异常，体系中找不到对应的维度。", "ReportDataQueryService_2", "tmc-fpm-business"));
                        }
                        if (dimType.isPeriodDim()) {
                            dimValueListInfo.addDimensionValue(periodDim, parentPeriodId);
                        } else if (dimType.isSystemDim()) {
                            dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
                        } else {
                            // 占位符，查询出该期间下的编制数据
                            dimValueListInfo.addDimensionValue(dimension, dataDimValList.get(i));
                            dimValueListInfo.addDimensionValue(dimension, 0L);
                        }
                    }
                }
            }
            // Even with nothing to query, the differences are still added to the rows themselves.
            if (dimValueListInfo.isEmpty()) {
                // 如果维度值组合为空，不查询上级期间编制数据
                updateApprovalReportData(periodDim, Collections.emptyList());
                return;
            }
            List<ReportData> reportDataListForParentPeriod =
                    reportDataQueryService.queryReportDataForAllSystem(t -> {
                        t.setDimIdList(dimValueListInfo.getDimensionList());
                        t.setDimValList(dimValueListInfo.getDimValueList());
                        t.setNeedDimIfValueIsNotEmpty(true);
                        t.setReportIdS(new ArrayList<>(reportMap.keySet()));
                        t.setReportPlanType(ReportPlanType.REPORTPLAN);
                    });
            // 更新编制数据及其上级期间的编制数据
            updateApprovalReportData(periodDim, reportDataListForParentPeriod);
        }

        /**
         * Adds each flagged row's difference (new approved amount, null read as zero, minus the
         * stored amount) to its original plan amount and to the matching row of its parent period
         * in the same report. Parent rows are collected once but receive every child's difference,
         * then join reportDataList to be written. Example: stored 100 and new 120 turn a row of
         * 500 into 520 and its parent period row of 1500 into 1520; two children with +20 and +10
         * add 30 to the parent.
         */
        private void updateApprovalReportData(Dimension periodDim, List<ReportData> reportDataListForParentPeriod) {
            QueryIndexInfo<Long, ReportData> queryIndexInfo =
                    EmptyUtil.isEmpty(reportDataListForParentPeriod) ? QueryIndexInfo.buildEmptyIndexInfo(16) :
                            QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataListForParentPeriod, fundPlanSystem);
            Map<Long, ReportData> parentReportDataMap = new HashMap<>(16);
            for (ReportData reportData : reportDataList) {
                ApprovedAmountAmtDetailInfo detailInfo = detailInfoMap.get(reportData.getId());
                if (detailInfo == null) {
                    continue;
                }
                BigDecimal diffAmt = CommonUtils.getBigDecimalValue(detailInfo.getApprovedAmt()).subtract(detailInfo.getDataBaseApproveAmt());
                // A zero difference changes nothing, so neither the row nor its parent is touched.
                if (NumberUtils.equalsZero(diffAmt)) {
                    continue;
                }
                reportData.addOriginalPlanAmt(diffAmt);
                Long periodMemberId = (Long) reportData.getDimValByDimensionId(periodDim.getId());
                PeriodMember parentPeriodMember = period2ParentPeriodMemberMap.get(periodMemberId);
                if (Objects.isNull(parentPeriodMember)) {
                    LOGGER.warn("期间id：{}的维度成员已删除，或者它的上级期间成员已删除。", periodMemberId);
                    continue;
                }
                Long parentPeriodMemberId = parentPeriodMember.getId();
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                Object oldValue = dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodMemberId);
                // When the row already sits on its parent period, no separate parent row is
                // updated.
                if (Objects.equals(oldValue, parentPeriodMemberId)) {
                    continue;
                }
                ReportData reportDataForDimInfo =
                        getReportDataForDimInfo(queryIndexInfo, dimensionInfoBean, reportData.getReportId());
                if (reportDataForDimInfo == null) {
                    LOGGER.warn("编制数据id:{}，维度组合：{}，上级期间id:{}，对应的编制数据为空。", reportData.getId(), dimensionInfoBean, parentPeriodMemberId);
                    continue;
                }
                reportDataForDimInfo.addOriginalPlanAmt(diffAmt);
                parentReportDataMap.putIfAbsent(reportDataForDimInfo.getId(), reportDataForDimInfo);
            }
            if (MapUtils.isEmpty(parentReportDataMap)) {
                return;
            }
            this.reportDataList.addAll(parentReportDataMap.values());
        }

        /**
         * Returns the index match belonging to the given report; with several, a warning is logged
         * and the first is used.
         */
        private ReportData getReportDataForDimInfo(QueryIndexInfo<Long, ReportData> queryIndexInfo, DimensionInfoBean dimensionInfoBean, Long reportId) {
            List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
            if (EmptyUtil.isEmpty(list)) {
                return null;
            }
            list = list.stream().filter(rd -> Objects.equals(rd.getReportId(), reportId)).collect(Collectors.toList());
            if (list.size() > 1) {
                LOGGER.warn("维度组合：{}有多条数据", dimensionInfoBean);
            }
            return list.isEmpty() ? null : list.get(0);
        }
    }
}
