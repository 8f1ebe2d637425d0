/*
 * Loads a summary plan record with its reports and prepares the data the summary plan domain
 * service needs for its transfer step. Both three-argument load methods run the same sequence:
 * read the record from the repository, load its reports, and build a SumPlanInfo around the first
 * report. They then gather lower-level reported data when the template asks for it, and pass
 * everything to service.transfer. The two variants differ only in whether reference-period data is
 * also loaded. Lower-level data comes from a query built out of the visible template dimensions,
 * with the org, period and currency scopes widened by summary configuration. All collaborators are
 * fetched from FpmServiceFactory when the instance is created and are shared by every call.
 *
 * Implements summary-plan operations over fund-plan reports. It loads the report or reports behind
 * a summary plan record. It widens lower-level organization data so that the same rows are also
 * counted under the upper organizations being summed. It also collects the report rows linked to a
 * record's approved-amount and inner-cancel entries. Report loading is handed to the report
 * service and the repositories, while row lookups by id go through the report data query service
 * and are converted back to ReportData. The org-expansion helper changes the list it is given in
 * place, and a full summation loads the record, its reports and the system's summary configuration
 * before passing the first report to the summation overload.
 *
 * Builds analysis views of a summarized fund plan. The summary path reads the summary record's
 * status and loads the summary report with its sub reports. It then trims the report's period
 * settings and exchange rates to fit an analysis template, optionally pulls lower-level sub-report
 * data, and hands everything to the sum plan domain service to transfer and rebuild report data.
 * The detail path derives a query range for each template dimension from the header's selections,
 * loads lower units' detail-template data, sorts it and lays it out from a computed start row.
 * Both paths change the passed template and the loaded report in place, so the order of steps
 * matters.
 *
 * Maintains summary (aggregate) fund-plan reports. It recalculates audited, enabled summary
 * reports, collapses sub-report rows into one row per dimension combination, orders rows by
 * dimension sort codes, rescales amounts between amount units, and rolls audited subordinate
 * planning reports up into a summary report. Auditing a summary record changes its status and then
 * takes one of two paths: if a higher summary report exists, it rolls the data into it under a
 * distributed lock; otherwise it writes the data back down to the organisations in a transaction.
 * The repositories and domain services held in the fields are shared by every method.
 *
 * Carries a summary plan approval down the reporting hierarchy and marks the affected plan reports
 * as effective. The entry routine gathers the audited summary records beneath the current node and
 * re-writes their compiled data. It then resolves the leaf reporting orgs those summaries cover
 * and switches the leaf plan reports and data to effective. Next it updates the summary records
 * and reports, and snapshots the summary config. Last, it copies pre-calculated actuals for
 * period-start/end and formula subjects, and recalculation is queued for after commit.
 *
 * Writes approved figures from last-level plan data back into summary plan report data.
 * doReverseWriteDownReport collects the summary records' ids and report orgs. It loads the
 * approved last-level rows together with their related and main-report rows, then the summary rows
 * for their subjects, and then any other sources those summary rows list. It indexes the summary
 * rows by dimension info and adds each last-level row into every summary row that names it as a
 * source. One shared SumPlanUpdateInfo tracks which summary rows were zeroed and must be saved,
 * and several helpers grow the same last-level list in place.
 *
 * Pulls plan data from lower-level plan reports into an upper summary report and writes the
 * result. The summation method takes the audited lower summary records plus the current one and
 * resolves their last-stage reporting orgs. It then finds audited, reporting-status main plan
 * reports for those orgs in the record's period and passes each group to a caller-supplied
 * callback, which builds a SumPlanUpdateInfo. Every update info goes through batchSaveOrUpdate,
 * which updates amounts, saves summary records, source entries and new report data, and writes
 * statuses for the final end-flagged info. A separate lookup returns the ids of DISABLE-status
 * summary plan reports held by a parent sum-audit node.
 *
 * Reverses the audit of summary plan records, runs internal offsets for a summary, keeps
 * summary-config snapshots on reports up to date, and rebuilds a summary report's amounts from its
 * summed child reports. unAudit loads the record, its reports and the system's summary config,
 * then changes their statuses. At the top level it rolls back all lower-level reports inside a
 * transaction. When an upper summary report exists, it subtracts this level's data from that
 * report under a distributed lock keyed by account and upper report id. innerCancelAmt has
 * DataSourceHandler prepare offset parameters, runs them through InternalOffsetContext, and
 * replaces earlier offset records in a new transaction.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.dataproc.query.IDimensionCombinationQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.ISyncShrekReportDataService;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.TemplateDimMemScopeType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.domain.service.ISumPlanService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.mvc.service.dto.RDBizLoadDto;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import kd.bos.db.DB;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.MetricHeader;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelDetail;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecordCount;
import kd.tmc.fpm.business.mvc.service.dto.ReportQueryParamDTO;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.business.utils.ReportUtils;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.Supplier;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import com.alibaba.fastjson.JSON;
import java.util.LinkedHashMap;
import java.util.function.BiFunction;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DetailDataType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.sumplan.EvalDimensionCombination;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.mvc.repository.dto.ReportQDTO;
import kd.tmc.fpm.business.mvc.service.dto.RecalculateSumPlanAmtParamDTO;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.helper.FpmAsyncCalculateHelper;
import java.util.LinkedList;
import java.util.function.Consumer;
import kd.tmc.fpm.business.domain.formula.SubjectFindReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtDetailInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ReportKey;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.control.factory.RelateReportDataManagerFactory;
import kd.tmc.fpm.common.enums.AmountUnitEnum;
import kd.tmc.fpm.business.domain.model.sumplan.DetailEntryReportData;
import kd.tmc.fpm.business.domain.model.sumplan.MainEntryReportData;
import kd.tmc.fpm.business.service.dimension.ICustomDimSeqService;
import org.apache.commons.collections4.MapUtils;
import com.alibaba.fastjson.serializer.SerializeFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimplePropertyPreFilter;
import kd.bos.util.ExceptionUtils;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRule;
import kd.tmc.fpm.business.domain.model.sumplan.SumOrCancelPlanReportUpperParam;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigSnapshot;
import kd.tmc.fpm.business.service.interior.offset.context.InternalOffsetContext;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetMessage;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.datasource.DataSourceHandler;
import kd.tmc.fpm.common.property.SummaryConfigSnapshotProp;
import kd.tmc.fpm.common.utils.MD5Utils;

/**
 * Stateless apart from its collaborators, so one instance serves calls that each work on their own
 * template, header and report objects.
 * Implements the summary-plan business service. The methods are private helpers called in a fixed
 * order from reverseWriteDownReport.
 */
public class SumPlanBizServiceImpl implements ISumPlanBizService {

    /**
     * Static logger; in this class it only records a KDBizException before the exception is
     * rethrown.
     */
    private static Log logger = LogFactory.getLog(SumPlanBizServiceImpl.class);
    private ISumPlanRepository repository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private IReportRepository reportRepository;
    private IReportBizService reportBizService;
    private IDimensionRepository dimensionRepository;
    private IReportService reportService;
    private ISumPlanService service = FpmServiceFactory.getBizService(ISumPlanService.class);
    private IReportDataQueryService dataQueryService ;
    private IReportDataBizService reportDataBizService;
    private IDataSaveService dataSaveService;
    private ITemplateRepository templateRepository;

    private IDimensionCombinationQueryService dimensionCombinationQueryService;

    private ISyncShrekReportDataService shrekReportDataService;
    private SumPlanDataService sumPlanDataService;
    private ISummaryConfigService iSummaryConfigService;

