/*
 * Domain operations on plan change records. A change report's rows are one row per row of its
 * original report, carrying the original amounts and members, with the stored change row of that
 * cell laid over it (its id, its current adjustment); stored change rows without an original row
 * (rows added in the change) follow. For the sheet, the columns become the members of the adjust
 * data type dimension in place of the metrics. Before saving, every change row's adjusted plan
 * amount becomes its plan amount plus its current adjustment, and rows that adjust something or
 * are stored already are marked to be saved.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;

public class PlanChangeService implements IPlanChangeService {

    /**
     * The sheet shows every cell of the original report with its adjustment; with detail periods
     * chosen on the header, only the rows of those periods and of the report's own periods.
     */
    @Override
    public void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader header) {
        changeDataBuildByRD(changeReport, report);
        List<Long> detailPeriods = header == null ? null : header.getDetailPeriods();
        if (detailPeriods != null && !detailPeriods.isEmpty()) {
            Set<Long> periodIds = report.getPeriodMemberList().stream().map(p -> p.getId()).collect(Collectors.toSet());
            periodIds.addAll(detailPeriods);
            changeReport.getReportDataList().removeIf(row -> row.getReportPeriodId() != null && !periodIds.contains(row.getReportPeriodId()));
        }
        layAdjustColumns(changeReport, system, header);
    }

    /**
     * The sheet shows, for each cell of the report, the amount before the adjustment, the
     * adjustment and the reference amounts chosen on the header, as columns of the system's adjust
     * data type dimension (its members are numbered as the amounts) in place of the metrics. Each
     * change row becomes one row per column with that amount as its plan amount; the adjustment's
     * row carries the original data id, by which the sheet's edits are written back.
     */
    private static void layAdjustColumns(PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader header) {
        Dimension adjustDim = system.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        Set<PlanChangeReferIndex> shown = EnumSet.of(PlanChangeReferIndex.CURRENTPLANAMT, PlanChangeReferIndex.ADJUSTAMT);
        if (header != null && header.getReferIndexS() != null) {
            shown.addAll(header.getReferIndexS());
        }
        Map<String, DimMember> members = adjustDim.getMemberList().stream()
                .collect(Collectors.toMap(DimMember::getNumber, Function.identity(), (a, b) -> a));
        List<TemplateDim> colDims = changeReport.getTemplate().getColDimList();
        colDims.removeIf(dim -> dim.getDimType() == DimensionType.METRIC || dim.getDimType() == DimensionType.ADJUSTDATATYPE);
        TemplateDim adjustCol = new TemplateDim();
        adjustCol.setDimType(DimensionType.ADJUSTDATATYPE);
        adjustCol.setDimensionId(adjustDim.getId());
        adjustCol.setDimensionName(adjustDim.getName());
        adjustCol.setLocation(DimLocation.COL);
        adjustCol.setSequence(changeReport.getTemplate().getAllTemplateDim().stream().mapToInt(TemplateDim::getSequence).max().orElse(0) + 1);
        adjustCol.setViDim(true);
        adjustCol.setVisible(true);
        adjustCol.setMemberScope(shown.stream().map(index -> members.get(index.getValue()).getId()).collect(Collectors.toList()));
        colDims.add(adjustCol);
        changeReport.getTemplate().setMetricTplDim(null);

        List<ReportData> rows = new ArrayList<>();
        for (ReportData reportData : changeReport.getReportDataList()) {
            if (!(reportData instanceof ReportChangeData) || reportData.isAuxiliaryInfo()) {
                rows.add(reportData);
                continue;
            }
            ReportChangeData changeRow = (ReportChangeData) reportData;
            for (PlanChangeReferIndex index : shown) {
                ReportChangeData row = new ReportChangeData(changeRow);
                row.getDimList().add(adjustCol);
                row.getDimValList().add(members.get(index.getValue()).getId());
                row.setPlanAmt(amount(index, changeRow));
                row.setId(index == PlanChangeReferIndex.ADJUSTAMT ? changeRow.getOriginalReportDataId() : null);
                rows.add(row);
            }
        }
        changeReport.setReportDataList(rows);
    }

    /**
     * The amount a column shows for a change row: available is plan less locked and actual
     * amounts, adjusted available adds the adjustment to it.
     */
    private static BigDecimal amount(PlanChangeReferIndex index, ReportChangeData row) {
        BigDecimal available = row.getAvailableAmt();
        switch (index) {
            case ADJUSTAMT:
                return zeroIfNull(row.getCurrentAdjustAmt());
            case PLANAMT:
                return row.getOriginalPlanAmt();
            case LOCKAMT:
                return row.getLockAmt();
            case REALAMT:
                return row.getActAmt();
            case AVAILABLEAMT:
                return available;
            case ADJUSTEDAVAILABLEAMT:
                return available.add(zeroIfNull(row.getCurrentAdjustAmt()));
            default:
                return row.getPlanAmt();
        }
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
                if (adjust.compareTo(BigDecimal.ZERO) != 0 || row.getId() != null || row.getOriginalReportDataId() == null || row.isDelete()) {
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
