/*
 * The key a report is unique by: report org, report period and template (and parent template).
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表唯一条件
 */
public class ReportUniqueCondition implements Serializable {

    /**
     * No equals or hashCode is defined, so two conditions with the same four ids are not equal,
     * and as map or set keys they match by identity only.
     */
    private Long reportOrgId;

    private Long reportPeriodId;

    private Long templateId;

    /**
     * Boxed like the other ids, so it is null until setParentTemplateId runs.
     */
    private Long parentTemplateId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    /**
     * Returns null until setTemplateId runs. Compare ids with Objects.equals, since == on Long
     * compares references outside the small cached range.
     */
    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }
}
