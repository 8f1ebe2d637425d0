/*
 * Runs the analysis query through the report data query service, splitting the organization
 * members into batches so each call carries only part of them. It first adds the empty and custom
 * members to the shared conditions and lets the registered condition processors, including the one
 * added in the constructor, adjust the query. It then issues one query per batch and converts all
 * results into ReportData.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class RelationAnalysisReportDataService extends AbstractAnalysisReportDataService {

    private IReportDataQueryService reportDataQueryService;

    public RelationAnalysisReportDataService(FundPlanSystem fundPlanSystem,
                                             AnalysisReport analysisReport,
                                             Set<Long> queryAllDimensionIds) {
        super(fundPlanSystem, analysisReport, queryAllDimensionIds);
        this.reportDataQueryService = FpmServiceFactory.getBizService(IReportDataQueryService.class);
        addQueryConditionProcessor(new RelationQueryConditionLogProcessorImpl());
    }

    @Override
    protected List<ReportData> queryReportDataList() {
        final ReportDataQueryObject queryDTO = new ReportDataQueryObject();
        queryDTO.setDimIdList(dimensionList);
        queryDTO.setDimValList(dimValList);
        queryDTO.setMainTable(true);
        queryDTO.setEffectFlag(Boolean.TRUE);
        // Members are added after the lists were handed to queryDTO; each batch below sets
        // dimValList again on its copy.
        addEmptyMemberIfNeed();
        addCustomMemberIfNeed();
        beforeSearch(queryDTO);
        // If no organization dimension exists, the index stays -1 and a single unsplit query runs.
        int orgIndex = -1;
        List<Object> reportOrgIdList = Collections.emptyList();
        int size = dimensionList.size();
        for (int i = 0; i < size; i++) {
            Dimension dimension = dimensionList.get(i);
            // Only the first organization dimension is batched.
            if (dimension.getDimType().isOrgDim()) {
                orgIndex = i;
                reportOrgIdList = dimValList.get(i);
                break;
            }
        }
        if (orgIndex < 0) {
            ReportDataQueryObject queryObject = queryDTO.copy();
            queryObject.setDimValList(dimValList);
            List<ReportDataQueryResult> singleResults = new ArrayList<>(reportDataQueryService.queryReportData(queryObject));
            return ReportHelper.parallelConvert(singleResults);
        }
        // Batches the organization members with 20 as the size argument, bounding how many
        // organizations one query carries.
        final List<List<Object>> orgSplitList = ListUtils.splitList(reportOrgIdList, 20L);
        List<ReportDataQueryResult> queryResults = new ArrayList<>(orgSplitList.size());
        /*拆组织*/
        for (List<Object> reportOrgIds : orgSplitList) {
            ReportDataQueryObject queryObject = queryDTO.copy();
            // dimValList is shared state: its organization slot is swapped for the current batch
            // before each query.
            dimValList.set(orgIndex, reportOrgIds);
            queryObject.setDimValList(dimValList);
            queryResults.addAll(reportDataQueryService.queryReportData(queryObject));
        }
        // Restores the full organization list so getDimValList and later steps see the complete
        // condition again.
        dimValList.set(orgIndex, reportOrgIdList);

        return ReportHelper.parallelConvert(queryResults);
    }
}
