/*
 * Turns a calc model into a one-sheet book: every column header, row header, data and extension
 * cell becomes a sheet cell at the same position and span, with its value, kind, lock, formula and
 * style. The header rows and columns (the calc model's offsets) are frozen. Page dimensions are
 * shown outside the sheet and are left out.
 */
package kd.tmc.fpm.business.spread.generator.report;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class ReportSpreadDataGenerator implements IReportSpreadDataGenerator {

    private static final String SHEET_NAME = "Sheet1";

    @Override
    public Book generate(ReportCalcModel reportCalcModel) {
        Sheet sheet = new Sheet(SHEET_NAME);
        addCells(sheet, reportCalcModel.getColDimValList(), CellDimTypeEnum.COLDIMS);
        addCells(sheet, reportCalcModel.getRowDimValList(), CellDimTypeEnum.ROWDIMS);
        addCells(sheet, reportCalcModel.getDataValList(), CellDimTypeEnum.DATADIMS);
        addCells(sheet, reportCalcModel.getExtValList(), CellDimTypeEnum.DATADIMS);
        sheet.setFrozenRow(reportCalcModel.getRowOffset());
        sheet.setFrozenCol(reportCalcModel.getColOffset());
        return new Book(sheet);
    }

    private void addCells(Sheet sheet, List<ReportCalcVal> calcValList, CellDimTypeEnum cellDimType) {
        if (calcValList == null) {
            return;
        }
        calcValList.stream().filter(Objects::nonNull)
                .forEach(calcVal -> sheet.getCellList().add(fillCell(calcVal, cellDimType, new Cell(), true)));
    }

    /**
     * Copies one calc value into the given cell and returns it. Header cells are locked; a data
     * cell is locked when it is a summary, disabled or computed by a formula. The lock and formula
     * are set on the cell only with withLockAndFormula, since cached cells do not keep them; the
     * lock still shows in the style.
     */
    public static <C extends Cell> C fillCell(ReportCalcVal calcVal, CellDimTypeEnum cellDimType, C cell, boolean withLockAndFormula) {
        cell.setRow(calcVal.getRow());
        cell.setCol(calcVal.getCol());
        cell.setRowSpan(Math.max(1, calcVal.getRowSpan()));
        cell.setColSpan(Math.max(1, calcVal.getColSpan()));
        cell.setCellDimType(cellDimType);
        CellTypeEnum cellType = toCellType(calcVal);
        cell.setCellType(cellType);
        if (cellType == CellTypeEnum.F7WIDGET || cellType == CellTypeEnum.DOWNBOXWIDGET) {
            cell.setWidgetValue(calcVal.getValueType().getValue());
        }
        cell.setValue(calcVal.getValue());
        cell.setDisplayValue(toDisplayValue(calcVal, cellType));
        cell.setSummary(calcVal.isSummary());
        cell.setDataId(calcVal.getDataId());
        cell.setSourceIdList(calcVal.getSourceIdList());

        Formula formula = calcVal.getFormula();
        boolean hasFormula = formula != null && formula.getOperator() != null && !formula.getOperator().isEmpty();
        boolean lock = cellDimType != CellDimTypeEnum.DATADIMS || calcVal.isSummary() || !calcVal.isEnable() || hasFormula;
        if (withLockAndFormula) {
            if (hasFormula && cellDimType == CellDimTypeEnum.DATADIMS) {
                cell.setFormula(formula.toExcelFormula());
            }
            cell.setLock(lock);
        }

        AuxiliaryCellStyleInfo styleInfo = new AuxiliaryCellStyleInfo();
        styleInfo.setCellDimType(cellDimType);
        styleInfo.setCellType(cellType);
        styleInfo.setSummary(calcVal.isSummary());
        styleInfo.setLock(lock);
        if (calcVal.getSpecialColor() != null) {
            styleInfo.setSpecialColor(calcVal.getSpecialColor().getValue());
        }
        cell.setCellStyleMark(new AuxiliaryCellStyleConvert().toCellStyleMark(styleInfo));
        cell.setStyleInfo(styleInfo.generateStyle());
        return cell;
    }

    /**
     * Amounts and percentages map to their own kinds, base data to an F7 widget, a text cell with
     * a list of options to a drop-down, and a date value to a date cell; anything else is text.
     */
    private static CellTypeEnum toCellType(ReportCalcVal calcVal) {
        if (calcVal.getValue() instanceof Date) {
            return CellTypeEnum.DATE;
        }
        ReportCellType reportCellType = calcVal.getValueType() == null ? null : calcVal.getValueType().getReportCellType();
        if (reportCellType == null) {
            return CellTypeEnum.TEXT;
        }
        switch (reportCellType) {
            case AMOUNT:
                return CellTypeEnum.AMOUNT;
            case PERCENT:
                return CellTypeEnum.PERCENT;
            case BASE_DATA:
                return CellTypeEnum.F7WIDGET;
            default:
                return calcVal.getValueType().getValue() instanceof String[] ? CellTypeEnum.DOWNBOXWIDGET : CellTypeEnum.TEXT;
        }
    }

    /**
     * Numbers show as their value; other cells show their display text, or their value when they
     * have no text.
     */
    private static Object toDisplayValue(ReportCalcVal calcVal, CellTypeEnum cellType) {
        boolean numeric = cellType == CellTypeEnum.AMOUNT || cellType == CellTypeEnum.PERCENT;
        if (numeric && calcVal.getValue() instanceof BigDecimal) {
            return calcVal.getValue();
        }
        String displayVal = calcVal.getDisplayVal();
        if (displayVal != null && !displayVal.isEmpty()) {
            return displayVal;
        }
        return calcVal.getValue();
    }
}
