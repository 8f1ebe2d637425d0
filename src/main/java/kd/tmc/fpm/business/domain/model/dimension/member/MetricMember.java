/*
 * A member of the metric dimension: which preset metric it is, whether it is a base or an analyse
 * metric (with its formula text), and whether its values are amounts or percentages.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;

/**
 * 度量成员
 */
public class MetricMember extends DimMember {

    private static final long serialVersionUID = 1L;

    /**
     * 预置度量类型
     */
    private TemplateMetricType templateMetricType;

    /**
     * 基础度量/分析度量
     */
    private MetricMemberTypeEnum metricType;

    /**
     * 分析度量的计算公式
     */
    private String valStr;

    private DataType dataType = DataType.AMOUNT;

    /**
     * 度量值的数据类型
     */
    public enum DataType {
        AMOUNT, PERCENT;

        public boolean isPercent() {
            return this == PERCENT;
        }
    }

    public TemplateMetricType getTemplateMetricType() {
        return templateMetricType;
    }

    public void setTemplateMetricType(TemplateMetricType templateMetricType) {
        this.templateMetricType = templateMetricType;
    }

    public MetricMemberTypeEnum getMetricType() {
        return metricType;
    }

    public void setMetricType(MetricMemberTypeEnum metricType) {
        this.metricType = metricType;
    }

    public String getValStr() {
        return valStr;
    }

    public void setValStr(String valStr) {
        this.valStr = valStr;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }
}
