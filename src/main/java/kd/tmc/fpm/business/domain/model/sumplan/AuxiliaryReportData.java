/*
 * One auxiliary value of a report row: the report, the row, the auxiliary field and its text.
 * Setters return this so a row can be built in one chain.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

/**
 * 辅助资料数据
 */
public class AuxiliaryReportData implements Serializable {

    private Long id;

    private Long reportId;

    private Long reportDataId;

    private Long auxiliaryFieldId;

    private String content;

    public AuxiliaryReportData setId(Long id) {
        this.id = id;
        return this;
    }

    public AuxiliaryReportData setReportId(Long reportId) {
        this.reportId = reportId;
        return this;
    }

    public AuxiliaryReportData setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
        return this;
    }

    public AuxiliaryReportData setAuxiliaryFieldId(Long auxiliaryFieldId) {
        this.auxiliaryFieldId = auxiliaryFieldId;
        return this;
    }

    public AuxiliaryReportData setContent(String content) {
        this.content = content;
        return this;
    }

    public Long getReportId() {
        return reportId;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public Long getAuxiliaryFieldId() {
        return auxiliaryFieldId;
    }

    public String getContent() {
        return content;
    }
}
