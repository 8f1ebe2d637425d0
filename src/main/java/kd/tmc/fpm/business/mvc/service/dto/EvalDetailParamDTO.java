/*
 * One report data row of a lower report whose detail (child template) data are to be loaded for
 * evaluation.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

public class EvalDetailParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reportDataId;

    private Long childTemplateId;

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public Long getChildTemplateId() {
        return childTemplateId;
    }

    public void setChildTemplateId(Long childTemplateId) {
        this.childTemplateId = childTemplateId;
    }
}
