/*
 * Saves fund plan reports and fills a report from matching business bills (smart value fetch).
 * saveReport runs in one transaction. For a main table it first overlays stored detail-input rows.
 * It then computes tree nodes and amounts, rebuilds and checks the data, rolls a sub table up into
 * its parent main table and saves both. smartGetVal turns a match rule, the template dimensions
 * and the system dimensions into one bill query, maps the returned bills onto report data and
 * rebuilds the tree. It then saves the bill-to-data relations and calls saveReport inside its own
 * transaction. Collaborating services are held in fields shared by every call, and each method
 * reads and changes the Report passed to it.
 */
package kd.tmc.fpm.business.mvc.service.impl;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IMatchRuleBizBillQueryService;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.MatchRuleBizBillQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportDataSaveService;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MatchPropType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.formula.ReportTreeNodeFormulaManager;
import kd.tmc.fpm.business.domain.model.control.BillBizInfo;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.dto.ReportNeedPropDTO;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.calculate.ReportCalculateService;
import kd.tmc.fpm.business.mvc.service.dto.ReportCalculateDTO;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * Apart from the service references it holds no state, so everything a call produces is left on
 * the Report and FundPlanSystem it receives.
 */
public class ReportBizService implements IReportBizService {

    private static Log logger = LogFactory.getLog(ReportBizService.class);

    /**
     * 报表仓储
     */
    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * 报表服务
     */
    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);

    /**
     * 报表数据查询服务
     */
    private IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);

    /**
     * 报表数据保存服务
     */
    private IReportDataSaveService reportDataSaveService;

    /**
     * 金额计算服务
     */
    private ReportCalculateService preActAmountCalculateService;

    /**
     * 匹配规则业务单据查询服务
     */
    private IMatchRuleBizBillQueryService matchRuleBizBillQueryService;

    /**
     * 收支汇总保存服务
     */
    private IInOutCollectSaveService iInOutCollectSaveService;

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
}
