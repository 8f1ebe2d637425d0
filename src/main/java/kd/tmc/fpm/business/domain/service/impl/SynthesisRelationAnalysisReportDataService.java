/*
 * Fetches report data for synthesis relation analysis reports, for one organization or for several
 * at once, by filling a ReportDataQueryObject and handing it to the report data query service.
 * Both query paths follow the same order. They first widen the member lists of the selected
 * dimensions, then pass the query object to beforeSearch so the condition processors can narrow or
 * cancel it, and only then run the query. Results are converted to ReportData, and the
 * multi-organization path also groups them by organization id. The all-dimension variants reuse
 * the two paths unchanged.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class SynthesisRelationAnalysisReportDataService extends AbstractAnalysisReportDataService {

    /**
     * Obtained once per instance from the service factory and shared by both query paths.
     */
    private final IReportDataQueryService reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);


    public SynthesisRelationAnalysisReportDataService(FundPlanSystem fundPlanSystem, AnalysisReport analysisReport, Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        // Registered at construction so the relation log processor is in place before any query
        // method reaches beforeSearch.
        addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        // Mutates the caller's dimValList in place before it goes into the query object, so the
        // query service sees the widened member lists.
        addDimValList(dimensionList, dimValList);
        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setReportTypeId(reportTypeId);
        queryDTO.setReportOrgId(orgId);
        queryDTO.setMainTable(true);
        beforeSearch(queryDTO);
        // When a processor run by beforeSearch has cleared the need-search flag, no query is
        // issued and an empty mutable list is returned.
        if (!queryDTO.isNeedSearch()) {
            return new ArrayList<>();
        }
        logger.info("查询维度:{}，查询维度的成员：{}", dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()), dimValList);
        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDTO);
        return ReportHelper.convert(reportDataQueryResults);
    }

    @Override
    protected Map<Long, List<ReportData>> queryReportDataListByOrgIds(Long reportTypeId, List<Long> reportOrgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        addDimValList(dimensionList, dimValList);

        ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setReportTypeId(reportTypeId);
        queryDTO.setReportOrgIds(reportOrgIds);
        queryDTO.setMainTable(true);
        // Source id entries are not requested on this path, while the single-organization path
        // leaves that setting at its default.
        queryDTO.setNeedSourceIdEntry(false);

        beforeSearch(queryDTO);

        if (!queryDTO.isNeedSearch()) {
            return new HashMap<>(0);
        }

        logger.info("查询维度:{}，查询维度的成员：{}", dimensionList.stream().map(Dimension::getName).collect(Collectors.toList()), dimValList);

        List<ReportDataQueryResult> reportDataQueryResults = reportDataQueryService.queryReportData(queryDTO);
        // 根据组织id分组
        Map<Long, List<ReportDataQueryResult>> dataMap = reportDataQueryResults.stream().collect(Collectors.groupingBy(ReportDataQueryResult::getReportOrgId));

        Map<Long, List<ReportData>> reportDataMap = new HashMap<>(dataMap.size());
        // Iterates the requested ids rather than the grouped keys, so every requested organization
        // gets an entry even when it has no rows. Rows for organizations outside the list are
        // dropped, and a repeated id just overwrites the same key.
        for (Long reportOrgId : reportOrgIds) {
            List<ReportDataQueryResult> dataQueryResults = dataMap.get(reportOrgId);
            // Example: orgs [10, 20] with rows only for 10 give {10: converted rows, 20: empty
            // list}; that empty list is immutable, so callers must not add to it.
            reportDataMap.put(reportOrgId, EmptyUtil.isNoEmpty(dataQueryResults) ? ReportHelper.parallelConvert(dataQueryResults) : Collections.emptyList());
        }
        return reportDataMap;
    }

    /**
     * Appends the member 0L to the value list of each non-system dimension whose id is in
     * queryAllDimensionIds, relying on dimensionList and dimValList being index-aligned. Example:
     * dimensions [system dim S, B] with B selected and B's members [5, 7] leave S alone and turn
     * B's list into [5, 7, 0]. Each call appends again, and the inner lists must be mutable.
     */
    private void addDimValList(List<Dimension> dimensionList, List<List<Object>> dimValList) {
        if (EmptyUtil.isEmpty(queryAllDimensionIds)) {
            return;
        }
        for (int i = 0; i < dimensionList.size(); i++) {
            Dimension dimension = dimensionList.get(i);
            if (!dimension.getDimType().isSystemDim() && queryAllDimensionIds.contains(dimension.getId())) {
                dimValList.get(i).add(0L);
            }
        }
    }

    /**
     * Delegates unchanged, so this path also gets the 0L widening and the beforeSearch step.
     */
    @Override
    protected List<ReportData> queryAllDimReportDataList(Long reportTypeId, Long orgId, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return queryReportDataList(reportTypeId, orgId, dimensionList, dimValList);
    }

    @Override
    protected Map<Long, List<ReportData>> queryAllDimReportDataListByOrgIds(Long reportTypeId, List<Long> orgIds, List<Dimension> dimensionList, List<List<Object>> dimValList) {
        return queryReportDataListByOrgIds(reportTypeId, orgIds, dimensionList, dimValList);
    }
}
