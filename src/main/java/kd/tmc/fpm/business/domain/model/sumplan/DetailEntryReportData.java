/*
 * A copy of a report row as it is saved to the detail entry.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import kd.tmc.fpm.business.domain.model.report.ReportData;

/**
 * 明细分录数据
 */
public class DetailEntryReportData extends ReportData {

    private static final long serialVersionUID = 1L;

    public DetailEntryReportData(ReportData reportData) {
        super(reportData);
    }
}
