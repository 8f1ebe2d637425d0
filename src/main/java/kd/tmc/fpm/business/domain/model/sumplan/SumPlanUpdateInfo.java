/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import java.util.Set;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumPlanUpdateInfo implements Serializable {
    /*GEN*/
    private boolean end;
    private /*?*/List<ReportData> saveReportDataList;
    private /*?*/List<Object> saveReportSumRecordList;
    private /*?*/Set<Object> saveSourceIdEntryDataSet;
    private /*?*/SumPlanRecord sumPlanRecord;
    private /*?*/SumPlanReport sumPlanReport;
    private /*?*/List<ReportData> updateReportDataList;
    private /*?*/List<Object> updateReportSumRecordList;
    private /*?*/List<Long> updatedReportDataIds;

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public /*?*/List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    public /*?*/List<Object> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public /*?*/Set<Object> getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

    public /*?*/SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public /*?*/SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public /*?*/List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public /*?*/List<Object> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    public /*?*/List<Long> getUpdatedReportDataIds() {
        return updatedReportDataIds;
    }
//OTHER method addUpdateReportData(ReportData)  ||  sumPlanUpdateInfo.addUpdateReportData(sumReportData); || sumPlanUpdateInfo.addUpdateReportData(sumReportData);
//OTHER method addSaveReportData(ReportData)  ||  sumPlanUpdateInfo.addSaveReportData(sumReportData); || sumPlanUpdateInfo.addSaveReportData(sumReportData);
}
