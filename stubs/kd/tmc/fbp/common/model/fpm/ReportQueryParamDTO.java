/* Stand-in for the base library's fpm query model: what another module asks of the plan
 * report data: system, org, currency, subjects, report type and business date. */
package kd.tmc.fbp.common.model.fpm;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ReportQueryParamDTO implements Serializable {

    private Long systemId;

    private Long orgId;

    private Long currencyId;

    private List<Long> subjectMemberId;

    private Long reportTypeId;

    private Date bizDate;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public List<Long> getSubjectMemberId() {
        return subjectMemberId;
    }

    public void setSubjectMemberId(List<Long> subjectMemberId) {
        this.subjectMemberId = subjectMemberId;
    }

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }
}
