/*
 * Writes what one summing run changed on a summary report: the new report data rows, the amounts
 * of the updated rows, the source links of the rows, and the summed-report records (new ones
 * added to the summary report, changed ones get their status updated).
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;
import kd.tmc.fpm.business.domain.model.sumplan.SourceIdEntryData;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanUpdateInfo;
import kd.tmc.fpm.business.mvc.service.SumPlanDataService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class SumPlanDataServiceImpl implements SumPlanDataService {

    /**
     * The entry save service is created directly, while the data save service is fetched from the
     * service factory once, when this object is built.
     */
    private final IReportEntrySaveService reportEntrySaveService = new ReportEntrySaveServiceImpl();

    private final IDataSaveService dataSaveService = FpmServiceFactory.getBizService(IDataSaveService.class);

    @Override
    public void batchSaveSumPlanUpdateInfo(SumPlanUpdateInfo sumPlanUpdateInfo) {
        // Each list and set read below must be non-null, as isEmpty is called on it; an empty one
        // skips its step.
        SumPlanReport sumPlanReport = sumPlanUpdateInfo.getSumPlanReport();
        Long systemId = sumPlanReport.getSystemId();
        if (!sumPlanUpdateInfo.getSaveReportDataList().isEmpty()) {
            // New rows are saved before the updates and the source links, and all report data
            // writes come before the summed-report records.
            reportEntrySaveService.saveReportData(sumPlanUpdateInfo.getSaveReportDataList(), systemId);
        }
        if (!sumPlanUpdateInfo.getUpdateReportDataList().isEmpty()) {
            reportEntrySaveService.updateReportData(sumPlanUpdateInfo.getUpdateReportDataList(), systemId);
        }
        if (!sumPlanUpdateInfo.getSaveSourceIdEntryDataSet().isEmpty()) {
            reportEntrySaveService.saveSourceIdEntry(toSourceRows(sumPlanUpdateInfo));
        }
        List<SumPlanReport.SunReportSumRecord> saveRecords = sumPlanUpdateInfo.getSaveReportSumRecordList();
        if (!saveRecords.isEmpty()) {
            dataSaveService.saveEntryDataThrow(saveRecords, sumPlanReport.getId());
        }
        List<SumPlanReport.SunReportSumRecord> updateRecords = sumPlanUpdateInfo.getUpdateReportSumRecordList();
        if (!updateRecords.isEmpty()) {
            // The three params are added in the order status number, summary report id, sun report
            // id, which must match the placeholders of the SUM_REPORT_SUM_RECORD_STATUS_UPDATE
            // statement.
            dataSaveService.updateAndCheckResult(IDataSaveService.Constants.SUM_REPORT_SUM_RECORD_STATUS_UPDATE,
                    updateRecords,
                    (record, params) -> {
                        params.add(record.getSumStatus().getNumber());
                        params.add(sumPlanReport.getId());
                        params.add(record.getSunReportId());
                    });
        }
    }

    /**
     * One row per summary report data row, carrying the source ids linked to it.
     */
    private static List<ReportData> toSourceRows(SumPlanUpdateInfo sumPlanUpdateInfo) {
        // Groups the source id entries by report data id, keeping first-seen order. Example:
        // entries (r1, s1), (r1, s2), (r2, s3) give two rows, r1 with [s1, s2] and r2 with [s3].
        Map<Long, ReportData> rowMap = new LinkedHashMap<>();
        for (SourceIdEntryData entryData : sumPlanUpdateInfo.getSaveSourceIdEntryDataSet()) {
            ReportData row = rowMap.computeIfAbsent(entryData.getReportDataId(), id -> {
                ReportData reportData = new ReportData();
                reportData.setId(id);
                // The report id comes from the first entry seen for that row; later entries of the
                // same row do not change it.
                reportData.setReportId(entryData.getReportId());
                // The capacity of 2 is only the starting size; the list grows as more source ids
                // are added.
                reportData.setSourceIdList(new ArrayList<>(2));
                return reportData;
            });
            row.getSourceIdList().add(entryData.getSourceId());
        }
        return new ArrayList<>(rowMap.values());
    }
}
