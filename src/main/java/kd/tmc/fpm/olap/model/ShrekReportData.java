/*
 * One cell returned by a cube (Shrek) query: the cube dimensions and the member key of the cell
 * on each (parallel lists), and the metric with its value.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;
import java.util.List;

public class ShrekReportData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<String> dimensions;
    private List<String> members;
    private String metricCode;
    private Object metricValue;

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = dimensions;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getMetricCode() {
        return metricCode;
    }

    public void setMetricCode(String metricCode) {
        this.metricCode = metricCode;
    }

    public Object getMetricValue() {
        return metricValue;
    }

    public void setMetricValue(Object metricValue) {
        this.metricValue = metricValue;
    }
}
