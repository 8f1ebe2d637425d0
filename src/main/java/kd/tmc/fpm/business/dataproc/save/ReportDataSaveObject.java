/*
 * What an API caller sends to save report data: the report id and, per report data row (by id),
 * the metric to write (plan amount or locked amount) and its amount.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;

/**
 * 报表数据保存参数
 */
public class ReportDataSaveObject implements Serializable {

    private static final long serialVersionUID = 1L;

    // 报表id
    private Long reportId;

    // 报表数据
    private List<SaveData> dataList;

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public List<SaveData> getDataList() {
        return dataList;
    }

    public void setDataList(List<SaveData> dataList) {
        this.dataList = dataList;
    }

    /**
     * 一条报表数据的写入值
     */
    public static class SaveData implements Serializable {

        private static final long serialVersionUID = 1L;

        // 报表数据id
        private Long reportDataId;

        // 度量类型：计划额度或预占用额度
        private TemplateMetricType metricType;

        // 金额
        private BigDecimal amount;

        public Long getReportDataId() {
            return reportDataId;
        }

        public void setReportDataId(Long reportDataId) {
            this.reportDataId = reportDataId;
        }

        public TemplateMetricType getMetricType() {
            return metricType;
        }

        public void setMetricType(TemplateMetricType metricType) {
            this.metricType = metricType;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }
    }
}
