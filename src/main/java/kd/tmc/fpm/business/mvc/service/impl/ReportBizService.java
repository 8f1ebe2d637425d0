/*
 * Generates fund plan reports for one report preparation record. It starts from the preparation
 * and its planning system, picks the period members that fall inside a start window, and keeps
 * only the templates and organizations that qualify. It locks every involved template, asks the
 * repository which template, organization and period combinations have no report yet, and groups
 * the missing ones into generation requests that carry computed start, close and exchange rate
 * dates. The domain report service builds the reports. Their headers and any plan summary records
 * are then saved in one new transaction, and a message is published for the saved summary records.
 * The template locks are released in every case.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import com.alibaba.fastjson.JSONObject;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportPreCloseType;
import kd.tmc.fpm.business.domain.enums.ReportPreRateDateType;
import kd.tmc.fpm.business.domain.enums.ReportPreStartType;
import kd.tmc.fpm.business.domain.enums.ReportPreSubLevel;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportGenerateInfo;
import kd.tmc.fpm.business.domain.model.report.ReportPrepare;
import kd.tmc.fpm.business.domain.model.report.ReportUniqueCondition;
import kd.tmc.fpm.business.domain.model.report.ReportWorkCalendar;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.mq.TMCMQPublisher;
import kd.tmc.fpm.business.mq.TMCMQSendDTO;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IInoutCollectRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateServiceFactory;
import kd.tmc.fpm.business.mvc.service.calculate.impl.ReportActAmountCalculateServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.WorkCalenderLoadUtils;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Stateless between calls apart from the collaborator references it gets when constructed; all
 * working maps and lists of a generation run are local to generateReportByPrepareId.
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * Repository and service references below that have an initializer are resolved through
     * FpmServiceFactory when the instance is created, before the constructor body runs.
     */
    private IDimensionRepository dimRepo = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    private ITemplateRepository tempRepo = FpmServiceFactory.getBizService(ITemplateRepository.class);

    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    private IReportDataSaveService reportDataSaveService;

    private IInoutCollectRepository inoutCollectRep = FpmServiceFactory.getBizService(IInoutCollectRepository.class);

    private ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);

    private ISumPlanService sumPlanService = FpmServiceFactory.getBizService(ISumPlanService.class);

    private IDataSaveService dataSaveService;

    private ISyncShrekReportDataService shrekReportDataService;

    private SumPlanDataService sumPlanDataService;

    private TaskHandleService taskHandleService;

    private ReportCalculateService scopeCalculateService;

    private ReportCalculateService preActAmountCalculateService;

    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;

    private IInOutCollectSaveService iInOutCollectSaveService;

    /**
     * Fills the remaining collaborators; the two calculation services are built here directly
     * instead of being looked up through FpmServiceFactory.
     */
    public ReportBizService() {
        reportDataSaveService = FpmServiceFactory.getBizService(IReportDataSaveService.class);
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
        sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
        // Built directly, so each ReportBizService instance holds its own TaskHandleServiceImpl.
        taskHandleService = new TaskHandleServiceImpl();
        scopeCalculateService = ReportCalculateServiceFactory.getScopeService();
        preActAmountCalculateService = new ReportActAmountCalculateServiceImpl();
        matchRuleBizBillQueryService = FpmServiceFactory.getBizService(IMatchRuleBizBillQueryService.class);
        iInOutCollectSaveService = FpmServiceFactory.getBizService(IInOutCollectSaveService.class);
    }


    /**
     * Returns the ids of the saved reports on success. Validation problems come back as error
     * messages on the result and not as exceptions, and some early exits also leave a tips
     * message. Save failures give an error result with the exception text, and anything else
     * thrown inside the locked section is rethrown as KDBizException.
     */
    @Override
    public FpmOperateResult<List<Long>> generateReportByPrepareId(Long prepareId) {
        logger.info("Start Generating Report ...");
        FpmOperateResult<List<Long>> result = new FpmOperateResult<>();
        // The preparation supplies the system id, the report period type id, the start and close
        // date rules, the close times and the exchange rate settings used throughout this method.
        ReportPrepare prepare = reportRepo.loadReportPrepare(prepareId);
        // 生成的条件
        Long reportPeriodId = prepare.getReportPeriodId();  // 编报类型
        // Passed to every getWorkCalendar call in this run; it lives only for this invocation.
        Map<Long, ReportWorkCalendar> reportWorkCalendarMap = new HashMap<>(8); // 日历map

        FundPlanSystem system = dimRepo.loadSystem(prepare.getSystemId());
        //取当前体系责任组织
        Dimension orgDim = system.getMainDimensionByDimType(DimensionType.ORG);
        List<DimMember> orgMemberList = orgDim.getAllDimMemberList();
        // The duty organization is the first organization member whose source id equals the
        // system's organization id; its calendar is the fallback when a report organization has
        // none.
        Optional<DimMember> dimMemberOptional = orgMemberList.stream().filter(dimMember -> dimMember.getSourceId().equals(system.getOrgId())).findFirst();
        // The assertion runs before the enable check, so a system without a matching duty
        // organization fails here even when it is also disabled.
        FpmAssertUtil.isTrue(dimMemberOptional.isPresent(), ResManager.loadKDString("当前体系维度不存在关联的责任组织，请查看。", "ReportBizService_18", "tmc-fpm-business", new Object[]{}));
        DimMember dutyOrg = dimMemberOptional.get();

        if (!system.isEnable()) {
            result.addErrMessage(ResManager.loadKDString("当前体系已被禁用，无法生成报表。", "ReportBizService_0", "tmc-fpm-business"));
            return result;
        }

        // The period type decides which child members are collected from each top-level period
        // member below.
        ReportPeriodType periodType = system.getPeriodTypeByPeriodTypeId(reportPeriodId);
        // 取出编报类型对应的期间成员
        Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
        List<PeriodMember> periodMemberList = periodDim.getMemberList(PeriodMember.class);
        if (EmptyUtil.isEmpty(periodMemberList)) {
                result.addErrMessage(ResManager.loadKDString("编报类型未查询到期间成员。", "ReportBizService_1", "tmc-fpm-business"));
            return result;
        }
        List<PeriodMember> reportPeriodMemList = new ArrayList<>();
        for (PeriodMember periodMember : periodMemberList) {
            // Gathers, from every top-level period member, the child members of the preparation's
            // period type that belong to reportPeriodId.
            reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(periodType.getPeriodType(), reportPeriodId));
            // 若编报类型为按月按周，则增加下级年周成员
            if (PeriodType.MONTH_WEEK == periodType.getPeriodType()) {
                // A month-week period type also contributes the year-week members of the same
                // report period, so both kinds of weekly member are candidates.
                reportPeriodMemList.addAll(periodMember.getChildMemberByPeriodTypeAndPeriodId(PeriodType.YEAR_WEEK, reportPeriodId));
            }
        }

        if (EmptyUtil.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_2", "tmc-fpm-business"));
            return result;
        }

        Date nowDate = new Date();
        // Upper bound for period start dates. It defaults to now, so only periods that have
        // already started this month qualify unless a start type widens the window.
        Date startDateEnd = new Date();
        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
            // Example: with a start offset of 7 days, periods starting any time up to 7 days from
            // now are included.
            startDateEnd = DateUtils.getNextDay(nowDate, prepare.getStartDateDay());
        }else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
            startDateEnd = WorkCalenderLoadUtils.getMidnightDateTime();
            Date nextYear = DateUtils.getNextYear(nowDate, 1);
            // The duty organization's calendar is requested from now to one year ahead;
            // getStartDateEnd then sets the bound, replacing the midnight value assigned just
            // above.
            ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg, nowDate, nextYear);
            startDateEnd = getStartDateEnd(prepare, nextYear, workCalendar);
        }
        // 只生成开始日期在本月初到startDateEnd之间的期间，防止进行一些不必要的计算
        Date currMonthFirstDay = DateUtils.getFirstDayOfCurMonth();
        Date finalStartDateEnd = startDateEnd;
        // Both ends are inclusive: a period qualifies when its start date is not before the first
        // day of the current month and not after startDateEnd.
        reportPeriodMemList = reportPeriodMemList.stream().filter(periodMember -> currMonthFirstDay.compareTo(periodMember.getStartDate()) <= 0
                && finalStartDateEnd.compareTo(periodMember.getStartDate()) >= 0).collect(Collectors.toList());
        // Disabled members are reported as a tips message before they are removed, so the caller
        // learns which periods were skipped.
        List<PeriodMember> unEnableList = reportPeriodMemList.stream().filter(item -> !item.isEnable()).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(unEnableList)) {
            List<String> nameList = unEnableList.stream().map(DimMember::getName).collect(Collectors.toList());
            result.addTipsMessage(String.format(ResManager.loadKDString("期间“%1$s”被禁用，数据生成已跳过。", "ReportBizService_3", "tmc-fpm-business"), String.join(",", nameList)));
        }
        // 剔除禁用的期间成员
        reportPeriodMemList = reportPeriodMemList.stream().filter(DimMember::isEnable).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(reportPeriodMemList)) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的期间成员。", "ReportBizService_4", "tmc-fpm-business"));
            return result;
        }
        List<PeriodMember> finalReportPeriodMemList = reportPeriodMemList;
        // 查询模板，无顺序要求
        List<ReportTemplate> templateList = tempRepo.loadTemplateByPeriodType(prepare.getSystemId(), reportPeriodId);
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，无需重复生成。", "ReportBizService_5", "tmc-fpm-business"));
            return result;
        }

        // A null configuration means no summary templates can qualify, because the filter below
        // accepts SUMMARY templates only when this map exists.
        SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(prepare.getSystemId(), reportPeriodId);
        Map<Long, Boolean> orgAndSumMapTep = null;
        if (sumPlanParamConfig != null) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            // Collectors.toMap without a merge function throws IllegalStateException if two
            // configuration rows share an organization member id.
            orgAndSumMapTep = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode));
        }
        Map<Long, Boolean> orgAndSumMap = orgAndSumMapTep;
        // A template qualifies only if it is released, enabled, a main table and has users, and
        // its use is planning, or summary with a summary configuration present.
        templateList = templateList.stream().filter(item -> item.isRelease() && item.isEnable() && item.isMainTable() && !EmptyUtil.isEmpty(item.getUserIdList())
                && (item.getTemplateUse() == TemplateUseType.PLANING  || (item.getTemplateUse() == TemplateUseType.SUMMARY && orgAndSumMap != null))).collect(Collectors.toList());
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_6", "tmc-fpm-business"));
            return result;
        }

        // id - 模板 map
        Map<Long, ReportTemplate> templateMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, Function.identity()));

        //过滤模板中禁用的组织
        Dimension dimensionOfOrg = system.getMainDimensionByDimType(DimensionType.ORG);
        List<Long> enableOrgIds = dimensionOfOrg.getAllDimMemberList().stream().filter(DimMember::isEnable).map(DimMember::getId).collect(Collectors.toList());
        // Maps each template id to its user list reduced to enabled organization members; if no
        // organization is enabled, every list becomes empty.
        Map<Long, List<Long>> templateUserMap = templateList.stream().collect(Collectors.toMap(ReportTemplate::getId, item->item.getUserIdList().stream().filter(userid ->
                !EmptyUtil.isEmpty(enableOrgIds) && enableOrgIds.contains(userid)).collect(Collectors.toList()), (oldValue, newValue) -> oldValue));
        for (Map.Entry<Long, List<Long>> next : templateUserMap.entrySet()) {
            Long tplId = next.getKey();
            ReportTemplate template = templateMap.get(tplId);
            // 模板用途为汇总
            if (template.getTemplateUse() == TemplateUseType.SUMMARY) {
                List<Long> orgIdS = templateUserMap.get(tplId);
                List<Long> needRemove = new ArrayList<>(orgIdS.size());
                for (Long orgId : orgIdS) {
                    if (orgAndSumMap != null && !orgAndSumMap.get(orgId)) {
                        needRemove.add(orgId);
                    }
                }
                // The list is the same object stored in templateUserMap, so the pruned
                // organizations also drop out of condition building below.
                orgIdS.removeAll(needRemove);
                if (orgIdS.size() == 0) {
                    // Only templateList loses the template; its entries in templateUserMap and
                    // templateMap remain, but later loops run over templateList and never reach
                    // it.
                    templateList.remove(template);// 剔除模板
                }
            }
        }
        if (templateList.size() == 0) {
            result.addErrMessage(ResManager.loadKDString("没有符合条件的资金计划模板。", "ReportBizService_7", "tmc-fpm-business"));
            return result;
        }
        // Child template ids come from account settings that name one; a template without such
        // settings maps to an empty list.
        Map<Long, List<Long>> templateAndSubMap = templateList.stream().collect(Collectors
                .toMap(ReportTemplate::getId,
                        item -> item.getAccountSettings().stream().filter(accountItem -> accountItem.getChildTemplateId() != null).map(TemplateAccountSetting::getChildTemplateId)
                                .collect(Collectors.toList()), (oldValue, newValue) -> oldValue));

        // 批量加锁，防止并发生成
        List<String> requestIds = new ArrayList<>(10);
        List<String> requestSuccessIds = new ArrayList<>(10);
        List<String> requestFailIds = new ArrayList<>(5);
        requestIds.addAll(templateAndSubMap.keySet().stream().map(item -> item.toString()).collect(Collectors.toList()));
        List<String> subValues = templateAndSubMap.values().stream().flatMap(Collection::stream).map(item -> item.toString()).collect(Collectors.toList());
        if (!EmptyUtil.isEmpty(subValues)) {
            requestIds.addAll(subValues);
        }
        // Each id comes back with a flag telling whether its lock was acquired; the lock scope is
        // the fpm_template entity with the genReport operation.
        Map<String, Boolean> request = MutexServiceHelper.batchRequest(requestIds, "fpm_template", "genReport");
        FpmOperateResult result1=null;
        try {
            for (Map.Entry<String, Boolean> entry : request.entrySet()) {
                String key = entry.getKey();
                // Acquired ids are recorded so the finally block releases exactly those and never
                // touches locks held by another run.
                if (entry.getValue()) {
                    requestSuccessIds.add(key);
                }else {
                    requestFailIds.add(key);
                }
            }
            // Generation is all-or-nothing: one failed lock aborts the run, and the finally block
            // still releases the locks that were acquired.
            if (requestFailIds.size() > 0) {
                result.addErrMessage(ResManager.loadKDString("数据正在处理中，请稍后重试。", "ReportBizService_8", "tmc-fpm-business"));
                return result;
            }
            // 编报前置--------
            // 1 判断模板 编报类型 期间成员 是否已经生成过对应的计划单据
            List<ReportUniqueCondition> conditionList = new ArrayList<>();
            for (ReportTemplate template : templateList) {
                for (PeriodMember periodMemberItem : finalReportPeriodMemList) {
                    // Example: a template effective from the 10th of a month is skipped for a
                    // period starting on the 1st of that month and used for the next one.
                    if (template.getEffectiveDate() == null || template.getEffectiveDate().compareTo(periodMemberItem.getStartDate()) <= 0) {
                        // 当前期间成员的模板生效日期，小于等于当前期间才生成
                        List<Long> reportOrgIds = templateUserMap.get(template.getId());
                        // An empty organization list only logs; the loops below then add no
                        // conditions for this template.
                        if (EmptyUtil.isEmpty(reportOrgIds)) {//模板没有使用组织的情况下增加日志
                            logger.info("No enable reportOrg of Template:{}", template.getId());
                        }
                        // Every template left in templateList has an entry in templateUserMap,
                        // because that map was built from the same list.
                        for (Long reportOrgId : reportOrgIds) {
                            ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                            reportUniqueCondition.setReportOrgId(reportOrgId);
                            reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                            reportUniqueCondition.setTemplateId(template.getId());
                            conditionList.add(reportUniqueCondition);
                        }
                        // 与父模板生成在一起
                        List<Long> subTemplateIds = templateAndSubMap.get(template.getId());
                        if (!EmptyUtil.isEmpty(subTemplateIds)) {
                            for (Long subTemplateId:subTemplateIds) {
                                for (Long reportOrgId : reportOrgIds) {
                                    ReportUniqueCondition reportUniqueCondition = new ReportUniqueCondition();
                                    reportUniqueCondition.setReportOrgId(reportOrgId);
                                    reportUniqueCondition.setReportPeriodId(periodMemberItem.getId());
                                    reportUniqueCondition.setTemplateId(subTemplateId);
                                    reportUniqueCondition.setParentTemplateId(template.getId());
                                    conditionList.add(reportUniqueCondition);
                                }
                            }
                        }
                    }
                }
            }

            // The repository marks each condition true when a report already exists and false when
            // one is still missing.
            Map<ReportUniqueCondition, Boolean> existResult = reportRepo.loadReportGenInfo(conditionList);
            boolean hasNotExistRecord = existResult.containsValue(false);   // 是否存在未生成计划单据的记录
            if (!hasNotExistRecord) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_9", "tmc-fpm-business"));
                return result;
            }
            // 准备生成前的数据
            List<ReportUniqueCondition> unGenInfoList = existResult.entrySet().stream().filter(item -> !item.getValue()).map(item -> item.getKey()).collect(Collectors.toList());
            List<Long> needBackupTemplateIdList = unGenInfoList.stream().map(ReportUniqueCondition::getTemplateId).collect(Collectors.toList());

            // 备份数据，用于提取生成计划表所需的模板信息
            List<Long> anaysisTplIdS = templateList.stream().filter(item->needBackupTemplateIdList.contains(item.getId())
                    && item.getStatAnalysisTemplateList() != null).map(ReportTemplate::getStatAnalysisTemplateList)
                    .flatMap(Collection::stream).map(ReportTemplate::getId).collect(Collectors.toList());
            needBackupTemplateIdList.addAll(anaysisTplIdS);

            // 备份所有涉及的模板
            List<ReportTemplate> backupTemplateList = tempRepo.backupTemplateList(needBackupTemplateIdList);

            //生成报表记录
            List<ReportGenerateInfo> reportGenerateInfoList = new ArrayList<>(5);
            // Built from the still empty list, so it starts empty; the list and this map are
            // filled together in the loop, keyed by organization, period member and parent
            // template joined with '#'.
            Map<String, ReportGenerateInfo> reportGenerateInfoMap = reportGenerateInfoList
                    .stream().collect(Collectors.toMap(item -> String.join("#", item.getReportOrgId() + "", item.getPeriodMemberId() + "", item.getParentTemplateId() + ""), Function.identity(), (first, second) -> first));
            Map<Long, DimMember> orgMap = orgMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (first, second) -> first));
            Map<Long, PeriodMember> periodMap = finalReportPeriodMemList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (first, second) -> first));
            // Keyed by copy id and looked up later with the original template id, so each backup's
            // copy id must equal the id of the template it copies.
            Map<Long, ReportTemplate> backTemplateMap = backupTemplateList.stream().collect(Collectors.toMap(ReportTemplate::getCopyId, Function.identity(), (first, second) -> first));
            // Keyed by the set of period member id and organization id, so the start, close and
            // rate dates are computed once per pair and shared by every parent template generated
            // for it.
            Map<Set<Long>, JSONObject> createdDateMap = new HashMap<>(16);
            // Start of the calendar range loaded for report organizations: 365 days before the
            // first day of the current month.
            Date dateFrom = DateUtils.getLastDay(currMonthFirstDay, 365);// 365天前
            for (ReportUniqueCondition reportUniqueCondition : unGenInfoList) {
                Long currPeriodMemId = reportUniqueCondition.getReportPeriodId();
                Long currReportOrgId = reportUniqueCondition.getReportOrgId();
                Set<Long> periodOrgKey = new HashSet<>();
                periodOrgKey.add(currPeriodMemId);
                periodOrgKey.add(currReportOrgId);
                // A main template is its own parent, so a main template and its child templates
                // for the same organization and period end up in one ReportGenerateInfo.
                Long parentTemplateId = reportUniqueCondition.getParentTemplateId() == null ? reportUniqueCondition.getTemplateId() : reportUniqueCondition.getParentTemplateId();//若无父模板，设置为当前模板（主模板）
                String reportGenerateInfoKey = String.format("%s#%s#%s", currReportOrgId + "", currPeriodMemId + "", parentTemplateId + "");
                ReportGenerateInfo reportGenerateInfo = reportGenerateInfoMap.get(reportGenerateInfoKey);
                if (reportGenerateInfo == null) {
                    reportGenerateInfo = new ReportGenerateInfo();
                    OrgMember orgMember = (OrgMember) orgMap.get(currReportOrgId);
                    PeriodMember periodMemberItem = periodMap.get(currPeriodMemId);
                    // Skips organizations not active during the period: enabled after the period
                    // ends, or disabled before it starts. The disable date is checked only when an
                    // enable date is set. Because the skip happens before the map is filled, the
                    // check repeats for each template of that pair.
                    if (orgMember.getEnableDate() != null && (orgMember.getEnableDate().compareTo(periodMemberItem.getEndDate()) > 0
                            || (orgMember.getDisableDate() != null && orgMember.getDisableDate().compareTo(periodMemberItem.getStartDate()) < 0))) {
                        //当前组织未启用或已停用不生成
                        continue;
                    }
                    // 针对相同的期间成员和组织，开始日期，结束日期一致
                    JSONObject dataInfo = createdDateMap.get(periodOrgKey);
                    if (dataInfo == null) {
                        Date periodStartDate = periodMemberItem.getStartDate();
                        Date startDate = periodStartDate;

                        // Without an early start type the plan opens on the period start date
                        // itself.
                        if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE) {
                            startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                        }else if (prepare.getStartDateType() == ReportPreStartType.PERIOD_START_BEFORE_WORKDAY) {
                            // 期初工作日提前；按报表组织查询工作日历，取不到时用责任组织的
                            ReportWorkCalendar workCalendar = getWorkCalendar(reportWorkCalendarMap, orgMember, dateFrom, finalStartDateEnd);
                            if (workCalendar == null) {
                                workCalendar = getWorkCalendar(reportWorkCalendarMap, dutyOrg, dateFrom, finalStartDateEnd);
                            }
                            // With no usable calendar the offset is counted in plain days, as for
                            // PERIOD_START_BEFORE.
                            if (workCalendar == null || workCalendar.getStartDate() == null
                                    || workCalendar.getCalendarSet() == null || workCalendar.getCalendarSet().size() <= 0) {
                                // 没有取到工作日历，按天提前
                                startDate = DateUtils.getLastDay(periodStartDate, prepare.getStartDateDay());
                            }else {
                                Set<Date> calendarSet = workCalendar.getCalendarSet();
                                // 只有遇到工作日才计数
                                int index = 0;
                                while (index < prepare.getStartDateDay()) {
                                    // Once the date is earlier than the calendar's start, the loop
                                    // stops counting workdays and moves back a further offset
                                    // minus index minus one plain days.
                                    if (startDate.compareTo(workCalendar.getStartDate()) < 0) {
                                        // 若日历中的日期小于当前日历的开始日期，按照天数提前
                                        startDate = DateUtils.getLastDay(startDate, prepare.getStartDateDay() - index -1);
                                        break;
                                    }
                                    startDate = DateUtils.getLastDay(startDate, 1);
                                    // Membership is tested with Date equality, so calendar entries
                                    // must match the stepped dates exactly for a day to count.
                                    if (calendarSet.size() > 0 && calendarSet.contains(startDate)) {
                                        index++;
                                    }
                                }
                            }
                        }

                        Date endDate = periodMemberItem.getEndDate();
                        // The default close day is the period end. One close type counts back from
                        // the period start, the other from the period end, by the close day
                        // offset.
                        if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_START_BEFORE) {
                            endDate = DateUtils.getLastDay(periodStartDate, prepare.getCloseDateDay());
                        } else if (prepare.getCloseDateType() == ReportPreCloseType.PERIOD_END_BEFORE) {
                            endDate = DateUtils.getLastDay(endDate, prepare.getCloseDateDay());
                        }
                        // Organizations at or below the configured sub level close at the sub
                        // close time when level control is on. Example: FOUR_AND_BELOW applies it
                        // to levels 4 and deeper.
                        LocalTime closeTime = prepare.getCloseTime();
                        //如果启用了子级定时关闭
                        if (prepare.isCtrOrgLevel() && ((prepare.getReportPreSubLevel() == ReportPreSubLevel.SIX_AND_BELOW && orgMember.getLevel() >= 6)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FIVE_AND_BELOW && orgMember.getLevel() >= 5)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.FOUR_AND_BELOW && orgMember.getLevel() >= 4)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.THREE_AND_BELOW && orgMember.getLevel() >= 3)
                                || (prepare.getReportPreSubLevel() == ReportPreSubLevel.TWO_AND_BELOW && orgMember.getLevel() >= 2))) {
                            closeTime = prepare.getSubCloseTime();
                        }
                        // Keeps only the calendar day of endDate in the system default zone and
                        // combines it with the chosen close time.
                        Instant instant = endDate.toInstant();
                        ZoneId zoneId = ZoneId.systemDefault();
                        LocalDate localDate = instant.atZone(zoneId).toLocalDate();
                        LocalDateTime localDateTime = LocalDateTime.of(localDate,closeTime);
                        endDate = Date.from(localDateTime.atZone(zoneId).toInstant());

                        // 汇率日期
                        ReportPreRateDateType rateDateType = prepare.getRateDateType();
                        Date rateDate = null;
                        // Rate date rules: plan start date, last day of the month before the
                        // period, period start day, or first day of the period's month; any other
                        // type leaves it null.
                        if (ReportPreRateDateType.REPORT_START_CUR == rateDateType) {
                            // 计划开始日期
                            rateDate = startDate;
                        } else if (ReportPreRateDateType.PERIOD_LASTMONTH_END == rateDateType) {
                            // 期间上月末
                            Date lastMonth = DateUtils.getLastMonth(periodStartDate, 1);
                            rateDate = DateUtils.getLastDayOfMonth(lastMonth);
                        } else if (ReportPreRateDateType.PERIOD_STARTDAY_CUR == rateDateType) {
                            // 期间当日
                            rateDate = periodStartDate;
                        } else if (ReportPreRateDateType.PERIOD_MONTHFIRST_FIRST == rateDateType) {
                            // 期间当月初
                            rateDate = DateUtils.getFirstDayOfMonth(periodStartDate);
                        }
                        // The computed dates are cached for the period and organization pair so
                        // other parent templates of the pair get identical dates.
                        dataInfo = new JSONObject();
                        dataInfo.put("startDate", startDate);
                        dataInfo.put("endDate", endDate);
                        dataInfo.put("rateDate", rateDate);
                        createdDateMap.put(periodOrgKey, dataInfo);
                    }
                    Date startDate = dataInfo.getDate("startDate");
                    Date endDate = dataInfo.getDate("endDate");
                    Date rateDate = dataInfo.getDate("rateDate");
                    reportGenerateInfo.setSystemId(prepare.getSystemId());
                    reportGenerateInfo.setCloseDate(endDate);
                    reportGenerateInfo.setExchangeRateDate(rateDate);
                    reportGenerateInfo.setExchangeRateTableId(prepare.getExchangeRateTableId());

                    reportGenerateInfo.setReportOrgId(currReportOrgId);
                    // The report period id is the preparation's period type id, while the concrete
                    // period member goes into periodMemberId.
                    reportGenerateInfo.setReportPeriodId(prepare.getReportPeriodId());
                    reportGenerateInfo.setPeriodMemberId(currPeriodMemId);

                    // 父模板= 当前模板，所以会出现同一个orgId，periodId，多个templateId出现在templateList的情况
                    reportGenerateInfo.setParentTemplateId(parentTemplateId);
                    reportGenerateInfo.setStartDate(startDate);
                    reportGenerateInfoList.add(reportGenerateInfo);
                    reportGenerateInfoMap.put(reportGenerateInfoKey, reportGenerateInfo);
                }
                // Each condition appends its backed-up template, so one request can carry the main
                // template followed by its child templates.
                List<ReportTemplate> reportTemplates = reportGenerateInfo.getTemplateList();
                reportTemplates = reportTemplates == null ? new ArrayList<>(5) : reportTemplates;
                reportGenerateInfo.setTemplateList(reportTemplates);
                ReportTemplate reportTemplate = backTemplateMap.get(reportUniqueCondition.getTemplateId());
                reportTemplates.add(reportTemplate);
            }

            if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(ResManager.loadKDString("所有模板已生成对应的计划单据，不再重复生成。", "ReportBizService_10", "tmc-fpm-business"));
                return result;
            }

            //计算参数设置的生效的情况
            BitMap<Long, Long> bitMap = queryEffectedDownReport(templateList, sumPlanParamConfig, system, finalReportPeriodMemList);
            filterReportGenerateInfoList(bitMap, reportGenerateInfoList, result, system);
            // If filtering left nothing, the warning text gathered on the result is turned into
            // the error message and the warning is cleared.
            if (EmptyUtil.isEmpty(reportGenerateInfoList)) {
                result.addErrMessage(result.getWarnMessage());
                result.setWarnMessage("");
                return result;
            }
            // 进行数据生成
            FpmOperateResult<List<Report>> genResult = reportService.generateReport(system, reportGenerateInfoList);
            List<Report> allReportList = genResult.getData();
            //保存计划汇总记录
            List<SumPlanRecord> sumPlanRecords = buildSumPlanRecord(allReportList, system, backTemplateMap);

            // 当前事务，保持原子性，全部回滚or全部成功
            try (TXHandle h = TX.requiresNew()) {
                try {
                    logger.info("Generated Report, Saving {} Reports into DB ", allReportList.size());
                    // Only report headers are saved; report data is not written here.
                    List<Long> ids = reportRepo.saveReportWithoutData(allReportList); // 只保存生成的report
                    // 报表的计划汇总
                    List<Long> sumPlanRecordIdList = null;
                    if (!EmptyUtil.isEmpty(sumPlanRecords)) {
                        logger.info("Generated Sumplan Record, Saving {} Records into DB ", sumPlanRecords.size());
                        sumPlanRecordIdList = sumPlanRepository.saveSumPlanRecord(sumPlanRecords);
                    }

                    result.setData(ids);
                    // A message carrying the saved summary record ids goes to the fpm.sum_plan_sum
                    // topic only when records were saved.
                    if(!EmptyUtil.isEmpty(sumPlanRecordIdList)){
                        TMCMQPublisher tmcmqPublisher = new TMCMQPublisher();
                        TMCMQSendDTO tmcmqSendDTO = new TMCMQSendDTO();
                        tmcmqSendDTO.setAppId("fpm");
                        tmcmqSendDTO.setBusinessType(MQBusinessTypeEnum.FPM_SUMPLAN_SUM);
                        tmcmqSendDTO.setMsgContent(sumPlanRecordIdList);
                        tmcmqSendDTO.setTopicName("fpm.sum_plan_sum");
                        tmcmqPublisher.sendMsg(tmcmqSendDTO);
                    }
                    logger.info("Finish Generating Report ...");
                    // Returning from inside the try still runs the finally block below, so the
                    // locks are released.
                    return result;
                } catch (Exception e) {
                    // The transaction is rolled back and the error result is kept in result1,
                    // which is returned after the handle closes.
                    h.markRollback();
                    logger.error("生成报表-报表入库异常", e);
                    result1 = FpmOperateResult.error(String.format(ResManager.loadKDString("生成报表-报表入库异常：%1$s。", "ReportBizService_11", "tmc-fpm-business"), e.getMessage()));
                }
            }
        } catch (Exception ex) {
            // Any other failure inside the locked section is rethrown as KDBizException whose
            // message is the exception serialized to JSON.
            logger.error(ex);
            throw new KDBizException(JSONObject.toJSONString(ex));
        }finally {
            // 报表生成完成后，无论成功与否都释放锁
            MutexServiceHelper.batchRelease(requestSuccessIds, "fpm_template", "genReport");
        }
        // Reached only when saving failed in the inner catch; it then holds that error result.
        return result1;
    }



}
