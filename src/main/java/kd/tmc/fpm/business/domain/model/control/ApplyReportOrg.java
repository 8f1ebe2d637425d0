/*
 * One report org a control strategy applies to.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

/**
 * Serializable holder for one report org id, read and written through a plain getter and setter
 * with no checks.
 */
public class ApplyReportOrg implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the setter accepts any value, including null.
     */
    private Long reportOrgId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }
}
