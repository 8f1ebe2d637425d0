/*
 * The basic workbook steps of a sheet export: creating a sheet, adjusting a cell's style, merging
 * a region and fitting a column's width.
 */
package kd.tmc.fpm.business.spread.export.excel;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.tmc.fpm.spread.widget.core.Cell;

public interface IExcelExportBasicOp {

    default XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        return wb.createSheet(name);
    }

    /**
     * Locked cells are marked locked in the workbook, editable ones unlocked; wrapping is on so
     * long texts stay inside their column.
     */
    default void customStyles(XSSFCellStyle xssfCellStyle, Cell cell, XSSFWorkbook xssfWB) {
        xssfCellStyle.setLocked(Boolean.TRUE.equals(cell.isLock()));
        xssfCellStyle.setWrapText(true);
    }

    /**
     * Merges rows firstRow..lastRow and columns firstCol..lastCol; a single cell is left alone.
     */
    default void mergeCellRegion(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
        if (firstRow == lastRow && firstCol == lastCol) {
            return;
        }
        sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));
    }

    /**
     * Sizes the column to its longest text, counting a non-ASCII character as two, at least 12 and
     * at most 60 characters wide.
     */
    default void adaptiveWidth(XSSFSheet sheet, Integer col) {
        DataFormatter formatter = new DataFormatter();
        int maxChars = 0;
        for (Row row : sheet) {
            org.apache.poi.ss.usermodel.Cell cell = row.getCell(col);
            if (cell == null) {
                continue;
            }
            String text = formatter.formatCellValue(cell);
            int chars = 0;
            for (char c : text.toCharArray()) {
                chars += c < 128 ? 1 : 2;
            }
            maxChars = Math.max(maxChars, chars);
        }
        int width = Math.min(Math.max(maxChars + 2, 12), 60);
        sheet.setColumnWidth(col, width * 256);
    }
}
