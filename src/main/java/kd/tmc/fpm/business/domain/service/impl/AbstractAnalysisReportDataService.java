/*
 * Builds the query condition for an analysis report as two parallel lists, dimensionList and
 * dimValList, where entry i of dimValList holds the member ids for dimension i, and every method
 * here relies on that pairing. Callers register member strategies and processors through the
 * chaining add methods. getReportDataList then fills the conditions, runs the subclass query and
 * lets the virtual member processors rewrite the rows. Subclasses call beforeSearch,
 * addEmptyMemberIfNeed and addCustomMemberIfNeed while building their query.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.AnalysisReportDataService;
import kd.tmc.fpm.business.domain.service.IDimensionMemberStrategy;
import kd.tmc.fpm.business.domain.service.IVirtualDimMemberProcessService;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;
import kd.tmc.fpm.common.utils.NumberUtils;

public abstract class AbstractAnalysisReportDataService implements AnalysisReportDataService {

    protected final static Log logger = LogFactory.getLog(AbstractAnalysisReportDataService.class);

    protected FundPlanSystem fundPlanSystem;
    protected AnalysisReport analysisReport;
    protected List<Dimension> dimensionList;
    /**
     * Inner lists are changed in place by the merge and member-adding steps, so they must stay
     * mutable.
     */
    protected List<List<Object>> dimValList;
    /**
     * Ids of dimensions whose condition also gets the empty member; when empty,
     * addEmptyMemberIfNeed adds nothing.
     */
    protected Set<Long> queryAllDimensionIds;
    /**
     * 维度范围策略
     */
    private List<IDimensionMemberStrategy> dimensionMemberStrategyList;

    /**
     * 动态虚拟维度成员策略
     */
    private List<IVirtualDimMemberProcessService> virtualDimMemberProcessServiceList;

    /**
     * Called by beforeSearch in sorted order, not in registration order.
     */
    private List<QueryConditionProcessor<?>> queryConditionProcessorList;

    protected boolean dynamicCalculate;

    /**
     * All lists start empty; unless a member strategy is added afterwards, getReportDataList
     * returns nothing.
     */
    public AbstractAnalysisReportDataService(FundPlanSystem fundPlanSystem,
                                             AnalysisReport analysisReport,
                                             Set<Long> queryAllDimensionIds) {
        this.fundPlanSystem = fundPlanSystem;
        this.analysisReport = analysisReport;
        dimensionList = new ArrayList<>(16);
        dimValList = new ArrayList<>(16);
        dimensionMemberStrategyList = new ArrayList<>(16);
        virtualDimMemberProcessServiceList = new ArrayList<>(16);
        this.queryAllDimensionIds = queryAllDimensionIds;
        queryConditionProcessorList = new ArrayList<>(8);
    }

    /**
     * A strategy equal to one already registered is ignored; list order is the priority order
     * fillDimensionConditionInfo uses.
     */
    public AbstractAnalysisReportDataService addDimensionMemberStrategy(IDimensionMemberStrategy iDimensionMemberStrategy) {
        if(!dimensionMemberStrategyList.contains(iDimensionMemberStrategy)){
            dimensionMemberStrategyList.add(iDimensionMemberStrategy);
        }
        return this;
    }

    /**
     * Processors run in registration order on each query result.
     */
    public AbstractAnalysisReportDataService addVirtualDimMemberProcessService(IVirtualDimMemberProcessService virtualDimMemberProcessService) {
        if(!virtualDimMemberProcessServiceList.contains(virtualDimMemberProcessService)){
            virtualDimMemberProcessServiceList.add(virtualDimMemberProcessService);
        }
        return this;
    }

    public AbstractAnalysisReportDataService addQueryConditionProcessor(QueryConditionProcessor queryConditionProcessor) {
        if(!queryConditionProcessorList.contains(queryConditionProcessor)){
            queryConditionProcessorList.add(queryConditionProcessor);
        }
        return this;
    }

    public AbstractAnalysisReportDataService dynamicCalculate(){
        this.dynamicCalculate = true;
        return this;
    }

    @Override
    public List<ReportData> getReportDataList() {
        // With no strategy, no dimension could get a condition, so no query runs and an empty list
        // is returned.
        if(EmptyUtil.isEmpty(dimensionMemberStrategyList)){
            return Collections.emptyList();
        }
        // Conditions must be filled before the subclass query reads the two lists, and the virtual
        // processors need that query's result.
        fillDimensionConditionInfo();
        List<ReportData> reportDataList = queryReportDataList();
        afterQueryProcess(reportDataList);
        return reportDataList;
    }

    protected void afterQueryProcess(List<ReportData> reportDataList) {
        // The base queryReportDataList returns null, so without an override the result is null and
        // no processor runs.
        if (reportDataList == null) {
            return;
        }
        doProcessIfNeed(reportDataList);
    }

    protected void doProcessIfNeed(List<ReportData> reportData) {
        if(EmptyUtil.isEmpty(virtualDimMemberProcessServiceList)){
            return;
        }
        for (IVirtualDimMemberProcessService virtualDimMemberProcessService : virtualDimMemberProcessServiceList) {
            virtualDimMemberProcessService.processVirtualDimMember(reportData);
        }
    }

    /**
     * 查询前的处理
     */
    protected void beforeSearch(Object queryObject) {
        if (EmptyUtil.isEmpty(queryConditionProcessorList)) {
            return;
        }
        // Sorts the shared list in place, so the processors must be mutually comparable and the
        // sorted order persists across calls.
        Collections.sort(queryConditionProcessorList);
        for (QueryConditionProcessor queryConditionProcessor : queryConditionProcessorList) {
            queryConditionProcessor.beforeSearch(queryObject);
        }
    }

    public void fillDimensionConditionInfo() {
        List<Dimension> dimList = fundPlanSystem.getMainDimList();
        ReportTemplate template = analysisReport.getTemplate();
        // toMap throws if two template dims share a dimension id.
        Map<Long, TemplateDim> templateDimMap = template.getAllTemplateDim().stream()
                .collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity()));

        //指标维模板维度特殊处理
        TemplateDim metricTplDim = template.getMetricTplDim();
        if (EmptyUtil.isNoEmpty(metricTplDim)) {
            // The metric dim only fills a gap; an ordinary template dim with the same id is kept.
            templateDimMap.putIfAbsent(metricTplDim.getDimensionId(), metricTplDim);
        }

        // 维度- 下标
        Map</*维度id*/Long, /*下标*/Integer> dimensionIdIndexMap = new HashMap<>(16);
        // Snapshot of the dimensions present before this call, so a repeated call merges into
        // existing entries instead of appending a second copy.
        for (int i = 0; i < dimensionList.size(); i++) {
            dimensionIdIndexMap.putIfAbsent(dimensionList.get(i).getId(), i);
        }
        for (Dimension dimension : dimList) {
            TemplateDim templateDim = templateDimMap.get(dimension.getId());
            if (Objects.isNull(templateDim)) {
                continue;
            }
            // 虚拟维的成员 ，查询过程中不需要进行条件过滤。统一在查询结果中搜集数据
            if (templateDim.getDimType().isVirtualDim()) {
                continue;
            }
            // 按策略顺序取第一个非空的成员范围
            for (IDimensionMemberStrategy dimensionMemberStrategy : dimensionMemberStrategyList) {
                // A null scope passes to the next strategy; a non-null empty scope still ends the
                // search and adds no condition.
                List<?> memberScope = dimensionMemberStrategy.getMemberScope(dimension, templateDim);
                if (memberScope == null) {
                    continue;
                }
                /*去重判断*/
                dimensionInfoAddConsumer(dimensionIdIndexMap, dimension, memberScope);
                break;
            }
        }
    }

    /**
     * 查询报表数据，由子类实现
     */
    protected List<ReportData> queryReportDataList() {
        return null;
    }

    /**
     * @param reportTypeId  填报类型id
     * @param reportOrgId   组织id
     * @param dimensionList 维度列表
     * @param dimValList    维度-成员列表
     */
    protected List<ReportData> queryReportDataList(Long reportTypeId, Long reportOrgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return null;
    }

    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId, Long reportOrgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return null;
    }

    protected Map<Long, List<ReportData>> queryReportDataListByOrgIds(Long reportTypeId, List<Long> reportOrgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // One query per organization, keyed by its id; the base per-organization methods return
        // null, so the values stay null unless overridden.
        Map<Long, List<ReportData>> map = new HashMap<>(reportOrgIds.size());
        for (Long reportOrgId : reportOrgIds) {
            map.put(reportOrgId, queryReportDataList(reportTypeId, reportOrgId, dimensionList, dimValList));
        }
        return map;
    }

    protected Map<Long, List<ReportData>> queryAllDimReportDataListByOrgIds(Long reportTypeId, List<Long> reportOrgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        Map<Long, List<ReportData>> map = new HashMap<>(reportOrgIds.size());
        for (Long reportOrgId : reportOrgIds) {
            map.put(reportOrgId, queryAllDimReportDataList(reportTypeId, reportOrgId, dimensionList, dimValList));
        }
        return map;
    }

    private void dimensionInfoAddConsumer(Map<Long, Integer> dimensionIdIndexMap, Dimension dimension, List<?> memberScope) {
        if (EmptyUtil.isEmpty(dimension) || EmptyUtil.isEmpty(memberScope)) {
            return;
        }
        Long dimensionId = dimension.getId();
        Integer index = dimensionIdIndexMap.getOrDefault(dimensionId, -1);
        if(index == -1){
            dimensionList.add(dimension);
            // Appended to both lists together, as a new list so later in-place edits do not touch
            // the strategy's list.
            dimValList.add(new ArrayList(memberScope));
            return;
        }
        List<Object> list = dimValList.get(index);
        // removeAll then addAll merges without repeats: [1,2,3] merged with [2,4] gives [1,3,2,4].
        list.removeAll(memberScope);
        list.addAll(memberScope);
    }

    protected void addEmptyMemberIfNeed() {
        if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
            return;
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            // System dimensions never get the empty member, even when listed in
            // queryAllDimensionIds.
            if(dimension.getDimType().isSystemDim()){
                continue;
            }
            if (queryAllDimensionIds.contains(dimension.getId())) {
                // 0L is the empty member: [5,7] becomes [5,7,0].
                dimValList.get(i).add(0L);
            }
        }
    }

    protected void addCustomMemberIfNeed() {
        List<Object> allCusMemberId = new ArrayList<>();
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                List<Object> ids = dimValList.get(i);
                allCusMemberId.addAll(ids);
            }
        }
        // Every custom dimension receives its own copy of this list, so zero removal applies only
        // to that dimension: A [1,0] in queryAllDimensionIds ends as [1,0,2] and B [2] not in it
        // as [1,2].
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (dimension.getDimType().isCustomDim()) {
                // Unlike addEmptyMemberIfNeed there is no empty check, so queryAllDimensionIds
                // must be non-null once a custom dimension exists.
                List<Object> cusMemberIds = new ArrayList<>(allCusMemberId);
                if (!queryAllDimensionIds.contains(dimension.getId())) {
                    // The cast assumes custom member ids are Long; any other type throws
                    // ClassCastException.
                    cusMemberIds.removeIf(item -> NumberUtils.equalsZero((Long) item));
                }
                dimValList.set(i, cusMemberIds);
            }
        }
    }

    /**
     * Returns the live list, so edits by the caller change the state that later steps read.
     */
    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValList() {
        return dimValList;
    }
}
