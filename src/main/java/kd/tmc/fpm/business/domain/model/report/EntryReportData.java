/*
 * A report row paired with the fund plan system it is saved under, as the entry converter takes it.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表分录数据
 */
public class EntryReportData implements Serializable {

    private Long systemId;

    private ReportData reportData;

    public EntryReportData(Long systemId, ReportData reportData) {
        this.systemId = systemId;
        this.reportData = reportData;
    }

    public Long getSystemId() {
        return systemId;
    }

    public ReportData getReportData() {
        return reportData;
    }
}
