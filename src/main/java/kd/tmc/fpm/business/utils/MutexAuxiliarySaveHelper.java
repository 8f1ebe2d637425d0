/*
 * Saves auxiliary report data, such as execution bias reasons, for one report. When the input type
 * requires it, the save is guarded by a mutex on the fpm_report record. Each instance wraps a
 * MutexAuxiliarySaveInfo that holds the locked id, the report and the input type. Before saving,
 * rows marked as new are matched against the data already stored for the report. Where a match
 * exists, the new row becomes an update of that stored row, carrying the new auxiliary values.
 */
package kd.tmc.fpm.business.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.IReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.IReportEntrySaveService;
import kd.tmc.fpm.business.dataproc.save.impl.ReportEntrySaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.index.BitMap;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;

/**
 * @Description: 互斥辅助项保存工具类
 **/
public class MutexAuxiliarySaveHelper {
    private static final String EXEC_BIAS_REASON_LOCK_OP = "execBiasReason";
    private static final IReportEntrySaveService reportEntrySaveService = new ReportEntrySaveServiceImpl();
    private static final IReportDataQueryService reportDataQueryService = new ReportDataQueryService();
    /**
     * Must hold an input type before saveOrUpdateAuxiliaryReportDataForFix is called, since that
     * method calls getInputType().needMutex() on it.
     */
    private MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo;

    public static MutexAuxiliarySaveHelper getInstance(MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo) {
        return new MutexAuxiliarySaveHelper(mutexAuxiliarySaveInfo);
    }

    public MutexAuxiliarySaveHelper(MutexAuxiliarySaveInfo mutexAuxiliarySaveInfo) {
        this.mutexAuxiliarySaveInfo = mutexAuxiliarySaveInfo;
    }

    /**
     * 保存或更新辅助指标数据
     * @param reportDataWrapperList 数据列表
     */
    public void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> reportDataWrapperList) {
        if (EmptyUtil.isEmpty(reportDataWrapperList)) {
            return;
        }
        // SUM_PLAN and REPORT save without locking; every other input type goes through the lock
        // below.
        if (!mutexAuxiliarySaveInfo.getInputType().needMutex()) {
            updateExistsFlagIfNeed(reportDataWrapperList);
            reportEntrySaveService.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
            return;
        }
        try {
            // The lock is requested per MutexAuxiliarySaveInfo id. When another user holds it, the
            // save aborts with a message naming the report's first period member.
            if (!mutexLock()) {
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "差异原因填报保存失败，有其他用户正在保存当前编报主体“%1$s”的执行偏差原因，请稍后处理。",
                        "MutexAuxiliarySaveHelper_0", "tmc-fpm-business", new Object[0]),
                        mutexAuxiliarySaveInfo.getReport().getPeriodMemberList().get(0).getName()));
            }
            // Matching against stored data runs inside the lock, so other locked saves on the same
            // id cannot change those rows before this save.
            updateExistsFlagIfNeed(reportDataWrapperList);
            reportEntrySaveService.saveOrUpdateAuxiliaryReportDataForFix(reportDataWrapperList);
        } finally {
            mutexUnLock();
        }
    }


    private void updateExistsFlagIfNeed(List<ReportDataWrapper> reportDataWrapperList) {
        // groupingBy creates no key for an empty group, so get(true) is null when nothing is new,
        // and the empty check below covers that case.
        Map<Boolean, List<ReportDataWrapper>> reportDataWrapperMap = reportDataWrapperList.stream().collect(Collectors.groupingBy(ReportDataWrapper::isNewData));
        List<ReportDataWrapper> newDataList = reportDataWrapperMap.get(true);
        if (EmptyUtil.isEmpty(newDataList)) {
            return;
        }
        BitMap<Long, ReportData> existsBitMap = getExistsBitMap();
        if (existsBitMap == null) {
            return;
        }
        for (ReportDataWrapper reportDataWrapper : newDataList) {
            ReportData reportData = reportDataWrapper.getReportData();
            // The lookup key is the row's dimension values plus its report id, matching how
            // getExistsBitMap indexes each stored row.
            Set<Long> dimValues = DimensionInfoHelper.getDimValues(reportData);
            dimValues.add(reportData.getReportId());
            ReportData rd = existsBitMap.findOne(dimValues);
            if (EmptyUtil.isEmpty(rd)) {
                continue;
            }
            // A match becomes an update: the stored row takes the incoming auxiliary values and
            // replaces the new row in the wrapper.
            reportDataWrapper.setNewData(false);
            rd.setAuxiliaryValMap(reportData.getAuxiliaryValMap());
            reportDataWrapper.setReportData(rd);
        }
    }

    private BitMap<Long, ReportData> getExistsBitMap() {
        // Loads the report's data with a period dimension restricted to the value 0L. The bitmap
        // is then sized to the number of rows loaded.
        List<ReportData> reportDataList = reportDataQueryService.queryReportData(t -> {
            t.setReportIdS(Collections.singletonList(mutexAuxiliarySaveInfo.getReport().getId()));
            Dimension dimension = new Dimension();
            dimension.setDimType(DimensionType.PERIOD);
            t.setDimIdList(Collections.singletonList(dimension));
            t.setDimValList(Collections.singletonList(Collections.singletonList(0L)));
        });
        if (EmptyUtil.isEmpty(reportDataList)) {
            return null;
        }
        BitMap<Long, ReportData> reportDataBitMap = new BitMap<>(reportDataList.size());
        for (ReportData reportData : reportDataList) {
            // Each row is added under both its report id and its dimension values, so findOne with
            // the combined set can locate it.
            reportDataBitMap.addValue(reportData.getReportId(), reportData);
            reportDataBitMap.addValue(DimensionInfoHelper.getDimValues(reportData), reportData);
        }
        return reportDataBitMap;
    }


    private boolean mutexLock() {
        // Locks use the fpm_report entity and the execBiasReason operation, so two locked saves on
        // the same id exclude each other whatever their input type.
        return MutexServiceHelper.request(mutexAuxiliarySaveInfo.getId().toString(), "fpm_report",
                EXEC_BIAS_REASON_LOCK_OP);
    }

    private void mutexUnLock() {
        MutexServiceHelper.release(mutexAuxiliarySaveInfo.getId().toString(), "fpm_report",
                EXEC_BIAS_REASON_LOCK_OP);
    }

    public static class MutexAuxiliarySaveInfo {
        private Long id;
        private Report report;
        private InputType inputType;

        public MutexAuxiliarySaveInfo() {
        }

        public MutexAuxiliarySaveInfo(Long id, Report report) {
            this.id = id;
            this.report = report;
        }

        public MutexAuxiliarySaveInfo(Long id, Report report, InputType inputType) {
            this.id = id;
            this.report = report;
            this.inputType = inputType;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        public Report getReport() {
            return report;
        }

        public void setReport(Report report) {
            this.report = report;
        }

        public InputType getInputType() {
            return inputType;
        }

        public void setInputType(InputType inputType) {
            this.inputType = inputType;
        }
    }

    public enum InputType {
        /**
         * 录入类型
         */
        EXEC_BIAS_SUM_PLAN,
        EXEC_BIAS_REPORT,
        SUM_PLAN,
        SUM_PLAN_CONTAINS_REFERENCE,
        REPORT,
        REPORT_CONTAINS_REFERENCE;

        /**
         * 需要互斥
         */
        public boolean needMutex() {
            // For example, EXEC_BIAS_REPORT and REPORT_CONTAINS_REFERENCE return true, while
            // REPORT returns false.
            return this != SUM_PLAN && this != REPORT;
        }
    }
}
