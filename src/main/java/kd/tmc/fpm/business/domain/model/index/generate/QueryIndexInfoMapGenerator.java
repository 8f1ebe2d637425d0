/*
 * Builds a QueryIndexInfo: every kept data item is put in the data map under its key and indexed
 * under each (dimension, member) pair of its dimension info. Only the system's main dimensions are
 * indexed, and only members that are Long ids. Report data is keyed by its id, or by the row itself
 * while it has no id yet.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.WarpBean;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;

public class QueryIndexInfoMapGenerator {

    public static <K, V> QueryIndexInfo<K, V> build(List<WarpBean<K, V>> warpBeanList, FundPlanSystem system, Predicate<V> filter) {
        Set<Long> mainDimIds = system.getMainDimList().stream().map(Dimension::getId).collect(Collectors.toSet());
        QueryIndexInfo<K, V> queryIndexInfo = new QueryIndexInfo<>(new ReportDataIndexQueryMap<>(warpBeanList.size()),
                new HashMap<>(warpBeanList.size()), mainDimIds);
        for (WarpBean<K, V> warpBean : warpBeanList) {
            if (filter.test(warpBean.getData())) {
                queryIndexInfo.updateIndex(warpBean);
            }
        }
        return queryIndexInfo;
    }

    /**
     * Indexes the report data that are not auxiliary info (remarks).
     */
    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system) {
        return buildReportDataIndex(reportDataList, system, rd -> !rd.isAuxiliaryInfo());
    }

    @SuppressWarnings("unchecked")
    public static <K> QueryIndexInfo<K, ReportData> buildReportDataIndex(List<ReportData> reportDataList, FundPlanSystem system,
                                                                        Predicate<ReportData> filter) {
        List<WarpBean<K, ReportData>> warpBeanList = reportDataList.stream()
                .map(rd -> new WarpBean<>((K) (rd.getId() != null ? rd.getId() : rd), DimensionInfoHelper.getDimensionInfoBean(rd), rd))
                .collect(Collectors.toList());
        return build(warpBeanList, system, filter);
    }
}
