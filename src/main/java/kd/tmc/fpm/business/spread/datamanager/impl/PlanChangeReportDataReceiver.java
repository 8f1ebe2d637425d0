/*
 * Writes the edited cells of a plan change sheet back into the change report's data. The sheet
 * lays each adjustment cell out with the id of the original report data, so only data cells whose
 * id is the original data id of a change row are taken, summaries left out: the cell's amount
 * becomes the row's current adjustment, its plan amount plus that the adjusted plan amount, and a
 * row whose adjustment changed is marked dirty. Rows are never added or removed here.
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
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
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
        Map<String, ReportChangeData> changeDataMap = planChangeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(ReportChangeData.class::cast)
                .filter(data -> data.getOriginalReportDataId() != null)
                .collect(Collectors.toMap(data -> data.getOriginalReportDataId().toString(), Function.identity(), (a, b) -> a));
        for (CacheCell cell : cellDS.getAllCell()) {
            if (cell.getCellDimType() != CellDimTypeEnum.DATADIMS || cell.isSummary() || cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            // ids are compared as text: cells kept in the page cache may give them back as another number type
            ReportChangeData changeData = cell.getDataId() == null ? null : changeDataMap.get(cell.getDataId().toString());
            if (changeData == null) {
                continue;
            }
            Object value = cell.getValue();
            BigDecimal amount = value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            BigDecimal oldAmount = changeData.getCurrentAdjustAmt();
            changeData.setCurrentAdjustAmt(amount);
            BigDecimal planAmt = changeData.getPlanAmt();
            changeData.setAdjustedPlanAmt((planAmt == null ? BigDecimal.ZERO : planAmt).add(amount));
            if (oldAmount == null || oldAmount.compareTo(amount) != 0) {
                changeData.setDirty(Boolean.TRUE);
            }
        }
    }
}
