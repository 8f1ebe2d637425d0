/*
 * Data preloaded for converting a batch of reports in one go, looked up by id while each report is
 * built: templates, org and period members, report period types, summary records, the selected
 * periods of each report and, per report, its data sets and related maps (ReportDataMap). A
 * report's ReportDataMap is removed once the report has been read.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport.SunReportSumRecord;

public class ReportBatchDataMapDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模板id -> 模板
     */
    private Map<Long, DynamicObject> templateMap = new HashMap<>(8);

    /**
     * 编报组织id -> 组织成员
     */
    private Map<Long, List<OrgMember>> orgDimMemberMap = new HashMap<>(8);

    /**
     * 编报类型id -> 编报类型
     */
    private Map<Long, ReportPeriodType> reportPeriodTypeMap = new HashMap<>(8);

    /**
     * 报表id -> 汇总记录
     */
    private Map<Long, List<SunReportSumRecord>> sumRecordMap = new HashMap<>(8);

    /**
     * 报表id -> 所选期间成员id
     */
    private Map<Long, Set<Long>> periodListMap = new HashMap<>(8);

    /**
     * 体系id -> 期间维度顶层成员
     */
    private Map<Long, List<DimMember>> systemPeriodMemberMap = new HashMap<>(8);

    /**
     * 报表id -> 报表数据
     */
    private Map<Long, ReportDataMap> reportDataMapMap = new HashMap<>(8);

    public DynamicObject getTemplate(Long templateId) {
        return templateMap.get(templateId);
    }

    public List<OrgMember> getOrgDimMember(Long reportOrgId) {
        return orgDimMemberMap.getOrDefault(reportOrgId, Collections.emptyList());
    }

    public ReportPeriodType getReportPeriodType(Long reportPeriodTypeId) {
        return reportPeriodTypeMap.get(reportPeriodTypeId);
    }

    public List<SunReportSumRecord> getSumRecords(Long reportId) {
        return sumRecordMap.getOrDefault(reportId, Collections.emptyList());
    }

    public Set<Long> getPeriodList(Long reportId) {
        return periodListMap.getOrDefault(reportId, Collections.emptySet());
    }

    public List<DimMember> getSystemPeriodMemberMap(Long systemId) {
        return systemPeriodMemberMap.getOrDefault(systemId, Collections.emptyList());
    }

    public ReportDataMap getReportDataMap(Long reportId) {
        return reportDataMapMap.get(reportId);
    }

    public void removeReportDataMap(Long reportId) {
        reportDataMapMap.remove(reportId);
    }

    public void setTemplateMap(Map<Long, DynamicObject> templateMap) {
        this.templateMap = templateMap;
    }

    public void setOrgDimMemberMap(Map<Long, List<OrgMember>> orgDimMemberMap) {
        this.orgDimMemberMap = orgDimMemberMap;
    }

    public void setReportPeriodTypeMap(Map<Long, ReportPeriodType> reportPeriodTypeMap) {
        this.reportPeriodTypeMap = reportPeriodTypeMap;
    }

    public void setSumRecordMap(Map<Long, List<SunReportSumRecord>> sumRecordMap) {
        this.sumRecordMap = sumRecordMap;
    }

    public void setPeriodListMap(Map<Long, Set<Long>> periodListMap) {
        this.periodListMap = periodListMap;
    }

    public void setSystemPeriodMemberMap(Map<Long, List<DimMember>> systemPeriodMemberMap) {
        this.systemPeriodMemberMap = systemPeriodMemberMap;
    }

    public void setReportDataMapMap(Map<Long, ReportDataMap> reportDataMapMap) {
        this.reportDataMapMap = reportDataMapMap;
    }

    /**
     * The data of one report: its main and detail entry data sets (read in step), the detail
     * dimensions and their column mapping, each row's source ids and auxiliary values, and the
     * exchange rates by currency.
     */
    public static class ReportDataMap implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * [主维度分录数据集, 明细维度分录数据集]
         */
        private transient DataSet[] dataSets;

        private Map<Object, BigDecimal> exchangeRateMap;

        /**
         * 明细维度字段映射
         */
        private Map<String, String> detailMapping;

        private List<Dimension> detailDimList;

        /**
         * 报表数据id -> 来源单据id
         */
        private Map<Long, List<Long>> reportDataSourceIdMap;

        /**
         * 报表数据id -> 辅助字段id -> 值
         */
        private Map<Long, Map<Long, String>> reportDataAuxMap;

        public DataSet[] getDataSets() {
            return dataSets;
        }

        public void setDataSets(DataSet[] dataSets) {
            this.dataSets = dataSets;
        }

        public Map<Object, BigDecimal> getExchangeRateMap() {
            return exchangeRateMap;
        }

        public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
            this.exchangeRateMap = exchangeRateMap;
        }

        public Map<String, String> getDetailMapping() {
            return detailMapping;
        }

        public void setDetailMapping(Map<String, String> detailMapping) {
            this.detailMapping = detailMapping;
        }

        public List<Dimension> getDetailDimList() {
            return detailDimList;
        }

        public void setDetailDimList(List<Dimension> detailDimList) {
            this.detailDimList = detailDimList;
        }

        public Map<Long, List<Long>> getReportDataSourceIdMap() {
            return reportDataSourceIdMap;
        }

        public void setReportDataSourceIdMap(Map<Long, List<Long>> reportDataSourceIdMap) {
            this.reportDataSourceIdMap = reportDataSourceIdMap;
        }

        public Map<Long, Map<Long, String>> getReportDataAuxMap() {
            return reportDataAuxMap;
        }

        public void setReportDataAuxMap(Map<Long, Map<Long, String>> reportDataAuxMap) {
            this.reportDataAuxMap = reportDataAuxMap;
        }
    }
}
