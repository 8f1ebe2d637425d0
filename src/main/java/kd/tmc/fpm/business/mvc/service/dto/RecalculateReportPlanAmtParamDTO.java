/*
 * Parameters for recalculating the plan amounts of reports: the system and the report ids.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

public class RecalculateReportPlanAmtParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;

    private List<Long> reportIds;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public List<Long> getReportIds() {
        return reportIds;
    }

    public void setReportIds(List<Long> reportIds) {
        this.reportIds = reportIds;
    }
}
