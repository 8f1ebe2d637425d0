/*
 * Reads the stored lock and actual amounts of report data rows (t_fpm_reportdatamain) for the ids
 * given under "reportDataIdList", handing them out in batches.
 */
package kd.tmc.fpm.business.mvc.service.inspection.query.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fpm.business.domain.model.inspection.BatchDataSet;
import kd.tmc.fpm.business.domain.model.inspection.InspectQueryParam;
import kd.tmc.fpm.business.domain.model.inspection.SimpleReportData;
import kd.tmc.fpm.business.mvc.service.inspection.query.IInspectDataQueryService;

/**
 * Each call reads one fresh DataSet; nothing is cached between calls, so the amounts are whatever
 * the table holds when the query runs.
 */
public class SimpleReportDataQueryService implements IInspectDataQueryService<SimpleReportData> {

    @Override
    @SuppressWarnings("unchecked")
    public BatchDataSet<SimpleReportData> query(String algoKey, InspectQueryParam queryParam) {
        List<Long> reportDataIdList = (List<Long>) queryParam.getParam("reportDataIdList");
        if (reportDataIdList == null || reportDataIdList.isEmpty()) {
            // An absent or empty id list is replaced by the single id 0, so the IN clause still
            // gets one placeholder and the SQL stays valid; the query then returns only rows whose
            // fentryid is 0.
            reportDataIdList = Collections.singletonList(0L);
        }
        // One '?' per id, joined by commas: three ids give "?,?,?", bound in the same order as the
        // array passed below.
        String placeholders = String.join(",", Collections.nCopies(reportDataIdList.size(), "?"));
        String sql = "select fentryid, flockamt, frealamt from t_fpm_reportdatamain where fentryid in (" + placeholders + ")";
        // A null algoKey falls back to this class's name as the DataSet key, and the query runs on
        // the TMC database route.
        DataSet dataSet = DB.queryDataSet(algoKey == null ? SimpleReportDataQueryService.class.getName() : algoKey,
                DBRouteConst.TMC, sql, reportDataIdList.toArray());
        // BatchDataSet applies this mapper to each row, copying the entry id, lock amount and
        // actual amount.
        return new BatchDataSet<>(dataSet, row -> {
            SimpleReportData reportData = new SimpleReportData();
            reportData.setId(row.getLong("fentryid"));
            reportData.setLockAmt(row.getBigDecimal("flockamt"));
            reportData.setActAmt(row.getBigDecimal("frealamt"));
            return reportData;
        });
    }
}
