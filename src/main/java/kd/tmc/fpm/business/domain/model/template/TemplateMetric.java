/*
 * One metric a template shows: the metric member.
 */
package kd.tmc.fpm.business.domain.model.template;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;

/**
 * 模板度量
 */
public class TemplateMetric implements Serializable {

    /**
     * The metric member this template metric shows; null until setMetricMember is called.
     */
    private MetricMember metricMember;

    public MetricMember getMetricMember() {
        return metricMember;
    }

    public void setMetricMember(MetricMember metricMember) {
        this.metricMember = metricMember;
    }
}
