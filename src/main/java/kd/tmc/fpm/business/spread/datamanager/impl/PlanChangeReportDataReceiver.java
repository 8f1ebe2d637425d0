/*
 * Writes the edited cells of a plan change sheet back into the change report's data. Only data
 * cells that carry the id of one of the report's ReportData are taken, summaries left out: the
 * cell's amount becomes the data's value, and data whose value changed is marked dirty. Rows and
 * data are never added or removed here, since a change report only adjusts existing data.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

public class PlanChangeReportDataReceiver implements ISpreadDataReceiver {

    private PlanChangeReport planChangeReport;

    public PlanChangeReportDataReceiver(PlanChangeReport planChangeReport) {
        this.planChangeReport = planChangeReport;
    }

    @Override
    public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {
        Map<Object, ReportData> reportDataMap = planChangeReport.getReportDataList().stream()
                .filter(data -> data.getId() != null)
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a, b) -> a));
        for (CacheCell cell : cellDS.getAllCell()) {
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.isSummary() || cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            ReportData reportData = cell.getDataId() == null ? null : reportDataMap.get(cell.getDataId());
            if (reportData == null) {
                continue;
            }
            Object value = cell.getValue();
            BigDecimal amount = value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            Object oldValue = reportData.getValue();
            boolean changed = !(oldValue instanceof BigDecimal) || ((BigDecimal) oldValue).compareTo(amount) != 0;
            reportData.setBigDecimalValueOrDefault(amount);
            if (changed) {
                reportData.setDirty(Boolean.TRUE);
            }
        }
    }
}
