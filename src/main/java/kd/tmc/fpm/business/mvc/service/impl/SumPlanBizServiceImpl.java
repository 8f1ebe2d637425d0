/*
 * Loads a summary plan record with its reports and prepares the data the summary plan domain
 * service needs for its transfer step. Both three-argument load methods run the same sequence:
 * read the record from the repository, load its reports, and build a SumPlanInfo around the first
 * report. They then gather lower-level reported data when the template asks for it, and pass
 * everything to service.transfer. The two variants differ only in whether reference-period data is
 * also loaded. Lower-level data comes from a query built out of the visible template dimensions,
 * with the org, period and currency scopes widened by summary configuration. All collaborators are
 * fetched from FpmServiceFactory when the instance is created and are shared by every call.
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
        SumPlanRecord load = repository.load(id);
        return load;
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



}
