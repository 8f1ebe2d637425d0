/*
 * What one summing run changes and has to save: the summary report (and record), the rows to add
 * and to update (ids of updated rows kept apart), the source links and the summed-report records to
 * add and to update, and whether the run has ended.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * 汇总更新信息
 */
public class SumPlanUpdateInfo implements Serializable {

    /**
     * Set only by the record constructor. It stays null when built from a SumPlanReport or with
     * the empty constructor.
     */
    private SumPlanRecord sumPlanRecord;

    private SumPlanReport sumPlanReport;

    /**
     * New rows to insert. Unlike updateReportDataList, duplicates are not filtered out.
     */
    private List<ReportData> saveReportDataList = new ArrayList<>(16);

    private List<ReportData> updateReportDataList = new ArrayList<>(16);

    /**
     * Ids of the rows already queued for update. addUpdateReportData checks this set so that each
     * id enters updateReportDataList only once.
     */
    private Set<Long> updatedReportDataIds = new HashSet<>(16);

    /**
     * LinkedHashSet drops links equal by report, row and source id, and keeps the rest in the
     * order they were first added.
     */
    private Set<SourceIdEntryData> saveSourceIdEntryDataSet = new LinkedHashSet<>(16);

    private List<SumPlanReport.SunReportSumRecord> saveReportSumRecordList = new ArrayList<>(4);

    private List<SumPlanReport.SunReportSumRecord> updateReportSumRecordList = new ArrayList<>(4);

    /**
     * false until setEnd(true) is called.
     */
    private boolean end;

    public SumPlanUpdateInfo() {
    }

    /**
     * Leaves sumPlanRecord null.
     */
    public SumPlanUpdateInfo(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public SumPlanUpdateInfo(SumPlanRecord sumPlanRecord) {
        this.sumPlanRecord = sumPlanRecord;
        // Uses the record's first summary report. The list must be non-null and non-empty, or this
        // throws.
        this.sumPlanReport = sumPlanRecord.getSumPlanReportList().get(0);
    }

    public void addSaveReportData(ReportData reportData) {
        saveReportDataList.add(reportData);
    }

    /**
     * A row already added for update is not added twice.
     */
    public void addUpdateReportData(ReportData reportData) {
        // Set.add returns false for an id already present, so a later row with that id is dropped
        // even if it is a different object. Rows added with ids 5, 5 and 7 leave two rows queued,
        // and two rows with null ids also count as one.
        if (updatedReportDataIds.add(reportData.getId())) {
            updateReportDataList.add(reportData);
        }
    }

    public void addSaveSourceIdEntryData(SourceIdEntryData sourceIdEntryData) {
        saveSourceIdEntryDataSet.add(sourceIdEntryData);
    }

    /**
     * Sum records to insert, like those to update below, go into plain lists, so the same record
     * can be added more than once.
     */
    public void addSaveReportSumRecord(SumPlanReport.SunReportSumRecord record) {
        saveReportSumRecordList.add(record);
    }

    public void addUpdateReportSumRecord(SumPlanReport.SunReportSumRecord record) {
        updateReportSumRecordList.add(record);
    }

    public SumPlanRecord getSumPlanRecord() {
        return sumPlanRecord;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public List<ReportData> getSaveReportDataList() {
        return saveReportDataList;
    }

    public List<ReportData> getUpdateReportDataList() {
        return updateReportDataList;
    }

    public Set<Long> getUpdatedReportDataIds() {
        return updatedReportDataIds;
    }

    public Set<SourceIdEntryData> getSaveSourceIdEntryDataSet() {
        return saveSourceIdEntryDataSet;
    }

    public List<SumPlanReport.SunReportSumRecord> getSaveReportSumRecordList() {
        return saveReportSumRecordList;
    }

    public List<SumPlanReport.SunReportSumRecord> getUpdateReportSumRecordList() {
        return updateReportSumRecordList;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
