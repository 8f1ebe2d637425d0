/*
 * Generates fund plan reports for one report preparation record. It starts from the preparation
 * and its planning system, picks the period members that fall inside a start window, and keeps
 * only the templates and organizations that qualify. It locks every involved template, asks the
 * repository which template, organization and period combinations have no report yet, and groups
 * the missing ones into generation requests that carry computed start, close and exchange rate
 * dates. The domain report service builds the reports. Their headers and any plan summary records
 * are then saved in one new transaction, and a message is published for the saved summary records.
 * The template locks are released in every case.
 *
 * Loads fund plan reports and holds helpers for generating summary plans. loadReportData fetches
 * the report and resolves its planning system when the caller gave none. It then loads roll data,
 * optionally adds reference-period data, merges detail input and splits metrics. For summary
 * generation, queryEffectedDownReport finds summary orgs whose subordinate orgs already have
 * effective planning main-table reports in the target periods, and indexes them by org and period
 * in a BitMap. filterReportGenerateInfoList uses that index to drop matching generate requests and
 * set a warning. Other helpers compute a declaration start deadline from a work calendar, cache
 * calendars per org source, and build SumPlanRecord entries for new summary reports.
 *
 * Assembles a fund-plan report for display by loading it with its body system and optionally
 * adding rolled data, reference-period data and opening balances. Rows of detail-input subjects
 * are then collapsed into one summed row per index-tree node. Reference data is fetched for the
 * reference period from the same organisation's reports and summed per dimension combination.
 * Opening-balance rows are derived from the reference period's closing actual amounts. Auxiliary
 * rows are pulled in separately because their dimension layout excludes column dimensions. Every
 * load path ends with the merge step, which replaces the report's row list and clears its cached
 * index tree.
 *
 * Prepares and submits fund-plan reports in batches, choosing a path for each report by its
 * template kind and init flag. Rolling planning reports query the previous period's effective
 * data, turn each result into a ReportData for the current period, and for detail templates
 * compact the row numbers on each page. Uninitialized fixed reports go through data creation,
 * calculation, pre-amount calculation, rebuild and summing to parents before they are saved. Every
 * path recomputes the zero-report flag and then either saves the report or writes only that flag.
 * The service fields are shared by all calls.
 *
 * Saves fund plan reports and fills a report from matching business bills (smart value fetch).
 * saveReport runs in one transaction. For a main table it first overlays stored detail-input rows.
 * It then computes tree nodes and amounts, rebuilds and checks the data, rolls a sub table up into
 * its parent main table and saves both. smartGetVal turns a match rule, the template dimensions
 * and the system dimensions into one bill query, maps the returned bills onto report data and
 * rebuilds the tree. It then saves the bill-to-data relations and calls saveReport inside its own
 * transaction. Collaborating services are held in fields shared by every call, and each method
 * reads and changes the Report passed to it.
 *
 * Fills a fund plan report from business bill data: bizBillInReport walks each bill, resolves one
 * value per template dimension, then finds or creates the matching ReportData, links the bill to
 * it and writes its amounts. Non-detail dimensions resolve through import mappings, period dates,
 * dimension value mappings and name or number matching; detail dimensions go through
 * transferDetailDimVal4SmartGel. Before the loop, getPageDimList, getTemplateDimMapPairByDetail
 * and getBaseDataProvider build the page row counters, column positions and batched base data
 * caches. maxRowMap is shared with row allocation and exchangeRateMap with currency conversion,
 * and missing rates are checked only after every bill has been processed.
 *
 * Audits and un-audits fund-plan reports. It runs batch SQL on the report and report-data-main
 * tables, updates the income/expense collections linked to the reports, and, when the report's
 * organization rolls up into a summary organization, pushes amounts into that organization's
 * summary plan report or withdraws them. auditReport reads the dimension member map, fund plan
 * system and period from the thread's FpmContext, so callers must fill the context first.
 * unAuditReport runs mainReportUnAudit inside a required transaction and rolls back on a failed
 * result or an exception. mainReportUnAudit then calls reportUnAuditInOutHandel to decide which
 * collections go back to the applying state.
 *
 * Recalculates plan amounts of fund-plan reports and holds helpers for smart filling and currency
 * conversion. recalculateReportPlanAmt reads report header rows and sorts them by reporting
 * organization into one main report, detail sub-reports and fixed sub-reports. For each
 * organization it recalculates the detail sub-reports, each saved in its own transaction and then
 * summed into the main report, then the fixed sub-reports, and last the main report, which is
 * given the ids of sub-reports that saved. The conversion helpers share a caller-owned rate map:
 * convertCurrencyAmtIfNeed fills it, including misses, and buildNonExistRateErrorMsgIfNeed turns
 * the misses into messages. unSubmitReport acts only for service-triggered operations.
 *
 * Recalculates fund plan report amounts. Fixed sub-reports are loaded in groups, filled with empty
 * data cells and saved without summing upward, and then each successfully saved one is summed into
 * the main report when one is given. The main report can also be rebuilt from its other
 * sub-reports and then saved. Before each sub-report is summed, the main report's amounts for the
 * subjects shared by the two templates are cleared. The detail-report helpers move a data row to a
 * new row number and record the highest row used on each page in a caller-owned map.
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
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Objects;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.model.template.TemplateReportType;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import java.math.BigDecimal;
import java.util.Comparator;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.template.AuxiliaryField;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import java.util.TreeMap;
import kd.bos.context.RequestContext;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.common.utils.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import java.util.LinkedList;
import java.util.stream.IntStream;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.enums.TemplateSmartGetValSetType;
import kd.tmc.fpm.business.domain.model.control.BizProps;
import kd.tmc.fpm.business.domain.model.dimension.DimMemberMapping;
import kd.tmc.fpm.business.domain.model.dimension.MappingInfo;
import kd.tmc.fpm.business.provider.BaseDataByNameProvider;
import kd.tmc.fpm.business.provider.DimMappingBaseDataProvider;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.common.utils.AmountUtil;
import kd.bos.db.tx.CommitListener;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.enums.ApplyStatus;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.model.inoutpool.InoutCollect;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateReportPlanAmtParamDTO;
import kd.tmc.fpm.business.service.smart.getval.service.mapping.strategy.DimMemberMappingStrategy;
import kd.tmc.fpm.common.property.ReportProp;

/**
 * Stateless between calls apart from the collaborator references it gets when constructed; all
 * working maps and lists of a generation run are local to generateReportByPrepareId.
 * Holds no per-call state; the two repository fields are resolved once per instance and shared by
 * every call on it.
 * Gets its repositories and query service from FpmServiceFactory when an instance is created, so
 * it holds no per-report state between calls.
 * Apart from the service references it holds no state, so everything a call produces is left on
 * the Report and FundPlanSystem it receives.
 * Service whose shown methods change the passed Report in place and report only missing exchange
 * rates as errors.
 * description: 关于报表的业务处理，提供具体的报表对象处理逻辑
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
                    if (orgAndSumMap != null && !Boolean.TRUE.equals(orgAndSumMap.get(orgId))) {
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
        reportQDTO.setReportOrgId(report.getCompanyMemberList().get(0).getId());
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
                newReportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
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
        return ReportHelper.convert(resultList);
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
        // whether reference data was loaded.
        trySplitReportData(report, queryRefData && Objects.nonNull(referencePeriodMember));

        // The subject-flow column step runs last and is given the template and system.
        TemplateInfoHelper.addSubjectFlowColIfDetailTemplateNeed(report.getTemplate(), system);

        return FpmOperateResult.success(report);
    }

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

    /**
     * The order of steps matters. Stored main-table rows are merged before tree calculation,
     * amounts are calculated before the data rebuild, and the amount check runs on the rebuilt
     * data before anything is rolled up or written. Any exception marks the transaction for
     * rollback and comes back as an error result rather than being thrown, so callers must inspect
     * the result.
     */
    @Override
    public FpmOperateResult<Boolean> saveReport(Report report, FundPlanSystem system) {
        logger.info(String.format("报表保存，%s", report.getId()));
        try (TXHandle tx = TX.required()) {
            try {
                //主表时用数据库数据替换主表数据
                replaceMainTableData(report, system);
                //计算树节点数据
                reportService.calculateReport(report, system);
                // a report split by metric holds a copy of each row per metric: the amounts are calculated on each row once
                reportService.reBuildReportData(report, system);
                //金额计算
                calculatePreAmount(report, system);
                //重建报表数据
                reportService.reBuildReportData(report, system);
                //数据校验
                ReportHelper.checkReportDataAmt(report);
                //汇总数据到上级表格
                sumDataToParent(report, system);
                //保存报表数据
                return reportDataSaveService.saveReportData(report);
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                tx.markRollback();
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * 金额计算
     *
     * @param report
     * @param system
     */
    private void calculatePreAmount(Report report, FundPlanSystem system) {
        // Nothing is read back from the calculation call, so later steps only see what it leaves
        // on the Report held by this DTO.
        ReportCalculateDTO reportCalculateDTO = new ReportCalculateDTO();
        reportCalculateDTO.setReport(report);
        reportCalculateDTO.setSystem(system);
        preActAmountCalculateService.calculateReport(reportCalculateDTO);
    }

    /**
     * 汇总数据到上级表格
     *
     * @param report
     * @param system
     */
    private void sumDataToParent(Report report, FundPlanSystem system) {
        //子表时汇总到主表
        if (!report.getTemplate().isMainTable()) {
            // Only sub tables reach this point. A sub table must resolve to a parent main table
            // id; otherwise the assertion fails with the localized message, and saveReport rolls
            // back and returns the error.
            Long parentReportId = reportRepo.queryParentReportId(report.getId());
            FpmAssertUtil.isNotNull(parentReportId, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));
            ReportNeedPropDTO propDTO = new ReportNeedPropDTO();
            Set<Long> reportIdSet = new HashSet<>(1);
            reportIdSet.add(parentReportId);
            propDTO.setNeedTemplate(true);
            propDTO.setNeedCompanyMember(true);
            propDTO.setNeedPeriodMember(true);
            // Only the parent's template, company members and period members are requested, and
            // get(0) expects the repository to return at least one report for the single id.
            Report parentReport = reportRepo.loadSimpleReport(reportIdSet, propDTO).get(0);
            FpmAssertUtil.isNotNull(parentReport, ResManager.loadKDString("未找到关联的主表", "ReportBizService_17", "tmc-fpm-business", new Object[0]));
            //子表数据为空时，取库中子表数据清空金额后汇总，以清空主表数据
            boolean subDataEmpty = EmptyUtil.isEmpty(report.getReportDataList());
            // When the sub table arrives with no rows, its stored rows are reloaded with cleared
            // amounts. The roll-up then still visits every cell the sub table used to fill and
            // pushes cleared values into the parent. If nothing is stored either, the roll-up runs
            // on the empty list.
            if (subDataEmpty) {
                ReportDataQueryObject queryObject = new ReportDataQueryObject();
                queryObject.setReportIdS(Collections.singletonList(report.getId()));
                queryObject.setMainTable(false);
                List<ReportDataQueryResult> subReportDataResults = reportDataQueryService.queryReportData(queryObject);
                if (!EmptyUtil.isEmpty(subReportDataResults)) {
                    List<ReportData> subReportDataList = ReportHelper.convert(subReportDataResults);
                    subReportDataList.forEach(ReportData::clearAmt);
                    report.setReportDataList(subReportDataList);
                    logger.info("summarySubData2Main 子表数据清空，清空主表数据");
                }
            }
            reportService.sumToParent(parentReport, report, system);
            // The cleared rows were borrowed only for the roll-up. Restoring an empty list keeps
            // the final saveReportData(report) in saveReport from writing them as the sub table's
            // own data.
            if (subDataEmpty) {
                report.setReportDataList(new ArrayList<>(0));
            }
            //数据校验
            ReportHelper.checkReportDataAmt(parentReport);
            // The parent is checked and saved on its own, by its system id, before the sub table
            // itself is saved at the end of saveReport.
            reportDataSaveService.saveReportData(parentReport.getReportDataList(), parentReport.getSystemId());
        }
    }

    /**
     * 如果是主表替换主表数据
     *
     * @param report
     * @param system
     */
    private void replaceMainTableData(Report report, FundPlanSystem system) {
        // Sub tables skip this whole step and keep their in-memory data.
        if (report.getTemplate().isMainTable()) {
            Dimension subjectDim = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
            ReportTemplate template = report.getTemplate();
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            List<List<Object>> dimValList = new ArrayList<>();
            List<Object> subjectIds = new ArrayList<>();
            // Only subjects whose input type is DETAIL_INPUT are reloaded. For example, settings A
            // (DETAIL_INPUT) and B (MANUAL_INPUT) give subjectIds [A]. With no such subject the
            // method returns and the report is left untouched.
            subjectIds.addAll(accountSettings.stream()
                    .filter(item -> ReportInputType.DETAIL_INPUT == item.getInputType())
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList()));
            if (EmptyUtil.isEmpty(subjectIds)) {
                return;
            }
            dimValList.add(subjectIds);

            // The query is limited to this report and to the subject dimension with those ids.
            // Position 0 of the dimension list pairs with position 0 of dimValList.
            ReportDataQueryObject queryObject = new ReportDataQueryObject();
            queryObject.setReportIdS(Collections.singletonList(report.getId()));
            queryObject.setDimIdList(Collections.singletonList(subjectDim));
            queryObject.setDimValList(dimValList);
            queryObject.setMainTable(true);
            queryObject.setSplit(true);
            queryObject.setNeedDimIfValueIsNotEmpty(true);

            // When the template has a metric dimension, its member scope further narrows the
            // stored rows returned.
            TemplateDim metricTplDim = template.getMetricTplDim();
            if (EmptyUtil.isNoEmpty(metricTplDim)) {
                queryObject.setMetricMemberScope(metricTplDim.getMemberScope());
            }

            List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryObject);
            if (EmptyUtil.isEmpty(reportDataQueryResults)) {
                return;
            }

            //构建报表索引树
            report.getIndexTree(system);
            List<ReportData> dbRDList = ReportHelper.convert(reportDataQueryResults);
            //过滤出计划金额且非辅助信息的数据库数据
            Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
            // This takes the first metric member of type PLANAMT, and get() requires the metric
            // dimension to contain one. Stored rows survive only if their dimension values include
            // that member's id and they are not auxiliary info.
            MetricMember metricMember = metricDim.getAllDimMemberList().stream().map(x -> (MetricMember) x)
                    .filter(x -> TemplateMetricType.PLANAMT == x.getTemplateMetricType()).findFirst().get();
            dbRDList = dbRDList.stream().filter(x -> x.getDimValList().contains(metricMember.getId()))
                    .filter(item -> !item.isAuxiliaryInfo()).collect(Collectors.toList());
            // Rows in the current list whose id belongs to the tree-node data found for the stored
            // rows are dropped, because those nodes are rebuilt from the stored rows.
            List<ReportData> treeNodeDataList = report.getTreeNodeDataList(dbRDList);
            Set<Long> treeNodeDataIdSet = treeNodeDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
            List<ReportData> filterReportData = report.getReportDataList().stream()
                    .filter(item -> !treeNodeDataIdSet.contains(item.getId())).collect(Collectors.toList());
            //清除树节点数据
            report.clearTreeNodeData(dbRDList);
            report.mountReportData(dbRDList);
            Set<Long> needRemoveSet = dbRDList.stream().map(ReportData::getId).collect(Collectors.toSet());
            filterReportData.removeIf(rd -> needRemoveSet.contains(rd.getId()));
            filterReportData.addAll(dbRDList);
            report.setReportDataList(filterReportData);

            // The formula manager is refreshed only for the tree nodes touched by the stored rows,
            // so formulas work on the replaced values.
            ReportTreeNodeFormulaManager formulaManager = report.getFormulaManager(system);
            formulaManager.updateData(report.getTreeNodeList(dbRDList));
        }
    }

    /**
     * Returns early with a success message when no subject is eligible, and returns any mapping
     * failure unchanged. Otherwise it reports the outcome of saveReport. isSyncPlanAmt is only
     * passed on to bizBillInReport.
     */
    @Override
    public FpmOperateResult<Void> smartGetVal(BillMatchRule matchRule, Report report, FundPlanSystem system, List<TemplateDim> tplDimList, boolean isSyncPlanAmt) {

        logger.info("计划编制-智能取值");

        //1.初始化参数
        report.getId();
        // tplDimList must contain a SUBJECTS template dimension, otherwise get() throws
        // NoSuchElementException.
        TemplateDim subjectTplDim = tplDimList.stream()
                .filter(item -> item.getDimType() == DimensionType.SUBJECTS).findFirst().get();
        List<Long> subjectMemberScope = subjectTplDim.getMemberScope();
        ReportTemplate template = report.getTemplate();
        // For a fixed template only manually input subjects stay in scope. For example, a scope of
        // [1,2,3] with manual-input accounts [2,3,4] becomes [2,3].
        if (template.getTemplateType() == TemplateType.FIXED) {
            List<TemplateAccountSetting> accountSettings = template.getAccountSettings();
            /*
            模板类型，如果是固定表，要判断科目是否手工填报
             */
            List<Long> inputMemIdList = accountSettings.stream()
                    .filter(item -> item.getInputType() == ReportInputType.MANUAL_INPUT)
                    .map(TemplateAccountSetting::getAccountMemId).collect(Collectors.toList());
            subjectMemberScope = subjectMemberScope.stream()
                    .filter(item -> inputMemIdList.contains(item)).collect(Collectors.toList());
        }
        if (EmptyUtil.isEmpty(subjectMemberScope)) {
            // 如果计划科目为空 给予提示
            FpmOperateResult<Void> success = FpmOperateResult.success();
            success.setSuccessMessage(ResManager.loadKDString("执行成功，对应计划编制表没有需要手工填报的计划科目。", "ReportBizService_12", "tmc-fpm-business", new Object[0]));
            return success;
        }

        // The maps and the extra property list are set on the param first; the loop below fills
        // them through the local references and the param's getters.
        MatchRuleBizBillQParam matchRuleBizBillQParam = new MatchRuleBizBillQParam();
        matchRuleBizBillQParam.setEntityType(matchRule.getEntityType());
        matchRuleBizBillQParam.setBaseCondition(matchRule.getApplyCondition());
        Map<String, List<Object>> bizPropNameAndVal = new HashMap<>(16);
        Map<String, MatchPropType> bizPropAndPropType = new HashMap<>(16);
        matchRuleBizBillQParam.setBizPropNameAndVal(bizPropNameAndVal);
        matchRuleBizBillQParam.setBizPropAndPropType(bizPropAndPropType);
        matchRuleBizBillQParam.setBizPropAndDimMemberMapping(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropAndAssistBizProp(new HashMap<>(8, 1));
        matchRuleBizBillQParam.setBizPropDimMemberMappingOptionalValMap(new HashMap<>(8, 1));
        List<String> otherQueryPropS = new ArrayList<>(1);
        matchRuleBizBillQParam.setOtherQueryPropS(otherQueryPropS);

        //2.根据维度、模板维度及匹配规则的字段映射构建查询参数
        List<Dimension> dimList = system.getDimList();
        Map<Long, Dimension> dimMap = dimList.stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        Map<Long, TemplateDim> tplDimMap = tplDimList.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));
        List<MatchMapping> mappings = matchRule.getMappings();
        // Mappings without a business property are dropped. Each remaining dimension id may appear
        // only once, because Collectors.toMap throws IllegalStateException on a duplicate key.
        mappings = mappings.stream().filter(item -> EmptyUtil.isNoEmpty(item.getBizProp())).collect(Collectors.toList());
        Map<Long, String> dimAndPropMap = mappings.stream().collect(Collectors.toMap(MatchMapping::getDimId, MatchMapping::getBizProp));
        // Stays empty when no mapping targets a PLAN_AMOUNT dimension.
        String amtFiled = "";
        for (MatchMapping mapping : mappings) {
            // Every remaining mapping's dimId is expected among system.getDimList(), since currDim
            // is dereferenced without a null check.
            Dimension currDim = dimMap.get(mapping.getDimId());
            //计划金额维度的映射字段作为金额字段
            if (currDim.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
                amtFiled = mapping.getBizProp();
                otherQueryPropS.add(amtFiled);
                continue;
            }

            // Dimensions that the template does not use add no condition.
            TemplateDim templateDim = tplDimMap.get(mapping.getDimId());
            if (templateDim == null) {
                continue;
            }
            String bizProp = mapping.getBizProp();
            List<Long> memberScopeTemp = templateDim.getMemberScope();
            // 如果是计划科目直接使用过滤后的计划科目参与查询
            if (currDim.getDimType() == DimensionType.SUBJECTS) {
                memberScopeTemp = subjectMemberScope;
            }
            List<Long> memberScope = memberScopeTemp;
            // The Long ids are widened to Object so the same list can be replaced by dates, names
            // or numbers below.
            List<Object> memberObjScope = memberScope.stream().map(item -> item).collect(Collectors.toList());
            //非明细维度时，按维度成员范围构建查询条件
            if (templateDim.getDimType() != DimensionType.DETAILDIM) {
                //期间范围处理
                if (currDim.getDimType() == DimensionType.PERIOD) {
                    MatchRuleHelper matchRuleHelper = new MatchRuleHelper();
                    IDataEntityProperty property = matchRuleHelper.getFieldType(mapping.getBizProp(), matchRule.getEntityType());
                    List<PeriodMember> periodMemberList = currDim.getAllDimMemberList().stream()
                            .filter(item -> memberScope.contains(item.getId())).map(item -> (PeriodMember) item).collect(Collectors.toList());
                    if (property instanceof DateProp) {
                        Date startDate = periodMemberList.stream().map(PeriodMember::getStartDate).min(Date::compareTo).get();
                        Date endDate = periodMemberList.stream().map(PeriodMember::getEndDate).max(Date::compareTo).get();
                        memberObjScope = new ArrayList<>(2);
                        memberObjScope.add(startDate);
                        memberObjScope.add(endDate);
                    } else if (property instanceof TextProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getName).collect(Collectors.toList());
                    } else if (property instanceof BasedataProp) {
                        memberObjScope = periodMemberList.stream().map(DimMember::getNumber).collect(Collectors.toList());
                    }
                } else { //除期间以外的维度成员的范围处理
                    // Other dimensions convert member ids to names or numbers according to the
                    // mapping's match type, and keep the ids otherwise. For example, scope [7],
                    // where member 7 has name X and number N, gives [X] for NAME and [N] for
                    // NUMBER.
                    if (mapping.getMatchPropType() == MatchPropType.NAME) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getName).collect(Collectors.toList());
                    } else if (mapping.getMatchPropType() == MatchPropType.NUMBER) {
                        memberObjScope = currDim.getAllDimMemberList().stream()
                                .filter(item -> memberScope.contains(item.getId())).map(DimMember::getNumber).collect(Collectors.toList());
                    }
                }
                // Conditions are keyed by business property, so a later mapping on the same
                // property overwrites an earlier one.
                bizPropNameAndVal.put(bizProp, memberObjScope);
                bizPropAndPropType.put(bizProp, mapping.getMatchPropType());
                //如果维度映射关系不为空,放入相应的参数
                if (Objects.nonNull(mapping.getDimMapping())) {
                    matchRuleBizBillQParam.getBizPropAndDimMemberMapping().put(bizProp, mapping.getDimMapping());
                    matchRuleBizBillQParam.getBizPropDimMemberMappingOptionalValMap().put(bizProp, memberScope);
                }
                //辅助业务字段不为空
                if (EmptyUtil.isNoEmpty(mapping.getAssistBizProp())) {
                    matchRuleBizBillQParam.getBizPropAndAssistBizProp().put(bizProp, mapping.getAssistBizProp());
                }
            } else {
                // Detail dimensions are never filtered on; their fields are only added to the
                // fetched properties.
                otherQueryPropS.add(bizProp);
            }
        }

        logger.info("计划编制-智能取值-查询业务单据信息");
        //3.查询满足条件的业务单据信息
        List<BillBizInfo> billBizInfoS = matchRuleBizBillQueryService.queryBillBizInfoS(matchRuleBizBillQParam);

        // bizBillInReport fills this map, and its key set then decides whether any bill was taken
        // into the report.
        Map<Long, List<ReportData>> bizBillAndRDMap = new HashMap<>();
        logger.info("计划编制-智能取值-业务单据数量：{}", EmptyUtil.isEmpty(billBizInfoS) ? 0 : billBizInfoS.size());
        //4.将业务单据映射到报表数据
        if (!EmptyUtil.isEmpty(billBizInfoS)) {
            FpmOperateResult<Void> mappingReportDataResult = bizBillInReport(report, mappings, dimList, tplDimList, dimAndPropMap, bizBillAndRDMap, dimMap, billBizInfoS, amtFiled, isSyncPlanAmt, system);
            //映射失败 直接返回结果
            if (!mappingReportDataResult.isSuccess()) {
                return mappingReportDataResult;
            }
        }
        logger.info("计划编制-智能取值-取数的单据量：{}", bizBillAndRDMap.size());

        // When no bill ended up mapped, afterSmartGelReportData is still called, with an empty
        // set, before the tree is rebuilt.
        if (EmptyUtil.isEmpty(bizBillAndRDMap.keySet())) {
            afterSmartGelReportData(report, Collections.EMPTY_SET, system);
        }

        //重构树
        report.rebuildTree(system);
        //5.保存单据关系及报表
        try (TXHandle h = TX.required()) {
            // The relation save and saveReport run in this one transaction. saveReport catches its
            // own errors and returns them as a result, so only exceptions thrown outside it reach
            // this catch.
            try {
                //维护单据与报表数据之间的关系
                iInOutCollectSaveService.saveOrUpdateReportRelation(report, bizBillAndRDMap);
                FpmOperateResult<Boolean> saveReportResult = saveReport(report, system);
                // Success needs both a successful result and a true data flag; otherwise the
                // save's message list is returned as the error.
                if (saveReportResult.isSuccess() && saveReportResult.getData()) {
                    return FpmOperateResult.success();
                }
                return FpmOperateResult.error(saveReportResult.getMessageList());
            } catch (Exception e) {
                h.markRollback();
                logger.error("智能取值异常异常", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

	/**
	 * Returns an error listing the missing exchange rates if any were recorded; otherwise it sorts
	 * the new detail rows, runs afterSmartGelReportData and succeeds. In both cases the report
	 * data list and bizBillAndRDMap have already been changed. amtFiled names the bill property
	 * that holds the amount.
	 */
	private FpmOperateResult<Void> bizBillInReport(Report report, List<MatchMapping> mappings, List<Dimension> dimList,
			List<TemplateDim> tplDimList, Map<Long, String> dimAndPropMap, Map<Long, List<ReportData>> bizBillAndRDMap,
			Map<Long, Dimension> dimMap, List<BillBizInfo> billBizInfoS, String amtFiled, boolean isSyncPlanAmt,
			FundPlanSystem system) {
		// 创建基础数据缓存器，批量查询基础数据
		BaseDataByNameProvider baseDataByNameProvider = getBaseDataProvider(billBizInfoS, dimMap, mappings);
		// 维度成员映射列表
		List<DimMemberMapping> dimMemberMappingList = mappings.stream().filter(Objects::nonNull)
				.map(MatchMapping::getDimMapping).filter(Objects::nonNull).collect(Collectors.toList());
		// 维度成员映射关系的缓存器
		DimMappingBaseDataProvider dimMappingBaseDataProvider = new DimMappingBaseDataProvider(dimMemberMappingList,
				false);
		ReportTemplate template = report.getTemplate();
		TemplateSmartGetValSetType smartGetValSetType = template.getSmartGetValSetType();
		// Keys are page member ids joined with "#", and values are the highest row already used on
		// that page. Filled here and read by row allocation for new detail data.
		Map<String, Integer> maxRowMap = new HashMap<>(8);
		List<Long> pageDimList = getPageDimList(report, template, maxRowMap);
		// Null for fixed templates, so the column assignment further down runs only for detail
		// templates.
		Pair<TemplateDim, Map<Long, Integer>> detailColMap = getTemplateDimMapPairByDetail(report, template);
		// 导入维度映射
		Map<Long, MatchMapping> dimMappingMap = mappings.stream()
				.collect(Collectors.toMap(MatchMapping::getDimId, Function.identity()));
		// The counterparty type value of each bill is passed to detail value conversion, so
		// counterparty names resolve against the entity that type selects.
		Optional<Dimension> opTypeOptional = dimList.stream()
				.filter(item -> DetailDimType.CONNTERPARTY_TYPE == item.getDetailDimType()).findFirst();
		Dimension opTypeDim = opTypeOptional.orElse(null);
		String opTypeProp = opTypeDim == null ? null : dimAndPropMap.get(opTypeDim.getId());
		// 是否使用了明细报表期间
		boolean hasDetailPeriod = report.getReportPeriodType().getDetailPeriodType() != null;
		// 模板数据起始行
		int templateDataStartRow = template.getDataStartRow(hasDetailPeriod) - 1;
		// 合计行
		int totalRow = template.getTotalRow() + templateDataStartRow;
		// 处理过的报表数据，用来累加同一报表数据的金额
		Set<ReportData> reportDataSet = new HashSet<>(billBizInfoS.size());
		// 明细报表新增的报表数据
		LinkedList<ReportData> detailReportNewDataList = new LinkedList<>();
		// 汇率缓存器
		Map<String, BigDecimal> exchangeRateMap = new HashMap<>(4);
		// Period matching only accepts members in this set, so bills dated outside the report's
		// current periods find no period member.
		Set<Long> currPeriodMemberIdSet = report.getCurrentAllPeriodMembers().stream().map(DimMember::getId)
				.collect(Collectors.toSet());
		// These dimensions, without plan amount and virtual ones, form the dimList of new data,
		// and dimIdList gives the key order for fixed template lookups.
		List<TemplateDim> finalTplDimList = tplDimList.stream()
				.filter(item -> DetailDimType.PLAN_AMOUNT != item.getDetailDimType())
				.filter(item -> !item.getDimType().isVirtualDim()).collect(Collectors.toList());
		List<Long> dimIdList = finalTplDimList.stream().map(TemplateDim::getDimensionId).collect(Collectors.toList());
		// Maps a dimension id to its position in finalTplDimList, e.g. ids [A, B, C] give A→0,
		// B→1, C→2. A repeated id keeps its last position.
		Map<Long, Integer> dimIdxMap = new HashMap<>(dimList.size());
		IntStream.range(0, dimIdList.size()).forEach(i -> {
			Integer integer = dimIdxMap.put(dimIdList.get(i), i);
		});
		// The label lets a failure inside the dimension loop drop the whole bill instead of just
		// one dimension.
		l1: for (BillBizInfo billBizInfo : billBizInfoS) {
			// 单据属性按属性名映射
			List<BizProps> bizProps = billBizInfo.getBizProps();
			// Collectors.toMap throws on null values, so a plain HashMap collector is used. If two
			// props share a name, the last one wins.
			Map<String, BizProps> bizPropsMap = bizProps.stream().collect(HashMap::new,
					(m, v) -> m.put(v.getBizProp(), v), HashMap::putAll); // 处理jdk8下，集合中出现null值时会npe的问题
			// 交易对手类型的值
			Object opTypeVal = opTypeProp != null && bizPropsMap.containsKey(opTypeProp)
					? bizPropsMap.get(opTypeProp).getValue()
					: null;
			// 发生额
			Object amtObj = bizPropsMap.containsKey(amtFiled) ? bizPropsMap.get(amtFiled).getValue() : null;
			// A missing or null amount becomes zero, so the bill is still linked to its data. A
			// value whose text is not numeric throws NumberFormatException.
			BigDecimal amt = amtObj != null ? new BigDecimal(amtObj.toString()) : BigDecimal.ZERO;
			// 模板维度对应的维度值
			List<Object> targetDimValList = new ArrayList<>(tplDimList.size());
			// Each template dimension adds at most one value. Dimensions skipped with a plain
			// continue add nothing, so the list can be shorter than tplDimList.
			for (TemplateDim templateDim : tplDimList) {
				// 模板维度对应的导入属性
				String bizProp = dimAndPropMap.get(templateDim.getDimensionId());
				// 导入属性的值
				Object bizVal = bizPropsMap.containsKey(bizProp) ? bizPropsMap.get(bizProp).getValue() : null;
				// 当前维度
				Dimension currDim = dimMap.get(templateDim.getDimensionId());
				// 当模板维度不是明细维度
				if (templateDim.getDimType() != DimensionType.DETAILDIM) {
					// 如果是指标维度，取规划金额指标成员，没有则取成员范围中的第一个
					if (currDim.getDimType() == DimensionType.METRIC) {
						// Every member of a metric dimension is cast to MetricMember. The first
						// PLANAMT metric is used, or else the first member in the template scope,
						// which must not be empty.
						Optional<MetricMember> first = currDim.getMemberList().stream().map(MetricMember.class::cast)
								.filter(metricMember -> metricMember.getTemplateMetricType()
										== TemplateMetricType.PLANAMT)
								.findFirst();
						if (first.isPresent()) {
							targetDimValList.add(first.get().getId());
						} else {
							targetDimValList.add(templateDim.getMemberScope().get(0));
						}
						continue;
					}
					// 导入维度映射
					MatchMapping matchMapping = dimMappingMap.get(templateDim.getDimensionId());
					// A dimension with no import mapping adds no value, but the bill is kept.
					if (Objects.isNull(matchMapping)) {
						continue;
					}
					// 获取导入属性的名称|编号
					MatchPropType matchPropType = matchMapping.getMatchPropType();
					// 维度下的成员
					List<DimMember> allDimMemberList = currDim.getAllDimMemberList();
					// 开始匹配成员
					Optional<DimMember> first;
					// A String value matches a current period by name or number. Any other value
					// is parsed from its text as yyyy-MM-dd and matches when it lies within the
					// period's start and end dates, both inclusive.
					if (templateDim.getDimType() == DimensionType.PERIOD) {
						// 期间维度按名称、编号或日期所在区间匹配当前期间成员
						first = allDimMemberList.stream().filter(item -> {
							if (currPeriodMemberIdSet.contains(item.getId())) {
								PeriodMember periodMember = (PeriodMember) item;
								if (bizVal == null) {
									return false;
								}
								if (bizVal instanceof String) {
									return periodMember.getName().equals(bizVal.toString())
											|| periodMember.getNumber().equals(bizVal.toString());
								}
								Date date = DateUtils.stringToDate(bizVal.toString(), "yyyy-MM-dd");
								return periodMember.getStartDate().compareTo(date) <= 0
										&& periodMember.getEndDate().compareTo(date) >= 0;
							}
							return false;
						}).findFirst();
					} else {
						// Only members inside the template's member scope may match, whether
						// through a value mapping or by name or number.
						Set<Long> currMemberScopeSet = new HashSet<>(templateDim.getMemberScope());
						// A matched dimension value mapping takes precedence. Direct name or
						// number matching runs only when the mapping gives no member.
						MappingInfo matchedMappingInfo = matchingDimMemberMapping(matchMapping, billBizInfo,
								currMemberScopeSet, dimMappingBaseDataProvider);
						// 存在维度值映射
						first = matchedMappingInfo != null ? allDimMemberList.stream()
								.filter(member -> Objects.equals(matchedMappingInfo.getMemberId(), member.getId()))
								.findAny() : Optional.empty();
						// 必要时进行币种金额转换，转换失败则跳过该单据
						amt = convertCurrencyAmtIfNeed(first.orElse(null), matchedMappingInfo, dimMap, exchangeRateMap,
								amt, report);
						// A null from currency conversion drops the bill. The missing rates
						// gathered in exchangeRateMap become the error result after the loop.
						if (amt == null) {
							continue l1;
						}
						// Compares with equals against the raw bill value, so a non-String value
						// never matches a member number or name.
						first = first.isPresent() ? first : allDimMemberList.stream().filter(item -> {
							if (currMemberScopeSet.contains(item.getId())) {
								// 按编号或名称匹配
								if (matchPropType == MatchPropType.NUMBER) {
									return item.getNumber().equals(bizVal);
								} else {
									return item.getName().equals(bizVal);
								}
							}
							return false;
						}).findFirst();
					}
					// An unmatched non-detail dimension drops the bill entirely: no report data,
					// source link or amount is written for it.
					if (!first.isPresent()) {
						continue l1;
					}
					DimMember dimMember = first.get();
					targetDimValList.add(dimMember.getId());
				} else {
					// 明细维度成员
					BizProps curBizProps = bizPropsMap.get(bizProp);
					Pair<Boolean, Object> transferResult = transferDetailDimVal4SmartGel(currDim, curBizProps,
							opTypeVal, baseDataByNameProvider);
					// A failed conversion skips only this detail dimension; the bill goes on with
					// the dimensions that remain.
					if (!transferResult.getLeft()) {
						// 转换失败
						continue;
					}
					Object finalBizVal = transferResult.getRight();
					targetDimValList.add(finalBizVal);
				}
			}
			ReportData reportData = null;
			// Fixed templates reuse data only when the dimension values match exactly one row.
			// Zero or several matches create new data.
			if (template.getTemplateType() == TemplateType.FIXED) {
				List<ReportData> dbDataList = report.getReportDataByDimInfo(dimIdList, targetDimValList);
				// 只有唯一匹配时才使用已有的报表数据
				if (dbDataList.size() == 1) {
					reportData = dbDataList.get(0);
				}
			} else {
				// 明细表按来源单据查找已有的报表数据
				Optional<ReportData> first = report.getReportDataList().stream()
						.filter(item -> item.getSourceIdList() != null
								&& item.getSourceIdList().contains(billBizInfo.getBillId()))
						.findFirst();

				// An existing detail row found by source bill id is passed to the helper, which
				// returns the data to use; null drops the bill.
				if (first.isPresent()) {
					ReportData newDimensionInfoData = getNewDimensionInfoDataIfDetailReportSmartGetValNeed(template,
							dimIdxMap, maxRowMap, totalRow, pageDimList, first.get(), finalTplDimList, targetDimValList);
					if (Objects.isNull(newDimensionInfoData)) {
						continue;
					}
					reportData = newDimensionInfoData;
				}
			}
			// 找不到对应的维度信息时增加新的报表数据
			if (reportData == null) {
				// New data takes the report's first period member as its period and the template's
				// main table flag and amount unit.
				reportData = new ReportData();
				reportData.setReportId(report.getId());
				reportData.setDimList(finalTplDimList);
				// 设置维度信息
				reportData.setDimValList(targetDimValList);
				// 设置期间
				reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
				reportData.setMainTable(template.isMainTable());
				reportData.setAmountUnit(template.getAmountUnit());
				if (template.getTemplateType() == TemplateType.DETAIL) {
					int newRow = getNewRowIfDetailReportSmartGetValNeed(template, pageDimList, dimIdxMap, maxRowMap,
							totalRow, targetDimValList);
					// A negative row means no row could be given on the bill's page, so the bill
					// is dropped before any data is added.
					if (newRow < 0) {
						continue;
					}
					reportData.setRow(newRow);
					// For the plan amount column, the fixed column is used. Otherwise the expanded
					// dimension's value in this row looks up its column, and the current column is
					// kept if the value has none.
					if (detailColMap != null) {
						TemplateDim left = detailColMap.getLeft();
						if (left.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
							reportData.setCol(detailColMap.getRight().get(left.getDimensionId()));
						} else {
							Object dimValByDimType = reportData.getDimValByDimType(left.getDimType(), null);
							Integer colNum = detailColMap.getRight().get((Long) dimValByDimType);
							// 无对应列时保留原列
							int col = Objects.nonNull(colNum) ? colNum : reportData.getCol();
							reportData.setCol(col);
						}
					}
					// Collected so that only the detail rows added here are sorted after the loop.
					detailReportNewDataList.add(reportData);
				}
				report.getReportDataList().add(reportData);
			}

			List<Long> sourceIdList = reportData.getSourceIdList();
			sourceIdList = sourceIdList == null ? new ArrayList<>(16) : sourceIdList;
			// The bill id is added only once, so a bill that maps to the same data twice is not
			// listed twice.
			if (!sourceIdList.contains(billBizInfo.getBillId())) {
				sourceIdList.add(billBizInfo.getBillId());
			}
			reportData.setSourceIdList(sourceIdList);
			reportData.setSmartGelFlag(true);

			// 金额
			// 金额转换单位(根据模版单位)
			AmountUnit amountUnit = template.getAmountUnit();
			// Both amounts convert from unit ONE to the template unit. The AmountUnit name must
			// also be an AmountUnitEnum constant, or valueOf throws IllegalArgumentException.
			BigDecimal finalPlanAmt = AmountUtil.convert(AmountUnitEnum.ONE,
					AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
			BigDecimal finalReferenceAmt = AmountUtil.convert(AmountUnitEnum.ONE,
					AmountUnitEnum.valueOf(AmountUnitEnum.class, amountUnit.name()), amt);
			// The first time this call touches a data row, its stored amounts are replaced; later
			// bills add to them. E.g. bills of 100 and 50 on one row leave 150, not the old value
			// plus 150.
			if (reportDataSet.contains(reportData)) {
				finalPlanAmt = reportData.getPlanAmt() != null ? reportData.getPlanAmt().add(finalPlanAmt)
						: finalPlanAmt;
				finalReferenceAmt = reportData.getPlanReferenceAmt() != null
						? reportData.getPlanReferenceAmt().add(finalReferenceAmt)
						: finalReferenceAmt;
			} else {
				reportDataSet.add(reportData);
			}

			// 设置单据与报表数据关系
			bizBillAndRDMap.computeIfAbsent(billBizInfo.getBillId(), o -> new ArrayList<>()).add(reportData);
			reportData.setDirty(true);
			reportData.setPlanReferenceAmt(finalReferenceAmt);
			// The reference amount is always written. The plan amount is written only for
			// FILLPLANAMT templates or when isSyncPlanAmt is true.
			if (smartGetValSetType != TemplateSmartGetValSetType.FILLPLANAMT && !isSyncPlanAmt) {
				continue;
			}
			// 取数设置为填充规划金额或同步规划金额时，同时设置规划金额
			reportData.setPlanAmt(finalPlanAmt);

		}
		// Rates missing for any bill fail the whole call, and sorting and afterSmartGelReportData
		// are then skipped.
		List<String> errorMsgList = buildNonExistRateErrorMsgIfNeed(exchangeRateMap);
		if (!EmptyUtil.isEmpty(errorMsgList)) {
			return FpmOperateResult.error(errorMsgList);
		}
		ReportHelper.sortDetailReportDataRowByDim(template, detailReportNewDataList, system);
		afterSmartGelReportData(report, reportDataSet, system);
		return FpmOperateResult.success();
	}

	/**
	 * Only for detail templates: records the highest existing row for each page member
	 * combination, e.g. members [11, 22] give key "11#22", and 0 when the page has no data. Fixed
	 * templates get an empty list and no entries.
	 */
	private List<Long> getPageDimList(Report report, ReportTemplate template, Map<String, Integer> maxRowMap) {
		List<Long> pageDimList = new ArrayList<>(3);
		if (template.getTemplateType() == TemplateType.DETAIL) {
			// 选择明细表的时候，处理分页最大行号
			Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = template.buildPageDimAndValGroup();
			// 分页维度列表
			pageDimList = pageDimAndValGroup.getLeft();
			List<List<Long>> right = pageDimAndValGroup.getRight();
			for (List<Long> pageDimIdList : right) {
				List<Object> collect = pageDimIdList.stream().map(item -> (Object) item).collect(Collectors.toList());
				Optional<Integer> max = report.getReportDataByDimInfo(pageDimList, collect).stream()
						.map(ReportData::getRow).max(Integer::compareTo);
				int currMaxRow = max.orElse(0);
				String pageDimIdStr = pageDimIdList.stream().map(Object::toString).collect(Collectors.joining("#"));
				maxRowMap.put(pageDimIdStr, currMaxRow);
			}
		}
		return pageDimList;
	}

	/**
	 * Returns null for fixed templates. With an expanded column dimension, its members get
	 * consecutive columns starting at its index among the visible column dimensions sorted by
	 * sequence, e.g. index 2 with three members gives 2, 3, 4. Without one, only the plan amount
	 * dimension is mapped to its column.
	 */
	private Pair<TemplateDim, Map<Long, Integer>> getTemplateDimMapPairByDetail(Report report,
			ReportTemplate template) {
		if (template.getTemplateType() != TemplateType.DETAIL) {
			return null;
		}
		Optional<TemplateDim> first = template.getColDimList().stream().filter(TemplateDim::isExpand).findFirst();
		List<TemplateDim> sortedDimList = template
				.getColDimList().stream().filter(TemplateDim::isVisible).sorted(Comparator
						.comparing(TemplateDim::getSequence, Integer::compareTo))
				.collect(Collectors.toList());
		boolean hasExpend = first.isPresent();
		Pair<TemplateDim, Map<Long, Integer>> detailColMap;
		if (hasExpend) {
			TemplateDim templateDim = first.get();
			int col = sortedDimList.indexOf(templateDim);
			List<Long> memberScope = templateDim.getMemberScope();
			Map<Long, Integer> colMap = new HashMap<>(16);
			// An expanded period dimension uses the report's current detail periods. When there
			// are none, it falls back to the member scope below.
			if (templateDim.getDimType() == DimensionType.PERIOD) {
				List<Long> detailPeriodIds = report.getCurrentReportPeriodDetail().stream().map(DimMember::getId)
						.collect(Collectors.toList());
				if (!EmptyUtil.isEmpty(detailPeriodIds)) {
					for (Long memberId : detailPeriodIds) {
						colMap.put(memberId, col++);
					}
				}
			}
			if (colMap.isEmpty()) {
				for (Long memberId : memberScope) {
					colMap.put(memberId, col++);
				}
			}

			detailColMap = Pair.of(templateDim, colMap);
		} else {
			// Needs a plan amount column dimension; when there is none, get() throws
			// NoSuchElementException.
			TemplateDim templateDim = template
					.getColDimList().stream().filter(item -> DetailDimType.PLAN_AMOUNT == item.getDetailDimType())
					.findFirst().get();
			int col = sortedDimList.indexOf(templateDim);
			Map<Long, Integer> colMap = new HashMap<>(16);
			colMap.put(templateDim.getDimensionId(), col);
			detailColMap = Pair.of(templateDim, colMap);
		}
		return detailColMap;
	}

	/**
	 * Groups bill values of base data detail dimensions by entity so the provider can look them up
	 * by name in batches. toMap throws IllegalStateException when two mappings share a bill
	 * property.
	 */
	private BaseDataByNameProvider getBaseDataProvider(List<BillBizInfo> billBizInfoS, Map<Long, Dimension> dimMap,
			List<MatchMapping> mappings) {
		// 获取导入属性对应的维度
		Map<String, Long> propAndDimMap = mappings.stream()
				.collect(Collectors.toMap(MatchMapping::getBizProp, MatchMapping::getDimId));
		List<List<BizProps>> bizPropsList = billBizInfoS.stream().map(BillBizInfo::getBizProps)
				.collect(Collectors.toList());
		Map<String, List<String>> entityAndNameListMap = new HashMap<>();
		for (List<BizProps> bizProps : bizPropsList) {
			// 基础数据类型的明细维度对应的导入属性
			List<BizProps> needHandleList = bizProps.stream().filter(item -> {
				// 获取导入属性对应维度信息
				Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
				if (currDim1 == null) {
					return false;
				}
				if (currDim1.getDimType() != DimensionType.DETAILDIM) {
					return false;
				}
				return MemberType.BASE_DATA == currDim1.getMemberType()
						|| MemberType.MUTI_BASE_DATA == currDim1.getMemberType();
			}).collect(Collectors.toList());
			if (!EmptyUtil.isEmpty(needHandleList)) {
				// The counterparty type prop of this bill gives the entity under which its
				// counterparty names are collected.
				Optional<BizProps> first = needHandleList.stream().filter(item -> {
					Dimension currDim1 = dimMap.get(propAndDimMap.get(item.getBizProp()));
					return currDim1.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE;
				}).findFirst();
				BizProps opTypeInfo = null;
				if (first.isPresent()) {
					opTypeInfo = first.get();
				}
				for (BizProps props : needHandleList) {
					Dimension currDim = dimMap.get(propAndDimMap.get(props.getBizProp()));
					// Multi base data dimensions and null values are not collected.
					if (MemberType.MUTI_BASE_DATA != currDim.getMemberType() && props.getValue() != null) {
						DetailDimType detailDimType = currDim.getDetailDimType();
						if (detailDimType == DetailDimType.COUNTERPARTY_NAME) {
							// 对手方名称按交易对手类型对应的实体收集
							if (opTypeInfo != null) {
								entityAndNameListMap.computeIfAbsent(opTypeInfo.getValue().toString(),
										o -> new ArrayList<>(16)).add(props.getValue().toString());
							}
						} else {
							// The detail type's extension value names the entity when present;
							// otherwise the dimension's base data type does.
							String entity = Objects.isNull(detailDimType.getExtVal()) ? currDim.getBaseDataType()
									: detailDimType.getExtVal().toString();
							entityAndNameListMap.computeIfAbsent(entity, o -> new ArrayList<>(16))
									.add(props.getValue().toString());
						}
					}
				}
			}
		}
		return new BaseDataByNameProvider(entityAndNameListMap);
	}

    /**
     * Audits a report and its sub reports. For a main table it writes effect flags, plan status
     * and collection states, and may aggregate into a summary plan. Otherwise it only copies plan
     * amounts into report plan amounts. The tracer wraps the lambda and returns its result.
     */
    @Override
    public FpmOperateResult<Void> auditReport(Long reportId, List<Long> subReportIdList, Long sumOrgId, boolean mainTable){
        return CommonUtils.traceInTracer("auditReport", span-> {
            FpmContext fpmContext = FpmContext.get();
            Map<Long, DimMember> dimMemberMap = (Map<Long, DimMember>)fpmContext.get("dimMemberMap");
            FundPlanSystem fundPlanSystem = (FundPlanSystem)fpmContext.get("fundSystem");
            Long periodId = (Long)fpmContext.get("periodId");
            span.addTag("start audit report");
            if (mainTable) {
                // A null sumOrgId, or an id missing from dimMemberMap, leaves sumOrgMember null
                // and so selects the no-summary path; a found member must be an OrgMember or the
                // cast fails.
                OrgMember sumOrgMember = sumOrgId != null ? (OrgMember) dimMemberMap.get(sumOrgId) : null;
                // With a summary organization the reports stay REPORTING, waiting for summary
                // approval; without one they become ENABLE at once. Example: sumOrgId null gives
                // ENABLE, so the effect flag is "1" and the real-amount and sync steps below run.
                ReportStatus tempFinalStatus = sumOrgMember != null ? ReportStatus.REPORTING : ReportStatus.ENABLE;
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set forgplanamt=fplanamt,freportplanamt=fplanamt, feffectflag =? where fid=?";
                String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                List<Object[]> dataExeParams = new LinkedList<>();
                // Parameter rows hold the main report first, then one row per sub report;
                // subReportIdList is iterated directly and must not be null.
                mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", reportId});
                dataExeParams.add(new Object[]{tempFinalStatus.getVal(), reportId});
                for (Long subReportId : subReportIdList) {
                    mainDataExeParams.add(new Object[]{tempFinalStatus == ReportStatus.ENABLE ? "1" : "0", subReportId});
                    dataExeParams.add(new Object[]{tempFinalStatus.getVal(), subReportId});
                }
                logger.info("主表审核-汇总编报，更新计划编制表，{}", reportId);
                // The main-data batch runs before the summary aggregation, so a failed aggregation
                // below returns an error after these rows were already written.
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
                span.addTag("executeBatch reportMainDataUpdateSql");
                if (sumOrgMember != null) {
                    ReportQDTO reportQDTO = new ReportQDTO();
                    reportQDTO.setReportOrgId(sumOrgMember.getId());
                    reportQDTO.setReportPeriodId(periodId);
                    reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                    // Looks up the summary plan report for the summary organization and period;
                    // only the first one found is used.
                    List<Report> sumPlanReportList = reportRepo.loadReport(reportQDTO);
                    span.addTag("load sumplan Report");
                    if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                        // Every report returned for the SUMPLAN type must be a SumPlanReport,
                        // otherwise the cast throws.
                        List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport)item).collect(Collectors.toList());
                        Set<Long> reportIdSet = new HashSet<>();
                        reportIdSet.add(reportId);
                        // Only the main report is loaded with all dimensions and aggregated
                        // upward; sub reports are not part of reportList here.
                        List<Report> reportList = reportRepo.loadReportWithAllDimension(reportIdSet);
                        span.addTag("load sumplan sub Report ");
                        logger.info("主表审核-汇总编报，数据汇总，{}", finalSumPlanReportList.get(0).getId());
                        FundPlanSystem system = (FundPlanSystem) fpmContext.get("fundSystem");
                        SumPlanReport sumPlanReport = finalSumPlanReportList.get(0);
                        //汇总后修改报表状态
                        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.sumPlanReportUpper(reportList, sumPlanReport, system);
                        span.addTag("sumPlanReportSum");
                        // A failed aggregation stops the audit before collection, status,
                        // real-amount and sync updates.
                        if (!sumPlanResult.isSuccess()) {
                            return FpmOperateResult.error(sumPlanResult.getMessageList());
                        }
                        logger.info("主表审核-汇总编报，更新汇总表-before，{}", sumPlanReport.getId());
                        sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                        span.addTag("update sumPlanReportSum result");
                        logger.info("主表审核-汇总编报，更新汇总表-after，{}", sumPlanReport.getId());
                        asyncUpdateUnCompleteApprovedRecordIfNeed(sumOrgMember.getId(), periodId, sumPlanReport);
                    }
                }
                Set<Long> reportIdS = new HashSet<>();
                reportIdS.add(reportId);
                reportIdS.addAll(subReportIdList);
                // Collections linked to the main or any sub report become applied and audited,
                // whatever the final status.
                List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
                if (!EmptyUtil.isEmpty(inoutCollectList)){
                    inoutCollectList.forEach(item -> {
                        item.setApplyStatus(ApplyStatus.APPLIED);
                        item.setBillStatus(BillStatus.AUDITED);
                    });
                    //批量修改
                    inoutCollectRep.save(inoutCollectList);
                }
                span.addTag("save inoutCollect");
                logger.info("主表审核-汇总编报，更新计划编制表reportUpdateSql，{}", reportId);
                // Plan status is written only after the summary aggregation and the collection
                // save have finished.
                DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
                //审核生效后更新实际经营金额值
                if (tempFinalStatus == ReportStatus.ENABLE) {
                    List<Object[]> actUpdateParam = new LinkedList<>();
                    actUpdateParam.add(new Object[]{reportId});
                    String actAmountUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid=?";
                    DB.executeBatch(DBRouteConst.TMC,actAmountUpdateSql,actUpdateParam);
                    // The begin/end subject real-amount calculation is deferred until the outer
                    // transaction commits and then started in a new transaction. It is keyed by
                    // the main report id and covers the main and sub reports, using the fund plan
                    // system captured from the context at entry.
                    TX.addCommitListener(new CommitListener() {
                        @Override
                        public void onCommitted() {
                            try (TXHandle tx = TX.requiresNew()) {
                                Set reportIds = new HashSet(subReportIdList);
                                reportIds.add(reportId);
                                Map param = new HashMap(4);
                                param.put("reportIds", reportIds);
                                param.put("system", fundPlanSystem);
                                FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(reportId), "updateBeginEndSubjectRealAmount", param);
                            }
                        }
                    });
                }

                // Reports that feed a summary organization are not synced here.
                if (sumOrgMember == null) {
                    shrekReportDataService.syncReport(reportId);
                }

            } else {
                // A non-main table changes no status or flag; it only makes the report plan amount
                // equal to the plan amount for that id.
                String reportMainDataUpdateSql = "update t_fpm_reportdatamain set freportplanamt=fplanamt where fid=?";
                List<Object[]> mainDataExeParams = new LinkedList<>();
                mainDataExeParams.add(new Object[]{reportId});
                DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            }
            span.addTag("audit report end");
            return FpmOperateResult.success();
        });
    }

    /**
     * @Description   反审核
     */
    @Override
    public FpmOperateResult unAuditReport(Report report, ReportOpType opType) {
        // Un-audits a report. Only a main-table template does any work, through mainReportUnAudit;
        // any other template returns success without changes. The span is closed on every return
        // path.
        try (IFpmTraceSpan unAuditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "unAuditReport"))) {
            logger.info(String.format("报表反审核，%s", report.getId()));
            unAuditSpan.addTag("unAuditReport-loadSystem");
            // The fund plan system is loaded before the transaction opens and passed down to the
            // summary cancellation.
            FundPlanSystem fundPlanSystem = dimRepo.loadSystem(report.getSystemId());
            unAuditSpan.addTag("unAuditReport-checkReport");
            // TX.required joins a current transaction or starts one, so every batch update in
            // mainReportUnAudit commits or rolls back together.
            try (TXHandle h = TX.required()) {
                try {
                    ReportTemplate template = report.getTemplate();
                    if (template.isMainTable()) {
                        //反审核需要先对主表进行审核，更新相应子表状态
                        FpmOperateResult<Void> mainReportUnAudit = mainReportUnAudit(report, fundPlanSystem);
                        if (!mainReportUnAudit.isSuccess()) {
                            // Marking rollback undoes any SQL that ran before the failure, such as
                            // summary-plan updates already saved.
                            h.markRollback();
                            return mainReportUnAudit;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including failed casts on company or period members, is
                    // logged and turned into an error result after the rollback mark.
                    h.markRollback();
                    logger.error("报表反审核异常", e);
                    return FpmOperateResult.error(e.toString());
                }
            }
            return FpmOperateResult.success();
        }
    }

    /**
     * Disables a main report and its sub reports. It cancels their contribution to the parent
     * summary plan, writes effect flags and plan status, syncs when no summary organization
     * applies, and reverts the linked collections. Every report ends up DISABLE.
     */
    private FpmOperateResult<Void> mainReportUnAudit(Report report, FundPlanSystem fundPlanSystem) {
        try (IFpmTraceSpan auditSpan = IFpmTracer.getInstance().createSpan(String.format("%s-%s", ReportBizService.class.getSimpleName(), "mainReportUnAudit"))) {
            auditSpan.addTag("mainReportUnAudit-querySubReport");
            List<Long> subReportIdS = reportRepo.querySubReportId(report.getId());
            // An empty default list lets the loops below run when the report has no sub reports.
            List<Report> subReports = new ArrayList<>(16);
            if (!EmptyUtil.isEmpty(subReportIdS)) {
                subReports = reportRepo.loadReport(new HashSet<>(subReportIdS));
            }
            auditSpan.addTag("mainReportAudit-bizHandle");
            // The first company member must be an OrgMember. The parent summary organization comes
            // from the summary configuration for the report's system and period type, and may be
            // null.
            OrgMember reportOrg = report.getCompanyMemberList().get(0);
            SumPlanParamConfig sumPlanParamConfig = sumPlanRepository.loadSumConfigBySystem(report.getSystemId(), report.getReportPeriodType().getReportPeriodId());
            OrgMember sumOrgMember = SumPlanRelationHelper.getParentSumOrg(reportOrg, sumPlanParamConfig, fundPlanSystem);
            ReportStatus finalStatus = ReportStatus.DISABLE;

            String reportMainDataUpdateSql = "update t_fpm_reportdatamain set feffectflag =? where fid=?";
            String reportUpdateSql = "update t_fpm_report set fplanstatus=? where fid=?";
            List<Object[]> mainDataExeParams = new LinkedList<>();
            List<Object[]> dataExeParams = new LinkedList<>();
            // Effect flag "0" and DISABLE are set in the SQL parameters and also on the in-memory
            // reports, before those reports are handed to cancelSumPlanReportUpper below.
            mainDataExeParams.add(new Object[]{ "0", report.getId()});
            dataExeParams.add(new Object[]{finalStatus.getVal(), report.getId()});
            report.setReportStatus(finalStatus);
            report.getReportDataList().forEach(item -> item.setEffectFlag(false));
            for (Report subReport : subReports) {
                //反审核不需要更新预算指标的值
                mainDataExeParams.add(new Object[]{ "0", subReport.getId()});
                dataExeParams.add(new Object[]{finalStatus.getVal(), subReport.getId()});
                subReport.setReportStatus(finalStatus);
                subReport.getReportDataList().forEach(item -> item.setEffectFlag(false));
            }
            auditSpan.addTag("mainReportUAudit-loadInoutColl");
            Set<Long> reportIdS = new HashSet<>();
            reportIdS.add(report.getId());
            reportIdS.addAll(subReports.stream().map(Report::getId).collect(Collectors.toList()));
            if (sumOrgMember != null) {
                // Unlike auditReport, the cancellation gets the main report plus all sub reports.
                List<Report> reportList = new ArrayList<>(reportIdS.size());
                reportList.add(report);
                reportList.addAll(subReports);
                auditSpan.addTag("mainReportAudit-sumOrgSum");
                ReportQDTO reportQDTO = new ReportQDTO();
                reportQDTO.setReportOrgId(sumOrgMember.getId());
                // The period for the summary lookup is the report's first period member, which
                // must be a PeriodMember.
                reportQDTO.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
                reportQDTO.setReportPlanType(ReportPlanType.SUMPLAN);
                auditSpan.addTag("mainReportAudit-loadSumOrgData");
                List<Report> sumPlanReportList = reportRepo.loadReportWithAllDimensionByParam(reportQDTO);
                if (!EmptyUtil.isEmpty(sumPlanReportList)) {
                    List<SumPlanReport> finalSumPlanReportList = sumPlanReportList.stream().map(item -> (SumPlanReport)item).collect(Collectors.toList());
                    //修改汇总组织下的汇总表及相应子表数据
                    auditSpan.addTag("mainReportAudit-sumPlanReportSum");
                    FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = sumPlanService.cancelSumPlanReportUpper(reportList, finalSumPlanReportList.get(0), fundPlanSystem);
                    if (!sumPlanResult.isSuccess()) {
                        // A failed cancellation returns before any report or data-main batch in
                        // this method runs.
                        return FpmOperateResult.error(sumPlanResult.getMessageList());
                    }
                    sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
                }
            }
            auditSpan.addTag("mainReportAudit-db");
            // Flags are written before status, and both only after the summary plan has been
            // updated.
            DB.executeBatch(DBRouteConst.TMC, reportMainDataUpdateSql, mainDataExeParams);
            DB.executeBatch(DBRouteConst.TMC, reportUpdateSql, dataExeParams);
            if (sumOrgMember == null) {
                shrekReportDataService.syncReport(report.getId());
            }
            // Collections are loaded for the main and all sub report ids; the handler changes them
            // in memory, and the save below persists them.
            List<InoutCollect> inoutCollectList = inoutCollectRep.loadByReportId(reportIdS);
            auditSpan.addTag("mainReportUAudit-handleInoutColl");
            // The shown handler only sets apply status and always returns success.
            FpmOperateResult<Void> inOutHandel = reportUnAuditInOutHandel(inoutCollectList, reportIdS);
            if (!inOutHandel.isSuccess()) {
                return inOutHandel;
            }
            if (!EmptyUtil.isEmpty(inoutCollectList)) {
                inoutCollectRep.save(inoutCollectList);
            }
        }
        return FpmOperateResult.success();
    }

    /**
     * Reverts collections to APPLYING unless they are also linked to another report that is still
     * ENABLE. Example: a collection linked to reports 1 and 5, with reportIdS {1, 2}. If report 5
     * loads as ENABLE, the collection keeps its status; if report 5 is DISABLE, it becomes
     * APPLYING.
     */
    private FpmOperateResult<Void> reportUnAuditInOutHandel(List<InoutCollect> inoutCollectList, Set<Long> reportIdS){
        //检索同时关联到其他报表的收支归集
        List<InoutCollect> otherInOutList = inoutCollectList.stream()
                .filter(item -> {
                    List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                    return inoutReportRelationList.stream()
                            .anyMatch(o -> !reportIdS.contains(o.getPlanReportId()));
                }).collect(Collectors.toList());
        // Stays null when no collection links outside reportIdS; every collection then reverts.
        List<Long> otherEnableReportIdS = null;
        if (!EmptyUtil.isEmpty(otherInOutList)) {
            // The id set takes every relation of those collections, not only the outside ones, and
            // only report status is requested from the repository.
            Set<Long> reportIdSet = otherInOutList.stream()
                    .map(InoutCollect::getInoutReportRelationList).flatMap(Collection::stream).map(InoutCollect.InoutReportRelation::getPlanReportId)
                    .collect(Collectors.toSet());
            ReportNeedPropDTO reportNeedPropDTO = new ReportNeedPropDTO();
            reportNeedPropDTO.setNeedReportStatus(true);
            List<Report> reports = reportRepo.loadSimpleReport(reportIdSet, reportNeedPropDTO);
            otherEnableReportIdS = reports.stream().filter(item -> item.getReportStatus() == ReportStatus.ENABLE).map(Report::getId).collect(Collectors.toList());
        }
        List<Long> finalOtherEnableReportIdS = otherEnableReportIdS;
        inoutCollectList.stream().filter(item -> {
            //关联的其他报表均未启用时还原为申请中状态
            if (EmptyUtil.isEmpty(finalOtherEnableReportIdS)) {
                return true;
            } else {
                List<InoutCollect.InoutReportRelation> inoutReportRelationList = item.getInoutReportRelationList();
                return inoutReportRelationList.stream()
                        .noneMatch(o -> finalOtherEnableReportIdS.contains(o.getPlanReportId()));
            }

        }).forEach(item -> {
            item.setApplyStatus(ApplyStatus.APPLYING);
        });
        return FpmOperateResult.success();
    }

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
        Map<Long, DynamicObject> reportDyMap = reportDyColl.stream().collect(Collectors.toMap(key -> key.getLong("id"),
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



    private Set<Long> recalculateFixSubReportAmt(List<Long> fixSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {


        // Reports are loaded and processed one group at a time rather than all in a single query.
        List<List<Long>> fixSubReportIdGroup = ListUtils.splitList(fixSubReportIds, 2L);
        // The result starts with every id and loses only those whose save fails, so an id that
        // loadReport does not return still counts as successful.
        Set<Long> successFixSubReportIdSet = new HashSet<>(fixSubReportIds);





        for (List<Long> subReportIds : fixSubReportIdGroup) {


            List<Report> fixSubReports = this.reportRepo.loadReport(new HashSet(subReportIds));

            for (Report fixReport : fixSubReports) {


                // Empty data cells are generated before the save, so the saved report has cells
                // for its dimension combinations.
                this.reportService.genEmptyReportData(fixReport, fundPlanSystem, false);

                FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(fixReport, fundPlanSystem);
                if (!saveResult.isSuccess()) {

                    // A failed sub-report is never summed into the main report.
                    successFixSubReportIdSet.remove(fixReport.getId());





                } else if (mainReport != null) {


                    // When mainReport is null, the fixed sub-reports are only saved.
                    clearMainReportDetailInputSubjectAmt(mainReport, fixReport, fundPlanSystem);

                    this.reportService.sumToParent(mainReport, fixReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }
        }

        return successFixSubReportIdSet;
    }











    private void recalculateMainReportAmt(Report mainReport, FundPlanSystem fundPlanSystem, Set<Long> upperSumSubReportIdSet) {



        List<Long> allSubReportIds = this.reportRepo.querySubReportId(mainReport.getId());
        // Ids in upperSumSubReportIdSet are skipped, and distinct() keeps a repeated id from being
        // summed twice.
        List<Long> noneUpperSumSubReportIds = allSubReportIds.stream().filter(reportId -> !upperSumSubReportIdSet.contains(reportId)).distinct().collect(Collectors.toList());


        if (!EmptyUtil.isEmpty(noneUpperSumSubReportIds)) {


            List<List<Long>> subReportGroup = ListUtils.splitList(noneUpperSumSubReportIds, 2L);


            for (List<Long> subReportIds : subReportGroup) {

                List<Report> subReports = this.reportRepo.loadReport(new HashSet(subReportIds));

                for (Report subReport : subReports) {

                    clearMainReportDetailInputSubjectAmt(mainReport, subReport, fundPlanSystem);

                    this.reportService.sumToParent(mainReport, subReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }


        }


        // Empty cells are generated after summing, just before the save. The save result is not
        // checked.
        this.reportService.genEmptyReportData(mainReport, fundPlanSystem, false);


        saveReportWithoutSumToParent(mainReport, fundPlanSystem);
    }











    private void clearMainReportDetailInputSubjectAmt(Report mainReport, Report subReport, FundPlanSystem fundPlanSystem) {

        ReportTemplate parentTemplate = mainReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();

        // An empty set means there is nothing to clear for this template pair.
        Set<Long> detailInputSubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);
        if (detailInputSubjectIdSet.isEmpty()) {

            return;
        }


        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Only non-auxiliary rows are cleared, and only when their subject dimension value equals
        // a member of the set.
        mainReport.getReportDataList()
                .stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> {
                    Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                    return detailInputSubjectIdSet.contains(subjectId);
                })
                .forEach(ReportData::clearAmt);
    }















    /**
     * Returns null for a non-detail template, or when the page has no room for a new row.
     * Otherwise it returns the same reportData with the new dimensions and values.
     */
    private ReportData getNewDimensionInfoDataIfDetailReportSmartGetValNeed(ReportTemplate template, Map<Long, Integer> dimIdxMap, Map<String, Integer> maxRowMap, int totalRow, List<Long> pageDimList, ReportData reportData, List<TemplateDim> newDimList, List<Object> newDimValList) {

        if (!template.getTemplateType().isDetail())
            return null;



        // Without a visible main dimension that expands, row numbers never change, so the
        // dimensions are replaced in place.
        boolean existExpandTplDim = (template.getAllTemplateDim().stream().filter(TemplateDim::isVisible).filter(tpl -> tpl.getDimType().isMainDimensionType()).anyMatch(TemplateDim::isExpand));
        if (!existExpandTplDim) {

            reportData.setDimList(newDimList);
            reportData.setDimValList(newDimValList);
            return reportData;
        }


        boolean dimChanged = false;
        // Values are compared by position, up to the shorter of the two lists. The first
        // difference is enough to require a new row.
        for (int i = 0; i < newDimList.size() && i < newDimValList.size(); i++) {

            Long dimId = newDimList.get(i).getDimensionId();
            Object newDimVal = newDimValList.get(i);
            Object oldDimVal = reportData.getDimValByDimensionId(dimId);
            if (!Objects.equals(newDimVal, oldDimVal)) {

                dimChanged = true;
                break;
            }
        }
        if (dimChanged) {

            int newRow = getNewRowIfDetailReportSmartGetValNeed(template, pageDimList, dimIdxMap, maxRowMap, totalRow, newDimValList);

            if (newRow < 0) {

                return null;
            }
            reportData.setRow(newRow);
        }


        reportData.setDimList(newDimList);
        reportData.setDimValList(newDimValList);
        return reportData;
    }











    /**
     * Builds a key by joining the page-dimension values, in pageDimList order, with "#". For
     * example, values 10 and 20 give "10#20".
     */
    private int getNewRowIfDetailReportSmartGetValNeed(ReportTemplate template, List<Long> pageDimList, Map<Long, Integer> dimIdxMap, Map<String, Integer> maxRowMap, int totalRow, List<Object> newDimValList) {

        List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
        for (Long pageDimId : pageDimList) {

            dimMemIdStrList.add(newDimValList.get(dimIdxMap.get(pageDimId).intValue()).toString());
        }

        // Rows counted by totalRow are never reused, because the stored maximum is raised to at
        // least totalRow.
        int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), Integer.valueOf(0)).intValue(), totalRow);
        // Example: with totalRow 5, no stored entry and maxLineCount 3, currMaxRow is 5 and 5 >= 8
        // is false, so the method returns 6 and stores 6 for the key.
        if (currMaxRow >= template.getMaxLineCount().intValue() + totalRow) {
            return -1;
        }

        currMaxRow++;
        int newRow = currMaxRow;
        // The map is updated in place, so later calls for the same page continue numbering after
        // this row.
        maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
        return newRow;
    }
}
