/*
 * Loads stored report data for the dimension members touched by a set of tree nodes. It queries
 * the parent report when one is given, otherwise the report named by id. The first node decides
 * which dimensions go into the filter, and every node adds its member ids to those dimensions.
 */
package kd.tmc.fpm.business.domain.service.provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.tmc.fpm.business.dataproc.query.ReportDataQueryObject;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.IServiceDataProvider;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.CollectionUtils;

public class ReportSumToPProvider implements IServiceDataProvider<ReportSumTPDataParam, List<ReportData>>{
    @Override
    public List<ReportData> getData(ReportSumTPDataParam dataParam) {
        List<TreeNode> effectDataList = dataParam.getEffectDataList();
        Report parentReport = dataParam.getParentReport();
        Map<Long, Dimension> dimMap = dataParam.getDimMap();
        ReportDataQueryService queryService = new ReportDataQueryService();
        ReportDataQueryObject queryObject = new ReportDataQueryObject();
        // The parent report's id takes precedence over the report id carried in dataParam.
        if (Objects.isNull(parentReport)){
            queryObject.setReportIdS(Collections.singletonList(dataParam.getReportId()));
        }else {
            queryObject.setReportIdS(Collections.singletonList(parentReport.getId()));
        }
        Set<Long> tplDimSet = new HashSet<>();
        // 记录dimensionId 对应的所有 成员Id集合
        Map<Long, Set<Object>> dimIdAndValListMap = new HashMap<>();
        // Assumes each node's dimension id list and member id list are index-aligned, so the
        // member at position j belongs to the dimension at position j.
        for(int i = 0; i < effectDataList.size(); i++){
            TreeNode treeNode = effectDataList.get(i);

            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            List<Long> dimensionIdList = dimInfoBean.getDimensionIdList();
            // 取第一个节点的维度信息作为模板维度
            if(i == 0){
                // Only the first node's dimensions define the query; dimensions that appear only
                // in later nodes still collect members in the map but are never queried.
                tplDimSet.addAll(dimensionIdList);
            }
            for(int j = 0; j < dimensionIdList.size(); j++){
                Long dimId = dimensionIdList.get(j);
                // Sets drop duplicate members. Example: nodes (D1:m1, D2:m2) and (D1:m3, D2:m2)
                // give D1 -> {m1, m3} and D2 -> {m2}.
                Set<Object> targetValList = dimIdAndValListMap.computeIfAbsent(dimId, k -> new HashSet<>());
                targetValList.add(dimInfoBean.getMemberIdList().get(j));
            }
        }
        List<Dimension> tplDimIdList = new ArrayList<>(tplDimSet.size());
        List<List<Object>> dimValList = new ArrayList<>(tplDimSet.size());

        // 按模板维度组装查询维度及其成员
        for (Long templateDim : tplDimSet) {

            // Each dimension and its member list are added in the same loop, so they stay paired
            // even though the set's iteration order is unspecified.
            tplDimIdList.add(dimMap.get(templateDim));
            dimValList.add(new ArrayList(dimIdAndValListMap.get(templateDim)));
        }
        queryObject.setDimIdList(tplDimIdList);
        queryObject.setDimValList(dimValList);
        // An empty effect list, or a first node without dimensions, leaves no template dimensions,
        // and the method then returns null rather than an empty list.
        if (CollectionUtils.isEmpty(tplDimIdList)) {
            return null;
        }
        List<ReportDataQueryResult> reportDataQueryResults = queryService.queryReportData(queryObject);
        return ReportHelper.convert(reportDataQueryResults);
    }
}
