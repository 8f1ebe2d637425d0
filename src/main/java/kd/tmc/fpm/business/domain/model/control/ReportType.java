/*
 * One report type (编报类型) a control strategy applies to.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;

public class ReportType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportTypeId;

    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }
}
