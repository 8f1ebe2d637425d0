/*
 * The fields of a report that rule verification reads: id, system, report org, period and template.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 待校验报表
 */
public class VerifyReport implements Serializable {

    /**
     * Every field starts null and is filled through its own setter; no getter here checks that the
     * setter ran first.
     */
    private Long id;

    private Long systemId;

    /**
     * Report org of the report under verification.
     */
    private OrgMember orgMember;

    /**
     * Reporting period of the report under verification.
     */
    private PeriodMember periodMember;

    /**
     * Template of the report. Like OrgMember and PeriodMember it is held by reference, so Java
     * serialization of this object also needs that type to be Serializable.
     */
    private ReportTemplate template;

    public Long getId() {
        return id;
    }

    public Long getSystemId() {
        return systemId;
    }

    public OrgMember getOrgMember() {
        return orgMember;
    }

    public PeriodMember getPeriodMember() {
        return periodMember;
    }

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setOrgMember(OrgMember orgMember) {
        this.orgMember = orgMember;
    }

    public void setPeriodMember(PeriodMember periodMember) {
        this.periodMember = periodMember;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }
}
