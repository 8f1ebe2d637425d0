/*
 * Domain operations on plan change records. A change report's rows are one row per row of its
 * original report, carrying the original amounts and members, with the stored change row of that
 * cell laid over it (its id, its current adjustment); stored change rows without an original row
 * (rows added in the change) follow. Before saving, every change row's adjusted plan amount
 * becomes its plan amount plus its current adjustment, and rows that adjust something are marked
 * to be saved.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;

public class PlanChangeService implements IPlanChangeService {

    /**
     * The sheet shows every cell of the original report with its adjustment; with detail periods
     * chosen on the header, only the rows of those periods and of the report's own periods.
     */
    @Override
    public void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader header) {
        changeDataBuildByRD(changeReport, report);
        List<Long> detailPeriods = header == null ? null : header.getDetailPeriods();
        if (detailPeriods == null || detailPeriods.isEmpty()) {
            return;
        }
        Set<Long> periodIds = report.getPeriodMemberList().stream().map(p -> p.getId()).collect(Collectors.toSet());
        periodIds.addAll(detailPeriods);
        changeReport.getReportDataList().removeIf(row -> row.getReportPeriodId() != null && !periodIds.contains(row.getReportPeriodId()));
    }

    @Override
    public void changeDataBuildByRD(PlanChangeReport changeReport, Report report) {
        if (report == null) {
            return;
        }
        Map<Long, ReportChangeData> changeRows = changeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(ReportChangeData.class::cast)
                .filter(row -> row.getOriginalReportDataId() != null && row.getOriginalReportDataId() != 0L)
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity(), (a, b) -> a));
        List<ReportData> rows = new ArrayList<>(report.getReportDataList().size());
        for (ReportData original : report.getReportDataList()) {
            ReportChangeData changeRow = changeRows.remove(original.getId());
            ReportChangeData row = fromOriginal(original, report.getId());
            if (changeRow != null) {
                row.setId(changeRow.getId());
                row.setCurrentAdjustAmt(changeRow.getCurrentAdjustAmt());
                row.setRemark(changeRow.getRemark() != null ? changeRow.getRemark() : original.getRemark());
            }
            row.setAdjustedPlanAmt(zeroIfNull(row.getPlanAmt()).add(zeroIfNull(row.getCurrentAdjustAmt())));
            rows.add(row);
        }
        changeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(ReportChangeData.class::cast)
                .filter(row -> row.getOriginalReportDataId() == null || row.getOriginalReportDataId() == 0L)
                .forEach(rows::add);
        changeReport.setReportDataList(rows);
    }

    @Override
    public void beforeSave(PlanChangeRecord record, FundPlanSystem system, List<Report> originalReports) {
        for (PlanChangeReport changeReport : record.getChangeReportList()) {
            for (ReportData reportData : changeReport.getReportDataList()) {
                if (!(reportData instanceof ReportChangeData)) {
                    continue;
                }
                ReportChangeData row = (ReportChangeData) reportData;
                BigDecimal adjust = zeroIfNull(row.getCurrentAdjustAmt());
                row.setAdjustedPlanAmt(zeroIfNull(row.getPlanAmt()).add(adjust));
                if (row.getOriginalReportId() == null) {
                    row.setOriginalReportId(changeReport.getReportId());
                }
                if (adjust.compareTo(BigDecimal.ZERO) != 0 || row.getOriginalReportDataId() == null || row.isDelete()) {
                    row.setDirty(Boolean.TRUE);
                }
            }
        }
    }

    /**
     * A change row with the original row's members and amounts and no adjustment yet.
     */
    private static ReportChangeData fromOriginal(ReportData original, Long reportId) {
        ReportChangeData row = new ReportChangeData();
        row.setReportId(reportId);
        row.setSystemId(original.getSystemId());
        row.setOriginalReportId(reportId);
        row.setOriginalReportDataId(original.getId());
        row.setDimList(new ArrayList<>(original.getDimList()));
        row.setDimValList(new ArrayList<>(original.getDimValList()));
        row.setReportPeriodId(original.getReportPeriodId());
        row.setPlanAmt(original.getPlanAmt());
        row.setOriginalPlanAmt(original.getOriginalPlanAmt());
        row.setLockAmt(original.getLockAmt());
        row.setActAmt(original.getActAmt());
        row.setPreCalcActAmt(original.getPreCalcActAmt());
        row.setCurrentAdjustAmt(BigDecimal.ZERO);
        row.setAmountUnit(original.getAmountUnit());
        row.setMainTable(original.isMainTable());
        row.setEffectFlag(original.isEffectFlag());
        row.setRow(original.getRow());
        row.setCol(original.getCol());
        row.setRemark(original.getRemark());
        row.setAuxiliaryInfo(original.isAuxiliaryInfo());
        row.setAuxiliaryValMap(original.getAuxiliaryValMap());
        return row;
    }

    private static BigDecimal zeroIfNull(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
