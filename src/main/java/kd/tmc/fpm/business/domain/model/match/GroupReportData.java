/*
 * A group of report rows a bill is matched against: the report org (0 for a summary org's group,
 * whose org is kept apart), the period, the dimension values the group stands for and its rows, plus
 * optional rows, the detail values matched per row and any match error. The row index is built on
 * first request.
 */
package kd.tmc.fpm.business.domain.model.match;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.QueryIndexInfoMapGenerator;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 按维度分组的报表数据
 */
public class GroupReportData {

    //编报主体, 汇总组织的分组为0
    private Long reportOrgId;

    //汇总组织
    private Long sumReportOrgId;

    //期间
    private Long periodMemId;

    private DimensionInfoBean dimensionInfoBean;

    private List<ReportData> reportDataList;

    private List<ReportData> optionalReportDataList;

    //报表数据id -> 匹配上的明细维度值
    private Map<Long, List<MatchValue>> detailMatchValueMap = new HashMap<>(16);

    private MatchException matchException;

    private QueryIndexInfo<Long, ReportData> queryIndexInfo;

    public GroupReportData(Long reportOrgId, Long periodMemId, DimensionInfoBean dimensionInfoBean, List<ReportData> reportDataList) {
        this.reportOrgId = reportOrgId;
        this.periodMemId = periodMemId;
        this.dimensionInfoBean = dimensionInfoBean;
        this.reportDataList = reportDataList;
    }

    /**
     * The group's rows are of a detail period when its period is not the report period the rows
     * belong to.
     */
    public boolean isDetailPeriodData() {
        return !reportDataList.isEmpty() && !Objects.equals(periodMemId, reportDataList.get(0).getReportPeriodId());
    }

    /**
     * Index over the group's rows, built on first request.
     */
    public QueryIndexInfo<Long, ReportData> getQueryIndexInfo(FundPlanSystem system) {
        if (queryIndexInfo == null) {
            queryIndexInfo = QueryIndexInfoMapGenerator.buildReportDataIndex(reportDataList, system);
        }
        return queryIndexInfo;
    }

    public void addDetailMatchValue(MatchValue matchValue, ReportData reportData) {
        detailMatchValueMap.computeIfAbsent(reportData.getId(), k -> new ArrayList<>(4)).add(matchValue);
    }

    /**
     * A group with the same org, period and optional rows, its own copies of the dimension values,
     * row list and matched values, and no index yet.
     */
    public GroupReportData copy() {
        GroupReportData copy = new GroupReportData(reportOrgId, periodMemId, dimensionInfoBean.copy(), new ArrayList<>(reportDataList));
        copy.sumReportOrgId = sumReportOrgId;
        copy.optionalReportDataList = optionalReportDataList;
        detailMatchValueMap.forEach((id, values) -> copy.detailMatchValueMap.put(id, new ArrayList<>(values)));
        copy.matchException = matchException;
        return copy;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setSumReportOrgId(Long sumReportOrgId) {
        this.sumReportOrgId = sumReportOrgId;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public List<ReportData> getReportDataList() {
        return reportDataList;
    }

    public void setReportDataList(List<ReportData> reportDataList) {
        this.reportDataList = reportDataList;
    }

    public List<ReportData> getOptionalReportDataList() {
        return optionalReportDataList;
    }

    public void setOptionalReportDataList(List<ReportData> optionalReportDataList) {
        this.optionalReportDataList = optionalReportDataList;
    }

    public MatchException getMatchException() {
        return matchException;
    }

    public void setMatchException(MatchException matchException) {
        this.matchException = matchException;
    }
}
