/*
 * A report row to save, marked as new or as already stored.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 报表数据包装
 */
public class ReportDataWrapper implements Serializable {

    private ReportData reportData;

    private boolean newData;

    public boolean isAuxiliaryInfo() {
        return reportData.isAuxiliaryInfo();
    }

    public ReportData getReportData() {
        return reportData;
    }

    public void setReportData(ReportData reportData) {
        this.reportData = reportData;
    }

    public boolean isNewData() {
        return newData;
    }

    public void setNewData(boolean newData) {
        this.newData = newData;
    }
}
