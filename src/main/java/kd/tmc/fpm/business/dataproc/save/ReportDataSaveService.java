/*
 * Saves plan reports: head fields and data rows (new rows added, changed rows rewritten, rows no
 * longer in the report removed, with their remark and source rows) in one transaction. For API
 * callers it writes plan or locked amounts into given report data rows, one report or a batch.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.dataproc.exception.FpmRequestException;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.FpmErrorCodeEnum;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

/**
 * 报表数据保存
 */
public class ReportDataSaveService implements IReportDataSaveService {

    /**
     * The logger records only the failures that are turned into error results, with the report id
     * when one report is saved.
     */
    private static final Log logger = LogFactory.getLog(ReportDataSaveService.class);

    // 单次写入的最大数据量
    private static final int MAX_SAVE_SIZE = 10000;

    /**
     * Every entry write in this class goes through this one instance, so this is where the main,
     * detail, remark and source rows are changed.
     */
    private final IReportEntrySaveService reportEntrySaveService = new ReportEntrySaveServiceImpl();

    @Override
    public FpmOperateResult<Boolean> saveReportData(Report report) {
        // A failure is caught inside the transaction: the handle is marked for rollback and the
        // caller gets an error result with the exception message, not a thrown exception.
        try (TXHandle txHandle = TX.required()) {
            try {
                DynamicObject reportDy = BusinessDataServiceHelper.loadSingle(report.getId(), "fpm_report");
                reportEntrySaveService.updateReportHead(report, reportDy);
                // The head values are put on reportDy before saveData, because saveData ends by
                // saving reportDy, so head and entries are written in one save.
                saveData(report.getReportDataList(), reportDy);
                return FpmOperateResult.success(Boolean.TRUE);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("报表保存失败：" + report.getId(), e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * The rows are the full data of their reports, grouped by report id.
     */
    @Override
    public FpmOperateResult<Boolean> saveReportData(List<ReportData> reportDataList, Long systemId) {
        // Rows are grouped by report id, so rows from reports 1, 1 and 2 give two loads and two
        // saves; this grouping runs before the transaction opens.
        Map<Long, List<ReportData>> reportDataMap = reportDataList.stream().collect(Collectors.groupingBy(ReportData::getReportId));
        try (TXHandle txHandle = TX.required()) {
            try {
                for (Map.Entry<Long, List<ReportData>> entry : reportDataMap.entrySet()) {
                    // All reports share one transaction, so a failure on the second report also
                    // rolls back the first.
                    saveData(entry.getValue(), BusinessDataServiceHelper.loadSingle(entry.getKey(), "fpm_report"));
                }
                return FpmOperateResult.success(Boolean.TRUE);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("报表数据保存失败", e);
                return FpmOperateResult.error(e.getMessage());
            }
        }
    }

    /**
     * Saves every report; the first failure stops and is thrown.
     */
    public void batchUpdateReport(List<Report> reportList) {
        // Each report gets its own saveReportData call, and the loop stops at the first one whose
        // result is not a success.
        for (Report report : reportList) {
            FpmOperateResult<Boolean> result = saveReportData(report);
            if (!result.isSuccess()) {
                // The failed result's messages are joined with ";" into one business exception,
                // which ends the loop.
                throw new KDBizException(String.join(";", result.getMessageList()));
            }
        }
    }

    /**
     * 保存报表填报数据（接口）
     */
    public FpmOperateResult<Boolean> saveReportData(ReportDataSaveObject saveObject) {
        try {
            // A request error from loading or checking becomes an error result; a save failure
            // comes back as saveReportData's own result.
            return saveReportData(applySaveObject(saveObject));
        } catch (FpmRequestException e) {
            return FpmOperateResult.error(e.getErrorMeg());
        }
    }

    /**
     * 批量保存报表数据（接口）：all reports are checked first, then saved in one transaction.
     */
    public FpmResponse<Void> batchSaveReportData(ReportDataBatchSaveParam batchSaveParam) {
        List<ReportDataSaveObject> saveObjectList = batchSaveParam.getSaveObjectList();
        if (saveObjectList == null || saveObjectList.isEmpty()) {
            return FpmResponse.error(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }
        // Rows are counted over all save objects, and a null list counts as 0; three objects of
        // 4000 rows give 12000 and are rejected, while exactly 10000 passes.
        int size = saveObjectList.stream().mapToInt(o -> o.getDataList() == null ? 0 : o.getDataList().size()).sum();
        if (size > MAX_SAVE_SIZE) {
            return FpmResponse.error(FpmErrorCodeEnum.SAVE_DATA_OVERSIZE);
        }
        List<Report> reportList = new ArrayList<>(saveObjectList.size());
        try {
            // Every save object is loaded and checked before anything is written, so one bad
            // object rejects the whole batch with no change stored.
            for (ReportDataSaveObject saveObject : saveObjectList) {
                reportList.add(applySaveObject(saveObject));
            }
        } catch (FpmRequestException e) {
            // The request error keeps its own code and message.
            return FpmResponse.error(e.getErrorCode(), e.getErrorMeg());
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                // A thrown exception here means some report failed; rollback is marked on the
                // outer handle too, so the reports saved before it are undone as well.
                batchUpdateReport(reportList);
            } catch (Exception e) {
                txHandle.markRollback();
                logger.error("批量保存报表数据失败", e);
                return FpmResponse.error(FpmErrorCodeEnum.BUSINESS_ERROR.getCode(), e.getMessage());
            }
        }
        return FpmResponse.success(null);
    }

    private void saveData(List<ReportData> reportDataList, DynamicObject reportDy) {
        // a new row takes its id here, so its main and detail entries and its source bills are saved under one id
        reportDataList.stream().filter(d -> d.getId() == null && Boolean.TRUE.equals(d.isDirty())).forEach(d -> d.setId(DB.genGlobalLongId()));
        // The data entries go first because the remark and source syncs take the result of this
        // call.
        DataSaveResult dataSaveResult = reportEntrySaveService.saveOrUpdateReportData(reportDataList, reportDy);
        reportEntrySaveService.saveOrUpdateRemarkEntry(reportDataList, dataSaveResult, reportDy);
        reportEntrySaveService.saveOrUpdateSourceIdEntry(reportDataList, dataSaveResult, reportDy);
        // One save writes the report with all the entry changes made by the three calls above.
        SaveServiceHelper.save(new DynamicObject[]{reportDy});
    }

    /**
     * Loads the report and writes the sent amounts into its rows, which are marked dirty. Only a
     * main report takes data; an unknown report, row or metric is a request error.
     */
    private Report applySaveObject(ReportDataSaveObject saveObject) {
        IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);
        // A null report id is rejected without a load.
        Report report = saveObject.getReportId() == null ? null : reportRepository.loadReport(saveObject.getReportId());
        // the repository answers an empty Report (no id) for an unknown id
        if (report == null || report.getId() == null) {
            throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_REPORT);
        }
        // The template check runs before the data list is looked at, so a sub report is refused
        // even when the list is empty.
        if (!report.getTemplate().isMainTable()) {
            throw new FpmRequestException(FpmErrorCodeEnum.ONLY_MAIN_REPORT, report.getNumber());
        }
        // Rows are keyed by id, and with a duplicate id the first row is kept.
        Map<Long, ReportData> reportDataMap = report.getReportDataList().stream()
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        if (saveObject.getDataList() == null) {
            throw new FpmRequestException(FpmErrorCodeEnum.REQUEST_PARAM_ERROR);
        }
        for (ReportDataSaveObject.SaveData saveData : saveObject.getDataList()) {
            ReportData reportData = reportDataMap.get(saveData.getReportDataId());
            if (reportData == null) {
                // The error carries the unknown report data id.
                throw new FpmRequestException(FpmErrorCodeEnum.NON_EXIST_DIM_MEMBER, saveData.getReportDataId());
            }
            // Only the plan and locked metrics can be written; any other metric, null included, is
            // a request error, and rows set before it stay changed only in memory.
            if (saveData.getMetricType() == TemplateMetricType.PLANAMT) {
                reportData.setPlanAmt(saveData.getAmount());
            } else if (saveData.getMetricType() == TemplateMetricType.LOCKAMT) {
                reportData.setLockAmt(saveData.getAmount());
            } else {
                throw new FpmRequestException(FpmErrorCodeEnum.INVALID_METRIC_MEMBER);
            }
            // The flag marks the row as changed for the entry save; these rows already carry ids,
            // so saveData gives them no new id.
            reportData.setDirty(Boolean.TRUE);
        }
        return report;
    }
}
