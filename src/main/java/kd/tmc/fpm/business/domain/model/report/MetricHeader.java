/*
 * Which metric members a report is loaded with.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

/**
 * 度量范围
 */
public class MetricHeader implements Serializable {

    private List<Long> metricMemberIds;

    public void setMetricMemberIds(List<Long> metricMemberIds) {
        this.metricMemberIds = metricMemberIds;
    }
}
