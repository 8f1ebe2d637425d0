/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class AuxiliaryReportData implements Serializable {
    /*GEN*/
    private /*?*/Long auxiliaryFieldId;
    private Long id;
    private /*?*/Long reportDataId;
    private /*?*/Long reportId;

    private Long reportDataId;

    public /*?*/Long getAuxiliaryFieldId() {
        return auxiliaryFieldId;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public /*?*/Long getReportDataId() {
        return reportDataId;
    }

    public /*?*/Long getReportId() {
        return reportId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }
}
