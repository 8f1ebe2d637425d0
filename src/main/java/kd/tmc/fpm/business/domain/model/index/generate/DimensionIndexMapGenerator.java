/*
 * Indexes report data by dimension member. build drops null rows and rows whose isAuxiliaryInfo is
 * false, then buildQueryMap walks each row's dimension list alongside its value list. Every
 * dimension that is not a detail dimension is added to the map as dimension ID, member ID and the
 * row's ID.
 */
package kd.tmc.fpm.business.domain.model.index.generate;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description: 辅助核算维度索引集合生成器
 */
public class DimensionIndexMapGenerator {

    public static ReportDataIndexQueryMap<Long> build(List<ReportData> reportDataList) {
        // 只考虑辅助核算信息设置了辅助核算项的
        reportDataList = reportDataList.stream().filter(Objects::nonNull).filter(ReportData::isAuxiliaryInfo).collect(Collectors.toList());

        // 构建查询集合
        return buildQueryMap(reportDataList);
    }

    public static ReportDataIndexQueryMap<Long> buildQueryMap(List<ReportData> reportDataList) {
        ReportDataIndexQueryMap<Long> map = new ReportDataIndexQueryMap<>(reportDataList.size());

        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            int size = dimList.size();
            for (int i = 0; i < size; i++) {
                TemplateDim dim = dimList.get(i);
                Long dimensionId = dim.getDimensionId();
                // Detail dimensions are skipped. getDimValList is read at the same index i as the
                // dimension, so both lists must match position for position.
                if (dim.getDimType() != DimensionType.DETAILDIM) {
                    // The cast expects non-detail values to be Long member IDs; any other value
                    // type throws ClassCastException here.
                    Long memberId = (Long) reportData.getDimValList().get(i);
                    map.addData(dimensionId, memberId, reportData.getId());
                }
            }
        }
        return map;
    }
}