    /**
     * The remaining collaborators are looked up here; repository and service are set by their
     * field initializers, which run before this body, so every field is assigned once construction
     * ends.
     */
    public SumPlanBizServiceImpl() {
        reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        reportService = FpmServiceFactory.getBizService(IReportService.class);
        dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);
        dataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        reportDataBizService = FpmServiceFactory.getBizService(IReportDataBizService.class);
        reportBizService = FpmServiceFactory.getBizService(IReportBizService.class);
        dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);
        templateRepository = FpmServiceFactory.getBizService(ITemplateRepository.class);
        dimensionCombinationQueryService = FpmServiceFactory.getBizService(IDimensionCombinationQueryService.class);
        shrekReportDataService = FpmServiceFactory.getBizService(ISyncShrekReportDataService.class);
        sumPlanDataService = FpmServiceFactory.getBizService(SumPlanDataService.class);
        iSummaryConfigService = FpmServiceFactory.getBizService(ISummaryConfigService.class);
    }

    /**
     * Plain repository read: no reports are loaded, no SumPlanInfo is built and transfer is not
     * called.
     */
    @Override
    public SumPlanRecord load(Long id) {
        return repository.load(id);
    }


    /**
     * Full load, with true passed to both loading steps so reference-period data is included. Any
     * failed step returns an error result carrying that step's messages and skips the rest. A
     * KDBizException is logged and rethrown unchanged, and try-with-resources closes the span on
     * every exit path.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> load(Long id, FundPlanSystem system, SumPlanHeader sumPlanHeader) {

        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {

            span.addTag("load step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.load(id);

            span.addTag("load step2: getSumPlanReports");
            // Later steps take element 0 of getSumPlanReportList(), so the record must have at
            // least one summary report once this step succeeds.
            FpmOperateResult<Void> loadSumPlanReportResult = this.loadSumPlanReport(sumPlanRecord, system, true);
            if (!loadSumPlanReportResult.isSuccess()) {
                return FpmOperateResult.error(loadSumPlanReportResult.getMessageList());
            }

            span.addTag("load step3: getSumPlanInfo");
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);

            span.addTag("load step4: loadSumConfigBySystem for DIRECT_SUB_LEVEL");
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
            // Only the first summary report drives the lower-level query; the list is empty when
            // the template does not need lower data.
            List<ReportData> subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0), sumPlanRecord.getReportOrg(), system, true);

            span.addTag("load step6: transfer");
            // transfer gets the assembled info plus the lower data, which may be empty; on success
            // the same sumPlanRecord read in step 1 is returned.
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }


            return FpmOperateResult.success(sumPlanRecord);

        } catch (KDBizException e) {
            logger.error(e.getMessage(),e);
            throw e;
        }

    }


    /**
     * Same sequence and error handling as the full load, but false is passed to both loading steps
     * so reference-period data is left out; a change to one method's steps has to be repeated in
     * the other.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadWithOutReference(Long id, FundPlanSystem system, SumPlanHeader sumPlanHeader) {


        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {

            span.addTag("load step1: loadSumPlanRecord");
            SumPlanRecord sumPlanRecord = repository.load(id);

            span.addTag("load step2: getSumPlanReports");
            FpmOperateResult<Void> loadSumPlanReportResult = this.loadSumPlanReport(sumPlanRecord, system, false);
            if (!loadSumPlanReportResult.isSuccess()) {
                return FpmOperateResult.error(loadSumPlanReportResult.getMessageList());
            }

            span.addTag("load step3: getSumPlanInfo");
            SumPlanInfo sumPlanInfo = getSumPlanInfo(sumPlanRecord, sumPlanHeader, system);

            span.addTag("load step4: loadSumConfigBySystem for DIRECT_SUB_LEVEL");
            List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();
            // With false here, querySubReportRefData returns at its first check, so only data for
            // the report period is used.
            List<ReportData> subReportDataList = getDownSubReportDataIfNeed(sumPlanReportList.get(0), sumPlanRecord.getReportOrg(), system, false);

            span.addTag("load step6: transfer");
            FpmOperateResult<Void> transferResult = service.transfer(sumPlanInfo, subReportDataList);
            if (!transferResult.isSuccess()) {
                return FpmOperateResult.error(transferResult.getMessageList());
            }

            return FpmOperateResult.success(sumPlanRecord);

        } catch (KDBizException e) {
            logger.error(e.getMessage(),e);
            throw e;
        }


    }

    /**
     * The org member is the one in the system's main ORG dimension whose id matches the record's
     * report org. getRelationReportData receives the partly built info, so it sees every field set
     * before it.
     */
    private SumPlanInfo getSumPlanInfo(SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader, FundPlanSystem system) {
        List<SumPlanReport> sumPlanReportList = sumPlanRecord.getSumPlanReportList();


        //汇总组织成员，按汇总单的提报组织从组织维度中取得
        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        DimMember dimMember = orgDimension.getDimMemberById(sumPlanRecord.getReportOrg());

        SumPlanInfo sumPlanInfo = SumPlanInfo.builder()
                .sumPlanHeader(sumPlanHeader)
                .report(sumPlanReportList.get(0))
                .sumOrgMember(dimMember)
                .system(system)
                .currencyRateMap(sumPlanRecord.getCurrencyRateMap())
                .build();

        // 加载上次终审后的数据
        if (sumPlanRecord.getReportStatus() != ReportStatus.ENABLE) {
            // Runs only when the status is not ENABLE; a record in ENABLE status keeps whatever
            // approved amount record the builder left.
            ApprovedAmountRecord approvedAmountRecord = repository.loadApprovedAmtBySumId(sumPlanRecord.getId());
            sumPlanInfo.setApprovedAmountRecord(approvedAmountRecord);
        }

        //加载内部抵销记录
        List<InnerCancelRecord> innerCancelRecords = getInnerCancelRecords(sumPlanRecord.getId(), sumPlanHeader);
        sumPlanInfo.setInnerCancelRecordList(innerCancelRecords);

        //加载关联数据
        List<ReportData> relationDataList = getRelationReportData(sumPlanInfo);
        sumPlanInfo.setRelationDataList(relationDataList);


        return sumPlanInfo;
    }

    /**
     * 根据模板用途及组织维度范围，返回是否需要查询下级数据
     */
    private boolean needSearchDownData(ReportTemplate reportTemplate,TemplateDim orgDim) {

        // ANALYSIS templates always need lower data. SUMMARY templates need it only when an ORG
        // dimension exists and its scope type is DIRECT_SUB_LEVEL. Every other use type returns
        // false.
        if (reportTemplate.getTemplateUse() == TemplateUseType.ANALYSIS) {
            return true;
        } else if (reportTemplate.getTemplateUse() == TemplateUseType.SUMMARY) {
            if (Objects.isNull(orgDim)) {
                return false;
            }
            if (orgDim.getScopeType() != TemplateDimMemScopeType.DIRECT_SUB_LEVEL) {
                return false;
            }
            return true;
        }
        return false;
    }

    // 按需查询下级提报数据，不需要查询时返回空list
    private List<ReportData> getDownSubReportDataIfNeed(Report report, Long sumOrgId, FundPlanSystem system, boolean includeRefPeriod) {

        // Builds one query entry per visible template dimension, in template order, keeping
        // dimIdList and dimValList index-aligned. It then loads lower-level data and appends any
        // reference-period rows before handleSubLevelData sees the list. Returns an empty list
        // when no lower data is needed or when the load fails.
        ReportPeriodType reportPeriodType = report.getReportPeriodType();
        PeriodType detailPeriodType = reportPeriodType.getDetailPeriodType();

        ReportTemplate template = report.getTemplate();
        // The template must contain an ORG dimension, because get() on an empty Optional throws
        // NoSuchElementException.
        TemplateDim orgTplDim = template.getAllTemplateDim().stream().filter(item -> item.getDimType() == DimensionType.ORG).findFirst().get();

        // 1. 判断是否需要查询下级数据
        if(!needSearchDownData(template, orgTplDim)){
            return Collections.emptyList();
        }

        // 获取汇总配置参数
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(report);
        // 组织成员id -> 配置参数
        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // Both maps are keyed by org member id, and the merge function (a, b) -> a keeps the first
        // entry for a repeated id, so toMap does not throw on duplicates. A member absent from the
        // audit map is later read as not a summary audit node through getOrDefault.
        Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream()
                .collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity(), (a, b) -> a));
        // 组织成员id -> 是否汇总审批节点
        Map<Long, Boolean>  configInfoSumAuditMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, SumPlanParamConfigInfo::isSumAuditNode, (a, b) -> a));

        // 组装参数
        RDBizLoadDto rdBizLoadDto = new RDBizLoadDto();
        // Six is only the starting capacity; the lists grow if more dimensions are visible.
        List<Dimension> dimIdList = new ArrayList<>(6);
        List<List<Object>> dimValList = new ArrayList<>(6);
        List<TemplateDim> allTemplateDim = template.getAllTemplateDim();

        // 组织维度成员范围，用于处理下级数据
        List<Long> orgMemberScope = Collections.emptyList();
        // Holds the position of the PERIOD dimension in dimIdList so the reference-period query
        // can replace its values; -1 means no visible period dimension.
        int periodIdx = -1;
        for(TemplateDim templateDim : allTemplateDim){
            // Hidden dimensions are left out of both lists, so they do not restrict the query.
            if(!templateDim.isVisible()){
                continue;
            }
            Dimension dimension = system.getMainDimensionByDimensionId(templateDim.getDimensionId());
            // Copied so the edits below never change the template's own scope list.
            List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
            if (templateDim.getDimType() == DimensionType.ORG) {
                // The full ORG scope, including the summary org, is kept for handleSubLevelData;
                // it stays empty if the ORG dimension is hidden.
                orgMemberScope = new ArrayList<>(templateDim.getMemberScope());
                // Example: scope [10, 11, 12] with sumOrgId 10 becomes [11, 12]. If 11 is not a
                // summary audit node and has children 21 and 22, the lines below make it [11, 12,
                // 21, 22]. A member marked as a summary audit node adds only itself.
                memberScope = memberScope.stream().filter(item -> !Objects.equals(item, sumOrgId)).collect(Collectors.toList());

                // 非汇总审批节点的成员需带上其所有下级成员
                List<Long> finalMemberScope = memberScope;
                List<Long> allChildrenIdList = dimension.getAllDimMemberList().stream()
                        .filter(item -> finalMemberScope.contains(item.getId()) && !configInfoSumAuditMap.getOrDefault(item.getId(), Boolean.FALSE))
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());

                memberScope.addAll(allChildrenIdList);
            }


            // 期间维度取期间成员的所有下级成员
            if(templateDim.getDimType() == DimensionType.PERIOD && detailPeriodType != null){
                // The template's period scope is replaced, not merged. This branch is skipped when
                // the report period type has no detail period type.
                List<PeriodMember> periodMemberList = report.getPeriodMemberList();
                List<PeriodMember> memberList = periodMemberList;

                // 如果不滚动包含明细，则只展开第一个期间，其他的期间直接附加
                List<Long> rollPeriodMembers = Collections.emptyList();
                // Example: periods [P1, P2, P3] without roll-contains-detail expand only P1 into
                // its child ids, then append P2 and P3 as they are. With roll-contains-detail all
                // three are expanded and nothing is appended.
                if(!report.isRollContainsDetail()){
                    PeriodMember periodMember = periodMemberList.get(0);
                    memberList = Collections.singletonList(periodMember);

                    rollPeriodMembers = periodMemberList.subList(1,periodMemberList.size()).stream()
                            .map(DimMember::getId)
                            .collect(Collectors.toList());
                }

                memberScope = memberList.stream()
                        .map(DimMember::getAllChildMember)
                        .flatMap(Collection::stream)
                        .map(DimMember::getId)
                        .collect(Collectors.toList());
                memberScope.addAll(rollPeriodMembers);
            }

            // 当前汇总组织是汇总审批节点且配置了币种映射时，需要将下级组织的提报币种带上
            if(templateDim.getDimType() == DimensionType.CURRENCY){
                // configInfoMap must hold an entry for the summary org itself. Each sub-org report
                // currency id from the mapping case is added once: null lists are dropped and
                // distinct removes repeats among them.
                SumPlanParamConfigInfo configInfo = configInfoMap.get(sumOrgId);
                SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = configInfo.getCurrencyMapCase();
                if(configInfo.isSumAuditNode() && Objects.nonNull(currencyMapCase)){
                    List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();

                    List<Long> currencyIdList = currencyMapCaseInfoList.stream()
                            .map(SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId)
                            .filter(Objects::nonNull).flatMap(Collection::stream)
                            .distinct()
                            .collect(Collectors.toList());
                    memberScope.addAll(currencyIdList);
                }
            }

            // The index is read before the add, so it equals the position this dimension takes in
            // both lists.
            if(dimension.getDimType() == DimensionType.PERIOD){
                periodIdx = dimIdList.size();
            }

            dimIdList.add(dimension);
            // Values are boxed to Object because the DTO holds List<List<Object>>.
            dimValList.add(memberScope.stream().map(item-> (Object)item).collect(Collectors.toList()));

        }

        rdBizLoadDto.setDimIdList(dimIdList);
        rdBizLoadDto.setDimValList(dimValList);
        // The main query is anchored to the first report period; querySubReportRefData later
        // overwrites this with the reference period.
        rdBizLoadDto.setReportPeriodId(report.getPeriodMemberList().get(0).getId());

        // Only lower reports in REPORTING or ENABLE status are read, from the main table.
        List<ReportStatus> statusList = new ArrayList<>(2);
        statusList.add(ReportStatus.REPORTING);
        statusList.add(ReportStatus.ENABLE);
        rdBizLoadDto.setMainTable(Boolean.TRUE);
        rdBizLoadDto.setReportStatusList(statusList);

        // 查询下级数据
        FpmOperateResult<List<ReportData>> subReportDataResult = reportDataBizService.loadReportData(rdBizLoadDto, system);

        // A failed load counts as no lower data, so the callers still call transfer, with an empty
        // list.
        if(!subReportDataResult.isSuccess()){
            return Collections.emptyList();
        }
        // querySubReportRefData changes the period id and the period values in rdBizLoadDto, so it
        // must run after the main load above.
        List<ReportData> subReportDataList = subReportDataResult.getData();

        //去查参考期数据
        querySubReportRefData(includeRefPeriod, report, periodIdx, rdBizLoadDto, subReportDataList);

        // Receives the unfiltered org scope and the template ORG dimension, together with the
        // combined main and reference-period rows.
        handleSubLevelData(orgMemberScope, sumOrgId,system, subReportDataList,orgTplDim);

        return subReportDataList;
    }

    /**
     * 去查下级数据的参考期数据
     * @param rdBizLoadDto 已经查询好的业务参数
     * @param subReportDataList 查出来的数据集合
     */
    private void querySubReportRefData(boolean includeRefPeriod , Report report, int periodIdx, RDBizLoadDto rdBizLoadDto, List<ReportData> subReportDataList) {

        // 不包含参考期时不查
        if(!includeRefPeriod){
            // Nothing is appended when reference data is not requested, when the report has no
            // reference period, or when no PERIOD dimension was visible.
            return;
        }
        // 报表没有参考期.直接过
        if (report.getReferencePeriodMember() == null){
            return;
        }
        // period维度不存在。不查
        if(periodIdx == -1){
            return;
        }
        // 将期间更改为参考期，去查参考期数据
        rdBizLoadDto.setReportPeriodId(report.getReferencePeriodMember().getId());
        // The period entry at periodIdx is reduced to the single reference period id; for example,
        // expanded ids [M1, M2, M3] become [R].
        rdBizLoadDto.getDimValList().get(periodIdx).clear();
        rdBizLoadDto.getDimValList().get(periodIdx).add(report.getReferencePeriodMember().getId());
        // The reference query goes straight to dataQueryService, reusing the main load's
        // dimensions, main-table flag and status list.
        ReportDataQueryObject queryObject = new ReportDataQueryObject();

        queryObject.setDimIdList(rdBizLoadDto.getDimIdList());
        queryObject.setDimValList(rdBizLoadDto.getDimValList());
        queryObject.setEffectFlag(rdBizLoadDto.getEffectFlag());
        queryObject.setMainTable(rdBizLoadDto.getMainTable());
        // Passed as true on the reference query, unlike the main load.
        queryObject.setNeedDimIfValueIsNotEmpty(true);

        queryObject.setReportPeriodId(report.getReferencePeriodMember().getId());
        queryObject.setReportStatuss(rdBizLoadDto.getReportStatusList());


        List<ReportDataQueryResult> resultList = dataQueryService.queryReportData(queryObject);

        // CollectionUtils.isEmpty also treats null as empty, so a null result leaves the list
        // unchanged.
        if(CollectionUtils.isEmpty(resultList)){
            return;
        }

        // Converted reference rows are appended after the main rows in the caller's list.
        subReportDataList.addAll(ReportHelper.convert(resultList));

    }


    /**
     * 将下级组织的数据扩充到需要汇总的上级组织
     *
     * @param orgMemberScope
     * @param sumOrgId
     * @param system
     * @param subReportDataList
     * @param orgDim
     */
    private void handleSubLevelData(List<Long> orgMemberScope, Long sumOrgId, FundPlanSystem system, List<ReportData> subReportDataList, TemplateDim orgDim) {
        // With no lower-level rows there is nothing to expand, and the list is left as it is.
        if (EmptyUtil.isEmpty(subReportDataList)) {
            return;
        }
        // 填报组织范围的成员
        Dimension orgDimension = system.getMainDimensionByDimType(DimensionType.ORG);
        // Indexes every member of the system's main org dimension by id, keeping the first member
        // on duplicate ids, so that scope ids can be turned into members with their level and
        // children.
        Map<Long, DimMember> orgDimMemberMap = orgDimension.getAllDimMemberList()
                .stream()
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        // 报表数据上包含的组织id
        Set<Object> dataAllOrgSet = subReportDataList
                .stream()
                .map(rd -> rd.getDimValByDimType(DimensionType.ORG, null))
                .collect(Collectors.toSet());

        // 需要扩充的组织, 不需要写入数据的组织
        // 需要扩充的组织 key：子级，value： 哪些父级需要扩充
        Map<Long, Set<Long>> subOrgToParentSetMap = new HashMap<>(64);
        // Holds orgs whose rows are already claimed through an upper org found earlier; it is only
        // consulted when the org dimension sits in the page area.
        Set<Long> nonNeedOrgSet;
        // 填报范围按照层级排序，从上到下, 枚举数据
        List<DimMember> subLevelOrgMemberList = orgMemberScope
                .stream()
                .filter(orgId -> !Objects.equals(orgId, sumOrgId))
                .map(orgDimMemberMap::get).sorted(Comparator.comparing(DimMember::getLevel)).collect(Collectors.toList());

        nonNeedOrgSet = new HashSet<>(subLevelOrgMemberList.size());
        // Scope members, with the summing org left out, are visited from the top level down, so an
        // upper org claims its nearest descendants that have data before those descendants are
        // visited themselves.
        for (DimMember dimMember : subLevelOrgMemberList) {
            // 当前数据是不要写入的，根据层级顺序枚举
            if (nonNeedOrgSet.contains(dimMember.getId()) && orgDim.getLocation().inPage()) {
                continue;
            }
            // 获取所有需要填充的子级组织
            Set<Long> resultSet = new HashSet<>(32);
            // Collects the member itself if it has rows, otherwise its nearest descendants with
            // rows. For example, with scope B and child C and rows only on C, visiting B yields
            // {C} and visiting C yields {C}, which gives C -> {B, C}.
            buildNeedOrg(Collections.singletonList(dimMember), dataAllOrgSet, resultSet, nonNeedOrgSet);
            if (EmptyUtil.isEmpty(resultSet)) {
                continue;
            }
            // 至少含有一个纵向汇总组织
            for (Long subOrg : resultSet) {
                // Inverts the result into a map from each child org to every upper org its rows
                // must also appear under.
                if (subOrgToParentSetMap.containsKey(subOrg)) {
                    subOrgToParentSetMap.get(subOrg).add(dimMember.getId());
                } else {
                    Set<Long> parentIdSet = new HashSet<>(16);
                    parentIdSet.add(dimMember.getId());
                    subOrgToParentSetMap.put(subOrg, parentIdSet);
                }
            }

        }

        List<ReportData> summaryDataList = new ArrayList<>(subReportDataList.size());
        for (ReportData reportData : subReportDataList) {
            // Auxiliary-info rows are never carried over to upper orgs.
            if (reportData.isAuxiliaryInfo()) {
                continue;
            }
            Long currentOrgId = (Long) reportData.getDimValByDimType(DimensionType.ORG, null);
            // Rows of orgs that no scope member claimed keep only their own org.
            if (!subOrgToParentSetMap.containsKey(currentOrgId)) {
                continue;
            }

            Set<Long> needToSumParentSet = subOrgToParentSetMap.get(currentOrgId);

            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // Only the first ORG dimension in the row's dimension list is rewritten; the break
            // below stops after it.
            for (int i = 0; i < dimList.size(); i++) {
                TemplateDim templateDim = dimList.get(i);
                if (templateDim.getDimType() != DimensionType.ORG) {
                    continue;
                }
                for (Long parentId : needToSumParentSet) {
                    // In page layout the row itself is moved to the parent instead of being
                    // copied. With several parents each overwrite replaces the previous one, so
                    // the set's iteration order decides the final org.
                    if (orgDim.getLocation().inPage()) {
                        dimValList.set(i, parentId);
                        continue;
                    }
                    Object orgId = dimValList.get(i);
                    // Outside page layout a copy is made for each parent other than the row's own
                    // org. In the example above, C's row gains one copy under B and none under C.
                    if (!Objects.equals(orgId, parentId)) {
                        ReportData copy = new ReportData(reportData);
                        copy.getDimValList().set(i, parentId);
                        // Each copy gets a fresh global id so that it does not share the id of the
                        // row it came from.
                        copy.setId(DB.genGlobalLongId());
                        summaryDataList.add(copy);
                    }
                }
                break;
            }
        }

        // Copies are appended only after the loop, so the loop never visits rows it created
        // itself.
        subReportDataList.addAll(summaryDataList);
    }


    /**
     * Gathers the rows tied to the record's approved-amount and inner-cancel entries and reloads
     * them by id. It returns an empty list when both entries are absent or when no ids result.
     */
    private List<ReportData> getRelationReportData(SumPlanInfo sumPlanInfo) {
        Report sumPlanReport = sumPlanInfo.getReport();
        ApprovedAmountRecord approvedAmountRecord = sumPlanInfo.getApprovedAmountRecord();
        List<InnerCancelRecord> innerCancelRecords = sumPlanInfo.getInnerCancelRecordList();
        if (EmptyUtil.isEmpty(approvedAmountRecord) && EmptyUtil.isEmpty(innerCancelRecords)) {
            return Collections.emptyList();
        }

        List<Long> reportDataIdList = new ArrayList<>(16);
        if (Objects.nonNull(approvedAmountRecord)) {

            // 历史核准汇总单关联的汇总数据
            Set<Long> sumReportDataIdSet = approvedAmountRecord
                    .getAmountAmtInfoList()
                    .stream()
                    .map(ApprovedAmountAmtInfo::getReportDataIdStr)
                    .map(str -> str.split(","))
                    .flatMap(Arrays::stream)
                    .map(Long::valueOf)
                    .collect(Collectors.toSet());
            // Each amount info carries a comma-separated id string; for example, 11,12 gives ids
            // 11 and 12. Only the summary report's own rows with those ids are kept.
            List<ReportData> sumReportData = sumPlanReport.getReportDataList().stream().filter(i -> sumReportDataIdSet.contains(i.getId())).collect(Collectors.toList());
            FundPlanSystem system = sumPlanInfo.getSystem();
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);

            // 历史汇总数据对应在主线上的数据
            List<ReportData> relData = new ArrayList<>(sumReportData);
            // 创建索引
            DimensionIndexTree indexTree = sumPlanReport.rebuildTree(system, Boolean.FALSE);
            // 历史汇总数据期间非主线期间的，扩充数据。
            Map<Long, PeriodMember> periodMemberIdReportPeriodMap = ReportUtils.getPeriodMemberIdReportPeriodMap(sumPlanReport);

            // A historic row whose period maps to a different report period is also linked to the
            // row with the same dimensions under that report period, which is found through the
            // index tree rebuilt just above.
            for (ReportData reportData : sumReportData) {
                if (reportData.isAuxiliaryInfo()) {
                    continue;
                }
                Long periodMemberId = (Long) reportData.getDimValByDimType(DimensionType.PERIOD);
                PeriodMember periodMember = periodMemberIdReportPeriodMap.get(periodMemberId);
                // Rows whose period is missing from the report's period map, or that already use
                // the report period, add nothing.
                if (Objects.isNull(periodMember)) {
                    continue;
                }
                Long parentPeriodId = periodMember.getId();
                if (Objects.equals(parentPeriodId, periodMemberId)) {
                    continue;
                }
                // Takes the row's dimension values and swaps only the period value before the tree
                // lookup.
                DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.getDimensionInfoBean(reportData);
                dimensionInfoBean.replaceValueIfContains(periodDim.getId(), parentPeriodId);
                TreeNode node = indexTree.find(dimensionInfoBean);
                if (node == null || CollectionUtils.isEmpty(node.getDataList())) {
                    continue;
                }
                List<ReportData> rdList = node.getDataList().stream().map(ReportData.class::cast).collect(Collectors.toList());
                relData.addAll(rdList);
            }

            // Drops the index tree built above once the lookups are done.
            sumPlanReport.clearIndexTree();
            // 关联的汇总叶子节点
            Set<Long> subMainReportDataIds = relData.stream()
                    .map(ReportData::getSourceIdList)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
            // The source ids of the linked summary rows are the leaf rows behind the approved
            // amounts.
            reportDataIdList.addAll(subMainReportDataIds);

            // 汇总源，不同于历史汇总数据关联的leaf
            List<Long> nonApprovedAmtLeafRDIds = sumPlanReport
                    .getReportDataList()
                    .stream()
                    .filter(item -> {
                        // Any other summary row that shares at least one source with those leaves
                        // contributes its remaining sources. For example, leaves {1,2} and a row
                        // sourced from {2,3} add 3.
                        if (CollectionUtils.isNotEmpty(item.getSourceIdList())) {
                            return item.getSourceIdList().stream().anyMatch(subMainReportDataIds::contains);
                        }
                        return false;
                    }).map(item -> item.getSourceIdList().stream().filter(sourceId -> !subMainReportDataIds.contains(sourceId)).collect(Collectors.toList()))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toList());
            reportDataIdList.addAll(nonApprovedAmtLeafRDIds);

        }
        // 内部抵消汇总源上关联的值
        if (EmptyUtil.isNoEmpty(innerCancelRecords)) {
            // 内部抵消汇总单关联
            List<Long> innerCancelRDIdList = innerCancelRecords
                    .stream()
                    .filter(item -> item.getCancelDetailList() != null)
                    .map(InnerCancelRecord::getCancelDetailList)
                    .flatMap(Collection::stream)
                    .map(InnerCancelDetail::getReportDataId)
                    .collect(Collectors.toList());
            // Every report-data id named by an inner-cancel detail is added; records without a
            // detail list are skipped.
            reportDataIdList.addAll(innerCancelRDIdList);
        }

        // With no collected ids the query is skipped entirely.
        if (EmptyUtil.isEmpty(reportDataIdList)) {
            return Collections.emptyList();
        }

        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // Sets the query's dimension flag and restricts it to the collected ids; the results are
        // converted back to ReportData.
        queryObject.setNeedDimIfValueIsNotEmpty(true);
        queryObject.setIdList(reportDataIdList);
        List<ReportDataQueryResult> relationDataResult = dataQueryService.queryReportData(queryObject);
        return ReportHelper.convert(relationDataResult);
    }

    /**
     * Loads the record, then its fund plan system by the record's system id. It then delegates to
     * the three-argument load with a header whose data status is 2 for inner-cancel records and 1
     * otherwise.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> loadWithReport(Long id) {
        SumPlanRecord sumPlanRecord = load(id);
        FundPlanSystem system = dimensionRepository.loadSystem(sumPlanRecord.getSystemId().longValue());
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        sumPlanHeader.setDataStatus(sumPlanRecord.isInnerCancel() ? SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER : SumPlanHeader.DATA_STATUS_INNER_CANCEL_BEFORE);
        return load(id, system, sumPlanHeader);
    }

    /**
     * Depth-first search for the highest members that have data. A member present in the data is
     * added to the result, its whole subtree is marked as not needed, and its children are not
     * searched. A member without data passes the search on to its direct children, and a member
     * with neither data nor children adds nothing.
     */
    private void buildNeedOrg(List<DimMember> dimMemberS, Set<Object> dataAllOrgSet, Set<Long> resultOrgSet, Set<Long> nonNeedOrgSet) {
        for (DimMember dimMember : dimMemberS) {
            // 数据上包含此维度成员
            if (dataAllOrgSet.contains(dimMember.getId())) {
                resultOrgSet.add(dimMember.getId());
                // 所有的子维度成员，不需要枚举,但是不需要加入结果集中
                nonNeedOrgSet.addAll(dimMember.getAllChildMember().stream().map(DimMember::getId).collect(Collectors.toSet()));
            } else if (CollectionUtils.isNotEmpty(dimMember.getChildren())) {
                buildNeedOrg(dimMember.getChildren(), dataAllOrgSet, resultOrgSet, nonNeedOrgSet);
            }
        }
    }

    /**
     * Loads only the first original report of the record, without roll data and with
     * reference-period data only when requested, then replaces the record's report list with it. A
     * failed load returns an error carrying the report service's messages and leaves the record
     * unchanged. The record's inner-cancel flag is copied onto the report as its inner offset.
     */
    private FpmOperateResult<Void> loadSumPlanReport(SumPlanRecord sumPlanRecord, FundPlanSystem system, boolean includeRefPeriod) {
        List<Long> originalReportIdList = sumPlanRecord.getOriginalReportIdList();
        Long reportId = originalReportIdList.get(0);
        ReportQueryParamDTO reportQueryParamDTO = new ReportQueryParamDTO();
        reportQueryParamDTO.setSystem(system);
        reportQueryParamDTO.setReportId(reportId);
        reportQueryParamDTO.setQueryRollData(false);
        reportQueryParamDTO.setQueryRefData(includeRefPeriod);
        FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportByParam(reportQueryParamDTO);
        if (!reportFpmOperateResult.isSuccess()) {
            return FpmOperateResult.error(reportFpmOperateResult.getMessageList());
        }
        SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
        report.setInnerOffset(sumPlanRecord.isInnerCancel());
        sumPlanRecord.setSumPlanReportList(Collections.singletonList(report));
        return FpmOperateResult.success();
    }

    /**
     * With a report id, loads just that report. Otherwise it loads every original report of the
     * record without reference data, narrowed to the header's metric members when the header lists
     * any. Each report gets the record's inner-cancel flag as its inner offset, and the record's
     * report list is replaced by the reports loaded here.
     */
    @Override
    public void getSumPlanReports(Long reportId, SumPlanRecord sumPlanRecord, SumPlanHeader sumPlanHeader) {
        List<SumPlanReport> reportList = new ArrayList<>(1);
        if (reportId != null) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(reportId);
            SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
            report.setInnerOffset(sumPlanRecord.isInnerCancel());
            reportList.add(report);
        } else {
            List<Long> reportIdList = sumPlanRecord.getOriginalReportIdList();
            // 获取指标范围参数
            MetricHeader metricHeader = null;
            if (sumPlanHeader != null && EmptyUtil.isNoEmpty(sumPlanHeader.getMetricMemberIds())) {
                metricHeader = new MetricHeader();
                metricHeader.setMetricMemberIds((sumPlanHeader.getMetricMemberIds()));
            }
            for (Long reportid : reportIdList) {
                FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReportNotContRefData(reportid, metricHeader);
                SumPlanReport report = (SumPlanReport) reportFpmOperateResult.getData();
                report.setInnerOffset(sumPlanRecord.isInnerCancel());
                reportList.add(report);
            }
        }
        sumPlanRecord.setSumPlanReportList(reportList);
    }


    /**
     * Runs inside a trace span that the try block closes, tagging each step. Report ids go through
     * a set so that duplicates load once. Only the first loaded report is summed, together with
     * the configuration for the record's system and report period type. Success is returned once
     * the block completes; exceptions propagate to the caller.
     */
    @Override
    public FpmOperateResult<Void> sumReportSumAllData(Long sumRecordId) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SumPlanBizServiceImpl.class.getSimpleName())) {
            logger.info("汇总所有下级数据{}", sumRecordId);
            span.addTag("sumReportSumAllData step1: loadSumPlanRecord");
            // 获取汇总单
            SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(sumRecordId);
            List<Long> sumPlanReportIdList = sumPlanRecord.getOriginalReportIdList();
            span.addTag("sumReportSumAllData step2: loadReport");
            List<Report> reportList = reportRepository.loadReport(new HashSet<>(sumPlanReportIdList));
            List<SumPlanReport> sumPlanReportList = reportList.stream().map(item -> (SumPlanReport) item).collect(Collectors.toList());
            span.addTag("sumReportSumAllData step3: loadSumConfigBySystem");
            SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId());
            span.addTag("sumReportSumAllData step4: sumReportSumAllData");
            FpmOperateResult<Void> sumResult = sumReportSumAllData(sumPlanReportList.get(0), sumPlanParamConfig);
            if (!sumResult.isSuccess()) {
                return sumResult;
            }
            span.addTag("sumReportSumAllData step5: updateReport");
        }
        return FpmOperateResult.success();
    }

    /**
     * Delegates the count to the summary repository.
     */
    @Override
    public SumPlanRecordCount countSumPlan(Long sumRecordId) {
        return repository.countSumPlan(sumRecordId);
    }

    @Override
    public FpmOperateResult<Void> genSumOrgOffsetAmt(Long sumRecordId) {
        return FpmOperateResult.success();
    }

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
            FpmOperateResult<Void> loadSumPlanReportResult = loadSumPlanReport(sumPlanRecord, system, false);
            if (!loadSumPlanReportResult.isSuccess()) {
                return FpmOperateResult.error(loadSumPlanReportResult.getMessageList());
            }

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

	/**
	 * Writes into report the rows built from subReportDataList and sets the template's max line
	 * count to the number of rows produced. Rows are numbered from rowOffset, so with rowOffset 2
	 * and three groups the rows become 2, 3 and 4 and the max line count is 3.
	 */
	private void summarizingDataIfExpand(Report report, int rowOffset, List<ReportData> subReportDataList,
										 ReportTemplate reportTemplate, TemplateDim expandDim) {
		// With no expand dimension, each input item keeps its own row, so the row count equals the
		// list size.
		if (expandDim == null) {
			// 不需要汇总的情况，简单处理
			for (int i = 0; i < subReportDataList.size(); i++) {
				ReportData reportData = subReportDataList.get(i);
				reportData.setRow(i + rowOffset);
			}
			reportTemplate.setMaxLineCount(subReportDataList.size());
			report.setReportDataList(subReportDataList);
			return;
		}
		// 过滤掉不需要聚合的维度
		List<Long> needGroupDimensionIdList = reportTemplate.getAllTemplateDim().stream()
				.filter(tpl -> !tpl.isViDim())
				.filter(templateDim -> !templateDim.isExpand())
				.map(TemplateDim::getDimensionId)
				.collect(Collectors.toList());
		// 先按维度聚合数据, 如果聚合出的数据只存在一条，则不需要处理
		Map<EvalDimensionCombination, List<ReportData>> combinationListMap = subReportDataList.stream()
				.collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd,
						td -> needGroupDimensionIdList.contains(td.getDimensionId())),
						LinkedHashMap::new, Collectors.toList()));
		List<ReportData> result = new ArrayList<>(subReportDataList.size());
		int idx = 0;
		for (Map.Entry<EvalDimensionCombination, List<ReportData>> entry : combinationListMap.entrySet()) {
			int row = idx + rowOffset;
			List<ReportData> mergeResult = new ArrayList<>(entry.getValue().size());
			// 按展开维度聚合，然后合并金额
			DimensionType dimType = expandDim.getDimType();
			Map<Object, List<ReportData>> dataGroup = entry.getValue().stream()
					.collect(Collectors.groupingBy(reportData -> reportData.getDimValByDimType(dimType)));
			for (Map.Entry<Object, List<ReportData>> innerEntry : dataGroup.entrySet()) {
				List<ReportData> dataList = innerEntry.getValue();
				// groupingBy never yields an empty list, so this branch handles exactly one item,
				// which is reused as is without copying.
				if (dataList.size() <= 1) {
					mergeResult.add(dataList.get(0));
					continue;
				}
				// 汇总, 这里只聚合金额
				ReportData mergeData = new ReportData(dataList.get(0));
				mergeData.clearAmt();
				for (ReportData reportData : dataList) {
					// Summing stops at the first item whose report period differs from the first
					// item's, and any items after it are left out. Example: for amounts 100, 50
					// and 30 with periods P, P and Q, the merged row holds 150.
					if (!Objects.equals(mergeData.getReportPeriodId(), reportData.getReportPeriodId())) {
						break;
					}
					mergeData.addPlanAmt(reportData.getPlanAmt());
					mergeData.addReportPlanAmt(reportData.getReportPlanAmt());
					mergeData.addOriginalPlanAmt(reportData.getOriginalPlanAmt());
					mergeData.addPlanReferenceAmt(reportData.getPlanReferenceAmt());
					mergeData.addLockAmt(reportData.getLockAmt());
					mergeData.addActAmt(reportData.getActAmt());
				}
				mergeResult.add(mergeData);
			}
			mergeResult.forEach(reportData -> reportData.setRow(row));
			result.addAll(mergeResult);
			idx++;
		}
		reportTemplate.setMaxLineCount(combinationListMap.size());
		report.setReportDataList(result);
	}

	@Override
	public FpmOperateResult<Void> recalculateSumPlanAmt(RecalculateSumPlanAmtParamDTO qParam) {
		// Looks up the ids of existing summary reports for the given orgs and period that are
		// audited and enabled, grouped into sets under a Long key.
		Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
			t.setReportOrgIdList(qParam.getReportOrgIds());
			t.setReportPeriodId(qParam.getReportPeriodId());
			t.setReportPlanType(ReportPlanType.SUMPLAN);
			t.setProcessStatus(ReportProcessStatus.AUDIT);
			t.setReportStatus(ReportStatus.ENABLE);
		});

		FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(qParam.getSystemId());
		for (Map.Entry<Long, Set<Long>> entry : existsReportIdMap.entrySet()) {
			Set<Long> sumReportIdSet = entry.getValue();
			// 无汇总报表
			if (EmptyUtil.isEmpty(sumReportIdSet)) {
				continue;
			}
			for (Long sumReportId : sumReportIdSet) {
				recalculateSingleSumReportAmt(sumReportId, fundPlanSystem);
			}
		}
		return FpmOperateResult.success(null);
	}


	/**
	 * Builds a comparator over report rows. The map indexes every member of every dimension in the
	 * system by id, and Collectors.toMap throws IllegalStateException if two members share an id.
	 */
	private Comparator<ReportData> getReportDataComparator(Report report, FundPlanSystem system) {
		Map<Long, DimMember> dimMemberMap = system.getDimList().stream().map(Dimension::getAllDimMemberList)
				.flatMap(Collection::stream).collect(Collectors.toMap(DimMember::getId, Function.identity()));
		ReportTemplate template = report.getTemplate();
		// 默认排序
		List<TemplateDim> sortMainDimList = template.getAllTemplateDim().stream()
				.filter(item -> item.getDimType().isDefaultCompareMainDimension())
				.sorted(Comparator.comparingInt(i -> i.getDimType().getAnalyseDimOrder()))
				.collect(Collectors.toList());
		return (o1, o2) -> defaultSortResult(dimMemberMap, sortMainDimList, o1, o2);
	}

	/**
	 * Compares the two rows dimension by dimension and returns the first non-zero result; 0 means
	 * they tie on every sort dimension.
	 */
	private int defaultSortResult(Map<Long, DimMember> dimMemberMap, List<TemplateDim> sortMainDimList, ReportData o1, ReportData o2) {
		for (TemplateDim templateDim : sortMainDimList) {
			int result = sortByDimType(dimMemberMap, templateDim, o1, o2);
			if (NumberUtils.equalsZero(result)) {
				continue;
			}
			return result;
		}
		return 0;
	}

	/**
	 * Compares the two rows' values for one dimension type. A row with no value sorts before one
	 * with a value, and two missing values tie.
	 */
	private int sortByDimType(Map<Long, DimMember> dimMemberMap, TemplateDim finalSortDim, ReportData o1, ReportData o2) {
		Object o1Value = o1.getDimValByDimType(finalSortDim.getDimType());
		Object o2Value = o2.getDimValByDimType(finalSortDim.getDimType());
		if (Objects.isNull(o1Value) && Objects.nonNull(o2Value)) {
			return -1;
		}
		if (Objects.nonNull(o1Value) && Objects.isNull(o2Value)) {
			return 1;
		}
		if (Objects.isNull(o1Value)) {
			return 0;
		}
		// Each value is used as a member id, and the members are ordered by their sort codes
		// rather than by the ids themselves.
		DimMember dimMember1 = dimMemberMap.get(o1Value);
		DimMember dimMember2 = dimMemberMap.get(o2Value);
		int result = dimMember1.getSortCode().compareTo(dimMember2.getSortCode());
		if (!NumberUtils.equalsZero(result)) {
			return result;
		}
		return 0;
	}


	/**
	 * Rescales every amount field of each row, in place, from the row's own amount unit into the
	 * target unit. The row's unit field is not updated here.
	 */
	public void transferAmountUnit(List<ReportData> subReportDataList, AmountUnit amountUnit) {
		for (ReportData rd : subReportDataList) {
			rd.setPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setPlanReferenceAmt(AmountCurrencyRateHelper.convertAmt(rd.getPlanReferenceAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setActAmt(AmountCurrencyRateHelper.convertAmt(rd.getActAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setReportPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getReportPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setLockAmt(AmountCurrencyRateHelper.convertAmt(rd.getLockAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			rd.setOriginalPlanAmt(AmountCurrencyRateHelper.convertAmt(rd.getOriginalPlanAmt(),
					AmountUnit.convert(rd.getAmountUnit()),
					AmountUnit.convert(amountUnit)));
			// dimList and dimValList are parallel lists, so index i links a template dimension to
			// its value.
			for (int i = 0; i < rd.getDimList().size(); i++) {
				TemplateDim templateDim = rd.getDimList().get(i);
				// 明细维度中的金额类型字段
				if (templateDim.isDetailDim() && templateDim.getDetailDataType() == DetailDataType.AMOUNT) {
					Object val = rd.getDimValList().get(i);
					//非空
					if (val instanceof BigDecimal) {
						BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt((BigDecimal) val,
								AmountUnit.convert(rd.getAmountUnit()),
								AmountUnit.convert(amountUnit));
						rd.getDimValList().set(i, newAmount.toString());
					} else if (val instanceof String) {
						String amountStr = (String) val;
						// Empty strings are left unchanged because they cannot be parsed as a
						// BigDecimal.
						if (EmptyUtil.isNotEmpty(amountStr)) {
							BigDecimal newAmount = AmountCurrencyRateHelper.convertAmt(new BigDecimal(amountStr),
									AmountUnit.convert(rd.getAmountUnit()),
									AmountUnit.convert(amountUnit));
							rd.getDimValList().set(i, newAmount.toString());
						}
					}
				}
			}
		}
	}

	/**
	 * Removes from the analysis template, in place, every dimension whose dimension id is not
	 * visible in the report's own template, taking it out of its page, row or column list.
	 */
	private void analysisTemplateAdaptor(ReportTemplate analysisReportTemplate, Report report) {
		ReportTemplate template = report.getTemplate();
		Set<Long> dimensionIds = template.getAllTemplateDim().stream().filter(TemplateDim::isVisible).map(TemplateDim::getDimensionId).collect(Collectors.toSet());
		List<TemplateDim> allTemplateDim = analysisReportTemplate.getAllTemplateDim();
		Map<DimLocation, List<TemplateDim>> dimLocationListMap = allTemplateDim.stream().filter(templateDim -> !dimensionIds.contains(templateDim.getDimensionId())).collect(Collectors.groupingBy(TemplateDim::getLocation));
		for (Map.Entry<DimLocation, List<TemplateDim>> entry : dimLocationListMap.entrySet()) {
			switch (entry.getKey()) {
				case PAGE:
					analysisReportTemplate.getPageDimList().removeAll(entry.getValue());
					break;
				case ROW:
					analysisReportTemplate.getRowDimList().removeAll(entry.getValue());
					break;
				case COL:
					analysisReportTemplate.getColDimList().removeAll(entry.getValue());
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Rolls subordinate planning reports up into the given summary report. The report's first
	 * company member and first period member define the org and period, and that org must appear
	 * in the configuration.
	 */
	public FpmOperateResult<Void> sumReportSumAllData(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig) {
		Long reportOrgId = sumPlanReport.getCompanyMemberList().get(0).getId();
		Long reportPeriodId = sumPlanReport.getPeriodMemberList().get(0).getId();
		Long systemId = sumPlanReport.getSystemId();
		// 所有参与配置的记录
		List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
		// Configuration nodes are indexed by org member id; Collectors.toMap throws if two nodes
		// share an org id.
		Map<Long, SumPlanParamConfigInfo> configInfoMap = configInfoList.stream().collect(Collectors.toMap(SumPlanParamConfigInfo::getOrgMemberId, Function.identity()));
		FundPlanSystem system = dimensionRepository.loadSystem(systemId);
		// 汇总范围
		SumPlanParamConfigInfo currConfigInfo = configInfoMap.get(reportOrgId);
		// The sum-audit nodes below the current org are collected so that the status of their
		// summary records can be checked.
		List<Long> subSumOrgIds = currConfigInfo.getAllChildren().stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
				.map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());
		// 在这些组织中找到未审核的组织
		List<SumPlanRecord> sumPlanRecords = repository.loadSumPlanRecord(subSumOrgIds, reportPeriodId);
		// Orgs whose summary record is in any status other than AUDITED are kept. The subtrees
		// beneath them are not walked, so their data is not pulled up at this level.
		Set<Long> nonAuditSumOrgIds = sumPlanRecords.stream().filter(sumPlanRecord -> sumPlanRecord.getStatus() != BillStatus.AUDITED)
				.map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());
		// 从汇总向下，找到所有下级汇总审核点上所有下级未汇总的组织
		List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(currConfigInfo, nonAuditSumOrgIds);

		for (SumPlanParamConfigInfo orgMember : allChildIfAudit) {
			// Sum-audit nodes are skipped; only leaf-level organisations contribute their audited,
			// still-reporting main planning reports.
			if (orgMember.isSumAuditNode()) {
				continue;
			}
			ReportQDTO reportQDTO = new ReportQDTO();
			reportQDTO.setReportOrgId(orgMember.getOrgMemberId());
			reportQDTO.setReportPeriodId(reportPeriodId);
			reportQDTO.setReportPlanType(ReportPlanType.REPORTPLAN);
			reportQDTO.setProcessStatus(ReportProcessStatus.AUDIT);
			reportQDTO.setReportStatus(ReportStatus.REPORTING);
			reportQDTO.setMainTable(true);
			List<Report> mainReportList = reportRepository.loadReportWithAllDimensionByParam(reportQDTO);
			if (CollectionUtils.isEmpty(mainReportList)) {
				continue;
			}
			// 单组织汇总,多个报表
			FpmOperateResult<SumPlanUpdateInfo> fpmOperateResult = service.sumPlanReportUpper(mainReportList, sumPlanReport, system);
			if (!fpmOperateResult.isSuccess()) {
				logger.error("汇总异常，{}", JSON.toJSONString(fpmOperateResult.getMessageList()));
				return FpmOperateResult.error(fpmOperateResult.getMessageList());
			}
			sumPlanDataService.batchSaveSumPlanUpdateInfo(fpmOperateResult.getData());
		}
		return FpmOperateResult.success();
	}

	/**
	 * Flattens the configuration subtree below currConfigInfo into a list, starting from its
	 * direct children and excluding the node itself.
	 */
	private List<SumPlanParamConfigInfo> getAllChildIfAudit(SumPlanParamConfigInfo currConfigInfo, Set<Long> nonAuditSumOrgIds) {
		List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(16);
		getAllChildren(allChildren, currConfigInfo.getChildren(), nonAuditSumOrgIds);
		return allChildren;
	}

	/**
	 * Every child is added first. Only children whose org is not in nonAuditSumOrgIds are walked
	 * further, so an unaudited summary node is listed but its descendants are not. Example: with
	 * children A (unaudited) and B, the list holds A, B and B's descendants.
	 */
	private void getAllChildren(List<SumPlanParamConfigInfo> allChildren, List<SumPlanParamConfigInfo> children, Set<Long> nonAuditSumOrgIds) {
		if (EmptyUtil.isEmpty(children)) {
			return;
		}
		allChildren.addAll(children);
		for (SumPlanParamConfigInfo configInfo : children) {
			if (!nonAuditSumOrgIds.contains(configInfo.getOrgMemberId())) {
				getAllChildren(allChildren, configInfo.getChildren(), nonAuditSumOrgIds);
			}
		}
	}

	@Override
	public FpmOperateResult<Void> save(SumPlanRecord sumPlanRecord) {
		repository.save(sumPlanRecord);
		return FpmOperateResult.success();
	}

	@Override
	public FpmOperateResult<Void> audit(Long id, FundPlanSystem system) {
		return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(), span -> {
			logger.info(String.format("汇总编报审核，%s", id));
			span.addTag("sumPlan audit step1: loadSumPlanRecord");
			SumPlanRecord sumPlanRecord = repository.loadSumPlanRecord(id);
			if (EmptyUtil.isEmpty(sumPlanRecord)) {
				return FpmOperateResult.success();
			}
			// Populates the record's summary report list; the first report and its first company
			// member are taken as the org being audited.
			getSumPlanReports(null, sumPlanRecord, null);
			List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
			// 汇总报表没有不处理
			if (CollectionUtils.isEmpty(currReportList)) {
				return FpmOperateResult.success();
			}
			span.addTag("sumPlan audit step2: loadSumConfigBySystem");
			SumPlanParamConfig sumPlanParamConfig = repository.loadSumConfigBySystem(sumPlanRecord.getSystemId(), sumPlanRecord.getReportType());
			SumPlanReport sumReport = currReportList.get(0);
			OrgMember reportOrg = sumReport.getCompanyMemberList().get(0);
			span.addTag("sumPlan audit step2: loadSumConfigBySystem");
			Long reportPeriodId = sumPlanRecord.getReportPeriodId();
			// 找到当前汇总组织的配置
			Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
					.filter(SumPlanParamConfigInfo::isSumAuditNode)
					.filter(info -> Objects.equals(info.getOrgMemberId(), reportOrg.getId())).findFirst();
			if (!first.isPresent()) {
				throw new KDBizException("sumPlanParamConfig isSumAuditNode not found, reportOrg: " + reportOrg.getId());
			}

			SumPlanParamConfigInfo configInfo = first.get();
			// Statuses are set on the in-memory record and report before the branch; each branch
			// then sets the report status to match its path.
			sumPlanRecord.setStatus(BillStatus.AUDITED);
			sumReport.setRecordBillStatus(BillStatus.AUDITED);
			sumReport.setProcessStatus(ReportProcessStatus.AUDIT);
			span.addTag("sumPlan audit step3: getUpperSumReport");
			// A non-empty result means a higher summary level exists, and only its first id is
			// used.
			List<Long> reportIdList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);
			if (EmptyUtil.isNoEmpty(reportIdList)) {
				sumPlanRecord.setReportStatus(ReportStatus.REPORTING);
				sumReport.setReportStatus(ReportStatus.REPORTING);
				Long upperSumReportId = reportIdList.get(0);
				// 分布式锁的key
				String dLockName = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumReportId);

				// 向上走一级的变更数据汇总
				BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack = (subReports, upperSumReport) ->
						service.sumPlanReportUpper(subReports, upperSumReport, system);
				span.addTag("sumPlan audit step4.1: sumOrSubDownReportDataToUpper");
				// The upper report is loaded through the supplier inside the lock, so the roll-up
				// works on its state as it stands once the lock is held.
				Supplier<SumPlanReport> supplier = () -> ((SumPlanReport) reportRepository.loadReport(upperSumReportId));
				FpmOperateResult<Void> voidFpmOperateResult = CommonUtils.processInDLock(dLockName,
						() -> sumOrSubDownReportDataToUpper(sumPlanRecord, supplier.get(), configInfo, callBack));
				if (!voidFpmOperateResult.isSuccess()) {
					return voidFpmOperateResult;
				}
			} else {
				// With no higher level, this record is the top level: the report becomes enabled
				// and its data is written back down to the organisations within a single
				// transaction.
				span.addTag("sumPlan audit step4.2 option: reverse write planning Report");
				// 回写各个组织
				sumPlanRecord.setReportStatus(ReportStatus.ENABLE);
				sumReport.setReportStatus(ReportStatus.ENABLE);
				FpmOperateResult<Void> sumPlanResult = CommonUtils.processInTransaction(() -> reverseWriteDownReport(sumPlanRecord, configInfo, system, sumPlanParamConfig));
				// A null result from the transaction is treated as success; only an explicit
				// failure is returned.
				if (Objects.nonNull(sumPlanResult) && !sumPlanResult.isSuccess()) {
					return sumPlanResult;
				}
			}
			span.addTag("sumPlan audit step5 option: send message for execute inner cancel");
			return FpmOperateResult.success();
		});
	}

	
	/**
	* @description
	* 上级审批汇总条件-反写下级所有存在核定记录时的编制数据
	*/
	private FpmOperateResult<Void> reverseWriteDownReport(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo sumPlanParamConfigInfo,
			FundPlanSystem system, SumPlanParamConfig sumPlanParamConfig) {
		// Try-with-resources closes the tracing span even when a step throws, and the tags added
		// below mark each phase inside it.
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseWriteDownReport")) {

			// 获取所有下级已审核的汇总记录, 且排除本级
			span.addTag("getAllDownLevelAuditedSumPlanRecords");
			List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
			// A copy is used so that downLevelSumPlanRecords keeps excluding the current record,
			// which later steps rely on.
			List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
			downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);

			// The record must carry at least one summary report, or get(0) throws before any write
			// happens.
			SumPlanReport sumPlanReport = sumPlanRecord.getSumPlanReportList().get(0);
			// 执行反写
			span.addTag("doReverseWriteDownReport");
			logger.info("开始反写所有下级(含本身)存在核定记录时的编制数据");
			doReverseWriteDownReport(downLevelSumPlanRecordsContainsCurrent, system);

			// 获取所有下级(含本级)对应的所有末级编报主体
			span.addTag("getSumReportMapLastStageReportOrgIds");
			logger.info("获取所有下级(含本级)对应的所有末级编报主体");
			// Passing false stops after the first audited summary node in level order, so the map
			// holds one entry rather than one per audited node.
			Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds =
					getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);

			logger.info("所有下级(含本级)对应的所有末级编报主体：{}", sumOrgIdMapLastStageReportOrgIds);
			List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream()
					.flatMap(Collection::stream).distinct().collect(Collectors.toList());

			logger.info("准备更新末级计划编制数据状态和计划编制表状态为已生效");

			span.addTag("updateLastStageReportStatus");
			// With isAudit true, only leaf reports currently in the reporting state are moved to
			// effective. The returned set is mutable, and summary report ids are merged into it
			// below.
			Set<Long> lastReportIds = updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(),
					true, system);

			logger.info("开始更新末级(含本级)汇总记录状态和汇总表及汇总编制数据状态为已生效");

			// Only the down-level records are forced to ENABLE here; the current record keeps
			// whatever report status it already has.
			downLevelSumPlanRecords.forEach(t -> t.setReportStatus(ReportStatus.ENABLE));
			span.addTag("updateSumRecordsStatus");
			// This call also appends sumPlanRecord to downLevelSumPlanRecords.
			Set<Long> sumReportIds = updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
			lastReportIds.addAll(sumReportIds);
			//同步生成生效的汇总快照
			logger.info("生成汇总参数快照并同步相关报表");
			syncSummaryConfigSnapshot(sumPlanReport, sumPlanParamConfig, lastReportIds);
			// 反写完成之后，更新期初科目的实际数等于计划数
			logger.info("更新期初科目的实际数等于计划数");
			updateActAmtForPeriodStartEndIfNeed(sumPlanRecord, lastReportIds, system);
			return FpmOperateResult.success();
		}
	}

	/**
	 * 查询所有下级汇总审核节点在本编报期间内已审核的汇总记录（不含本级）
	 */
	private List<SumPlanRecord> getAllDownLevelAuditedSumPlanRecords(SumPlanRecord sumPlanRecord,
																	 SumPlanParamConfigInfo currentConfigInfo) {
		// All descendant config nodes are searched, but only summary-audit nodes contribute org
		// ids; leaf reporting orgs have no summary records.
		List<SumPlanParamConfigInfo> allChildren = currentConfigInfo.getAllChildren();
		Set<Long> sumReportOrgMemberIds = allChildren.stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
				.map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toSet());
		if (EmptyUtil.isEmpty(sumReportOrgMemberIds)) {
			// With no summary-audit descendants, no repository query is made and an empty list is
			// returned.
			return new ArrayList<>(1);
		}
		logger.info("查询下级所有已审核的汇总记录，所有下级编报主体：{}，编报期间:{}",
				sumReportOrgMemberIds, sumPlanRecord.getReportPeriodId());
		// Records for the same orgs and period in any other bill status are dropped, so unapproved
		// lower summaries are not re-written.
		List<SumPlanRecord> downLevelSumPlanRecords = repository.loadSumPlanRecord(sumReportOrgMemberIds,
				sumPlanRecord.getReportPeriodId()).stream().filter(record -> record.getStatus() == BillStatus.AUDITED)
				.collect(Collectors.toList());
		return downLevelSumPlanRecords;
	}

	/**
	 * 按末级参与核定的编制数据中的科目，查询汇总编制表中对应科目的所有编制数据
	 */
	private List<ReportData> queryAllSumReportDataByApprovalReportDataDimensionInfo(List<Long> sumReportIds,
																					List<ReportData> lastStageApprovalReportData, Dimension subjectDimension) {
		logger.info("开始查询参与核定了的末级计划编制数据对应的科目的所有汇总编制数据，所有汇总编制表：{}", sumReportIds);
		if (EmptyUtil.isEmpty(lastStageApprovalReportData)) {
			logger.info("末级没有参与核定的计划编制数据");
			return Collections.emptyList();
		}
		ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
		reportDataQueryObject.setReportIdS(sumReportIds);
		// A set keeps each subject id once even when many leaf data rows share it.
		Set<Object> subjectIds = new HashSet<>(256);
		for (ReportData rd : lastStageApprovalReportData) {
			Object subjectId = rd.getDimValByDimType(DimensionType.SUBJECTS, null);
			subjectIds.add(subjectId);
		}
		// The dimension list and value list are paired by position: one subjects dimension matched
		// to all collected subject ids.
		reportDataQueryObject.setDimIdList(Collections.singletonList(subjectDimension));
		reportDataQueryObject.setDimValList(Collections.singletonList(new ArrayList<>(subjectIds)));
		List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
		return ReportHelper.convert(reportDataQueryResults);
	}

	/**
	 * 更新下级及本级汇总记录、汇总编制表和汇总编制数据的状态，返回涉及的汇总编制表id
	 * 注意：会把本级汇总记录加入传入的下级汇总记录列表
	 */
	private Set<Long> updateSumRecordsStatus(SumPlanRecord sumPlanRecord, List<SumPlanRecord> downLevelSumPlanRecords,
											 FundPlanSystem system) {
		logger.info("更新下级(不含本级汇总记录状态为已生效|上报中)");
		// Down-level summary records get their own report status, keyed by record id.
		dataSaveService.update(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			d.add(t.getId());
		});
		logger.info("更新下级(不含本级汇总编制表状态为已生效|上报中)");
		dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			// The first original report id of each record is treated as its summary report bill.
			d.add(t.getOriginalReportIdList().get(0));
		});
		logger.info("更新下级(含本级汇总编制数据状态为已生效|未生效)");
		// The current record is added only after the two down-level-only updates, so it takes part
		// in the data-effective flag but not in the batch status updates above.
		downLevelSumPlanRecords.add(sumPlanRecord);
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, downLevelSumPlanRecords, (t, d) -> {
			// ENABLE maps to flag "1" and every other status to "0". A record still reporting
			// therefore has its data marked not effective.
			d.add(t.getReportStatus() == ReportStatus.ENABLE ? "1" : "0");
			d.add(t.getOriginalReportIdList().get(0));
		});
		logger.info("更新本级汇总记录状态为已生效|未生效");
		dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			d.add(t.getId());
		});
		logger.info("更新本级汇总编制表状态为已生效|未生效");
		dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
			d.add(t.getReportStatus().getVal());
			// The bill update also writes the process status of the record's first summary report.
			d.add(t.getSumPlanReportList().get(0).getProcessStatus().getValue());
			d.add(t.getOriginalReportIdList().get(0));
		});
		// Empty ids are filtered out, and the set removes duplicates between original report ids
		// and the current report id added next.
		Set<Long> reportIds = downLevelSumPlanRecords.stream().map(SumPlanRecord::getOriginalReportIdList)
				.flatMap(Collection::stream).filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
		reportIds.add(sumPlanRecord.getSumPlanReportList().get(0).getId());
		return reportIds;
	}

	/**
	 * 对有期间方向或公式录入的科目，将预计算实际数更新为实际数，并在事务提交后异步重算期初期末科目实际数
	 */
	private void updateActAmtForPeriodStartEndIfNeed(SumPlanRecord sumPlanRecord, Set<Long> reportIds, FundPlanSystem system) {
		// Every member of the subjects dimension must be an AccountMember, or the cast in the
		// stream throws ClassCastException.
		Dimension subject = system.getMainDimensionByDimType(DimensionType.SUBJECTS);
		List<DimMember> allDimMemberList = subject.getAllDimMemberList();
		Set<Long> needUpdateSubjectIds = allDimMemberList.stream()
				.map(AccountMember.class::cast)
				.filter(i -> Objects.nonNull(i.getPeriodDirection()) || i.getInputType() == ReportInputType.FORMULA)
				.map(DimMember::getId).collect(Collectors.toSet());
		// When no subject has a period direction or formula input, neither the SQL update nor the
		// async recalculation runs.
		if (kd.bos.orm.util.CollectionUtils.isEmpty(needUpdateSubjectIds)) {
			return;
		}
		// Copies fprecalcrealamt into frealamt only for rows of the given reports whose subject is
		// one of the selected subjects.
		String realAmtUpdateSql = "update t_fpm_reportdatamain set frealamt=fprecalcrealamt where fid in ("
				+ EmptyUtil.join(reportIds.toArray(), ",") + ") and fsubjectmemid in ("
				+ EmptyUtil.join(needUpdateSubjectIds.toArray(), ",") + ")";
		DB.execute(DBRouteConst.TMC, realAmtUpdateSql, new Object[0]);

		// The recalculation is deferred until the surrounding transaction commits, so the async
		// job reads the actual amounts written just above.
		TX.addCommitListener(new CommitListener() {
			@Override
			public void onCommitted() {
				// A new transaction handle is opened for the async submission and always closed in
				// finally, apart from the committed outer one.
				TXHandle tx = TX.requiresNew();
				try {
					Map<String, Object> param = new HashMap<>(4);
					param.put("reportIds", reportIds);
					param.put("system", system);
					// The summary record id is the key of the async task, and the report ids and
					// system are handed over in the parameter map.
					FpmAsyncCalculateHelper.asyncCalculate(String.valueOf(sumPlanRecord.getId()), "updateBeginEndSubjectRealAmount", param);
				} finally {
					tx.close();
				}
			}
		});


	}

	/**
	 * 根据末级汇总编报主体更新末级计划编制表 和 编制数据状态
	 * @param lastStageReportOrgIds
	 * @param isAudit true-审核，状态更新为已生效；false-状态更新为上报中
	 */
	private Set<Long> updateLastStageReportStatus(List<Long> lastStageReportOrgIds, Long reportPeriodId,
												  boolean isAudit, FundPlanSystem system) {
		logger.info("根据末级汇总编报主体，查询可能存在的计划编制表id");
		// The query selects reports in the status being left. With isAudit true that means
		// REPORTING reports becoming ENABLE; with false it means ENABLE reports going back to
		// REPORTING.
		ReportStatus queryReportStatus = isAudit ? ReportStatus.REPORTING : ReportStatus.ENABLE;
		Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t->{
			t.setReportOrgIdList(lastStageReportOrgIds);
			t.setReportPeriodId(reportPeriodId);
			t.setReportStatus(queryReportStatus);
			t.setReportPlanType(ReportPlanType.REPORTPLAN);
			t.setProcessStatus(ReportProcessStatus.AUDIT);
		});
		// An empty or missing result returns a new mutable set, so the caller can still addAll
		// summary report ids to it.
		if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportId)) {
			logger.info("不存在末级计划编制表");
			return Sets.newHashSet();
		}

		// Report ids from all orgs are flattened into one set, so a report listed under two orgs
		// is updated once.
		Set<Long> reportIds = existsReportId.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		if (EmptyUtil.isEmpty(reportIds)) {
			logger.info("不存在末级计划编制表。。。");
			return Sets.newHashSet();
		}

		logger.info("所有末级计划编制表id：{}", reportIds);
		ReportStatus reportStatus = isAudit ? ReportStatus.ENABLE : ReportStatus.REPORTING;
		logger.info("开始更新末级计划编制表状态为 " + reportStatus.getName());
		// Here each item is a bare report id, so the lambda appends the status and then the id
		// itself.
		dataSaveService.update(IDataSaveService.Constants.REPORT_STATUS_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(reportStatus.getVal());
			d.add(t);
		});

		String effectiveFlag = isAudit ? "1" : "0";
		logger.info("开始更新计划编制数据状态为" + effectiveFlag);
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_EFFECTIVE_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(effectiveFlag);
			d.add(t);
		});

		// The third update passes only the report id and runs for both audit and un-audit.
		dataSaveService.update(IDataSaveService.Constants.REPORT_DATA_ORG_PLAN_AMT_UPDATE, new ArrayList(reportIds), (t, d) -> {
			d.add(t);
		});
		// The reports are pushed to the sync service only after all three updates have been
		// issued.
		shrekReportDataService.syncReport(reportIds);
		return reportIds;
	}

	/**
	 * 获取已审核的汇总节点，以及各自对应的末级编报主体
	 * 返回的参数Id已经去掉了未审核的汇总记录对应的末级编报主体
	 *
	 * @param sumPlanParamConfigInfo 汇总参数配置节点
	 * @param downLevelSumPlanRecords 已审核的汇总记录
	 * @param needAllLevel 是否需要获取所有已审核汇总节点的末级编报主体，false-仅处理按层级排序后的第一个
	 * @return 汇总节点的编报主体id 以及对应的末级编报主体
	 */
	private Map<Long, Set<Long>> getSumReportMapLastStageReportOrgIds(SumPlanParamConfigInfo sumPlanParamConfigInfo,
																	  List<SumPlanRecord> downLevelSumPlanRecords,
																	  boolean needAllLevel) {
		// Collects the orgs that have an audited summary record. In the main flow this set
		// includes the current record's org.
		Set<Long> auditedSumReportOrgIds = downLevelSumPlanRecords.stream()
				.map(SumPlanRecord::getReportOrg).collect(Collectors.toSet());

		// Copied before adding the current node, so the config's own child list is not changed.
		List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(sumPlanParamConfigInfo.getAllChildren());
		allChildren.add(sumPlanParamConfigInfo);

		// Sorting by ascending level puts the node with the smallest level value first. With
		// levels 1 (current), 2 and 3, and needAllLevel false, only the level-1 node is expanded.
		Collections.sort(allChildren, Comparator.comparing(SumPlanParamConfigInfo::getLevel));

		// 下级存在的审核了的汇总参数
		List<SumPlanParamConfigInfo> auditSumReportConfigInfoList = new ArrayList<>(auditedSumReportOrgIds.size());
		// 下级存在的未审核了的汇总参数
		Set<Long> unAuditSumReportOrgIds = new HashSet<>(8);
		for (SumPlanParamConfigInfo configInfo : allChildren) {
			if (!configInfo.isSumAuditNode()) {
				continue;
			}

			Long orgMemberId = configInfo.getOrgMemberId();
			// A summary-audit node without an audited record is remembered as unaudited, and is
			// passed on so its subtree can be left out when leaf orgs are collected.
			if (!auditedSumReportOrgIds.contains(orgMemberId)) {
				unAuditSumReportOrgIds.add(orgMemberId);
				continue;
			}

			auditSumReportConfigInfoList.add(configInfo);
		}

		// 所有汇总参数对应的所有末级编报主体
		Map<Long, Set<Long>> map = new HashMap<>(auditSumReportConfigInfoList.size());
		for (SumPlanParamConfigInfo configInfo : auditSumReportConfigInfoList) {
			// Only nodes that are not summary-audit nodes are kept from the returned children, so
			// each map value holds leaf reporting org ids.
			List<SumPlanParamConfigInfo> allChildIfAudit = getAllChildIfAudit(configInfo, unAuditSumReportOrgIds);
			map.put(configInfo.getOrgMemberId(), allChildIfAudit.stream()
					.filter(t -> !t.isSumAuditNode())
					.map(SumPlanParamConfigInfo::getOrgMemberId)
					.collect(Collectors.toSet()));

			// 如果不需要获取所有的末级编报主体，只处理第一个
			if (!needAllLevel) {
				break;
			}
		}

		return map;
	}


    /**
     * @param sumPlanRecordList 汇总编制记录
     * @description: 将末级核定数据反写到汇总编制数据
     */
    private void doReverseWriteDownReport(List<SumPlanRecord> sumPlanRecordList, FundPlanSystem system) {
        // The span covers the whole write-back, and each addTag marks which stage was reached, so
        // a trace shows where a run stopped.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("doReverseWriteDownReport")) {
            // The summary record ids are the key for loading approval details, not the report ids.
            List<Long> downLevelSumRecordIds = sumPlanRecordList.stream().map(SumPlanRecord::getId).collect(Collectors.toList());
            span.addTag("queryApprovalReportDataList");
            // An empty result means nothing was approved, so nothing below runs and no summary row
            // is touched.
            List<ReportData> reportDataList = queryApprovalReportDataList(downLevelSumRecordIds, system);
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("末级参与核定的编制数据为空");
                return;
            }
            // Original report ids of all records, flattened with duplicates kept; these bound the
            // search for summary rows.
            List<Long> sumReportIds = sumPlanRecordList.stream().map(SumPlanRecord::getOriginalReportIdList).flatMap(Collection::stream).collect(Collectors.toList());
            // Distinct report orgs; each last-level row is later matched once per org, with that
            // org swapped into its dimensions.
            List<Long> sumReportOrgList = sumPlanRecordList.stream().map(SumPlanRecord::getReportOrg).distinct().collect(Collectors.toList());
            span.addTag("queryAllSumReportDataByApprovalReportDataDimensionInfo");
            List<ReportData> sumReportDataList = queryAllSumReportDataByApprovalReportDataDimensionInfo(sumReportIds, reportDataList, system.getMainDimensionByDimType(DimensionType.SUBJECTS));
            if (EmptyUtil.isEmpty(sumReportDataList)) {
                logger.info("参与核定了的末级计划编制数据对应的科目的所有汇总编制数据为空");
                return;
            }
            span.addTag("queryRemainSourceReportData");
            // Must run before the loop below, because it appends the summary rows' other sources
            // to reportDataList. A summary row is zeroed on first touch, so any of its sources
            // missing from the list would drop out of its total.
            queryRemainSourceReportData(sumReportDataList, reportDataList);
            // A null consumer means the rows are only wrapped, with no per-row processing.
            List<WarpBean<Long, ReportData>> warpBeanList = getWarpBeanList(sumReportDataList, null);
            // Auxiliary-info rows are left out of the index, so they can never receive
            // written-back amounts.
            QueryIndexInfo<Long, ReportData> queryIndexInfo = QueryIndexInfoMapGenerator.build(warpBeanList, system, rd -> !rd.isAuxiliaryInfo());
            // Shared across the whole loop so each summary row is reset only once and then
            // accumulates from all its sources.
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo();
            span.addTag("reverseWriteSumReportData");
            for (ReportData lastStageReportData : reportDataList) {
                reverseWriteSumReportData(sumPlanUpdateInfo, sumReportOrgList, lastStageReportData, queryIndexInfo);
            }
            logger.info("准备批量更新");
            span.addTag("batchSaveOrUpdate");
            batchSaveOrUpdate(sumPlanUpdateInfo);
        }

    }


    /**
     * @description: 加载剩余需要的汇总编制报表数据
     * @param sumReportDataList: 汇总单编制的汇总数据
     * @param reportDataList: 本次参与审批的末级编制数据
     * @return: void
     */
    private void queryRemainSourceReportData(List<ReportData> sumReportDataList, List<ReportData> reportDataList) {
        // Nothing to complete when no summary rows were found.
        if (EmptyUtil.isEmpty(sumReportDataList)) {
            return;
        }
        // Ids already loaded, used to avoid querying them again.
        Set<Long> reportIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        logger.info("准备查询剩余的关联数据。。。。");
        // Collects source ids of every summary row that are not yet loaded, without duplicates.
        // Example: sources [10, 11, 12] with {10, 11} loaded gives a query for [12] only.
        List<Long> remainReportDataIds = sumReportDataList.stream().map(ReportData::getSourceIdList)
                .flatMap(Collection::stream).filter(id -> !reportIdSet.contains(id)).distinct().collect(Collectors.toList());
        if (EmptyUtil.isEmpty(remainReportDataIds)) {
            logger.info("所有关联数据都已查出。。。。");
            return;
        }
        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setIdList(remainReportDataIds);
        logger.info("查询关联数据前数据集大小：{},待查询的关联数据id:{}",reportDataList.size(), remainReportDataIds);
        List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
        List<ReportData> dataList = ReportHelper.convert(reportDataQueryResults);
        // Appended to the caller's list in place, so the caller's write-back loop also processes
        // these rows.
        reportDataList.addAll(dataList);
        logger.info("查询关联数据后数据集大小：{}",reportDataList.size());
    }



    /**
     * @param sumReportData:
     * @description: 将汇总编制数据的金额重置为零
     */
    private void reset(ReportData sumReportData) {
        // Zeroes the three amounts that the write-back rebuilds by accumulation; the other fields
        // are kept.
        sumReportData.setPlanAmt(BigDecimal.ZERO);
        sumReportData.setOriginalPlanAmt(BigDecimal.ZERO);
        sumReportData.setPreCalcActAmt(BigDecimal.ZERO);
    }

    /**
     * @description: 获取WarpBeanList
     * @param sumReportDataList: 汇总单的汇总数据
     * @param consumer: 遍历过程的处理
     * @return: java.util.List<kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean<java.lang.Long,kd.tmc.fpm.business.domain.model.report.ReportData>>
     */
    private List<WarpBean<Long, ReportData>> getWarpBeanList(List<ReportData> sumReportDataList, Consumer<ReportData> consumer) {
        // Wraps each summary row with its id and dimension info, so the index resolves dimensions
        // to ids and the data map resolves ids to rows.
        List<WarpBean<Long, ReportData>> warpBeanList = new ArrayList<>(sumReportDataList.size());
        for (ReportData reportData : sumReportDataList) {
            // The consumer, when given, sees each row before it is wrapped.
            if (Objects.nonNull(consumer)) {
                consumer.accept(reportData);
            }
            warpBeanList.add(new WarpBean<>(reportData.getId(), DimensionInfoHelper.getDimensionInfoBean(reportData), reportData));
        }
        return warpBeanList;
    }

    /**
     * Adds one last-level row's original plan amount and pre-calculated actual amount into every
     * summary row, under each summary org, that lists this row as a source.
     */
    private void reverseWriteSumReportData(SumPlanUpdateInfo sumPlanUpdateInfo,
                                           List<Long> sumReportOrgList,
                                           ReportData lastStageReportData,
                                           QueryIndexInfo<Long, ReportData> queryIndexInfo) {
        ReportDataIndexQueryMap<Long> indexQueryMap = queryIndexInfo.getIndexQueryMap();
        Map<Long, ReportData> dataMap = queryIndexInfo.getDataMap();
        // 这里直接定位重置为原审金额
        lastStageReportData.setPlanAmt(lastStageReportData.getOriginalPlanAmt());
        for (Long sumOrgId : sumReportOrgList) {
            // Same dimension values as the last-level row, but with the org replaced by the
            // summary org, which is the key the index was built on.
            DimensionInfoBean dimensionInfoBean = DimensionInfoHelper.replaceSumOrgFromDownDimensionInfo(lastStageReportData, sumOrgId);
            // 替换汇总组织维度后，按维度信息查找汇总编制数据
            List<Long> list = indexQueryMap.findList(dimensionInfoBean);
            // No summary row for this org and dimension combination.
            if (EmptyUtil.isEmpty(list)) {
                continue;
            }
            // A dimension match alone is not enough. Ids missing from the data map are dropped,
            // and only rows whose source list holds this row's id are kept.
            List<ReportData> filterRdList = list.stream()
                    .map(dataMap::get)
                    .filter(Objects::nonNull)
                    .filter(rd -> rd.getSourceIdList().contains(lastStageReportData.getId()))
                    .collect(Collectors.toList());
            for (ReportData sumReportData : filterRdList) {
                // Depends on addUpdateReportData below registering the row's id. Example: summary
                // S with sources A = 100 and B = 50. A is first, so S is reset and then becomes
                // 100. B finds S already registered, so S becomes 150.
                if (!sumPlanUpdateInfo.getUpdatedReportDataIds().contains(sumReportData.getId())) {
                    reset(sumReportData);

                }
                // 如果金额单位不一致，需要看下转换
                AmountUnitEnum sourceAmountUnit = AmountUnit.convert(lastStageReportData.getAmountUnit());
                AmountUnitEnum targetAmountUnit = AmountUnit.convert(sumReportData.getAmountUnit());
                // The amount is converted from the last-level row's unit into the summary row's
                // unit before it is added, so differing units are not summed raw.
                BigDecimal originalPlanAmt = AmountCurrencyRateHelper.convertAmt(lastStageReportData.getOriginalPlanAmt(), sourceAmountUnit, targetAmountUnit);
                sumReportData.addOriginalPlanAmt(originalPlanAmt);
                // 计划金额和原审一致的
                sumReportData.setPlanAmt(sumReportData.getOriginalPlanAmt());
                BigDecimal preCalcActAmt = AmountCurrencyRateHelper.convertAmt(lastStageReportData.getPreCalcActAmt(), sourceAmountUnit, targetAmountUnit);
                // Both sides pass through CommonUtils.getValueIfNull, so a missing amount on
                // either side does not stop the addition.
                BigDecimal addRes = CommonUtils.getValueIfNull(sumReportData.getPreCalcActAmt()).add(CommonUtils.getValueIfNull(preCalcActAmt));
                sumReportData.setPreCalcActAmt(addRes);
                // Registered for the batch save; the same row may be registered once per
                // contributing source.
                sumPlanUpdateInfo.addUpdateReportData(sumReportData);
            }

        }
    }
    /**
     * @description: 查询末级参与核定的编制数据
     * @param downLevelSumRecordIds: 下解单据ids
     * @param system: 计划体系
     * @return: 如果没有核定金额返回为空的list
     */
    private List<ReportData> queryApprovalReportDataList(List<Long> downLevelSumRecordIds, FundPlanSystem system) {
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("queryApprovalReportDataList")) {
            span.addTag("loadApprovedAmtBySumIds");
            logger.info("开始查询所有汇总编制记录：{}的核定记录", downLevelSumRecordIds);
            // The second argument is passed as null.
            List<ApprovedAmountAmtDetailInfo> detailInfoList = repository.loadApprovedAmtBySumIds(downLevelSumRecordIds, null);
            if (EmptyUtil.isEmpty(detailInfoList)) {
                logger.info("所有汇总编制记录都没有做金额核定");
                return Collections.emptyList();
            }
            // Several approval details can point to the same row, and some carry no row id, so ids
            // are deduplicated and nulls removed.
            List<Long> reportDataIds = detailInfoList.stream().map(ApprovedAmountAmtDetailInfo::getReportDataId)
                    .filter(Objects::nonNull).distinct().collect(Collectors.toList());
            if (EmptyUtil.isEmpty(reportDataIds)) {
                logger.info("参与金额核定的末级编制记录id为空。。。");
                return Collections.emptyList();
            }
            span.addTag("queryReportData");
            logger.info("开始查询所有末级参与核定的计划编制数据:{}", reportDataIds);
            ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
            reportDataQueryObject.setIdList(reportDataIds);
            List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
            List<ReportData> reportDataList = ReportHelper.convert(reportDataQueryResults);
            // Ids from approval details may point to rows that no longer exist.
            if (EmptyUtil.isEmpty(reportDataList)) {
                logger.info("所有末级参与核定的计划编制数据:{}不存在或被已删除。。", reportDataIds);
                return Collections.emptyList();
            }
            span.addTag("queryRelationReportData");
            logger.info("查询关联数据前，reportDataList大小:{}", reportDataList.size());
            // Grows reportDataList in place before it is returned.
            queryRelationReportData(reportDataList, system);
            logger.info("查询关联数据后，reportDataList大小:{}", reportDataList.size());
            return reportDataList;
        }
    }

    private void queryRelationReportData(List<ReportData> reportDataList, FundPlanSystem system) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // The manager is built from the current rows and reused for the main-report lookup below,
        // so it is not built twice.
        IRelateReportDataManager relateReportDataManager = RelateReportDataManagerFactory.getRelateReportDataManagerInstance(reportDataList, system);
        List<ReportData> dataListBySourceCanDiff = relateReportDataManager.getRelateReportDataListBySourceCanDiff(reportDataList);
        // Related rows are appended to the same list, so every later step sees them as last-level
        // rows too.
        reportDataList.addAll(dataListBySourceCanDiff);
        // 查询末级主报表中的数据，不一定核定了编制明细
        fillMainReportRelateDataIfNeed(reportDataList, system, relateReportDataManager);
    }


    /**
     * @description: 每一张辅助报表的核定数据，都要在关联主报表上查询出来，看下有没有对应的科目。有就要回写的
     *      前提，这些编制数据都是末级的
     * @param reportDataList: 当前核定的编制数据
     * @param fundPlanSystem: 计划体系
     * @param relateReportDataManager: 管理器
     * @return: void
     */
    private void fillMainReportRelateDataIfNeed(List<ReportData> reportDataList,
                                                FundPlanSystem fundPlanSystem,
                                                IRelateReportDataManager relateReportDataManager) {
        if (EmptyUtil.isEmpty(reportDataList)) {
            return;
        }
        // Only sub-report rows count here; main-table rows and auxiliary-info rows are excluded,
        // grouped by their report id.
        Map<Long, List<ReportData>> subReportDataMap = reportDataList.stream()
                .filter(rd -> !rd.isMainTable())
                .filter(rd -> !rd.isAuxiliaryInfo())
                .collect(Collectors.groupingBy(ReportData::getReportId));
        if (EmptyUtil.isEmpty(subReportDataMap)) {
            return;
        }
        // A null manager is replaced by one built from the list, so callers may omit it.
        relateReportDataManager = Objects.nonNull(relateReportDataManager) ? relateReportDataManager
                : RelateReportDataManagerFactory.getRelateReportDataManagerInstance(reportDataList, fundPlanSystem);
        List<Report> relateReports = relateReportDataManager.getRelateReports();
        // On duplicate report ids the first report wins.
        Map<Long, Report> reportIdMap = relateReports.stream()
                .collect(Collectors.toMap(Report::getId, Function.identity(), (a,b)->a));
        // The key is the first company member's id, the current period id and the template copy
        // id. This requires a non-empty company list whose first entry is an OrgMember.
        Map<ReportKey, Report> reportKeyMap = relateReports.stream()
                .collect(Collectors.toMap(report -> {
                    Long reportOrgId = report.getCompanyMemberList().get(0).getId();
                    Long reportPeriodId = report.getCurrentReportPeriod().getId();
                    Long templateId = report.getTemplate().getCopyId();
                    return new ReportKey(reportOrgId, reportPeriodId, templateId);
                }, Function.identity(), (a,b)->a));
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        Set<Long> allReportDataIdSet = reportDataList.stream().map(ReportData::getId).collect(Collectors.toSet());
        List<ReportData> mainReportRelateDataList = new LinkedList<>();
        for (Map.Entry<Long, List<ReportData>> entry : subReportDataMap.entrySet()) {
            Long subReportId = entry.getKey();
            // Sub-reports that the manager did not return are skipped.
            if (!reportIdMap.containsKey(subReportId)) {
                continue;
            }
            Report subReport = reportIdMap.get(subReportId);
            Long reportOrgId = subReport.getCompanyMemberList().get(0).getId();
            Long reportPeriodId = subReport.getCurrentReportPeriod().getId();
            // The key uses the sub-report's parent template id, so it matches a main report whose
            // template copy id equals it.
            ReportKey reportKey = new ReportKey(reportOrgId, reportPeriodId, subReport.getParentTemplateId());
            // Related reports are checked first, and the repository is queried only on a miss. A
            // null result is not stored by computeIfAbsent, so a missing parent is queried again
            // for the next sub-report with the same key.
            Report mainReport = reportKeyMap.computeIfAbsent(reportKey, val -> reportRepository
                    .queryParentReport(reportKey.getOrgId(), reportKey.getPeriodId(), reportKey.getTemplateId()));
            if (EmptyUtil.isEmpty(mainReport)) {
                continue;
            }
            List<ReportData> subReportDataList = entry.getValue();
            // Subject values are cast to Long, so any other value type fails here.
            Set<Long> subjectIdSet = subReportDataList.stream()
                    .map(rd -> rd.getDimValByDimensionId(subjectDim.getId()))
                    .map(o -> (Long) o)
                    .collect(Collectors.toSet());

            SubjectFindReportTreeNodeFormulaManager subjectManager = new SubjectFindReportTreeNodeFormulaManager(mainReport, fundPlanSystem);
            // Narrows the sub-report subjects to those with an effect on the main report; without
            // any, nothing is queried.
            List<Long> effectSubjects = subjectManager.findEffectData(subjectIdSet);
            if (EmptyUtil.isEmpty(effectSubjects)) {
                continue;
            }
            // Fetches the main report's rows for the effective subjects only, limited to one
            // report and the subject dimension.
            ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
            reportDataQueryObject.setReportIdS(Collections.singletonList(mainReport.getId()));
            reportDataQueryObject.setDimIdList(Collections.singletonList(subjectDim));
            reportDataQueryObject.setDimValList(Collections.singletonList(new ArrayList<>(effectSubjects)));
            List<ReportDataQueryResult> reportDataQueryResults = dataQueryService.queryReportData(reportDataQueryObject);
            ReportHelper.convert(reportDataQueryResults).forEach(rd -> {
                // Set.add is false for ids already present, which stops duplicates against the
                // input list and across sub-reports.
                if (allReportDataIdSet.add(rd.getId())) {
                    mainReportRelateDataList.add(rd);
                }
            });
        }
        // Appended after the loop, so the list is not changed while its contents are still being
        // read.
        reportDataList.addAll(mainReportRelateDataList);
    }

    @Override
    public FpmOperateResult<Void> unSubmit(Long id) {
        return null;
    }

    /**
     * 汇总或者减去下级的数据到上级
     */
    private FpmOperateResult<Void> sumOrSubDownReportDataToUpper(SumPlanRecord sumPlanRecord,
                                                                 SumPlanReport upperSumPlanReport,
                                                                 SumPlanParamConfigInfo sumPlanParamConfigInfo,
                                                                 BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack) {

        // The span is closed in the finally block below. If closing it fails while an exception is
        // already propagating, the close failure is added as suppressed, so the original exception
        // is the one rethrown.
        IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("sumOrSubDownReportDataToUpper");
        Throwable e = null;
        try {
            String number = sumPlanRecord.getNumber();

            Long reportOrg = sumPlanRecord.getReportOrg();

            // 查询当前汇总记录下级所有已审核的汇总记录
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            logger.info("汇总末级数据到上级，开始查询当前汇总编制记录：{}汇总编报主体：{}下级所有已审核的汇总记录", number, reportOrg);
            List<SumPlanRecord> downLevelAuditedSumPlanRecords = this.getAllDownLevelAuditedSumPlanRecords(sumPlanRecord, sumPlanParamConfigInfo);
            // The current record is added to the list so that the last-stage orgs directly under
            // it are also collected, not only those under lower summary records.
            downLevelAuditedSumPlanRecords.add(sumPlanRecord);

            span.addTag("getSumReportMapLastStageReportOrgIds");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = this.getSumReportMapLastStageReportOrgIds(sumPlanParamConfigInfo, downLevelAuditedSumPlanRecords, false);
            // Org id sets from all summary records are flattened and deduplicated, so an org that
            // appears under two records is queried only once.
            List<Long> subPlanOrgList = sumOrgIdMapLastStageReportOrgIds.values()
                    .stream()
                    .flatMap(Collection::stream)
                    .distinct()
                    .collect(Collectors.toList());
            logger.info("开始查询当前汇总记录：{}当前汇总编报主体：{}所有非直接末级的末级非汇总编报主体可能存在的计划编制表id，查询条件：末级编报主体：{}，编报期间：{}，上报中的已审核的计划编制表",
                    new Object[]{number, reportOrg, subPlanOrgList, sumPlanRecord.getReportPeriodId()});

            // The filter selects only audited plan-type main tables in reporting status for the
            // record's period. Summary-type reports and non-main rows are therefore never fed to
            // the callback.
            Map<Long, Set<Long>> existsReportIdMap = reportRepository.getExistsReportId(t -> {
                t.setReportOrgIdList(subPlanOrgList);
                t.setReportPeriodId(sumPlanRecord.getReportPeriodId());
                t.setReportPlanType(ReportPlanType.REPORTPLAN);
                t.setProcessStatus(ReportProcessStatus.AUDIT);
                // 上报中的
                t.setReportStatus(ReportStatus.REPORTING);
                // 主表
                t.setMainTable(Boolean.TRUE);
            });
            if (kd.bos.orm.util.CollectionUtils.isEmpty(existsReportIdMap)) {
                logger.warn("当前汇总记录：{}当前汇总编报主体：{}不存在非直接末级的末级计划编制表", number, reportOrg);
            }
            span.addTag("one by one sum to upper");
            logger.info("当前汇总记录：{}当前汇总编报主体：{},开始汇总非直接末级的一套一套末级计划编制表", number, reportOrg);
            // Each map entry is one group of report ids, and each group is loaded, summed and
            // written before the next one is read. This keeps only one group of reports in memory
            // at a time.
            for (Map.Entry<Long, Set<Long>> reportIdEntry : existsReportIdMap.entrySet()) {
                Long downLevelSumOrgId = reportIdEntry.getKey();
                Set<Long> reportIdSet = reportIdEntry.getValue();
                if (EmptyUtil.isEmpty(reportIdSet)) {
                    logger.info("下级汇总编报主体：{}，不存在末级计划编制表", downLevelSumOrgId);
                }
                span.addTag("one by one sum to upper, loadReport");

                logger.info("开始查询非直接末级的末级计划编制表:{}", reportIdSet);
                List<Report> subPlanReportList = reportRepository.loadReportWithAllDimension(reportIdSet);
                if (EmptyUtil.isEmpty(subPlanReportList)) {
                    logger.info("非直接末级的末级计划编制表:{}不存在", reportIdSet);
                    continue;
                }
                span.addTag("one by one sum to upper, sumPlanReportUpper");
                logger.info("准备汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}", number, upperSumPlanReport.getNumber());

                // The callback decides whether data is added to or subtracted from the upper
                // report. This method only feeds it one group at a time and persists what it
                // returns.
                FpmOperateResult<SumPlanUpdateInfo> operateResult = callBack.apply(subPlanReportList, upperSumPlanReport);
                if (!operateResult.isSuccess()) {
                    logger.info("汇总非直接末级的末级计划编制数据到当前汇总记录：{}的汇总编制表：{}异常，异常信息：{}",
                            new Object[]{number, upperSumPlanReport.getNumber(), operateResult.getMessageList()});
                    // Groups handled before the failure have already been passed to
                    // batchSaveOrUpdate. The end-flagged status update below is skipped on this
                    // path.
                    return FpmOperateResult.error(operateResult.getMessageList());
                }
                SumPlanUpdateInfo sumPlanUpdateInfo = operateResult.getData();
                logger.info("汇总当前套表：{}到汇总编制表：{}成功，准备更新数据：{}", reportIdSet, upperSumPlanReport.getNumber());
                this.batchSaveOrUpdate(sumPlanUpdateInfo);
            }
            span.addTag("one by one sum to upper, batchSaveOrUpdate");
            logger.info("准备更新汇总编制记录和汇总编制表。。。");
            // A fresh update info built only from the record, with the end flag set. Passing it to
            // batchSaveOrUpdate triggers the final status writes once every group has been summed.
            SumPlanUpdateInfo sumPlanUpdateInfo = new SumPlanUpdateInfo(sumPlanRecord);
            sumPlanUpdateInfo.setEnd(true);
            this.batchSaveOrUpdate(sumPlanUpdateInfo);
            return FpmOperateResult.success();
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (span != null) {
                if (e != null) {
                    try {
                        span.close();
                    } catch (Throwable e1) {
                        e.addSuppressed(e1);
                    }
                } else {
                    span.close();
                }
            }
        }
    }

    /**
     * Order matters. Existing data rows are updated first, then summary records, source entries
     * and new data rows are saved under the summary report. Statuses are written last, and only
     * when the end flag is set.
     */
    private void batchSaveOrUpdate(SumPlanUpdateInfo sumPlanUpdateInfo) {
        if (Objects.isNull(sumPlanUpdateInfo)) {
            return;
        }
        logger.info("开始批量保存更新。。。。");
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        if (Objects.isNull(sumPlanReport)) {
            logger.info("传入的汇总编制表为空，不能保存数据，只能更新编制数据");
        }
        List<ReportData> updateReportDataList = sumPlanUpdateInfo.getUpdateReportDataList();
        logger.info("开始更新需要更新的编制数据：{}条", updateReportDataList.size());
        // Values are bound in placeholder order: plan, report plan, original plan (forgplanamt),
        // plan reference and pre-calculated actual amounts, then the data id as fentryid.
        // Reordering the adds would write amounts into the wrong columns.
        this.dataSaveService.updateTmcDb("update t_fpm_reportdatamain set fplanamt=? ,freportplanamt=?,forgplanamt=?, fplanreferenceamt=?, fprecalcrealamt = ? where fentryid=?;", updateReportDataList, (t, d) -> {
            d.add(t.getPlanAmt());
            d.add(t.getReportPlanAmt());
            d.add(t.getOriginalPlanAmt());
            d.add(t.getPlanReferenceAmt());
            d.add(t.getPreCalcActAmt());
            d.add(t.getId());
        });

        // Without a summary report there is no parent id to save entries under, so only the amount
        // updates above take effect.
        if (Objects.nonNull(sumPlanReport)) {
            List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = sumPlanUpdateInfo.getSaveReportSumRecordList();
            logger.info("开始保存汇总表的汇总汇总记录：{}", sunReportSumRecordList);
            // New summary records are inserted under the summary report id. Records that already
            // exist are only status-updated in the next step.
            this.dataSaveService.saveEntryDataThrow(sunReportSumRecordList, sumPlanReport.getId());

            List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = sumPlanUpdateInfo.getUpdateReportSumRecordList();
            logger.info("开始更新汇总表的汇总汇总记录：{}", updateReportSumRecordList);
            // Binds three values in this order: the summary status number, the summary report id,
            // and the child report id.
            this.dataSaveService.update(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE, updateReportSumRecordList, (t, d) -> {
                d.add(t.getSumStatus().getNumber());
                d.add(sumPlanReport.getId());
                d.add(t.getSunReportId());
            });

            // The source-id entry set is copied into a list before it is saved under the summary
            // report id.
            this.dataSaveService.saveEntryDataThrow(new ArrayList<>(sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()), sumPlanReport.getId());

            this.saveReportData(sumPlanUpdateInfo, sumPlanReport);
        }

        if (sumPlanUpdateInfo.isEnd()) {
            logger.info("最后更新汇总编制表状态。。。");
            // Writes the report status value, the process status value and the report id, in that
            // order.
            this.dataSaveService.updateSingle(IDataSaveService.Constants.REPORT_BILL_STATUS_UPDATE, sumPlanReport, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getProcessStatus().getValue());
                d.add(t.getId());
            });
            logger.info("最后更新汇总记录状态。。。");
            SumPlanRecord sumPlanRecord = sumPlanUpdateInfo.getSumPlanRecord();
            // Writes only the record's report status value and its id.
            this.dataSaveService.updateSingle(IDataSaveService.Constants.SUM_RECORD_STATUS_UPDATE, sumPlanRecord, (t, d) -> {
                d.add(t.getReportStatus().getVal());
                d.add(t.getId());
            });
        }
    }

    /**
     * Each ReportData becomes two rows with the same id: a main entry, which also carries the
     * custom dimension sequence map of the report's system, and a detail entry. Main entries are
     * saved before detail entries, both under the summary report id.
     */
    private void saveReportData(SumPlanUpdateInfo sumPlanUpdateInfo, SumPlanReport sumPlanReport) {
        List<ReportData> saveReportDataList = sumPlanUpdateInfo.getSaveReportDataList();
        logger.info("开始保存编制数据:{}条", saveReportDataList.size());
        // The sequence map is loaded once per call and shared by every main entry built in the
        // loop.
        ICustomDimSeqService iCustomDimSeqService = FpmServiceFactory.getBizService(ICustomDimSeqService.class);
        Map<Long, Integer> customDimSeqMap = iCustomDimSeqService.loadCustomDimSeqMap(sumPlanReport.getSystemId());
        List<MainEntryReportData> mainEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        List<DetailEntryReportData> detailEntryReportDataList = new ArrayList<>(saveReportDataList.size());
        for (ReportData reportData : saveReportDataList) {
            MainEntryReportData mainEntryReportData = new MainEntryReportData(reportData, customDimSeqMap);
            mainEntryReportData.setId(reportData.getId());
            mainEntryReportData.setSystemId(sumPlanReport.getSystemId());
            mainEntryReportDataList.add(mainEntryReportData);
            DetailEntryReportData detailEntryReportData = new DetailEntryReportData(reportData);
            detailEntryReportData.setId(reportData.getId());
            detailEntryReportDataList.add(detailEntryReportData);
        }
        this.dataSaveService.saveEntryDataThrow(mainEntryReportDataList, sumPlanReport.getId());
        this.dataSaveService.saveEntryDataThrow(detailEntryReportDataList, sumPlanReport.getId());
    }

    /**
     * Returns the ids of DISABLE-status summary plan reports, for the given period and the
     * config's system, held by one parent of the current org that is a sum-audit node. An empty
     * list is returned when the org has no parents, no parent is an audit node, or no matching
     * report exists.
     */
    private List<Long> getUpperSumReport(OrgMember currentSumOrg, Long reportPeriodId, SumPlanParamConfig sumPlanParamConfig) {
        List<DimMember> allParentMember = currentSumOrg.getAllParentMember();
        if (EmptyUtil.isEmpty(allParentMember)) {
            return Collections.emptyList();
        }

        Set<Long> parentMemIdSet = allParentMember.stream()
                .map(DimMember::getId)
                .collect(Collectors.toSet());

        List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
        // 上级汇总审核节点，按层级从高到低排列
        List<Long> sumOrgList = configInfoList.stream()
                .filter(SumPlanParamConfigInfo::isSumAuditNode)
                .sorted(Comparator.comparing(SumPlanParamConfigInfo::getLevel).reversed())
                .map(SumPlanParamConfigInfo::getOrgMemberId)
                .filter(parentMemIdSet::contains)
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(sumOrgList)) {
            return Collections.emptyList();
        }
        Map<Long, Set<Long>> existsReportId = reportRepository.getExistsReportId(t -> {
            t.setReportPlanType(ReportPlanType.SUMPLAN);
            t.setReportStatus(ReportStatus.DISABLE);
            t.setReportPeriodId(reportPeriodId);
            t.setReportOrgIdList(sumOrgList);
            t.setBodySysId(sumPlanParamConfig.getSystemId());
        });
        if (MapUtils.isEmpty(existsReportId)) {
            return Collections.emptyList();
        }
        // The first org in level-descending order that owns report ids wins. Continuing the
        // example, if only A and B have matching reports, B's ids are returned and A's are
        // ignored.
        for (Long sumReportOrgId : sumOrgList) {
            Set<Long> reportIds = existsReportId.get(sumReportOrgId);
            if (EmptyUtil.isEmpty(reportIds)) {
                continue;
            }
            return new ArrayList<>(reportIds);
        }
        return Collections.emptyList();
    }

    /**
     * Reverses the audit of summary record id inside a trace span named after this class. It
     * returns success with no change when the record cannot be loaded or has no summary reports.
     * The organisation is taken from the first summary report's first company member. The config
     * entry used is the first summary-audit node whose org member id equals that organisation's
     * id.
     */
    @Override
    public FpmOperateResult<Void> unAudit(Long id, FundPlanSystem system) {
        return CommonUtils.trace(SumPlanBizServiceImpl.class.getSimpleName(),
                span -> {
                    logger.info(String.format("汇总编报反审核，%s", id));
                    // 1.确定汇总编报 对应的汇总编报记录
                    span.addTag("sumPlan unAudit step1: loadSumPlanRecord");
                    SumPlanRecord sumPlanRecord = this.repository.loadSumPlanRecord(id);
                    // A missing record counts as nothing to reverse, not as an error.
                    if (EmptyUtil.isEmpty(sumPlanRecord)) {
                        return FpmOperateResult.success();
                    }
                    // currReportList is read from the record right after this call, so the call
                    // has to come first.
                    getSumPlanReports(null, sumPlanRecord, null);
                    List<SumPlanReport> currReportList = sumPlanRecord.getSumPlanReportList();
                    if (CollectionUtils.isEmpty(currReportList)) {
                        return FpmOperateResult.success();
                    }
                    // 2.获取汇总编报当前维度 对应的 汇总规则
                    span.addTag("sumPlan unAudit step2: loadSumConfigBySystem");
                    SumPlanParamConfig sumPlanParamConfig = this.repository.loadSumConfigBySystem(sumPlanRecord
                            .getSystemId(), sumPlanRecord.getReportType());
                    // Only the first report is used. For example, a record whose list holds
                    // reports A and B is reversed through A and A's first company member alone.
                    SumPlanReport sumReport = currReportList.get(0);
                    OrgMember reportOrg = sumReport.getCompanyMemberList().get(0);
                    Long reportPeriodId = sumPlanRecord.getReportPeriodId();
                    Optional<SumPlanParamConfigInfo> first = sumPlanParamConfig.getConfigInfoList().stream()
                            .filter(SumPlanParamConfigInfo::isSumAuditNode).filter(info ->
                                    Objects.equals(info.getOrgMemberId(), reportOrg.getId())).findFirst();
                    if (!first.isPresent()) {
                        throw new KDBizException("sumPlanParamConfig isSumAuditNode not found, reportOrg: " + reportOrg.getId());
                    }

                    SumPlanParamConfigInfo configInfo = first.get();
                    // 3.获取汇总编报单据的上级汇总表
                    span.addTag("sumPlan audit step3: getUpperSumReport");
                    // An empty list here means no upper summary report was found for this org,
                    // period and config, so this org is handled as the top level.
                    List<Long> reportList = getUpperSumReport(reportOrg, reportPeriodId, sumPlanParamConfig);
                    // 4.更新本级汇总记录及汇总表状态
                    sumPlanRecord.setReportStatus(ReportStatus.DISABLE);
                    sumPlanRecord.setStatus(BillStatus.STAGE);
                    sumReport.setReportStatus(ReportStatus.DISABLE);
                    sumReport.setProcessStatus(ReportProcessStatus.SAVE);
                    sumReport.setRecordBillStatus(BillStatus.STAGE);
                    // 4.1没有上级汇总表，说明正在处理的汇总主体为最顶级主体，在事务中回退所有下级编报状态
                    if (EmptyUtil.isEmpty(reportList)) {
                        span.addTag("sumPlan audit step4.1: reverseAllChildReportStatus");
                        // The whole rollback of lower-level statuses runs through
                        // CommonUtils.processInTransaction, and its result becomes the result of
                        // unAudit.
                        return CommonUtils.processInTransaction(() -> reverseAllChildReportStatus(sumPlanRecord, configInfo, system));
                    }
                    // 4.2存在上级汇总表，在分布式锁内从上级汇总表中扣减本级数据
                    Long upperSumPlanReportId = reportList.get(0);
                    // The lock name is the account id, a fixed key and the upper report id joined
                    // by dots. For example, account 7 and upper report 100 give
                    // "7.sumReportAuditOrUnAudit.100", so any code locking the same name for the
                    // same upper report has to wait.
                    String dLockName = String.format("%s.%s.%s", new Object[]{CacheKeyUtil.getAcctId(), "sumReportAuditOrUnAudit", upperSumPlanReportId});
                    // The callback subtracts the child data from the upper report through
                    // cancelSumPlanReportUpper, with the system captured from this call.
                    BiFunction<List<Report>, SumPlanReport, FpmOperateResult<SumPlanUpdateInfo>> callBack = (subReports, upperSumReport) ->
                            this.service.cancelSumPlanReportUpper(subReports, upperSumReport, system);
                    span.addTag("sumPlan audit step4.2: sumOrSubDownReportDataToUpper");
                    // The supplier is invoked only inside the lock, so the upper report is loaded
                    // after any other holder of the same lock has finished.
                    Supplier<SumPlanReport> supplier = () -> (SumPlanReport) this.reportRepository.loadReport(upperSumPlanReportId.longValue());
                    return CommonUtils.processInDLock(dLockName, () ->
                            sumOrSubDownReportDataToUpper(sumPlanRecord, supplier.get(), configInfo, callBack));
                });
    }


    /**
     * 反审核时回退所有下级编报及汇总记录的状态
     */
    private FpmOperateResult<Void> reverseAllChildReportStatus(SumPlanRecord sumPlanRecord, SumPlanParamConfigInfo
            sumPlanParamConfigInfo, FundPlanSystem system) {
        // The span is opened in try-with-resources, so it is closed on both a normal return and an
        // exception.
        try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan("reverseAllChildReportStatus")) {
            // 获取当前汇总主体所有已审核的下级汇总编报记录
            span.addTag("getAllDownLevelAuditedSumPlanRecords");
            List<SumPlanRecord> downLevelSumPlanRecords = getAllDownLevelAuditedSumPlanRecords(sumPlanRecord,
                    sumPlanParamConfigInfo);
            // The copy includes the current record, so its org is mapped to last-stage orgs as
            // well. downLevelSumPlanRecords stays without it for the status updates below.
            List<SumPlanRecord> downLevelSumPlanRecordsContainsCurrent = new ArrayList<>(downLevelSumPlanRecords);
            downLevelSumPlanRecordsContainsCurrent.add(sumPlanRecord);
            // 获取所有下级(含本级)汇总主体 对应的 所有末级编报主体
            span.addTag("getSumReportMapLastStageReportOrgIds");
            logger.info("获取所有下级(含本级)对应的所有末级编报主体");
            Map<Long, Set<Long>> sumOrgIdMapLastStageReportOrgIds = getSumReportMapLastStageReportOrgIds(
                    sumPlanParamConfigInfo, downLevelSumPlanRecordsContainsCurrent, false);
            logger.info("所有下级(含本级)对应的所有末级编报主体：" + "{}", sumOrgIdMapLastStageReportOrgIds);
            // Last-stage org ids are flattened across all summary orgs and de-duplicated. For
            // example, {10:[1,2], 20:[2,3]} gives [1,2,3].
            List<Long> lastStageReportOrgIds = sumOrgIdMapLastStageReportOrgIds.values().stream()
                    .flatMap(Collection::stream).distinct().collect(Collectors.toList());
            //更新末级计划编制数据状态 和 计划编制表状态
            span.addTag("updateLastStageReportStatus");
            logger.info("准备更新末级计划编制数据状态和计划编制表状态为上报中");
            updateLastStageReportStatus(lastStageReportOrgIds, sumPlanRecord.getReportPeriodId(), false, system);
            logger.info("开始更新末级(不含本级)汇总记录状态和汇总表及汇总编制数据状态为上报中");
            // Only lower-level records are set to REPORTING. The current record keeps the DISABLE
            // status it was given in unAudit.
            downLevelSumPlanRecords.stream().forEach((t) -> t.setReportStatus(ReportStatus.REPORTING));
            // 更新末级汇总记录状态 和 汇总表及汇总编制数据 状态
            span.addTag("updateSumRecordsStatus");
            logger.info("开始更新末级汇总记录状态和汇总表及汇总编制数据状态为上报中,本级汇总记录为未生效");
            updateSumRecordsStatus(sumPlanRecord, downLevelSumPlanRecords, system);
            return FpmOperateResult.success();
        }
    }

    /**
     * Runs the internal offset for summary sumId and returns the summary record together with
     * success or per-rule messages.
     */
    @Override
    public FpmOperateResult<SumPlanRecord> innerCancelAmt(Long sumId) {
        logger.info("开始执行内部抵消-sumId[{}]", sumId);
        DataSourceHandler handler = new DataSourceHandler(sumId, this.repository,
                this.dimensionRepository, this.reportRepository);
        //获取内部抵消参数
        InternalOffsetMessage message = handler.prepare();
        // A non-empty message from prepare means preparation stopped, and its result is returned
        // unchanged before any offset runs.
        if (EmptyUtil.isNoEmpty(message)) {
            return message.getOpResult();
        }
        List<InternalOffsetParam> internalOffsetParams = handler.getInternalOffsetParam();
        Map<Long, List<String>> errMsgMap = new HashMap<>(16);
        for (InternalOffsetParam internalOffsetParam : internalOffsetParams) {
            Long ruleId = internalOffsetParam.getInnerCancelRule().getId();
            // Failure messages are grouped by rule id. An existing list is reused when the same
            // rule appears in several parameters.
            List<String> errMsgs = errMsgMap.containsKey(ruleId) ? errMsgMap.get(ruleId) : new ArrayList<>(10);
            for (InternalOffsetGroupData groupData : internalOffsetParam.getGroupDatas()) {
                boolean success = groupData.isSuccess();
                if (!success) {
                    errMsgs.add(groupData.getErrMsg());
                }
            }
            // Only rules with at least one failed group get an entry, so the map stays empty when
            // every group succeeded.
            if (EmptyUtil.isNoEmpty(errMsgs)) {
                errMsgMap.put(ruleId, errMsgs);
            }
        }
        InternalOffsetContext context = new InternalOffsetContext();
        //执行内部抵消
        List<InnerCancelRecord> records = context.calling(internalOffsetParams);
        SumPlanRecord sumPlanRecord = handler.getSumPlanRecord();
        String saveErrMsg = null;
        // When no records are produced, nothing is deleted or saved, and the record's innerCancel
        // flag is left as it was.
        if (EmptyUtil.isNoEmpty(records)) {
            //插入前，先删除之前的抵消记录
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    this.repository.deleteInnerCancleRecordBySumPlanId(sumId);
                    sumPlanRecord.setInnerCancel(true);
                    repository.saveSumPlanRecord(sumPlanRecord);
                    this.repository.batchSaveInnerCancleRecord(records);
                    tx.commit();
                } catch (Exception e) {
                    tx.markRollback();
                    logger.error("抵消记录数据入库失败，失败信息：\n", e);
                    saveErrMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
                }
            }
        }
        // The result starts as success. isSuccess overrides it at the end, and the record is
        // attached in every case.
        FpmOperateResult<SumPlanRecord> operateResult = FpmOperateResult.success();
        operateResult.setMessageList(new ArrayList<>(1));
        boolean isSuccess = true;
        // A save error takes priority. Group failures are then not reported, and only the stack
        // trace message is returned.
        if (EmptyUtil.isNoEmpty(saveErrMsg)) {
            isSuccess = false;
            operateResult.getMessageList().add(saveErrMsg);
        } else if (errMsgMap != null && !errMsgMap.isEmpty()) {
            Map<Long, InnerCancelRule> offsetRuleRelationMap = handler.getOffsetRuleRelationMap();
            isSuccess = false;
            for (Map.Entry<Long, List<String>> entry : errMsgMap.entrySet()) {
                String otherErrMsg = "";
                if (EmptyUtil.isNoEmpty(entry.getValue())) {
                    otherErrMsg = String.format(ResManager.loadKDString("其中：%1$s", "SumPlanBizServiceImpl_1",
                            "tmc-fpm-business", new Object[0]), entry.getValue().stream().collect(Collectors.joining("\r\n")));
                }
                InnerCancelRule innerCancelRule = offsetRuleRelationMap.get(entry.getKey());
                String errMsg = null;
                // Each failing rule gets one message. If any records were saved, the message
                // reports partial success. For example, 3 records and rule R with two failed
                // groups give a message with count 3 and both errors joined by CRLF. Otherwise it
                // reports failure with the errors.
                if (records.size() > 0) {
                    errMsg = String.format(ResManager.loadKDString("“%1$s”单据“%2$s”抵消规则本次执行成功，已按规则生成抵消记录%3$s笔%4$s。",
                            "SumPlanBizServiceImpl_2", "tmc-fpm-business", new Object[0]), sumPlanRecord.getNumber(),
                            innerCancelRule.getNumber(), records.size(), otherErrMsg);
                } else {
                    errMsg = String.format(ResManager.loadKDString("当前汇总单据执行内部抵消失败，%1$s",
                            "SumPlanBizServiceImpl_3", "tmc-fpm-business", new Object[0]), otherErrMsg);
                }
                operateResult.getMessageList().add(errMsg);
            }
        } else {
            operateResult.setSuccessMessage(ResManager.loadKDString("内部抵消已成功。",
                    "SumPlanBizServiceImpl_4", "tmc-fpm-business", new Object[0]));
        }
        operateResult.setSuccess(isSuccess);
        operateResult.setData(sumPlanRecord);
        return operateResult;
    }

    /**
     * @param id            汇总编报记录id
     * @param sumPlanHeader sum_plan_header
     * @return 内部抵消记录，数据状态不是内部抵消后时返回空列表
     */
    private List<InnerCancelRecord> getInnerCancelRecords(Long id, SumPlanHeader sumPlanHeader) {
        // Any other data status returns an empty list without a repository call.
        if (sumPlanHeader.getDataStatus() != SumPlanHeader.DATA_STATUS_INNER_CANCEL_AFTER)
            return Collections.emptyList();
        return repository.loadInCRecordBySumId(id);
    }

    /**
     * Makes the reports in syncReportIdSet point at a snapshot that matches the current config. A
     * new snapshot is generated when the report has no snapshot id or the stored snapshot cannot
     * be found. Otherwise the MD5 of the config info list decides whether to generate a new one or
     * reuse the old id.
     */
    private void syncSummaryConfigSnapshot(SumPlanReport sumPlanReport, SumPlanParamConfig sumPlanParamConfig,
                                           Set<Long> syncReportIdSet) {
        Long summaryConfigSnapshotId = sumPlanReport.getSumParamConfigSnapshotId();
        if (EmptyUtil.isEmpty(summaryConfigSnapshotId)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }
        SumPlanParamConfigSnapshot oldSnapshot = iSummaryConfigService.getSummaryParamConfigSnapshot(summaryConfigSnapshotId);
        if (Objects.isNull(oldSnapshot)) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
            iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
            return;
        }
        // The filter starts with no includes and then adds only CALCULATE_MD5_PROPS. Only those
        // properties go into the JSON, so changes to other properties do not count as a config
        // change.
        SimplePropertyPreFilter filter = new SimplePropertyPreFilter(new String[0]);
        filter.getIncludes().addAll(SummaryConfigSnapshotProp.CALCULATE_MD5_PROPS);
        SerializeFilter[] filters = new SerializeFilter[]{filter};
        // WriteMapNullValue keeps null properties in the JSON, so a property that turns null also
        // changes the MD5.
        String newestConfigInfoJson = JSON.toJSONString(sumPlanParamConfig.getConfigInfoList(), filters
                , new SerializerFeature[]{SerializerFeature.WriteMapNullValue});
        String newestConfigInfoMD5 = MD5Utils.getMD5Code(newestConfigInfoJson);
        //配置信息的MD5与旧快照不一致时重新生成快照
        boolean isChanged = !Objects.equals(newestConfigInfoMD5, oldSnapshot.getConfigInfoListMD5());
        if (isChanged) {
            summaryConfigSnapshotId = iSummaryConfigService.generateSnapshot(sumPlanParamConfig);
        }
        // The reports are synced in both cases: to the new id when the config changed, otherwise
        // to the existing id.
        iSummaryConfigService.syncSnapshotToReport(summaryConfigSnapshotId, syncReportIdSet);
    }

    /**
     * 清零汇总表金额后，按已汇总的下级编报重新汇总单张汇总表的金额
     */
    private void recalculateSingleSumReportAmt(Long sumReportId, FundPlanSystem fundPlanSystem) {
        // A missing child-record list is replaced by an empty list, so the stream below always has
        // something to read.
        SumPlanReport sumPlanReport = (SumPlanReport) reportRepository.loadReport(sumReportId.longValue());
        List<SumPlanReport.SunReportSumRecord> sunReportSumRecordList = kd.bos.orm.util.CollectionUtils.isEmpty(sumPlanReport.getSunReportSumRecordList())
                ? Collections.EMPTY_LIST : sumPlanReport.getSunReportSumRecordList();
        // Only child reports whose sum status is SUM are collected, so those not yet summed stay
        // out of the rebuilt amounts.
        List<Long> subPlanReportIds = sunReportSumRecordList.stream()
                .filter((item) -> item.getSumStatus() == SunReportSumStatus.SUM)
                .map(SumPlanReport.SunReportSumRecord::getSunReportId).collect(Collectors.toList());
        // When no child is summed, the method returns before zeroing, so the report's amounts are
        // left untouched.
        if (CollectionUtils.isEmpty(subPlanReportIds)) {
            return;
        }
        // All seven amounts are reset to zero before re-summing. Each child is then added again,
        // and without the reset the old totals would be counted twice.
        sumPlanReport.getReportDataList().forEach((reportData) -> {
            reportData.setPlanAmt(BigDecimal.ZERO);
            reportData.setReportPlanAmt(BigDecimal.ZERO);
            reportData.setOriginalPlanAmt(BigDecimal.ZERO);
            reportData.setLockAmt(BigDecimal.ZERO);
            reportData.setActAmt(BigDecimal.ZERO);
            reportData.setPreCalcActAmt(BigDecimal.ZERO);
            reportData.setPlanReferenceAmt(BigDecimal.ZERO);
        });
        // The ids are split into groups of five and processed one at a time in order. For example,
        // 12 ids give groups of 5, 5 and 2. The result of each child's rebuild is not checked
        // here.
        List<List<Long>> subPlanReportIdGroup = Lists.partition(subPlanReportIds, 5);
        for (List<Long> group : subPlanReportIdGroup) {
            for (Long subPlanReportId : group) {
                this.doPlanReportAgainUpperSum(subPlanReportId, sumPlanReport, fundPlanSystem);
            }
        }
    }

    /**
     * Adds one child report to sumPlanReport by loading it with all dimensions and calling
     * rebuildSumReportData with SUM status and business type REBUILD_SUM_REPORT_DATA. On failure
     * it logs the report ids, returns the error messages and saves nothing.
     */
    private FpmOperateResult<Void> doPlanReportAgainUpperSum(Long subPlanReportId, SumPlanReport sumPlanReport,
                                                             FundPlanSystem fundPlanSystem) {
        Set<Long> subPlanReportIdSet = Sets.newHashSet(new Long[]{subPlanReportId});
        List<Report> reportList = this.reportRepository.loadReportWithAllDimension(subPlanReportIdSet);
        SumOrCancelPlanReportUpperParam upperParam = new SumOrCancelPlanReportUpperParam();
        upperParam.setSystem(fundPlanSystem);
        upperParam.setSumPlanReport(sumPlanReport);
        upperParam.setReportPlanList(reportList);
        upperParam.setSumStatus(SunReportSumStatus.SUM);
        upperParam.setBusinessType("REBUILD_SUM_REPORT_DATA");
        FpmOperateResult<SumPlanUpdateInfo> sumPlanResult = this.service.rebuildSumReportData(upperParam);
        if (!sumPlanResult.isSuccess()) {
            logger.error("主表【{}】汇总编报，更新汇总表【{}】-失败",
                    new Object[]{reportList.stream().map(Report::getId).map(String::valueOf)
                            .collect(Collectors.joining(",")), sumPlanReport.getId()});
            return FpmOperateResult.error(sumPlanResult.getMessageList());
        } else {
            // The update info is saved only after a successful rebuild, and sumPlanDataService
            // stores it in one batch.
            this.sumPlanDataService.batchSaveSumPlanUpdateInfo(sumPlanResult.getData());
            return FpmOperateResult.success();
        }
    }
}
