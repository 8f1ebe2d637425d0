/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class ReportKey implements Serializable {
    /*GEN*/
    private /*?*/Long orgId;
    private /*?*/Long periodId;
    private /*?*/Long templateId;

    public /*?*/Long getOrgId() {
        return orgId;
    }

    public /*?*/Long getPeriodId() {
        return periodId;
    }

    public /*?*/Long getTemplateId() {
        return templateId;
    }
}
