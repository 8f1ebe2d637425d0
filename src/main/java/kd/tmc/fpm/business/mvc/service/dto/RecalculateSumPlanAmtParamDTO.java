/*
 * Parameters for recalculating the plan amounts of summary plans: the system, the report period
 * and the summary orgs.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

public class RecalculateSumPlanAmtParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long systemId;

    private Long reportPeriodId;

    private List<Long> reportOrgIds;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportOrgIds() {
        return reportOrgIds;
    }

    public void setReportOrgIds(List<Long> reportOrgIds) {
        this.reportOrgIds = reportOrgIds;
    }
}
