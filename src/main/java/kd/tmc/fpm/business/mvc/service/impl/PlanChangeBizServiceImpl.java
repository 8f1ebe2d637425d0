/*
 * Carries fund-plan adjustment records from creation to audit, plus a batch API that builds such
 * records from external codes. Creation and saving mark the original reports as CHANGING. Audit
 * writes the adjustments into the loaded reports in memory, then recalculates forecast-actual,
 * formula and summary figures, rebuilds the reports, rolls the differences up into parent summary
 * reports and saves everything in one batch. The batch API validates the request and removes
 * failing bills from the request list in place. Each remaining bill is converted, then saved,
 * submitted or audited according to its requested status. The audit helpers all mutate the same
 * Report objects, so they must run in the order audit calls them.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.exception.FpmRequestException;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustDataSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.ReportService;
import kd.tmc.fpm.business.domain.service.impl.SumPlanService;
import kd.tmc.fpm.business.helper.ReportChangeCheckHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.repository.dto.ReportUpdateDTO;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.helper.FpmGlobalConfigHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;
import kd.tmc.fpm.common.utils.NumberUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class PlanChangeBizServiceImpl implements IPlanChangeBizService {

    private static Log logger = LogFactory.getLog(PlanChangeBizServiceImpl.class);
    /**
     * Repositories and domain services are held as fields and created once per instance, so every
     * call on this object shares the same collaborators.
     */
    private IPlanChangeRepository repository = new PlanChangeRepository();
    private IReportRepository reportRepository;
    private IDimensionRepository dimensionRepository;
    private IReportService reportService;
    private IPlanChangeService service = new PlanChangeService();
    private ISumPlanService sumPlanService;
    private ISummaryConfigService iSummaryConfigService;
    private ReportDataSaveService reportDataSaveService;
    /**
     * Looked up through FpmServiceFactory rather than constructed. It is used for the raw
     * parent-summary updates and the entry saves in updateParentOrgSumData.
     */
    protected IDataSaveService iDataSaveService;
    private TaskHandleService taskHandleService;

    /**
     * 预测实际计算服务
     */
    private ReportCalculateService preActAmountCalculateService;

    /**
     * Builds every collaborator eagerly. Apart from these service references the instance keeps no
     * state between calls.
     */
    public PlanChangeBizServiceImpl() {
        this.reportRepository = new ReportRepository();
        reportService = new ReportService();
        this.dimensionRepository = new DimensionRepository();
        sumPlanService = new SumPlanService();
        this.iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
        this.reportDataSaveService = new ReportDataSaveService();

        this.iDataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

        this.taskHandleService = new TaskHandleServiceImpl();

        this.preActAmountCalculateService = new ReportActAmountCalculateServiceImpl();
    }

    /**
     * Creates an amount-additional adjustment record headed by the main-table report among
     * reportIdS. The record takes the system, first company member, first period member and its
     * type, and amount unit from that report, and lists every requested id as an original report.
     * Nothing is written when no loaded report has a main-table template.
     */
    @Override
    public FpmOperateResult<Long> create(Set<Long> reportIdS) {
        logger.info(String.format("创建调整单，reportIdS:【%s】", JSON.toJSONString(reportIdS)));
        PlanChangeRecord record = new PlanChangeRecord();
        ReportNeedPropDTO needPropDTO = new ReportNeedPropDTO();
        needPropDTO.setNeedReportPeriodType(true);
        needPropDTO.setNeedPeriodMember(true);
        needPropDTO.setNeedSystemId(true);
        needPropDTO.setNeedCompanyMember(true);
        // Only the report properties flagged above are requested: period type, period members,
        // system id and company members. The template is also read below for the main-table test
        // and the amount unit.
        List<Report> reports = reportRepository.loadSimpleReport(reportIdS, needPropDTO);

        // 找主表
        Optional<Report> first = reports.stream().filter(item -> item.getTemplate().isMainTable())
                .findFirst();
        // An error result is returned instead of an exception, so callers must check isSuccess.
        if (!first.isPresent()) {
            return FpmOperateResult.error(ResManager.loadKDString("报表中未找到主表。", "PlanChangeBizServiceImpl_0",
                    "tmc-fpm-business", new Object[0]));
        }
        Report mainReport = first.get();
        record.setSystemId(mainReport.getSystemId());
        // Requires the main report to have at least one company member and one period member.
        // get(0) on an empty list throws here, before the transaction starts.
        record.setReportOrg(mainReport.getCompanyMemberList().get(0).getId());
        record.setReportType(mainReport.getPeriodMemberList().get(0).getPeriodTypeId());
        record.setReportPeriod(mainReport.getPeriodMemberList().get(0).getId());
        // The full requested id set is stored, not just the ids that loaded.
        record.setOriginalReportIdList(new ArrayList<>(reportIdS));
        record.setAdjustType(AdjustType.AMOUNT_ADDITIONAL);
        record.setApplyDate(new Date());
        record.setMainReportId(mainReport.getId());
        record.setAmountUnit(mainReport.getTemplate().getAmountUnit());

        // 保存调整单
        Long recordId = 0L;
        // Saving the record and flagging the loaded reports as CHANGING share one required
        // transaction. An exception marks it for rollback so neither write survives.
        try (TXHandle h = TX.required()) {
            try {
                recordId = repository.save(record);

                // 标记 报表变更状态
                reportRepository.updateBaseInfo(reports.stream()
                        .map(report -> new ReportUpdateDTO(report.getId(), ReportPlanChangeStatus.CHANGING))
                        .collect(Collectors.toList()));

            } catch (Exception e) {
                // After markRollback, the error is returned as a result instead of being rethrown.
                // The caller learns of the failure only through the FpmOperateResult.
                h.markRollback();
                logger.error("创建调整单异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }

        // On success this is the id returned by repository.save. The initial 0 is never returned,
        // because the failure path returns earlier.
        return FpmOperateResult.success(recordId);

    }

    @Override
    public PlanChangeRecord load(Long id) {

        // Loads the record first, then builds each change report's data from its original report
        // in one batch, through populateReportDataList.
        PlanChangeRecord load = repository.load(id);
        populateReportDataList(Collections.singleton(load));
        return load;
    }

    @Override
    public PlanChangeRecord loadWithoutOriginalReportData(Long id) {

        // Reads a single record through the same repository call and flags that audit uses. get(0)
        // throws when the id matches no record.
        return repository.load(Collections.singletonList(id), false, true, true).get(0);
    }

    @Override
    public PlanChangeRecord load(Long id, Long reportId, FundPlanSystem system, PlanChangeHeader changeHeader) {

        // Loads the record limited to one report. Roll-period members are trimmed before transfer,
        // so the view never shows roll periods for records that do not adjust them.
        PlanChangeRecord changeRecord = repository.load(id, reportId);

        // 去除滚动周期维度
        removeReportRollPeriodMemberIfNeed(changeRecord);

        // The stored report is loaded fresh and is not taken from the record. service.transfer
        // combines it with the change report to produce the view for the given header.
        Report report = reportRepository.loadReport(reportId);
        // 改变数据只有一个元素
        PlanChangeReport changeReport =
                changeRecord.getChangeReportList().stream().filter(o -> o.getReportId().compareTo(reportId) == 0)
                        .findAny().get();
        // 主表和明细生成差异在service做
        service.transfer(report, changeReport, system, changeHeader);

        // findAny().get() above throws NoSuchElementException when the record has no change report
        // for reportId.
        return changeRecord;
    }

    @Override
    public void save(PlanChangeRecord changeData, FundPlanSystem fundPlanSystem, List<Report> originalReports) {

        // 校验明细表编制数据
        Map<Long, PlanChangeReport> detailTempChangeReportMap =
                changeData.getChangeReportList().stream()
                        .filter(planChangeReport -> planChangeReport.getTemplate().getTemplateType().isDetail())
                        .collect(Collectors.toMap(planChangeReport -> planChangeReport.getReportId(),
                                Function.identity()));
        // Only change reports on detail templates are checked against their originals. Fixed
        // templates skip this step. Building the map above throws IllegalStateException if two
        // detail change reports share a report id.
        if (!detailTempChangeReportMap.isEmpty()) {
            // If originalReports repeats an id, the later report wins.
            Map<Long, Report> originalReportMap = originalReports.stream()
                    .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> b));
            // The original report may be null when its id is absent from originalReports.
            // checkDetailReportData then receives null.
            detailTempChangeReportMap.forEach((detailReportId, detailPlanChangeReport) -> {
                Report originalReport = originalReportMap.get(detailReportId);
                ReportHelper.checkDetailReportData(fundPlanSystem, originalReport,
                        detailPlanChangeReport.getReportDataList());
            });
        }

        // 去除滚动周期维度
        removeReportRollPeriodMemberIfNeed(changeData);
        // 去除滚动数据
        removeReportRollPeriodDataIfNeed(changeData, originalReports);
        // 如果为明细表 则重置新增数据的行号
        changeData.getChangeReportList().forEach(
                planChangeReport -> resetReportDataRowValIfDetailTemplate(planChangeReport, fundPlanSystem));

        // Runs after the period trimming and row renumbering, so beforeSave and the save both see
        // only the filtered and renumbered change data. The order matters:
        // removeReportRollPeriodDataIfNeed caches start rows that the renumbering step reads.
        service.beforeSave(changeData, fundPlanSystem, originalReports);

        // The repository save runs in a required transaction. Unlike create, the exception is
        // rethrown after rollback, so the caller gets the original exception rather than an error
        // result.
        try (TXHandle h = TX.required()) {
            try {
                repository.save(changeData);
            } catch (Exception e) {
                h.markRollback();

                logger.error(e.getMessage(), e);
                // Rethrowing is possible without a throws clause because the caught exception can
                // only be unchecked here.
                throw e;
            }
        }
    }

    /**
     * Recomputes forecast-actual on the original main report and copies the results onto the
     * matching main change rows. Each missing input ends the method early without changes: change
     * reports, originals, a main change report, a beginning-balance subject, or original main
     * data. Only the first main change report is used.
     */
    private void calcPreActAmt(PlanChangeRecord changeData, FundPlanSystem system, List<Report> originalReports) {

        // 调整编制数据
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        if (EmptyUtil.isEmpty(changeReportList) || EmptyUtil.isEmpty(originalReports)) {
            return;
        }

        // 只取主表
        List<PlanChangeReport> mainReportList = changeReportList.stream()
                .filter(i -> i.getTemplate().isMainTable())
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(mainReportList)) {
            return;
        }

        // The subjects dimension is read from the system. Its members are cast to AccountMember
        // below, so every member must be one.
        Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // Beginning-balance subjects are the ones whose period direction is non-null and reports
        // isBeginning.
        Set<Long> periodBeginningSet = subject.getAllDimMemberList().stream()
                .map(AccountMember.class::cast)
                .filter(accountMember -> Objects.nonNull(accountMember.getPeriodDirection())
                        && accountMember.getPeriodDirection().isBeginning())
                .map(DimMember::getId)
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(periodBeginningSet)) {
            return;
        }

        // 根据原报表数据重算预测实际、再同步给调整单
        Map<Long, Report> originalReportMap = originalReports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> b));
        // The matching original report is looked up by the change report's report id. It is
        // assumed to be present, because getReportDataList is called on it next.
        PlanChangeReport planChangeReport = mainReportList.get(0);
        Report report = originalReportMap.get(planChangeReport.getReportId());

        // 原始数据为空时、不需要重算
        if (EmptyUtil.isEmpty(report.getReportDataList())) {
            return;
        }
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setReport(report);
        reportCalculateDTO.setSystem(system);
        // The calculation mutates the original Report in place. In audit this is the same object
        // that is later rebuilt and saved, so the new forecast-actual values travel with it.
        preActAmountCalculateService.calculateReport(reportCalculateDTO);

        // Only rows with a non-empty forecast-actual are kept, and for duplicate ids the first
        // value wins. Example: original rows 11 with 50 and 12 with null give the map {11=50}.
        Map<Long, BigDecimal> needUpdateMap = report.getReportDataList().stream()
                .filter(i -> EmptyUtil.isNoEmpty(i.getPreCalcActAmt()))
                .collect(Collectors.toMap(ReportData::getId,
                        ReportData::getPreCalcActAmt,
                        (a, b) -> a));
        if (needUpdateMap.isEmpty()) {
            return;
        }

        List<ReportData> reportDataList = planChangeReport.getReportDataList();
        // Rows that are not ReportChangeData, and new rows without an original id, are left as
        // they are.
        for (ReportData reportData : reportDataList) {

            if (!(reportData instanceof ReportChangeData)) {
                continue;
            }
            ReportChangeData reportChangeData = ((ReportChangeData) reportData);
            if (EmptyUtil.isEmpty(reportChangeData.getOriginalReportDataId())) {
                continue;
            }
            // A change row whose original id is absent from the map gets null here, replacing any
            // forecast-actual it held.
            BigDecimal preActAmt = needUpdateMap.get(reportChangeData.getOriginalReportDataId());
            reportData.setPreCalcActAmt(preActAmt);
        }

    }

    @Override
    public FpmOperateResult<Void> asyncAudit(Long id, Long systemId) {
        // Both ids are required because they go into the task payload that the task consumer reads
        // later.
        FpmAssertUtil.isNotNull(id, "plan change id is null");
        FpmAssertUtil.isNotNull(systemId, "systemId is null");

        TaskRecord taskRecord = new TaskRecord();
        // The id is generated before saving, so the stored task and the published message carry
        // the same id.
        taskRecord.setId(DB.genGlobalLongId());
        taskRecord.setTaskType(TaskType.REPORT_PLAN_CHANGE_TASK.name());
        taskRecord.setStatus(TaskStatus.WAITING.name());
        // Tasks are grouped by the system id in text form. The task info is a JSON object with
        // keys planChangeId and systemId.
        taskRecord.setGroupId(systemId.toString());
        Map<String, Object> param = new HashMap<>(2);
        param.put("planChangeId", id);
        param.put("systemId", systemId);
        taskRecord.setTaskInfo(SerializationUtils.toJsonString(param));

        // 入队
        taskHandleService.saveTask(taskRecord);

        // 发送队列消息
        TMCMQPublisher.sendFpmDefaultMsg(MQBusinessTypeEnum.LOCAL_SEQUENT_TASK,
                SerializationUtils.toJsonString(taskRecord));


        // Success means only that the task was queued and the message published. The audit itself
        // runs later through the sequential-task consumer.
        return FpmOperateResult.success();
    }

    /**
     * 关键步骤 1.调整数据回写原编制数据 2.处理公式科目和汇总科目数据 3.重建报表数据并向上汇总
     *
     * @param id
     * @return
     */
    @Override
    public FpmOperateResult<Set<Long>> audit(Long id) {
        // Builds its working state first. The affected report ids come from the change reports,
        // and all those reports are loaded with full dimensions. The summary config decides
        // whether any parent roll-up happens, and a copy of the main report is taken before any
        // write, so the pre-adjustment amounts remain available for the roll-up differences.
        logger.info(String.format("计划调整审核，id:【%s】", id));
        // get(0) throws when the id matches no record.
        PlanChangeRecord changeData = repository.load(Collections.singletonList(id), false, true, true).get(0);
        List<PlanChangeReport> changeReportList = changeData.getChangeReportList();
        // 受该调整单影响的报表ID
        Set<Long> reportIdS = changeReportList.stream().map(PlanChangeReport::getReportId).collect(Collectors.toSet());

        // 全部补齐维度信息
        List<Report> reportList = reportRepository.loadReportWithAllDimension(reportIdS);

        // 汇总参数配置、用于判断是否需要向上汇总
        SumPlanParamConfig sumPlanParamConfig =
                iSummaryConfigService.getSummaryParamConfig(reportList.get(0).getId());

        // 复制调整前的主表数据、向上汇总时需要用（调整后数据-调整前数据）计算调整差额
        Map<Long, Report> mainReportCopyMap = sumToParentOrgDataPreDeal(sumPlanParamConfig, reportList);

        // 调整数据、按原编制数据ID映射
        Map<Long, ReportChangeData> changeDataMap =
                changeReportList.stream().map(PlanChangeReport::getReportDataList).flatMap(Collection::stream)
                        .map(item -> (ReportChangeData) item)
                        .filter(item -> {
                            // A change row targets an existing row only when its original row id
                            // is non-null and non-zero. Auxiliary rows are excluded. The map build
                            // throws if two remaining rows name the same original id.
                            return item.getOriginalReportDataId() != null
                                    && !item.getOriginalReportDataId().equals(0L);
                        })
                        // 过滤掉辅助信息，不需要进行影响报表数据
                        .filter(item -> !item.isAuxiliaryInfo())
                        .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity()));

        // The complement: rows with a null or zero original id are new rows, grouped by their
        // source report so each report appends only its own rows. Auxiliary rows are excluded here
        // too.
        Map<Long, List<ReportChangeData>> changeDataNewMap =
                changeReportList.stream().map(PlanChangeReport::getReportDataList).flatMap(Collection::stream)
                        .map(item -> (ReportChangeData) item)
                        .filter(item -> {
                            return item.getOriginalReportDataId() == null
                                    || item.getOriginalReportDataId().equals(0L);
                        })
                        // 过滤掉辅助信息，不需要进行影响报表数据
                        .filter(item -> !item.isAuxiliaryInfo())
                        .collect(Collectors.groupingBy(ReportChangeData::getOriginalReportId));
        // 将调整金额加到编制数据的计划金额上，在原值上增加
        reverseAdjustAmt2OriginalReportData(reportList, changeDataMap);
        // 将调整数据补充的维度信息设置到编制数据上
        reverseAdjustDim2OriginalReportData(reportList, changeDataMap);

        // Reuses a system already placed in FpmContext under the key fundSystem, avoiding a
        // reload. Otherwise the system is loaded by the record's system id.
        FpmContext fpmContext = FpmContext.get();
        FundPlanSystem fundPlanSystem = fpmContext.get("fundSystem") != null
                ? ((FundPlanSystem) fpmContext.get("fundSystem"))
                : dimensionRepository.loadSystem(changeData.getSystemId());

        // 查找期初科目ID集合
        Dimension subject = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Same beginning-balance subject rule as calcPreActAmt, evaluated against the system
        // chosen above.
        Set<Long> subjectIds =
                subject.getAllDimMemberList()
                        .stream()
                        .map(AccountMember.class::cast)
                        .filter(accountMember ->
                                Objects.nonNull(accountMember.getPeriodDirection())
                                        && accountMember.getPeriodDirection().isBeginning())
                        .map(DimMember::getId)
                        .collect(Collectors.toSet());

        // 首期期间ID
        Set<Long> firstPeriodIdSet = new HashSet<>(16);
        // The first period is taken from the first non-detail report. Without one, the set stays
        // empty and no row can count as a beginning-period change.
        Report mainReport = reportList.stream().filter(i -> !i.getTemplate().getTemplateType().isDetail())
                .findFirst()
                .orElse(null);
        if (EmptyUtil.isNoEmpty(mainReport)) {
            PeriodMember firstPeriod = ReportHelper.getFirstPeriod(mainReport);
            if (EmptyUtil.isNoEmpty(firstPeriod)) {
                firstPeriodIdSet.add(firstPeriod.getId());
            }
        }

        // 期初科目有调整时、需要重算一次预测实际
        boolean hasChangeBeginPeriod = changeReportList.stream()
                .map(PlanChangeReport::getReportDataList)
                .flatMap(Collection::stream)
                .anyMatch(i -> {
                    // Scans every change row, including auxiliary and new ones. Example: a row
                    // whose subject is a beginning-balance subject and whose period is the main
                    // report's first period sets the flag. The same subject in a later period does
                    // not.
                    Object subjectIdObj = i.getDimValByDimType(DimensionType.SUBJECTS);
                    Object periodObj = i.getDimValByDimType(DimensionType.PERIOD);

                    // 有一个为空时不进行判断
                    if (EmptyUtil.isEmpty(subjectIdObj) || EmptyUtil.isEmpty(periodObj)) {
                        return false;
                    }
                    // The casts assume both dimension values are Long ids.
                    return subjectIds.contains((Long) subjectIdObj) && firstPeriodIdSet.contains((Long) periodObj);
                });

        // Assigned for each detail report before the row loop. Fixed reports never read it.
        Pair<TemplateDim, Map<Object, Integer>> colPair;
        for (Report report : reportList) {
            // 数据按源表分组，只取有编制数据的表
            List<ReportChangeData> reportChangeDataList = changeDataNewMap.get(report.getId());
            // Reports without new rows skip placement and appending. Their existing rows were
            // already updated by the two reverse steps above.
            if (EmptyUtil.isEmpty(reportChangeDataList)) {
                continue;
            }
            // 补齐，基于明细模板金额模板维度列索引，构建对应报表金额数据列索引
            if (report.getTemplate().getTemplateType() == TemplateType.DETAIL) {

                // [* - 设置列索引 - start]
                // 构建调整的报表金额数据满足的明细模板维度 -> 列索引映射，需要考虑维度列存在展开维度时所产生的列数影响
                // [dimValue-columnIndex]
                Map<Object, Integer> dimValAndColMap = new HashMap<>(16);
                // Column mapping: an expanded column dimension gives each of its member or period
                // ids its own column. Without one, every new row goes to the single plan-amount
                // column.
                List<TemplateDim> colDimList = report.getTemplate().getColDimList();
                // 构建明细模板 维度值 -> 列索引映射
                Optional<TemplateDim> expandOpt = colDimList.stream()
                        .filter(TemplateDim::isExpand).findFirst();
                // Only the first expanded column dimension is mapped.
                if (expandOpt.isPresent()) {
                    // [1]-[dimValue-columnIndex]
                    TemplateDim templateDim = expandOpt.get();
                    // 填充维度值和列索引的映射
                    fillTemplateExpendDimColSequence(templateDim, report, dimValAndColMap);
                    // 设置展开维度的列索引
                    colPair = Pair.of(templateDim, dimValAndColMap);
                } else {
                    Optional<TemplateDim> planAmtOpt = colDimList.stream()
                            .filter(item -> item.getDetailDimType() == DetailDimType.PLAN_AMOUNT)
                            .findFirst();
                    if (!planAmtOpt.isPresent()) {
                        // Returns before anything is persisted. The in-memory changes already made
                        // to reportList are left unsaved.
                        return FpmOperateResult.error(
                                ResManager.loadKDString("明细表维度信息异常，计划金额维度不存在。", "PlanChangeBizServiceImpl_1",
                                        "tmc-fpm-business", new Object[0]));
                    }
                    // [2]-[dimValue-columnIndex]
                    TemplateDim planAmtDim = planAmtOpt.get();
                    // 计算列索引，启用科目流向时需考虑流向列的位置
                    int sequence = calTemplateSequenceIfNeed(report.getTemplate(), planAmtDim);
                    // Key and value are both the computed column. Only the value is read later,
                    // through the map's single entry.
                    dimValAndColMap.put(sequence, sequence);
                    // 设置计划金额维度的列索引
                    colPair = Pair.of(planAmtDim, dimValAndColMap);
                }
                // [* - 设置列索引 - end]

                // 获取页维度ID集合、每页数据最大行号
                Pair<List<Long>, Map<String, Integer>> detailReportPageDimListAndDataMaxRowMapPair =
                        ReportHelper.getDetailReportPageDimListAndDataMaxRowMap(report, report.getTemplate(), fundPlanSystem);
                // Left: page dimension ids. Right: each page's key, made of its page values joined
                // by #, mapped to the highest existing row on that page.
                List<Long> pageDimIdList = detailReportPageDimListAndDataMaxRowMapPair.getLeft();
                Map<String, Integer> pageDataMaxRowMap = detailReportPageDimListAndDataMaxRowMapPair.getRight();
                // 缓存每个页的行偏移及上一条新增数据的行号
                Map<String, Integer> pageRowOffsetMap = new HashMap<>(4);
                // These caches are shared by all new rows of this report, so consecutive new rows
                // on one page get consecutive numbers after that page's existing rows.
                Map<String, Integer> pagePreChangeDataRowMap = new HashMap<>(4);
                // Caches where each page dimension sits in a row's dimension list. The index is
                // found from the first row seen and reused, so all rows must order their
                // dimensions the same way.
                Map<Long, Integer> pageDimIdIdxMap = new HashMap<>(4, 1);

                // Sorting by the requested row keeps rows entered on the same line next to each
                // other. rebuildDetailReportChangeDataRowIfAudit relies on that to give them one
                // shared new row.
                reportChangeDataList.sort(Comparator.comparingInt(ReportData::getRow));

                for (ReportChangeData item : reportChangeDataList) {
                    // 处理新增调整编制明细数据的行号
                    rebuildDetailReportChangeDataRowIfAudit(item, pageDimIdList, pageDataMaxRowMap, pageRowOffsetMap,
                            pageDimIdIdxMap, pagePreChangeDataRowMap);

                    // Plan-amount mode: every row takes the single mapped column. Expanded mode:
                    // the column comes from the row's value for the expanded dimension, and the
                    // lookup yields null for a value that was not mapped.
                    if (colPair.getLeft().getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                        // 明细模板的列维度只有计划金额维度时，取该单列的列索引
                        Map<Object, Integer> right = colPair.getRight();
                        Map.Entry<Object, Integer> next = right.entrySet().iterator().next();
                        item.setCol(next.getValue());
                    } else {
                        // 根据展开维度的维度值查找列索引
                        Object dimVal = item.getDimValByDimType(colPair.getLeft().getDimType(),
                                colPair.getLeft().getDetailDimType());
                        item.setCol(colPair.getRight().get(dimVal));
                    }
                    // 调整后计划数据=最新的计划数据 老数据置为=最新计划金额
                    item.setPlanAmt(item.getAdjustedPlanAmt());
                    // Plan and original plan both become the adjusted amount, so the appended row
                    // carries no pending difference. The dirty flag makes the batch update write
                    // it.
                    item.setOriginalPlanAmt(item.getAdjustedPlanAmt());
                    item.setDirty(Boolean.TRUE);
                }
            } else if (report.getTemplate().getTemplateType() == TemplateType.FIXED) {

                // Fixed reports need no row or column placement. New rows only take the adjusted
                // amount before they are appended.
                reportChangeDataList.forEach(item -> {
                    // 计划金额、原始计划金额均取调整后的计划金额
                    item.setPlanAmt(item.getAdjustedPlanAmt());
                    item.setOriginalPlanAmt(item.getAdjustedPlanAmt());
                    item.setDirty(Boolean.TRUE);
                });

            }

            // 补齐之后报表数据合入原报表编制数据
            report.getReportDataList().addAll(reportChangeDataList);
        }

        // 如果包含期初科目调整、需要重算一次预测实际
        if (hasChangeBeginPeriod) {
            // Runs after the new rows are appended, so the recalculation sees the merged data.
            // fillPreActAmount then copies forecast-actual into actual on the main report.
            calcPreActAmt(changeData, fundPlanSystem, reportList);
            fillPreActAmount(reportList);
        }

        //汇总科目和公式科目，应该根据数据状态自动重算数据
        FpmOperateResult<Void> adjustFormulaAndSummarySubjectResult =
                adjustFormulaAndSummarySubjectReportData(reportList, changeReportList, fundPlanSystem);
        // A failure here returns before the rebuild and the save, so nothing from this audit is
        // persisted.
        if (!adjustFormulaAndSummarySubjectResult.isSuccess()) {
            return FpmOperateResult.error(adjustFormulaAndSummarySubjectResult.getMessageList());
        }

        // 重新布局A值
        rebuildAdjustedReportData(reportList, fundPlanSystem);

        // 递归向上汇总编制数据
        FpmOperateResult<List<Long>> sumResult = sumToParentOrgData(reportList, mainReportCopyMap, sumPlanParamConfig, fundPlanSystem, hasChangeBeginPeriod);
        // By this point parent summary rows may already have been written by sumToParentOrgData.
        // An error here still skips the final batch update of reportList.
        if (!sumResult.isSuccess()) {
            return FpmOperateResult.error(sumResult.getMessageList());
        }

        // Union of the adjusted reports and the parent summary reports that the roll-up updated.
        Set<Long> reportIds = reportList.stream().map(Report::getId).collect(Collectors.toSet());
        reportIds.addAll(sumResult.getData());

        // 刷新所有变更报表数据
        reportDataSaveService.batchUpdateReport(reportList);

        // 存在期初调整时返回受影响的报表ID
        if (hasChangeBeginPeriod) {
            // The affected ids are returned only when a beginning-balance subject was adjusted in
            // the first period. Otherwise success carries no data.
            return FpmOperateResult.success(reportIds);
        }

        return FpmOperateResult.success();
    }

    /**
     * api方式创建调整单
     *
     * @param fundPlanSystem
     */
    @Override
    public FpmOperateResult<Long> createByApi(ReportAdjustBillSaveDTO billInfo, FundPlanSystem fundPlanSystem, List<Report> originalReports) {
        // Branches on the requested status. SUBMIT saves and submits. AUDIT saves, submits and
        // audits. Any other status only runs beforeSave and saves. Every exception becomes an
        // error result; FpmRequestException supplies its own message.
        try {
            // A new list is handed to the converter, so structural changes it makes do not reach
            // the caller's originalReports.
            PlanChangeRecord planChangeRecord = ConverterUtils.convertWithArgs(PlanChangeRecord.class, billInfo,
                    fundPlanSystem, new ArrayList<>(originalReports));
            if (billInfo.getBillStatus() == ReportProcessStatus.SUBMIT) {
                // 保存并提交
                return this.commitByApi(planChangeRecord, fundPlanSystem, originalReports);
            } else if (billInfo.getBillStatus() == ReportProcessStatus.AUDIT) {
                // 保存、提交并且审核
                return this.auditByApi(planChangeRecord, fundPlanSystem, originalReports);
            }
            // beforeSave always runs before savePlanChangeRecord, on this path and inside
            // commitByApi and auditByApi.
            service.beforeSave(planChangeRecord, fundPlanSystem, originalReports);
            // 仅保存
            DynamicObject adjustBillDy = this.savePlanChangeRecord(planChangeRecord, originalReports);
            // The id was written back onto the DynamicObject by savePlanChangeRecord.
            return FpmOperateResult.success(adjustBillDy.getLong("id"));
        } catch (FpmRequestException e) {
            return FpmOperateResult.error(e.getErrorMeg());
        } catch (Exception e) {
            return FpmOperateResult.error(e.getMessage());
        }
    }

    @Override
    public FpmResponse<ReportAdjustBillBatchSaveResDTO> batchSaveAdjustReport(ReportAdjustBillBatchSaveDTO saveParam) {
        // A set, so a failure repeated across bills is reported once.
        Set<String> errorMsgSet = new HashSet<>(8);
        ReportAdjustBillBatchSaveResDTO saveResult = new ReportAdjustBillBatchSaveResDTO();
        // The response starts as success. The validation helpers switch its code, and the success
        // check below depends on that.
        FpmResponse<ReportAdjustBillBatchSaveResDTO> response = FpmResponse.success(saveResult);

        // 整理请求参数中单据的自定义维度排序
        Map<Long, Integer> requestParamCustomDimSeqMap = new HashMap<>(4, 1.0f);
        // Validation removes invalid bills from saveParam in place and fills the custom-dimension
        // order map. A null system or a non-success response ends the request here.
        FundPlanSystem system = this.beforeBatchCreateAdjustReport(saveParam, requestParamCustomDimSeqMap, errorMsgSet, response);
        if (!response.isSuccess() || Objects.isNull(system)) {
            return response;
        }

        List<Long> adjustBillIds = new LinkedList<>();

        // Removing through the iterator means the request list ends up holding only bills that
        // were created.
        Iterator<ReportAdjustBillSaveDTO> adjustBillInfoIterator = saveParam.getAdjustBillInfoList().iterator();
        while (adjustBillInfoIterator.hasNext()) {
            ReportAdjustBillSaveDTO billInfo = adjustBillInfoIterator.next();

            // 查询待调整的计划报表
            List<Report> originalReports = this.loadWaitAdjustReport(system, billInfo);
            // An empty list means there is no fixed report for the bill's org and period, or at
            // least one of them is not effective or is still changing.
            if (EmptyUtil.isEmpty(originalReports)) {
                errorMsgSet.add(FpmErrorCodeEnum.NO_EXIST_VALID_REPORT_ADJUST.getMessage());
                adjustBillInfoIterator.remove();
                continue;
            }

            // 赋值自定义维度信息
            billInfo.setCustomDimSeqMap(requestParamCustomDimSeqMap);

            // Each bill goes through createByApi on its own. A failure is recorded and the loop
            // moves on to the next bill.
            FpmOperateResult<Long> createResult = this.createByApi(billInfo, system, originalReports);
            if (!createResult.isSuccess()) {
                errorMsgSet.addAll(createResult.getMessageList());
                adjustBillInfoIterator.remove();
                continue;
            }

            adjustBillIds.add(createResult.getData());
        }
        // Fills bill numbers, counts and the joined messages into the response.
        this.afterBatchCreateAdjustReport(adjustBillIds, response, errorMsgSet);
        return response;
    }

    /**
     * 填充预测实际到实际；并将数据标记为脏数据
     *
     * @param reportList
     */
    private void fillPreActAmount(List<Report> reportList) {

        // Acts on the main report only. Rows with an empty forecast-actual keep their actual
        // amount.
        Report mainReport = reportList.stream()
                .filter(report -> report.getTemplate().isMainTable())
                .findFirst()
                .orElse(null);
        if (EmptyUtil.isEmpty(mainReport)) {
            return;
        }

        List<ReportData> reportDataList = mainReport.getReportDataList();
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }

        for (ReportData reportData : reportDataList) {

            if (EmptyUtil.isEmpty(reportData.getPreCalcActAmt())) {
                continue;
            }

            // The dirty flag makes the later batch update persist the new actual amount.
            reportData.setActAmt(reportData.getPreCalcActAmt());
            reportData.setDirty(true);
        }
    }

    /**
     * 校验调整单主表调整后的可用额度
     */
    @Override
    public FpmOperateResult<List<Long>> checkAdjustedAvailableAmt(List<Long> ids) {

        // Empty input counts as success with no data.
        if (EmptyUtil.isEmpty(ids)) {
            return FpmOperateResult.success();
        }

        // 加载调整单
        Set<Long> idSet = new HashSet<>(ids);
        List<PlanChangeRecord> records = repository.load(idSet, true);

        // 加载需要进行校验的表
        Set<Long> mainReportIds = records.stream()
                .flatMap(record -> record.getChangeReportList().stream())
                .filter(report -> report.getTemplate().isMainTable())
                // rt 为空或仅辅助信息时、不进行校验
                .filter(report -> EmptyUtil.isNoEmpty(report.getReportDataList())
                        && report.getReportDataList().stream()
                        .anyMatch(rd -> !rd.isAuxiliaryInfo()))
                .map(PlanChangeReport::getReportId)
                .collect(Collectors.toSet());
        // Only main reports with at least one non-auxiliary change row are loaded. A record whose
        // main report is not in this map passes without a check.
        List<Report> reports = reportRepository.loadReport(mainReportIds);
        // Building the map cannot hit duplicate keys, because the requested ids came from a set.
        Map<Long, Report> reportMap = reports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity()));

        // id-system映射表
        Map<Long, FundPlanSystem> systemMap = new HashMap<>(4, 1);

        List<Long> verifySuccessIds = new ArrayList<>(records.size());
        List<String> verifyFailMsgList = new ArrayList<>(records.size());

        // 进行调整额校验
        for (PlanChangeRecord planChangeRecord : records) {
            List<PlanChangeReport> changeReportList = planChangeRecord.getChangeReportList();
            // Each record must contain a main change report; get() throws otherwise.
            PlanChangeReport planChangeReport = changeReportList.stream()
                    .filter(report -> report.getTemplate().isMainTable())
                    .findFirst()
                    .get();
            // 主表为空或仅有辅助数据时、不进行校验
            if (!reportMap.containsKey(planChangeReport.getReportId())) {
                verifySuccessIds.add(planChangeRecord.getId());
                continue;
            }

            Report report = reportMap.get(planChangeReport.getReportId());
            // Each system is loaded once and reused for every record of that system.
            FundPlanSystem fundPlanSystem = systemMap.computeIfAbsent(report.getSystemId(), key ->
                    dimensionRepository.loadSystem(report.getSystemId()));
            FpmOperateResult<Void> result =
                    ReportChangeCheckHelper.checkAdjustedAvailableAmt(planChangeRecord, planChangeReport, report, fundPlanSystem);
            if (result.isSuccess()) {
                verifySuccessIds.add(planChangeRecord.getId());
                continue;
            }
            // A failing record adds one message made of its messages joined by commas. Its id
            // stays out of the success list.
            verifyFailMsgList.add(String.join(",", result.getMessageList()));
        }

        // Overall success only when every record passed. The data still lists the ids that did
        // pass. Example: 3 records with 2 passing gives success false and data holding those 2
        // ids.
        boolean success = verifySuccessIds.size() == records.size();

        return new FpmOperateResult<>(success, verifyFailMsgList, verifySuccessIds);
    }

    /**
     * 向上汇总父级汇总表数据，并更新存储
     *
     * @param adjustedReportList  机构调整后的调整单涉及到的表
     * @param unAdjustReportMap   机构在进行调整前的表数据
     * @param sumPlanParamConfig  汇总表配置信息
     * @param fundPlanSystem 调整单所属系统
     * @return
     */
    private FpmOperateResult<List<Long>> sumToParentOrgData(List<Report> adjustedReportList,
                                                            Map<Long, Report> unAdjustReportMap,
                                                            SumPlanParamConfig sumPlanParamConfig,
                                                            FundPlanSystem fundPlanSystem,
                                                            boolean hasChangeBeginPeriod) {

        // A null config means no parent roll-up, and an empty id list is returned.
        if (sumPlanParamConfig == null) {
            // 该年度计划不需要汇总
            return FpmOperateResult.success(new ArrayList<>(0));
        }
        // 获取配置信息中所有的父级汇总机构信息
        OrgMember orgMember = adjustedReportList.get(0).getCompanyMemberList().get(0);
        // Config entries are keyed by org member id. For a duplicate org the first entry is kept.
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // The walk starts from the first company member of the first adjusted report.
        Long currOrgMemberId = orgMember.getId();
        List<Long> allParentSumOrgMemberIdList = new LinkedList<>();
        // Walks up the parent chain through every configured ancestor but collects only sum-audit
        // nodes, nearest first. It ends at an org with no config entry or no parent. Example:
        // chain A, B, C, D with only B and D as sum-audit nodes gives [B, D].
        while (Objects.nonNull(configInfoMap.get(currOrgMemberId))
                && EmptyUtil.isNoEmpty(configInfoMap.get(currOrgMemberId).getParentId())) {
            Long currParentOrgMemberId = configInfoMap.get(currOrgMemberId).getParentId();
            if (configInfoMap.containsKey(currParentOrgMemberId)
                    && configInfoMap.get(currParentOrgMemberId).isSumAuditNode()) {
                allParentSumOrgMemberIdList.add(currParentOrgMemberId);
            }
            currOrgMemberId = currParentOrgMemberId;
        }
        if (EmptyUtil.isEmpty(allParentSumOrgMemberIdList)) {
            // 父级没有配置需要汇总的机构
            return FpmOperateResult.success(new ArrayList<>(0));
        }

        // 将调整后主表中有变动的编制数据以调整差额的形式放入调整前的表数据中，作为向上汇总的基础
        List<Report> adjustedMainReportList = adjustedReportList.stream()
                .filter(report -> report.getTemplate().isMainTable())
                .collect(Collectors.toList());
        // Turns each copied pre-adjustment main report into a report that holds only differences,
        // so the summary service receives amounts to add rather than totals.
        List<Report> waitDealMainReportList = new ArrayList<>(adjustedMainReportList.size());
        for (Report adjustedReport : adjustedMainReportList) {
            // dealReport is the copy from sumToParentOrgDataPreDeal, taken before any adjustment
            // was written.
            Report dealReport = unAdjustReportMap.get(adjustedReport.getId());
            // 构建调整前数据快速索引map
            Map<Long, ReportData> reportDataMapBeforeAdjust =
                    dealReport.getReportDataList().stream().collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));

            LinkedList<ReportData> adjustDiffReportDataList = new LinkedList<>();
            for (ReportData adjustedReportData : adjustedReport.getReportDataList()) {
                if (adjustedReportData.isAuxiliaryInfo()) {
                    // 辅助信息不参与处理
                    continue;
                }
                // A row absent before the adjustment goes in whole, because its full amount is the
                // difference.
                if (!reportDataMapBeforeAdjust.containsKey(adjustedReportData.getId())) {
                    // 调整前没有的数据、差额就是调整后的数据
                    adjustedReportData.setDirty(Boolean.TRUE);
                    adjustDiffReportDataList.add(adjustedReportData);
                    continue;
                }
                ReportData dealReportData = reportDataMapBeforeAdjust.get(adjustedReportData.getId());
                // Example: plan 100 before and 130 after gives 30, stored on the copied row.
                BigDecimal adjustAmt = adjustedReportData.getPlanAmt().subtract(dealReportData.getPlanAmt());
                // Rows whose plan is unchanged are dropped even if their forecast-actual moved.
                if (!NumberUtils.equalsZero(adjustAmt)) {
                    dealReportData.setPlanAmt(adjustAmt);
                    dealReportData.setDirty(Boolean.TRUE);
                    // Forecast-actual is replaced by its difference only when that difference is
                    // non-zero. Otherwise the copied row keeps its pre-adjustment forecast-actual.
                    BigDecimal preAmt = CommonUtils.getValueIfNull(adjustedReportData.getPreCalcActAmt());
                    // 预测实际的调整差额
                    BigDecimal adjustPreAmt = CommonUtils.getValueIfNull(preAmt).subtract(CommonUtils.getValueIfNull(dealReportData.getPreCalcActAmt()));
                    if (!NumberUtils.equalsZero(adjustPreAmt))
                        dealReportData.setPreCalcActAmt(adjustPreAmt);
                    adjustDiffReportDataList.add(dealReportData);
                }
            }
            if (!adjustDiffReportDataList.isEmpty()) {
                // 用调整差额替换该表的编制数据进行后续处理
                dealReport.setReportDataList(adjustDiffReportDataList);
                waitDealMainReportList.add(dealReport);
            }
        }
        if (EmptyUtil.isEmpty(waitDealMainReportList)) {
            // 该调整单相对于调整前数据并没有造成数据差异、不需要进行汇总
            return FpmOperateResult.success(new ArrayList<>(0));
        }

        // 查询父级汇总机构同期间的汇总表
        PeriodMember periodMember = adjustedReportList.get(0).getPeriodMemberList().get(0);
        // One query fetches the same-period summary reports of every collected parent org.
        List<Long> sumReportIds = new LinkedList<>();
        ReportQDTO reportQDTO = new ReportQDTO();
        reportQDTO.setReportOrgIdList(allParentSumOrgMemberIdList);
        reportQDTO.setReportPeriodId(periodMember.getId());
        reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
        List<Report> reportList =
                reportRepository.loadSimpleReport(reportQDTO, propDTO -> {
                    propDTO.setNeedTemplate(true);
                    propDTO.setNeedCompanyMember(true);
                    propDTO.setNeedPeriodMember(true);
                });
        // Reports are grouped by each summary report's first company member, matching the org ids
        // collected above.
        Map<Long, List<Report>> reportMap = reportList.stream().collect(Collectors.groupingBy(d -> d.getCompanyMemberList().get(0).getId()));
        // Parents are processed nearest first. An error from any summary report returns at once,
        // and this method does not undo updates already issued for earlier parents.
        for (Long parentOrgMemberId : allParentSumOrgMemberIdList) {
            List<Report> sumPlanReportList = reportMap.get(parentOrgMemberId);
            if (EmptyUtil.isEmpty(sumPlanReportList)) {
                // 父级机构没有汇总表、直接跳过
                continue;
            }
            LinkedList<SumPlanUpdateInfo> sumPlanUpdateInfoList = new LinkedList<>();
            for (Report report : sumPlanReportList) {
                // 开始处理具体数据
                FpmOperateResult<SumPlanUpdateInfo> upperSumResult = sumPlanService.sumPlanReportChangeUpper(waitDealMainReportList, (SumPlanReport) report, fundPlanSystem, hasChangeBeginPeriod);
                if (!upperSumResult.isSuccess()) {
                    return FpmOperateResult.error(upperSumResult.getMessageList());
                }
                sumPlanUpdateInfoList.add(upperSumResult.getData());
            }
            // 批量更新db对应数据
            sumPlanUpdateInfoList.forEach(this::updateParentOrgSumData);
            // Only ids of summary reports that actually produced update info are reported back.
            sumPlanUpdateInfoList.stream()
                    .map(SumPlanUpdateInfo::getSumPlanReport)
                    .map(Report::getId)
                    .forEach(sumReportIds::add);
        }

        return FpmOperateResult.success(sumReportIds);
    }

    /**
     * 保存父级汇总数据
     *
     * @param sumPlanUpdateInfo
     */
    private void updateParentOrgSumData(SumPlanUpdateInfo sumPlanUpdateInfo) {
        // A null update info is skipped without error.
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }

        //================update parent amount start
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // Updates plan, actual and forecast-actual by entry id with a parameterised statement. The
        // binder lambda must add the values in the same order as the placeholders.
        FpmOperateResult<UpdateResult> updateResult = iDataSaveService.updateTmcDb(
                "update t_fpm_reportdatamain set fplanamt=?, frealamt=?, fprecalcrealamt = ? where fentryid=?;",
                updateReportDataList,
                (t, d) -> {
                    d.add(t.getPlanAmt());
                    d.add(t.getActAmt());
                    d.add(t.getPreCalcActAmt());
                    d.add(t.getId());
                });

        // A failed update throws KDBizException with the messages joined by semicolons, which
        // stops the remaining saves for this info.
        if (!updateResult.isSuccess()) {
            throw new KDBizException(updateResult.getMessageList().stream().collect(Collectors.joining(";")));
        }

        //================update parent amount end

        //================save entry data start
        if (Objects.nonNull(sumPlanUpdateInfo.getSumPlanReport())) {
            // Entry saves run only when the update info names its summary report.
            SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();

            // add sourTypeId
            logger.info("开始更新sourceId数据:{}条", sumPlanUpdateInfo.getSaveSourceIdEntryDataSet().size());
            // Source-id entries are saved first, then the main and detail entries for the rows.
            // Each save throws on failure.
            iDataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());

            // upsert reportdata
            List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
            logger.info("开始保存编制数据:{}条", saveReportDataList.size());
            ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
            // The custom-dimension order is loaded from the summary report's system on every call
            // and passed into each main entry.
            Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanReport.getSystemId());
            List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
            List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
            // Every saved row produces both a main entry and a detail entry that share the row's
            // id.
            for (ReportData reportData : saveReportDataList) {
                // 主表
                MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
                mainEntryReportData.setId(reportData.getId());
                mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
                mainEntryReportDataList.add(mainEntryReportData);
                // 明细表
                DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
                detailEntryReportData.setId(reportData.getId());
                detailEntryReportDataList.add(detailEntryReportData);
            }
            iDataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
            iDataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
        }
        //================save entry data end
    }

    /**
     * 报表公式计算（仅计划金额指标），带动汇总计算
     */
    private FpmOperateResult<Void> formulaCalcHandle(Report report, FundPlanSystem fundPlanSystem) {

        // The metric set is passed through the shared FpmContext under dimMetric instead of as an
        // argument. This method leaves the key in place after the calculation.
        FpmContext.get().put("dimMetric", EnumSet.of(TemplateMetricType.PLANAMT));

        // 各表公式计算，带动汇总计算
        reportService.calculateReport(report, fundPlanSystem);

        // Always reports success. A failure inside calculateReport surfaces as an exception.
        return FpmOperateResult.success();
    }


    /**
     * 填充源表数据
     *
     * @param records
     */
    private void populateReportDataList(Collection<PlanChangeRecord> records) {
        // Collects the original report ids of all records and loads them in one query. A change
        // report whose report did not load is passed null for its source.
        Set<Long> reportIds =
                records.stream()
                        .flatMap(record -> record.getOriginalReportIdList().stream())
                        .collect(Collectors.toSet());
        List<Report> reports = reportRepository.loadReport(reportIds);
        Map<Long, Report> reportMap = reports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity()));
        for (PlanChangeRecord record : records) {

            List<PlanChangeReport> changeReportList = record.getChangeReportList();
            for (PlanChangeReport planChangeReport : changeReportList) {
                // The domain service builds the change report's rows from the original report's
                // data.
                service.changeDataBuildByRD(planChangeReport, reportMap.get(planChangeReport.getReportId()));
            }
        }
    }

    /**
     * 填充科目流向信息
     *
     * @param template         报表模版
     * @param subjectFlowMap
     * @param fundPlanSystem
     */
    private void fillSubjectFlowMapIfEmpty(ReportTemplate template,
                                           Map<FlowType, Set<Long>> subjectFlowMap,
                                           FundPlanSystem fundPlanSystem) {

        // Fills only a non-null map that is still empty, and only when the template has a subjects
        // dimension.
        if (Objects.isNull(subjectFlowMap)) {
            return;
        }
        if (!subjectFlowMap.isEmpty()) {
            return;
        }
        if (Objects.isNull(template)) {
            return;
        }

        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
        if (EmptyUtil.isEmpty(allTemplateDim)) {
            return;
        }

        Optional<TemplateDim> first = allTemplateDim.stream()
                .filter(templateDim -> templateDim.getDimType() ==
                        DimensionType.SUBJECTS)
                .findFirst();
        if (!first.isPresent()) {
            return;
        }

        // Starts from the dimension's member list. fillSubjectFlowMap then recurses through the
        // children.
        List<DimMember> allDimMemberList = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS)
                .getMemberList();
        this.fillSubjectFlowMap(subjectFlowMap, allDimMemberList);

    }

    /**
     * 填充科目流向信息
     *
     * @param subjectFlowMap
     * @param allDimMemberList
     */
    private void fillSubjectFlowMap(Map<FlowType, Set<Long>> subjectFlowMap,
                                    List<DimMember> allDimMemberList) {


        // Empty or null lists end the recursion.
        if (EmptyUtil.isEmpty(allDimMemberList)) {
            return;
        }

        for (DimMember dimMember : allDimMemberList) {

            // Every member of the subjects dimension must be an AccountMember.
            AccountMember accountMember = (AccountMember) dimMember;
            // Groups subject ids by flow type and descends depth-first, so descendants land in
            // their own flow bucket.
            Set<Long> subjectIds = subjectFlowMap.computeIfAbsent(accountMember.getFlowType(), key -> new HashSet<>(16));
            subjectIds.add(accountMember.getId());

            this.fillSubjectFlowMap(subjectFlowMap, accountMember.getChildren());

        }


    }

    /**
     * 构建展开维度成员与列索引的映射
     *
     * @param templateDim        明细模板中的展开列维度
     * @param report             报表
     * @param dimValAndColMap    key=明细模板以列存储的纬度值、value=列索引
     */
    private void fillTemplateExpendDimColSequence(TemplateDim templateDim,
                                                            Report report,
                                                            Map<Object, Integer> dimValAndColMap) {
        // 起始列索引需考虑科目流向列
        int sequence = calTemplateSequenceIfNeed(report.getTemplate(), templateDim);

        // 非期间维度、按成员范围依次累加列索引
        if (!(templateDim.getDimType() == DimensionType.PERIOD)) {
            // A non-period expanded dimension gives its members consecutive columns in
            // member-scope order. Example: start column 5 and scope [m1, m2, m3] give m1 at 5, m2
            // at 6 and m3 at 7.
            List<Long> memberScope = templateDim.getMemberScope();
            for (Long memberId : memberScope) {
                // key=明细模板以列存储的纬度值、value=列索引
                dimValAndColMap.put(memberId, sequence++);
            }
            return;
        }
        // 先放入当期的期间成员
        // [1.1]
        List<PeriodMember> currPeriodMemberList = report.getCurrentReportPeriodDetailIfHasDetail();
        // The current period's detail members come first, without a subtotal gap.
        for (PeriodMember periodMember : currPeriodMemberList) {
            dimValAndColMap.put(periodMember.getId(), sequence++);
        }

        // 除当期以外的期间维度滚动数据
        // [1.2]
        // 滚动周期是否按明细展示
        boolean isRollContainsDetail = report.isRollContainsDetail();

        // Roll periods are every period member after the first. A single period member means there
        // are none.
        List<PeriodMember> rollPeriodMemberList =
                report.getPeriodMemberList().size() == 1
                        ? new ArrayList<>(0)
                        : report.getPeriodMemberList().subList(1, report.getPeriodMemberList().size());
        // In summary mode the subtotal gap is added only before the first roll period; skip blocks
        // it afterwards.
        boolean skip = false;
        // 明细模板中是否启用了子合计
        boolean includeSubSum = templateDim.isIncludeSubSum();
        // Example with subtotals on and the current periods ending at column 4: in detail mode,
        // roll period r1 with children a and b and r2 with child c give a at 6, b at 7 and c at 9,
        // leaving gaps at 5 and 8. In summary mode r1 lands at 6 and r2 at 7.
        for (PeriodMember periodMember : rollPeriodMemberList) {

            // 按明细展现时
            if (isRollContainsDetail) {
                // Detail mode maps every descendant of the roll period, not the roll period
                // itself.
                List<PeriodMember> detailPeriodMemberList =
                        periodMember.getAllChildMember().stream().map(PeriodMember.class::cast).collect(Collectors.toList());
                // 启用子合计时空出一列作为合计列
                sequence = includeSubSum ? sequence + 1 : sequence;
                for (PeriodMember detailPeriodMember : detailPeriodMemberList) {
                    dimValAndColMap.put(detailPeriodMember.getId(), sequence++);
                }
            } else {
                // 汇总展示时、启用子合计则仅在首个滚动期间前空出一列
                sequence = includeSubSum && !skip ? sequence + 1 : sequence;
                skip = true;
                dimValAndColMap.put(periodMember.getId(), sequence++);
            }
        }
    }

    /**
     * 审核逻辑处理每个页内新增调整编制数据的行号，从页内原数据最大行号之后开始排列
     *
     * @param reportChangeData      每个页的每条新增编制数据都需要进行处理其行号
     * @param pageDimIdList         记录页维度id集合
     * @param pageDataMaxRowMap     记录每个页的最大行号
     * @param pageRowOffsetMap      记录每个页内的行号偏移
     * @param pageDimIdIdxMap       页维度在调整数据维度列表中的索引
     * @param pagePreChangeDataRowMap 每个页内上一条新增编制数据的原行号
     *                                （同一行的多条新增编制数据应占据同一行号）
     */
    private void rebuildDetailReportChangeDataRowIfAudit(ReportChangeData reportChangeData,
                                                         List<Long> pageDimIdList,
                                                         Map<String, Integer> pageDataMaxRowMap,
                                                         Map<String, Integer> pageRowOffsetMap,
                                                         Map<Long, Integer> pageDimIdIdxMap,
                                                         Map<String, Integer> pagePreChangeDataRowMap) {

        // 获取新增编制数据值的页维度值，需要考虑多页的处理
        List<Object> pageDimValList = new ArrayList<>(pageDimIdList.size());
        // The page key is built from this row's values for each page dimension, in pageDimIdList
        // order.
        for (Long pageDimId : pageDimIdList) {
            // The index is computed from the first row seen and then cached. getAsInt throws when
            // the row lacks that page dimension.
            Integer pageDimValIdx =
            pageDimIdIdxMap.computeIfAbsent(pageDimId, val -> {
                // 调整单数据行中维度索引
                OptionalInt pageDimIdIdxOpt =
                        IntStream.range(0, reportChangeData.getDimList().size())
                                .filter(i -> {
                                    Long dimId = reportChangeData.getDimList().get(i).getDimensionId();
                                    return Objects.equals(dimId, pageDimId);
                                })
                                .findAny();
                return pageDimIdIdxOpt.getAsInt();
            });
            pageDimValList.add(reportChangeData.getDimValList().get(pageDimValIdx));
        }

        // The key must use the same #-joined format as the keys of pageDataMaxRowMap.
        String pageDimValStrKey = pageDimValList.stream().map(String::valueOf).collect(Collectors.joining("#"));
        // 考虑存在多页的可能性，所以需要记录每个页的初始行
        int currPageOldDataMaxRow = pageDataMaxRowMap.get(pageDimValStrKey);
        // Unboxing the max row on the line above throws when the page key is missing from
        // pageDataMaxRowMap. The offset starts at 0 for a page not seen before.
        int rowOffset = pageRowOffsetMap.getOrDefault(pageDimValStrKey, 0);
        // -1 means no earlier new row on this page, so the first row always takes a new number.
        int preChangeDataRow = pagePreChangeDataRowMap.getOrDefault(pageDimValStrKey, -1);
        // 与上一条新增编制数据的行号不同时、占用新的行号
        if (reportChangeData.getRow() != preChangeDataRow) {
            // 不以0为最小开始值、所以是先增长、再取值
            rowOffset++;
            pageRowOffsetMap.put(pageDimValStrKey, rowOffset);
        }
        // The requested row is stored before it is overwritten below, because the next comparison
        // needs the pre-renumbering value.
        pagePreChangeDataRowMap.put(pageDimValStrKey, reportChangeData.getRow());
        // Example: page max row 8 and sorted requested rows 2, 2, 5 give offsets 1, 1, 2, so the
        // new rows are 9, 9 and 10.
        reportChangeData.setRow(currPageOldDataMaxRow + rowOffset);
    }

    /**
     * 将调整金额及预测实际回写到原编制数据
     *
     * @param reportList
     * @param changeDataMap  原编制数据ID-调整数据映射
     */
    private void reverseAdjustAmt2OriginalReportData(List<Report> reportList, Map<Long, ReportChangeData> changeDataMap) {
        Set<Long> adjustedReportDataIdSet = changeDataMap.keySet();
        // Scans every report's rows, not just the main report's, and matches them by row id
        // against the change map.
        reportList.stream()
                .map(Report::getReportDataList)
                .flatMap(Collection::stream)
                .filter(item -> adjustedReportDataIdSet.contains(item.getId()))
                .forEach(reportData -> {
                    ReportChangeData planChangeData = changeDataMap.get(reportData.getId());
                    // 计算调整后的计划数据
                    reportData.setPlanAmt(reportData.getPlanAmt().add(planChangeData.getCurrentAdjustAmt()));
                    // Plan is increased by the current adjustment, for example 200 plus -50 gives
                    // 150. Forecast-actual is instead replaced outright with the change row's
                    // value.
                    reportData.setPreCalcActAmt(planChangeData.getPreCalcActAmt());
                    reportData.setDirty(Boolean.TRUE);
                });
    }

    /**
     * 审核逻辑处理主表中需要补齐维度的编制数据的维度
     *
     * @param reportList
     * @param changeDataMap   原编制数据ID-调整数据映射
     */
    private void reverseAdjustDim2OriginalReportData(List<Report> reportList,
                                                     Map<Long, ReportChangeData> changeDataMap) {
        // 调整数据维度多于原编制数据时、用调整数据的维度补齐主表编制数据
        Optional<Report> mainReportOpt = reportList.stream().filter(report -> report.getTemplate().isMainTable()).findAny();
        // Only the main report is examined. Without one, nothing happens.
        if (!mainReportOpt.isPresent()) {
            return;
        }
        for (ReportData reportData : mainReportOpt.get().getReportDataList()) {
            if (!changeDataMap.containsKey(reportData.getId())) {
                continue;
            }
            ReportChangeData changeData = changeDataMap.get(reportData.getId());
            DimensionInfoBean changeDataDimensionInfo = DimensionInfoHelper.getDimensionInfoBean(changeData);
            DimensionInfoBean reportDataDimensionInfo = DimensionInfoHelper.getDimensionInfoBean(reportData);
            // The dimension lists are replaced only when the change row has strictly more
            // dimensions. With equal counts the original keeps its own lists even if the values
            // differ.
            if (changeDataDimensionInfo.getDimensionIdList().size() > reportDataDimensionInfo.getDimensionIdList().size()) {
                reportData.setDimList(changeData.getDimList());
                reportData.setDimValList(changeData.getDimValList());
                reportData.setDirty(Boolean.TRUE);
            }
        }
    }

    /**
     * 根据调整单的调整是否开启了滚动周期汇总类型 不是的话 去掉滚动周期
     *
     * @param planChangeRecord
     */
    private void removeReportRollPeriodMemberIfNeed(PlanChangeRecord planChangeRecord) {

        // Records that adjust roll periods keep all members.
        if (planChangeRecord.getAdjustRollPeriod()) {
            return;
        }

        for (PlanChangeReport planChangeReport : planChangeRecord.getChangeReportList()) {

            // 报表
            List<PeriodMember> periodMemberList = planChangeReport.getPeriodMemberList();
            // Keeps only the first period member of each change report. The replacement list is
            // immutable.
            if (CollectionUtils.isNotEmpty(periodMemberList)
                    && periodMemberList.size() > 1) {
                planChangeReport.setPeriodMemberList(Collections.singletonList(periodMemberList.get(0)));
            }

            // 模版
            ReportTemplate template = planChangeReport.getTemplate();
            // Only the first period dimension found in the template is trimmed, down to its first
            // scope member.
            Optional<TemplateDim> first = template.getAllTemplateDim().stream()
                    .filter(templateDim -> templateDim.getDimType() == DimensionType.PERIOD)
                    .findAny();
            if (first.isPresent()) {

                TemplateDim templateDim = first.get();
                List<Long> memberScope = templateDim.getMemberScope();
                if (CollectionUtils.isNotEmpty(memberScope)
                        && memberScope.size() > 1) {

                    templateDim.setMemberScope(Collections.singletonList(memberScope.get(0)));
                }
            }
        }
    }

    /**
     * 去掉期间不在报表期间成员范围内的调整数据
     *
     * @param planChangeRecord
     * @param originalReports
     */
    private void removeReportRollPeriodDataIfNeed(PlanChangeRecord planChangeRecord,
            List<Report> originalReports) {

        // For duplicate ids the later report wins.
        Map<Long, Report> originalReportMap = originalReports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a, b) -> b));
        // Filtering happens before the start rows are cached, and
        // resetReportDataRowValIfDetailTemplate reads those cached start rows later.
        for (PlanChangeReport planChangeReport : planChangeRecord.getChangeReportList()) {

            // In save this runs after the member trimming, so with roll periods off the id set
            // covers only the first period and rows in roll periods are removed.
            Set<Long> allPeriodMemberIdSet = planChangeReport.getAllPeriodMemberIds();
            // Only non-auxiliary change rows can be removed. Other row types and auxiliary info
            // stay whatever their period.
            planChangeReport.getReportDataList().removeIf(rt -> {
                if (!(rt instanceof ReportChangeData)) {
                    return false;
                }
                if (rt.isAuxiliaryInfo()) {
                    return false;
                }
                Object periodMemberId = rt.getDimValByDimType(DimensionType.PERIOD);

                return !allPeriodMemberIdSet.contains(periodMemberId);
            });

            // 缓存调整单模板中每个页维度值对应的新数据开始行号
            planChangeReport.calNewDataStartRowIfDetailTemplate(
                    originalReportMap.get(planChangeReport.getReportId()),
                    allPeriodMemberIdSet);

        }
    }

    /**
     * 明细模板调整之后重置新编制数据的行号
     *
     * @param planChangeReport
     * @param system
     */
    private void resetReportDataRowValIfDetailTemplate(PlanChangeReport planChangeReport,
                                                       FundPlanSystem system) {

        // Only detail templates have their rows renumbered.
        if (planChangeReport.getTemplate().getTemplateType() != TemplateType.DETAIL) {
            return;
        }

        // When a period column dimension is expanded, only new rows at or after the cached start
        // row are renumbered. Otherwise every new row on the page is renumbered from row 1 upward.
        boolean isPeriodTplExpand =
                planChangeReport.getTemplate().getColDimList().stream()
                        .filter(tpl -> tpl.getDimType().isPeriodDim())
                        .anyMatch(TemplateDim::isExpand);

        // 编制数据索引
        QueryIndexInfo<Object, ReportData> queryIndexInfo =
                QueryIndexInfoMapGenerator.buildReportDataIndex(planChangeReport.getReportDataList(),
                        system,
                        rd -> rd instanceof ReportChangeData && rd.getRow() > 0
                                && EmptyUtil.isEmpty(((ReportChangeData) rd).getOriginalReportDataId()));

        // 页维度-所有页维度值
        Pair<List<Long>, List<List<Long>>> pageDimAndValGroup =
                planChangeReport.getTemplate().buildPageDimAndValGroup();
        // Each page-value combination from the template is handled separately.
        List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
        List<List<Long>> pageDimValGroupList = pageDimAndValGroup.getRight();
        for (List<Long> pageDimValList : pageDimValGroupList) {

            // Page values are widened to Object so they match the index's key type.
            List<Object> pageDimValObjList =
                    pageDimValList.stream().map(item -> (Object) item).collect(Collectors.toList());
            DimensionInfoBean pageDimInfoBean =
                    DimensionInfoBean.of(pageDimIdList, pageDimValObjList);

            // 每个页内的所有新增编制数据
            List<ReportData> pageReportDataList = queryIndexInfo.findList(pageDimInfoBean);
            // The index holds only new change rows with a positive row number, so pages without
            // such rows are skipped.
            if (EmptyUtil.isEmpty(pageReportDataList)) {
                continue;
            }

            // 期间维度展开时、仅重置不小于新数据开始行号的数据；否则从第1行开始全部重置
            String pageDimValStrKey = pageDimValList.stream().map(String::valueOf).collect(Collectors.joining("#"));
            // get() unboxing throws when the page has no cached start row.
            int needResetDataMinRow =
                    isPeriodTplExpand ? planChangeReport.getNewDataStartRowMap().get(pageDimValStrKey) : 1;
            // The TreeMap orders requested rows ascending, and rows that share a number stay
            // together.
            TreeMap<Integer, List<ReportData>> sortedMap =
                    pageReportDataList.stream()
                            .filter(rd -> rd.getRow() >= needResetDataMinRow)
                            .collect(Collectors.groupingBy(
                                    ReportData::getRow,
                                    TreeMap::new,
                                    Collectors.toCollection(LinkedList::new)));
            int dataStartRow = planChangeReport.getNewDataStartRowMap().get(pageDimValStrKey);
            for (Map.Entry<Integer, List<ReportData>> entry : sortedMap.entrySet()) {
                List<ReportData> dataList = entry.getValue();
                for (ReportData data : dataList) {
                    // Example: start row 6 and requested rows 3, 3, 7 give 6, 6, 7. Gaps collapse,
                    // so rows 3 and 9 become 6 and 7.
                    data.setRow(dataStartRow);
                    data.setDirty(Boolean.TRUE);
                }
                dataStartRow++;
            }
        }
    }


    /**
     * 复制调整前的主表数据、用于向上汇总时计算调整差额
     *
     * @param sumPlanParamConfig
     * @param unAdjustReportList 调整前的报表数据
     * @return key=主表id、value=主表数据副本
     */
    private Map<Long, Report> sumToParentOrgDataPreDeal(SumPlanParamConfig sumPlanParamConfig, List<Report> unAdjustReportList) {

        // Returns an empty map when there is no config or no reports.
        if (sumPlanParamConfig == null || EmptyUtil.isEmpty(unAdjustReportList)) {
            return Maps.newHashMapWithExpectedSize(0);
        }
        // A main report is required; get() throws otherwise.
        Report mainReport = unAdjustReportList.stream().filter(item -> item.getTemplate().isMainTable()).findAny().get();
        Map<Long, Report> mainReportCopyMap = Maps.newHashMapWithExpectedSize(1);
        // Must run before audit writes adjustments into reportList, because the copy supplies the
        // before side of the roll-up differences.
        Report copy = mainReport.copyReportData();
        mainReportCopyMap.put(copy.getId(), copy);

        return mainReportCopyMap;
    }


    /**
     * 审核逻辑公式科目处理，各表公式(含summary)计算，带动汇总计算
     *
     * @param adjustingReports 所有调整过的表
     * @param changeReportList 调整单所有的调整数据
     * @param fundPlanSystem
     * @return
     */
    private FpmOperateResult<Void> adjustFormulaAndSummarySubjectReportData(List<Report> adjustingReports,
                                                                            List<PlanChangeReport> changeReportList,
                                                                            FundPlanSystem fundPlanSystem) {

        // The subject dimension id is used below to read each change row's subject value.
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);

        // 需要重算数据的报表ID集合
        // 1.没有汇总科目和公式科目的数据
        // 2.有数据
        // 3.有汇总科目和公式科目的配置
        Set<Long> needCalcReportIdSet = new HashSet<>(changeReportList.size());
        // A fixed change report is queued only when it has non-auxiliary change rows, its template
        // has formula or summary subjects, and none of its change rows targets one of those
        // subjects. Example: formula subject F with changes only to manual subject M is
        // recalculated; a change that touches F is not.
        for (PlanChangeReport changeReport : changeReportList) {
            // 需要调整的模板
            ReportTemplate template = changeReport.getTemplate();
            // 仅处理固定表
            if (!template.getTemplateType().isFixed()) {
                continue;
            }
            // 调整数据都是辅助数据，跳过
            boolean noneExistAdjustData = changeReport.getReportDataList().stream()
                    .filter(ReportChangeData.class::isInstance)
                    .map(rd -> (ReportChangeData) rd)
                    .noneMatch(rd -> !rd.isAuxiliaryInfo());
            // True when every change row is auxiliary, or when there are no change rows.
            if (noneExistAdjustData) {
                continue;
            }

            // 筛选出配置的汇总和公式科目的科目
            Set<Long> formulaAndSummarySubjectIdSet = template.getAccountSettings().stream()
                    .filter(item -> item.getInputType() == ReportInputType.FORMULA
                            || item.getInputType() == ReportInputType.SUMMARY)
                    .map(TemplateAccountSetting::getAccountMemId)
                    .collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(formulaAndSummarySubjectIdSet)) {
                continue;
            }

            // 调整没有涉及到这些科目时，才需要进行重算
            boolean existFormulaAndSummaryChangeReportData = changeReport.getReportDataList().stream()
                    .filter(ReportChangeData.class::isInstance)
                    .map(rd -> (ReportChangeData) rd)
                    .filter(rd -> !rd.isAuxiliaryInfo())
                    .map(rd -> rd.getDimValByDimensionId(subjectDim.getId()))
                    .anyMatch(formulaAndSummarySubjectIdSet::contains);
            if (!existFormulaAndSummaryChangeReportData) {
                needCalcReportIdSet.add(changeReport.getReportId());
            }
        }

        // Nothing qualified, so no calculation runs.
        if (needCalcReportIdSet.isEmpty()) {
            return FpmOperateResult.success();
        }

        // 子表
        List<Report> subReportList =
                adjustingReports.stream()
                        .filter(item -> !item.getTemplate().isMainTable())
                        .collect(Collectors.toList());


        // 子表公式科目计算
        for (Report subReport : subReportList) {

            // Fixed sub reports are calculated first and the main report last. The first failing
            // calculation ends the method.
            if (!needCalcReportIdSet.contains(subReport.getId())) {
                continue;
            }
            if (subReport.getTemplate().getTemplateType() != TemplateType.FIXED) {
                continue;
            }
            FpmOperateResult<Void> calcHandle = formulaCalcHandle(subReport, fundPlanSystem);
            if (!calcHandle.isSuccess()) {
                return FpmOperateResult.error(calcHandle.getMessageList());
            }
        }

        // A main report is required; get() throws otherwise.
        Report mainReport = adjustingReports.stream().filter(item -> item.getTemplate().isMainTable()).findAny().get();
        if (needCalcReportIdSet.contains(mainReport.getId())) {
            /* 主表公式科目数据计算 */
            FpmOperateResult<Void> mainCalcHandleResult = formulaCalcHandle(mainReport, fundPlanSystem);
            if (!mainCalcHandleResult.isSuccess()) {
                return FpmOperateResult.error(mainCalcHandleResult.getMessageList());
            }

        }

        return FpmOperateResult.success();
    }

    /**
     * 计算金额维度在模板中的列索引
     */
    private int calTemplateSequenceIfNeed(ReportTemplate reportTemplate, TemplateDim templateDimOfAmt) {
        // 金额列的序号
        int amtCol = templateDimOfAmt.getSequence();
        // 启用科目流向时、流向列紧跟在科目列后面
        if (TemplateInfoHelper.hasEnableSubjectFlow(reportTemplate)) {
            // Requires a subject column when subject flow is enabled. Example: subject column 2
            // and amount column 4 give 5; subject column 6 and amount column 4 give 4.
            TemplateDim subjectTplDim =
                    reportTemplate.getColDimList().stream().filter(tplDim -> tplDim.getDimType().isSubjectDim()).findAny().get();
            // 科目列的序号
            int subjectCol = subjectTplDim.getSequence();
            // 科目列在金额列之前时、金额列后移一位
            return subjectCol <= amtCol ? amtCol + 1 : amtCol;
        }

        // Without subject flow the template's own sequence is used unchanged.
        return amtCol;
    }

    /**
     * 重建调整后的报表数据，并将固定子表数据上卷到主表
     *
     * @param reportList
     * @param fundPlanSystem
     */
    private void rebuildAdjustedReportData(List<Report> reportList, FundPlanSystem fundPlanSystem) {

        // The main report is found before sorting; the sort reorders the caller's list in place.
        Optional<Report> mainReportOpt = reportList.stream().filter(report -> report.getTemplate().isMainTable()).findAny();

        // 排序，主表在最后
        reportList.sort(Comparator.comparing(report -> report.getTemplate().isMainTable()));
        // The sort puts false before true, so each sub report is rebuilt and rolled into the main
        // report before the main report itself is rebuilt.
        for (Report report : reportList) {

            // 根据调整金额重新构建报表数据
            reportService.reBuildReportData(report, fundPlanSystem, true);
            // 将不可用数据设置为可用
            report.getReportDataList().stream().filter(rd -> !rd.isEffectFlag()).forEach(rd -> rd.setEffectFlag(true));
            // 表上标记为计划变更已变更
            report.setChangeStatus(ReportPlanChangeStatus.CHANGED);

            // 固定子表上卷到主表
            if (mainReportOpt.isPresent()
                    && !report.getTemplate().isMainTable()
                    && report.getTemplate().getTemplateType().isFixed()) {
                // Fixed sub reports are skipped unless at least one set in the binding map holds
                // more than one id.
                Report mainReport = mainReportOpt.get();
                ReportTemplate parentTemplate = mainReport.getTemplate();
                ReportTemplate subTemplate = report.getTemplate();

                // 主表科目与子表科目的绑定关系
                Map<Long, Set<Long>> childReportUnderAllSubjectOfMainReport =
                        TemplateInfoHelper.getChildReportUnderAllSubjectOfMainReport(parentTemplate, subTemplate);

                // 没有绑定关系、或不存在一对多绑定时跳过
                if (childReportUnderAllSubjectOfMainReport.isEmpty()
                        || childReportUnderAllSubjectOfMainReport.values().stream().noneMatch(subjectIds -> subjectIds.size() > 1)) {
                    continue;
                }

                // 需要重置的主表科目Id
                Set<Long> detailInputSubjectIdSet =
                        childReportUnderAllSubjectOfMainReport.values().stream()
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet());

                // 将这些科目的主表计划金额置为0
                Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
                // Main rows whose subject is in any bound set have their plan amount reset to zero
                // before sumToParent runs for this sub report. Auxiliary rows are untouched.
                mainReport.getReportDataList().stream()
                        .filter(rd -> !rd.isAuxiliaryInfo())
                        .filter(rd -> {
                            Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                            return detailInputSubjectIdSet.contains(subjectId);
                        })
                        .forEach(rd -> {
                            rd.setPlanAmt(BigDecimal.ZERO);
                            rd.setDirty(Boolean.TRUE);
                        });

                // 向上汇总，将子表的数据上卷到主表对应的科目上
                Dimension metricDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.METRIC);
                // Only plan-amount metrics are passed to the roll-up.
                List<MetricMember> planAmtMetricList = metricDim.getAllDimMemberList().stream()
                        .map(item -> (MetricMember) item)
                        .filter(item -> item.getTemplateMetricType() == TemplateMetricType.PLANAMT)
                        .collect(Collectors.toList());
                reportService.sumToParent(mainReport, report, fundPlanSystem, planAmtMetricList);

            }

        }

    }

    /**
     * api方式创建，需要直接提交
     *
     * @param planChangeRecord
     * @param fundPlanSystem
     */
    private FpmOperateResult<Long> commitByApi(PlanChangeRecord planChangeRecord, FundPlanSystem fundPlanSystem,
                                               List<Report> originalReports) {
        // beforeSave runs before validation, so the checks see the prepared record.
        service.beforeSave(planChangeRecord, fundPlanSystem, originalReports);

        // 提交前校验
        FpmOperateResult<Void> preCommitResult = this.validateBeforeCommitByApi(planChangeRecord, fundPlanSystem, originalReports);
        // A validation failure returns before anything is saved.
        if (!preCommitResult.isSuccess()) {
            return FpmOperateResult.error(preCommitResult.getMessageList());
        }

        // 保存数据
        DynamicObject adjustBillDy = this.savePlanChangeRecord(planChangeRecord, originalReports);

        Long adjustBillId = adjustBillDy.getLong("id");

        // 提交
        OperateOption operateOption = OperateOption.create();
        // The ReportOpType variable marks the submit as a service call.
        operateOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        // Submit runs as a platform operation on the fpm_reportplan_adjust entity, after
        // savePlanChangeRecord has saved the bill and flagged its reports.
        TmcOperateServiceHelper.execOperate("submit", "fpm_reportplan_adjust",
                new DynamicObject[]{adjustBillDy}, operateOption);
        return FpmOperateResult.success(adjustBillId);
    }

    /**
     * 提交前校验提交参数的正确性
     * 1、仅调整主表时、主表需存在手工录入的科目
     * 2、需存在调整数据
     * 3、校验流入/流出合计
     *
     * @param planChangeRecord
     * @param fundPlanSystem
     * @param originalReports
     */
    private FpmOperateResult<Void> validateBeforeCommitByApi(PlanChangeRecord planChangeRecord,
                                                             FundPlanSystem fundPlanSystem,
                                                             List<Report> originalReports) {
        // 仅调整主表时、主表需存在手工录入的科目
        boolean nonExistManualInputIfOnlyAdjustMainTable =
                planChangeRecord.getOriginalReportIdList().size() == 1
                        && planChangeRecord.getChangeReportList().get(0).getTemplate().isMainTable()
                        && planChangeRecord.getChangeReportList().get(0).getTemplate().getAccountSettings().stream()
                        .noneMatch(item -> ReportInputType.MANUAL_INPUT == item.getInputType());
        // Rejects only when the record has exactly one original report, the first change report is
        // the main table, and that template has no manually entered subject.
        if (nonExistManualInputIfOnlyAdjustMainTable) {
            return FpmOperateResult.error(ResManager.loadKDString("提交失败，当前主表无可调整的计划科目。请删除当前调整单后，重新选择主子表单据一起发起调整。", "ReportChangeSubmitValidator_3", "tmc-fpm-business", new Object[0]));
        }

        // Fails if any change report has no rows or only auxiliary rows.
        boolean nonExistAdjustData =
                planChangeRecord.getChangeReportList()
                        .stream()
                        .anyMatch(rt -> EmptyUtil.isEmpty(rt.getReportDataList())
                                || rt.getReportDataList().stream().allMatch(ReportData::isAuxiliaryInfo));
        if (nonExistAdjustData) {
            String errorMsg = ResManager.loadKDString(
                    "提交失败。请先录入本次调整额度。",
                    "ReportChangeSubmitValidator_0",
                    "tmc-fpm-business",
                    new Object[0]);
            return FpmOperateResult.error(errorMsg);
        }

        // Flow-in and flow-out totals are checked last, and that helper's result is returned as it
        // is.
        FpmOperateResult<Void> checkFlowInOrOutSumResult = ReportChangeCheckHelper.checkFlowInOrOutSum(planChangeRecord, fundPlanSystem);
        if (!checkFlowInOrOutSumResult.isSuccess()) {
            return checkFlowInOrOutSumResult;
        }

        return FpmOperateResult.success();
    }

    /**
     * api方式保存，需要直接提交和审核
     */
    private FpmOperateResult<Long> auditByApi(PlanChangeRecord planChangeRecord,
                                              FundPlanSystem fundPlanSystem,
                                              List<Report> originalReports) {

        // Same preparation and checks as commitByApi, plus the parent summary report check, all
        // before saving.
        service.beforeSave(planChangeRecord, fundPlanSystem, originalReports);

        // 提交前校验
        FpmOperateResult<Void> preCommitResult = this.validateBeforeCommitByApi(planChangeRecord, fundPlanSystem, originalReports);
        if (!preCommitResult.isSuccess()) {
            return FpmOperateResult.error(preCommitResult.getMessageList());
        }

        // 校验上级汇总表状态
        Report mainReport = originalReports.stream().filter(report -> report.getTemplate().isMainTable()).findAny().get();
        // The config is looked up from the main original report; get() above throws if there is
        // none.
        SumPlanParamConfig sumPlanParamConfig = this.iSummaryConfigService.getSummaryParamConfig(mainReport);
        // Runs before the save, so a blocked audit leaves no bill behind.
        FpmOperateResult<Void> checkParentSumReportStatusResult = this.checkParentSumReportStatus(planChangeRecord, sumPlanParamConfig);
        if (!checkParentSumReportStatusResult.isSuccess()) {
            return FpmOperateResult.error(checkParentSumReportStatusResult.getMessageList());
        }

        // 保存数据
        DynamicObject adjustBillDy = this.savePlanChangeRecord(planChangeRecord, originalReports);

        Long adjustBillId = adjustBillDy.getLong("id");

        // 提交
        OperateOption submitOption = OperateOption.create();
        // Submit skips the workflow so that audit can follow at once on the same DynamicObject.
        submitOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        //无需验证流程信息，直接提交审核
        TmcOperateServiceHelper.execOperateNoWorkFlow("submit", "fpm_reportplan_adjust",
                new DynamicObject[]{adjustBillDy}, submitOption, false);

        // 审核
        OperateOption auditOption = OperateOption.create();
        auditOption.setVariableValue("ReportOpType", ReportOpType.SERVICE.getNumber());
        // Audit also skips the workflow. Both operations carry the service ReportOpType.
        TmcOperateServiceHelper.execOperateNoWorkFlow("audit", "fpm_reportplan_adjust",
                new DynamicObject[]{adjustBillDy}, auditOption, false);

        return FpmOperateResult.success(adjustBillId);
    }

    /**
     * 保存调整单，并标记原报表为变更中
     *
     * @param planChangeRecord
     * @param originalReports
     */
    private DynamicObject savePlanChangeRecord(PlanChangeRecord planChangeRecord,
                                               List<Report> originalReports) {

        // Conversion, save and the CHANGING flag on every original report share one required
        // transaction. Any exception marks it for rollback and is rethrown.
        try (TXHandle h = TX.required()) {
            try {
                // 保存调整单
                DynamicObject dynamicObject = ConverterUtils.convert(DynamicObject.class, planChangeRecord);
                Long adjustBillId = repository.save(dynamicObject);
                // The repository's id is written back, so the submit and audit operations and the
                // caller can read it.
                dynamicObject.set("id", adjustBillId);

                // 标记 调整单中，原始报表变更状态为变更中
                List<ReportUpdateDTO> originalReportUpdateInfoList =
                        originalReports.stream()
                                .map(report -> new ReportUpdateDTO(report.getId(), ReportPlanChangeStatus.CHANGING))
                                .collect(Collectors.toList());
                reportRepository.updateBaseInfo(originalReportUpdateInfoList);

                return dynamicObject;

            } catch (Exception e) {
                h.markRollback();
                logger.error(e.getMessage(), e);
                throw e;
            }
        }
    }

    /**
     * 检查 父级汇总机构的汇总表状态
     *
     * @param planChangeRecord
     * @param sumPlanParamConfig
     */
    private FpmOperateResult<Void> checkParentSumReportStatus(PlanChangeRecord planChangeRecord,
                                                              SumPlanParamConfig sumPlanParamConfig) {

        // System and period come from the record, not from the original reports.
        Long systemId = planChangeRecord.getSystemId();
        Long reportPeriodId = planChangeRecord.getReportPeriod();

        // 不存在汇总参数配置时
        if (EmptyUtil.isEmpty(sumPlanParamConfig)) {
            // 不能存在和当前调整单同期间的汇总表
            QFilter qFilter = new QFilter("bodysys", "=", systemId)
                    .and("reportperiod", "=", reportPeriodId)
                    .and("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber());
            // With no config, any summary report of the same system and period blocks the audit.
            List<Object> sameBatchSumReportIds = QueryServiceHelper.queryPrimaryKeys("fpm_report",
                    new QFilter[]{qFilter}, null, -1);
            if (EmptyUtil.isNoEmpty(sameBatchSumReportIds)) {
                String errorMsg = String.format(ResManager.loadKDString(
                        "“%1$s”审核失败，调整单原表存在上级汇总表，但不存在对应的汇总参数备份，请进行历史数据升级。",
                        "ReportChangeAuditValidator_0",
                        "tmc-fpm-business",
                        new Object[0]), planChangeRecord.getNumber());
                return FpmOperateResult.error(errorMsg);
            }

            return FpmOperateResult.success();
        }

        // 存在汇总配置信息时、查询父级汇总机构Id
        Long reportOrgId = planChangeRecord.getReportOrg();
        // 获取该机构的所有的父级汇总机构
        List<Long> allParentSumOrgMemberIdList =
                SumPlanRelationHelper.listAllParentSumOrgId(reportOrgId, sumPlanParamConfig);
        // No parent summary orgs means nothing can block the audit.
        if (EmptyUtil.isEmpty(allParentSumOrgMemberIdList)) {
            // 父级没有配置需要汇总的机构
            return FpmOperateResult.success();
        }

        // Any parent summary report of that period whose status is not AUDIT blocks the audit.
        QFilter qFilter =
                new QFilter("bodysys", "=", systemId)
                        .and("reportorg", "in", allParentSumOrgMemberIdList)
                        .and("reportperiod", "=", reportPeriodId)
                        .and("reportplantype", "=", ReportPlanType.SUMPLAN.getNumber())
                        .and("billstatus", "<>", BillStatusEnum.AUDIT.getValue());
        boolean existUnAuditSumReport = QueryServiceHelper.exists("fpm_report", qFilter.toArray());
        if (existUnAuditSumReport) {
            String errorMsg = String.format(ResManager.loadKDString(
                    "“%1$s”审核失败，存在未审核的上级汇总表，请检查。",
                    "ReportChangeAuditValidator_1",
                    "tmc-fpm-business",
                    new Object[0]), planChangeRecord.getNumber());
            return FpmOperateResult.error(errorMsg);
        }

        return FpmOperateResult.success();
    }

    /**
     * 批量保存单据前置处理动作
     *
     * @param saveParam
     * @param requestParamCustomDimSeqMap
     * @param errorMsgSet
     * @param response
     */
    private FundPlanSystem beforeBatchCreateAdjustReport(
            ReportAdjustBillBatchSaveDTO saveParam,
            Map<Long, Integer> requestParamCustomDimSeqMap,
            Set<String> errorMsgSet,
            FpmResponse<ReportAdjustBillBatchSaveResDTO> response) {

        // 一、校验非空入参
        this.validateBatchSaveAdjustReportMustInputParam(saveParam, errorMsgSet, response);
        // On failure the collected messages, joined by newlines, replace the response message. A
        // null return tells the caller to stop.
        if (!response.isSuccess()) {
            if (!errorMsgSet.isEmpty()) {
                String errorMsg = String.join("\n", errorMsgSet);
                response.setMessage(errorMsg);
            }
            return null;
        }

        // 二、校验编码合法性
        FundPlanSystem system = dimensionRepository.loadSystem(saveParam.getSystemCode());
        // The system is looked up by code before this call; a null system is reported inside it.
        this.validateAdjustSaveParamCode(system, saveParam, errorMsgSet, response, requestParamCustomDimSeqMap);
        if (!response.isSuccess()) {
            if (!errorMsgSet.isEmpty()) {
                String errorMsg = String.join("\n", errorMsgSet);
                response.setMessage(errorMsg);
            }
            return null;
        }

        return system;
    }

    /**
     * 批量保存调整单后置处理动作
     *
     * @param adjustBillIds
     * @param response
     * @param errorMsgSet
     */
    private void afterBatchCreateAdjustReport(List<Long> adjustBillIds,
                                              FpmResponse<ReportAdjustBillBatchSaveResDTO> response,
                                              Set<String> errorMsgSet) {

        // No bills created sets the request-parameter error code. Otherwise the bill numbers are
        // queried back by id.
        if (EmptyUtil.isEmpty(adjustBillIds)) {
            response.setCode(FpmErrorCodeEnum.REQUEST_PARAM_ERROR.getCode());
        } else {
            // 查询单据编号
            DynamicObjectCollection adjustBillDyColl =
                    QueryServiceHelper.query("fpm_reportplan_adjust",
                            String.join(",", "id", "billno"),
                            new QFilter[]{new QFilter("id", "in", adjustBillIds)});
            List<String> adjustBillNoList = adjustBillDyColl.stream()
                    .map(dy -> dy.getString("billno"))
                    .collect(Collectors.toList());
            response.getData().setAdjustBillNoList(adjustBillNoList);
        }

        // Example: 5 bills requested and 3 created give success 3 and fail 2. totalSize was set
        // before any bill was filtered out.
        response.getData().setSuccessSize(adjustBillIds.size());
        int failSize = response.getData().getTotalSize() - adjustBillIds.size();
        response.getData().setFailSize(failSize);
        if (!errorMsgSet.isEmpty()) {
            String errorMsg = String.join("\n", errorMsgSet);
            response.setMessage(errorMsg);
        }

    }

    /**
     * 校验必须传递的入参
     * 1、check 整体入参非空
     * 2、check 调整单信息列表非空
     * 3、check 每条调整单必输信息非空
     * 4、check 每条调整数据必输信息非空
     *
     * @param saveParam
     * @param errorMsgSet
     * @param response
     */
    private void validateBatchSaveAdjustReportMustInputParam(ReportAdjustBillBatchSaveDTO saveParam,
                                                             Set<String> errorMsgSet,
                                                             FpmResponse<ReportAdjustBillBatchSaveResDTO> response) {

        // A missing request, system code or bill list fails the whole request before any counts
        // are set.
        if (Objects.isNull(saveParam)
                || EmptyUtil.isEmpty(saveParam.getSystemCode())
                || EmptyUtil.isEmpty(saveParam.getAdjustBillInfoList())) {
            response.setResponseCode(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return;
        }

        // The counts start as all failed, and afterBatchCreateAdjustReport overwrites them.
        response.getData().setTotalSize(saveParam.getAdjustBillInfoList().size());
        response.getData().setFailSize(saveParam.getAdjustBillInfoList().size());
        response.getData().setSuccessSize(0);

        // 校验是否超过批量操作能接受的最大值
        Optional<Object> singleSizeOpt = Optional.ofNullable(FpmGlobalConfigHelper.loadConfig("lbatchsaveadjustmaxsize"));
        // The maximum batch size comes from the global config key lbatchsaveadjustmaxsize, with a
        // default of 10. A non-numeric value throws NumberFormatException.
        int maxBillSize = singleSizeOpt.map(o -> Integer.parseInt(o.toString())).orElse(10);
        if (saveParam.getAdjustBillInfoList().size() > maxBillSize) {
            response.setResponseCode(FpmErrorCodeEnum.SAVE_DATA_OVERSIZE);
            return;
        }

        // 每个单据和每条数据必输信息非空检查
        Predicate<ReportAdjustDataSaveDTO> adjustDataMustInputPredicate =
                saveObject -> EmptyUtil.isEmpty(saveObject.getTemplateCode())
                        || EmptyUtil.isEmpty(saveObject.getSubjectCode())
                        || EmptyUtil.isEmpty(saveObject.getCurrencyCode())
                        || EmptyUtil.isEmpty(saveObject.getEntryPeriodCode())
                        || Objects.isNull(saveObject.getCurrentAdjustAmt());
        // 调整单信息和调整数据必输与条件的校验
        LinkedList<ReportAdjustBillSaveDTO> successAdjustBillInfoList = new LinkedList<>();
        // A bill is kept only if all its header fields are present and every row has a template,
        // subject, currency, entry period and adjust amount. Company, settlement type and custom
        // codes are optional here.
        for (ReportAdjustBillSaveDTO billInfo : saveParam.getAdjustBillInfoList()) {
            // 单据层级的校验
            if (EmptyUtil.isEmpty(billInfo.getReportTypeCode())
                    || EmptyUtil.isEmpty(billInfo.getReportPeriodCode())
                    || EmptyUtil.isEmpty(billInfo.getReportOrgCode())
                    || EmptyUtil.isEmpty(billInfo.getAdjustReason())
                    || EmptyUtil.isEmpty(billInfo.getBillStatus())
                    || EmptyUtil.isEmpty(billInfo.getAdjustDataList())) {
                continue;
            }
            // 调整数据行层级的校验
            boolean existNoneInput = billInfo.getAdjustDataList().stream().anyMatch(adjustDataMustInputPredicate);
            if (existNoneInput) {
                continue;
            }
            successAdjustBillInfoList.add(billInfo);
        }
        // Every bill failed, so the whole request fails.
        if (EmptyUtil.isEmpty(successAdjustBillInfoList)) {
            response.setResponseCode(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
            return;
        }
        // On partial success the bill list is replaced with the survivors, and the error code is
        // added to the message set.
        if (successAdjustBillInfoList.size() != saveParam.getAdjustBillInfoList().size()) {
            errorMsgSet.add(FpmErrorCodeEnum.REQUEST_PARAM_ERROR.getCode());
            saveParam.setAdjustBillInfoList(successAdjustBillInfoList);
        }

    }

    /**
     * 校验调整单相关的编码
     * 1、校验业务系统编码
     * 2、校验报表类型编码
     * 3、校验各类维度编码
     * 4、校验各个自定义维度编码及其是否存在重复定义
     * 5、校验模板编码
     * 6、过滤明细表模板。
     * 7、过滤同报表类型、同机构、同期间的重复定义
     *
     * @param system
     * @param saveParam
     * @param errorMsgSet
     * @param response
     * @param requestParamCustomDimSeqMap 调整请求中自定义维度信息
     */
    private void validateAdjustSaveParamCode(FundPlanSystem system,
                                             ReportAdjustBillBatchSaveDTO saveParam,
                                             Set<String> errorMsgSet,
                                             FpmResponse<ReportAdjustBillBatchSaveResDTO> response,
                                             Map<Long, Integer> requestParamCustomDimSeqMap) {
        // 校验业务系统编码
        if (Objects.isNull(system)) {
            // A null system sets its own code and message and returns at once, because every later
            // check needs the system.
            response.setCode(FpmErrorCodeEnum.INVALID_SYSTEM_CODE.getCode());
            response.setMessage(String.format(FpmErrorCodeEnum.INVALID_SYSTEM_CODE.getMessage(), saveParam.getSystemCode()));
            // 系统编码错误时无法继续校验、提前退出
            return;
        }
        // 校验报表类型编码
        Set<String> allReportTypeCodeSet =
                system.getReportTypeList().stream()
                        .map(ReportPeriodType::getNumber)
                        .collect(Collectors.toSet());
        // Bills with unknown report type codes are removed.
        Iterator<ReportAdjustBillSaveDTO> adjustBillIterator = saveParam.getAdjustBillInfoList().iterator();
        while (adjustBillIterator.hasNext()) {
            ReportAdjustBillSaveDTO billInfo = adjustBillIterator.next();
            if (!allReportTypeCodeSet.contains(billInfo.getReportTypeCode())) {
                errorMsgSet.add(String.format(FpmErrorCodeEnum.INVALID_REPORT_TYPE_CODE.getMessage(), billInfo.getReportTypeCode()));
                adjustBillIterator.remove();
            }
        }

        // 校验各类维度编码
        // 1、校验机构编码
        // 2、校验期间编码
        // 3、校验科目编码
        // 4、校验货币，校验各个自定义维度编码及其是否存在重复定义
        List<Dimension> mainDimList = system.getMainDimList();
        // Each non-custom main dimension filters the bills by its own codes. Custom dimensions are
        // handled together afterwards.
        for (Dimension dimension : mainDimList) {

            Set<String> validateDimCodeErrMsgSet = null;
            // 自定义维度单独处理
            if (dimension.getDimType().isCustomDim()) {
                continue;
            } else {
                // 过滤错误的维度编码
                validateDimCodeErrMsgSet =
                        removeInvalidDimCodeAdjustBillInfo(saveParam.getAdjustBillInfoList(), dimension);
            }

            if (validateDimCodeErrMsgSet != null && !validateDimCodeErrMsgSet.isEmpty()) {
                errorMsgSet.addAll(validateDimCodeErrMsgSet);
            }

        }

        // 自定义维度处理
        Set<String> validateDimCodeErrMsgSet =
                removeInvalidCustomCodeAdjustBillInfo(mainDimList, saveParam.getAdjustBillInfoList(), requestParamCustomDimSeqMap);
        // Also fills requestParamCustomDimSeqMap, which each bill later receives.
        if (!validateDimCodeErrMsgSet.isEmpty()) {
            errorMsgSet.addAll(validateDimCodeErrMsgSet);
        }

        // 校验模板编码
        Set<String> templateCodeSet =
                saveParam.getAdjustBillInfoList().stream()
                        .map(ReportAdjustBillSaveDTO::getAdjustDataList)
                        .flatMap(Collection::stream)
                        .map(ReportAdjustDataSaveDTO::getTemplateCode)
                        .collect(Collectors.toSet());
        // Templates are looked up in one query limited to this system. For duplicate numbers the
        // first row is kept.
        if (!templateCodeSet.isEmpty()) {
            DynamicObjectCollection templateDyColl = QueryServiceHelper.query("fpm_template",
                    String.join(",", "id", "number", "templatetype"),
                    new QFilter[]{
                            new QFilter("model", "=", system.getId()),
                            new QFilter("number", "in", templateCodeSet)
                    });
            Map<String, DynamicObject> templateMap =
                    templateDyColl.stream().collect(Collectors.toMap(key -> key.getString("number"),
                            Function.identity(),
                            (a, b) -> a));
            // 过滤掉模板编码错误的单据信息
            adjustBillIterator = saveParam.getAdjustBillInfoList().iterator();
            // A bill with any unknown template code is removed whole.
            while (adjustBillIterator.hasNext()) {
                ReportAdjustBillSaveDTO billInfo = adjustBillIterator.next();
                Optional<String> invalidTempCodeOpt =
                        billInfo.getAdjustDataList().stream()
                                .map(ReportAdjustDataSaveDTO::getTemplateCode)
                                .filter(code -> !templateMap.containsKey(code))
                                .findAny();
                if (invalidTempCodeOpt.isPresent()) {
                    errorMsgSet.add(String.format(FpmErrorCodeEnum.INVALID_SYSTEM_CODE_2.getMessage(), invalidTempCodeOpt.get()));
                    adjustBillIterator.remove();
                    continue;
                }
                // 过滤明细表模板
                boolean existDetailReportData =
                        billInfo.getAdjustDataList().stream().anyMatch(data -> {
                            // A bill with any detail-type template is removed whole.
                            DynamicObject templateDy = templateMap.get(data.getTemplateCode());
                            return Objects.equals(TemplateType.DETAIL.getNumber(), templateDy.getString("templatetype"));
                        });
                if (existDetailReportData) {
                    errorMsgSet.add(FpmErrorCodeEnum.NO_EXIST_VALID_REPORT_ADJUST.getMessage());
                    adjustBillIterator.remove();
                }
            }
        }
        // 过滤重复的报表调整信息
        Map<String, List<ReportAdjustBillSaveDTO>> reportPeriodGroup =
                saveParam.getAdjustBillInfoList().stream()
                        .collect(Collectors.groupingBy(billInfo ->
                                String.join(
                                        "#",
                                        billInfo.getReportTypeCode(),
                                        billInfo.getReportOrgCode(),
                                        billInfo.getReportPeriodCode())
                        ));
        // Groups are computed before removal, so every bill that shares report type, org and
        // period codes is removed, not just the extras. Example: two bills keyed T#O#P are both
        // dropped.
        adjustBillIterator = saveParam.getAdjustBillInfoList().iterator();
        while (adjustBillIterator.hasNext()) {
            ReportAdjustBillSaveDTO billInfo = adjustBillIterator.next();
            String key = String.join("#", billInfo.getReportTypeCode(), billInfo.getReportOrgCode(), billInfo.getReportPeriodCode());
            if (reportPeriodGroup.get(key).size() > 1) {
                errorMsgSet.add(FpmErrorCodeEnum.EXIST_REPEAT_REPORT_ADJUST_INFO.getMessage());
                adjustBillIterator.remove();
            }
        }
        // 校验结果
        if (EmptyUtil.isEmpty(saveParam.getAdjustBillInfoList())) {
            // An empty survivor list fails the request.
            response.setResponseCode(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }

    }

    /**
     * 过滤掉错误的维度编码
     *
     * @param adjustBillInfoList
     * @param dimension
     */
    private Set<String> removeInvalidDimCodeAdjustBillInfo(List<ReportAdjustBillSaveDTO> adjustBillInfoList,
                                                           Dimension dimension) {

        Set<String> errorMsgSet = new HashSet<>(8);

        DimensionType dimensionType = dimension.getDimType();
        // Codes are compared against every member of the dimension, not only its top level.
        Set<String> allMemberCodeSet =
                dimension.getAllDimMemberList().stream().map(DimMember::getNumber).collect(Collectors.toSet());
        Iterator<ReportAdjustBillSaveDTO> iterator = adjustBillInfoList.iterator();
        while (iterator.hasNext()) {
            ReportAdjustBillSaveDTO billInfo = iterator.next();
            // The org dimension checks only the bill's report org code.
            if (dimensionType.isOrgDim()) {

                if (!allMemberCodeSet.contains(billInfo.getReportOrgCode())) {
                    String errorMsg = String.format(FpmErrorCodeEnum.INVALID_REPORT_ORG_CODE_2.getMessage(),
                            billInfo.getReportOrgCode());
                    errorMsgSet.add(errorMsg);
                    iterator.remove();
                }
            } else if (dimensionType.isPeriodDim()) {

                // The period dimension checks the bill's report period code and every row's entry
                // period code.
                if (!allMemberCodeSet.contains(billInfo.getReportPeriodCode())) {
                    String errorMsg = String.format(FpmErrorCodeEnum.INVALID_SYSTEM_CODE_2.getMessage(),
                            billInfo.getReportPeriodCode());
                    errorMsgSet.add(errorMsg);
                    iterator.remove();
                    continue;
                }

                Optional<String> invalidDimCodeOpt =
                        billInfo.getAdjustDataList().stream()
                                .map(ReportAdjustDataSaveDTO::getEntryPeriodCode)
                                .filter(code -> !allMemberCodeSet.contains(code))
                                .findAny();
                if (invalidDimCodeOpt.isPresent()) {
                    String errorMsg = String.format(FpmErrorCodeEnum.INVALID_SYSTEM_CODE_2.getMessage(),
                            invalidDimCodeOpt.get());
                    errorMsgSet.add(errorMsg);
                    iterator.remove();
                }
            } else {
                // Subject and currency codes are mandatory on every row. Company and settlement
                // type codes are checked only when non-empty. Other dimension types remove
                // nothing.
                Optional<String> invalidDimCodeOpt = Optional.empty();
                if (dimensionType.isSubjectDim()) {
                    invalidDimCodeOpt =
                            billInfo.getAdjustDataList().stream()
                                    .map(ReportAdjustDataSaveDTO::getSubjectCode)
                                    .filter(code -> !allMemberCodeSet.contains(code))
                                    .findAny();
                } else if (dimensionType.isCurrencyDim()) {

                    invalidDimCodeOpt =
                            billInfo.getAdjustDataList().stream()
                                    .map(ReportAdjustDataSaveDTO::getCurrencyCode)
                                    .filter(code -> !allMemberCodeSet.contains(code))
                                    .findAny();
                } else if (dimensionType.isCompany()) {

                    invalidDimCodeOpt =
                            billInfo.getAdjustDataList().stream()
                                    .map(ReportAdjustDataSaveDTO::getCompanyCode)
                                    .filter(StringUtils::isNotEmpty)
                                    .filter(code -> !allMemberCodeSet.contains(code))
                                    .findAny();
                } else if (dimensionType.isSettlementType()) {

                    invalidDimCodeOpt =
                            billInfo.getAdjustDataList().stream()
                                    .map(ReportAdjustDataSaveDTO::getSettleTypeCode)
                                    .filter(StringUtils::isNotEmpty)
                                    .filter(code -> !allMemberCodeSet.contains(code))
                                    .findAny();
                }
                // The first failing code gives the message, and the whole bill is removed.
                if (invalidDimCodeOpt.isPresent()) {
                    String errorMsg = String.format(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER.getMessage(),
                            invalidDimCodeOpt.get());
                    errorMsgSet.add(errorMsg);
                    iterator.remove();
                }
            }
        }

        return errorMsgSet;
    }

    /**
     * 过滤不能匹配的自定义维度编码
     *
     * @param mainDimList
     * @param adjustBillInfoList
     * @param requestParamCustomDimSeqMap 集成请求中自定义维度id对应的自定义维度序号映射
     * @return
     */
    private Set<String> removeInvalidCustomCodeAdjustBillInfo(List<Dimension> mainDimList,
                                                              List<ReportAdjustBillSaveDTO> adjustBillInfoList,
                                                              Map<Long, Integer> requestParamCustomDimSeqMap) {
        // 无需校验
        boolean needCheckCustomCode =
                adjustBillInfoList.stream()
                        .map(ReportAdjustBillSaveDTO::getAdjustDataList)
                        .flatMap(Collection::stream)
                        .anyMatch(data -> EmptyUtil.isNoEmpty(data.getCustom1Code())
                                || EmptyUtil.isNoEmpty(data.getCustom2Code())
                                || EmptyUtil.isNoEmpty(data.getCustom3Code()));
        // If no row carries a custom code, nothing is checked and the order map stays unchanged.
        if (!needCheckCustomCode) {
            return new HashSet<>(0);
        }

        // “自定义维度id-成员code集合”映射表
        // 需要按照自定义维度id排序
        Map<Long, Set<String>> customDimCodeMap = new LinkedHashMap<>(4, 1.0f);
        // Custom dimensions are inserted in ascending id order, so fillSeqCustomDimMap tries them
        // in a stable order.
        mainDimList.stream()
                // 模型定义的维度
                .filter(dimension -> dimension.getDimType().isCustomDim())
                // 排序的维度信息
                .sorted(Comparator.comparingLong(Dimension::getId))
                .forEach(dimension -> {
                    Set<String> allMemberCodeSet =
                            dimension.getAllDimMemberList().stream().map(DimMember::getNumber).collect(Collectors.toSet());
                    customDimCodeMap.put(dimension.getId(), allMemberCodeSet);
                });

        if (customDimCodeMap.isEmpty()) {
            return new HashSet<>(0);
        }

        // 填充序号-自定义维度映射
        Map<Integer, Long> seqCustomDimMap = new HashMap<>(4, 1.0f);
        // Slot assignment is decided from all bills before any bill is removed.
        this.fillSeqCustomDimMap(customDimCodeMap, seqCustomDimMap, adjustBillInfoList);
        // 数据过滤和更新过程
        Set<String> errorMsgSet = new HashSet<>(8);
        Iterator<ReportAdjustBillSaveDTO> iterator = adjustBillInfoList.iterator();
        while (iterator.hasNext()) {
            ReportAdjustBillSaveDTO billInfo = iterator.next();
            boolean removeFlag = false;
            // 三个自定义字段
            for (int seq = 1; seq <= 3; seq++) {
                // A slot with no assigned dimension uses an empty code set, so any non-empty code
                // in that slot is invalid. The first invalid slot removes the bill.
                String invalidCustomCode = this.getInvalidCustomCode(customDimCodeMap, seqCustomDimMap, seq, billInfo);
                if (!Objects.isNull(invalidCustomCode)) {
                    String errorMsg = String.format(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER.getMessage(), invalidCustomCode);
                    errorMsgSet.add(errorMsg);
                    removeFlag = true;
                    break;
                }
            }
            if (removeFlag) {
                iterator.remove();
            }
        }

        // 最终的自定义维度排序信息
        seqCustomDimMap.forEach((k, v) -> {
            // Inverts slot to dimension into dimension id to slot for the caller.
            Integer integer = requestParamCustomDimSeqMap.put(v, k);
        });

        return errorMsgSet;
    }

    /**
     * 填充自定义维度数据
     *
     * @param customDimCodeMap 自定义维度定义编码
     * @param seqCustomDimMap  顺序-维度映射表
     * @param adjustBillInfoList
     */
    private void fillSeqCustomDimMap(Map<Long, Set<String>> customDimCodeMap,
                                     Map<Integer, Long> seqCustomDimMap,
                                     List<ReportAdjustBillSaveDTO> adjustBillInfoList) {
        // Greedy assignment: each custom dimension, in id order, takes the first of slots 1 to 3
        // where some row's code is one of its members and the slot is still free. Example:
        // dimension 10 matches custom1 codes and dimension 20 matches custom1 and custom2, giving
        // slot 1 to 10 and slot 2 to 20.
        for (Map.Entry<Long, Set<String>> entry : customDimCodeMap.entrySet()) {
            Set<String> allMemberCodeSet = entry.getValue();
            Long dimId = entry.getKey();
            int seq = 1;
            boolean exist = adjustBillInfoList.stream()
                    .map(ReportAdjustBillSaveDTO::getAdjustDataList)
                    .flatMap(Collection::stream)
                    .map(ReportAdjustDataSaveDTO::getCustom1Code)
                    .filter(StringUtils::isNotEmpty)
                    .anyMatch(allMemberCodeSet::contains);
            if (exist && !seqCustomDimMap.containsKey(seq)) {
                seqCustomDimMap.put(seq, dimId);
                continue;
            }
            seq = 2;
            exist = adjustBillInfoList.stream()
                    .map(ReportAdjustBillSaveDTO::getAdjustDataList)
                    .flatMap(Collection::stream)
                    .map(ReportAdjustDataSaveDTO::getCustom2Code)
                    .filter(StringUtils::isNotEmpty)
                    .anyMatch(allMemberCodeSet::contains);
            if (exist && !seqCustomDimMap.containsKey(seq)) {
                seqCustomDimMap.put(seq, dimId);
                continue;
            }
            seq = 3;
            exist = adjustBillInfoList.stream()
                    .map(ReportAdjustBillSaveDTO::getAdjustDataList)
                    .flatMap(Collection::stream)
                    .map(ReportAdjustDataSaveDTO::getCustom3Code)
                    .filter(StringUtils::isNotEmpty)
                    .anyMatch(allMemberCodeSet::contains);
            // A dimension that matches no free slot gets no slot.
            if (exist && !seqCustomDimMap.containsKey(seq)) {
                seqCustomDimMap.put(seq, dimId);
            }
        }
    }

    /**
     * 获取当前序数自定义无效的编码信息
     *
     * @param customDimCodeMap
     * @param seqCustomDimMap
     * @param seq
     * @param billInfo
     * @return
     */
    private String getInvalidCustomCode(Map<Long, Set<String>> customDimCodeMap,
                                        Map<Integer, Long> seqCustomDimMap,
                                        int seq,
                                        ReportAdjustBillSaveDTO billInfo) {

        // A slot without a dimension falls back to an empty set.
        Set<String> allMemberCodeSet = seqCustomDimMap.containsKey(seq)
                ? customDimCodeMap.get(seqCustomDimMap.get(seq))
                : new HashSet<>(0);
        Optional<String> invalidCustomCodeOpt;
        // Slots other than 1 and 2 read the custom3 codes.
        if (seq == 1) {
            invalidCustomCodeOpt =
                    billInfo.getAdjustDataList().stream()
                            .map(ReportAdjustDataSaveDTO::getCustom1Code)
                            .filter(StringUtils::isNotEmpty)
                            .filter(code -> !allMemberCodeSet.contains(code))
                            .findAny();
        } else if (seq == 2) {
            invalidCustomCodeOpt =
                    billInfo.getAdjustDataList().stream()
                            .map(ReportAdjustDataSaveDTO::getCustom2Code)
                            .filter(StringUtils::isNotEmpty)
                            .filter(code -> !allMemberCodeSet.contains(code))
                            .findAny();
        } else {
            invalidCustomCodeOpt =
                    billInfo.getAdjustDataList().stream()
                            .map(ReportAdjustDataSaveDTO::getCustom3Code)
                            .filter(StringUtils::isNotEmpty)
                            .filter(code -> !allMemberCodeSet.contains(code))
                            .findAny();
        }
        // Returns one failing code, or null when every non-empty code is valid.
        return invalidCustomCodeOpt.orElseGet(() -> null);
    }

    /**
     * 查找符合调整条件的报表
     * 1、仅查询固定表
     * 2、报表均需生效且不处于变更中
     * 3、取请求模板编码对应的报表及主表
     *
     * @param system
     * @param billInfo
     */
    private List<Report> loadWaitAdjustReport(FundPlanSystem system, ReportAdjustBillSaveDTO billInfo) {

        // Org and period ids are resolved by code; get() throws when a code has no member.
        Long reportOrgId =
                system.getMainDimensionByDimType(DimensionType.ORG).getAllDimMemberList().stream()
                        .filter(member -> Objects.equals(member.getNumber(), billInfo.getReportOrgCode()))
                        .findAny()
                        .get()
                        .getId();
        Long reportPeriodId = system.getMainDimensionByDimType(DimensionType.PERIOD).getAllDimMemberList().stream()
                .filter(member -> Objects.equals(member.getNumber(), billInfo.getReportPeriodCode()))
                .findAny()
                .get()
                .getId();


        // Reads all fixed reports of this system, period and org.
        DynamicObjectCollection reportDyColl = QueryServiceHelper.query("fpm_report",
                String.join(",", "id", "planstatus", "changestatus", "template.number", "template.ismaintable"),
                new QFilter[]{
                        new QFilter("bodysys", "=", system.getId()),
                        new QFilter("reportperiod", "=", reportPeriodId),
                        new QFilter("reportorg", "=", reportOrgId),
                        new QFilter("template.templatetype", "=", TemplateType.FIXED.getNumber())
                });
        if (EmptyUtil.isEmpty(reportDyColl)) {
            return new ArrayList<>(0);
        }

        // check 当前系统下指定期间、机构下的所有预算表都是生效的
        boolean existIllegalStateReport =
                reportDyColl.stream()
                        .anyMatch(report ->
                                !Objects.equals(ReportPlanStatusEnum.EFFECTIVE.getValue(), report.getString("planstatus"))
                                        || Objects.equals(ReportPlanChangeStatusEnum.CHANGING.getValue(),
                                        report.getString("changestatus"))
                        );

        // One report that is not effective, or is still CHANGING, rejects the whole bill, even if
        // it is not among the requested templates.
        if (existIllegalStateReport) {
            return new ArrayList<>(0);
        }

        // Requested template codes select the reports to adjust.
        Set<String> requestTemplateCodeSet = billInfo.getAdjustDataList().stream()
                .map(ReportAdjustDataSaveDTO::getTemplateCode)
                .collect(Collectors.toSet());
        // 符合模版编码条件的固定表
        Set<Long> reportIdSet =
                reportDyColl.stream()
                        .filter(dy -> {
                            String templateCode = dy.getString("template.number");
                            return requestTemplateCodeSet.contains(templateCode);
                        })
                        .map(dy -> dy.getLong("id"))
                        .collect(Collectors.toSet());

        // The main report is always added, even when no row targets its template. get() throws
        // when none of the fixed reports is a main table.
        Long mainReportId = reportDyColl.stream()
                .filter(dy -> dy.getBoolean("template.ismaintable"))
                .map(dy -> dy.getLong("id"))
                .findAny()
                .get();
        reportIdSet.add(mainReportId);

        // Reports are reloaded with full dimensions for conversion and beforeSave.
        return reportRepository.loadReportWithAllDimension(reportIdSet);
    }
}
