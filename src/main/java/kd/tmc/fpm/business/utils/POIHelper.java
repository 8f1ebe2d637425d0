/*
 * Reads cell values of imported Excel sheets (POI).
 */
package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

public class POIHelper {

    /**
     * The cell's value by its type: text, a date for date-formatted numbers, a number without
     * trailing zeros (2.0 -> 2), a boolean; a formula gives its cached result; a blank cell "".
     */
    public static Object getCellValue(Cell cell) {
        CellType cellType = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue();
                }
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return cell.getBooleanCellValue();
            default:
                return "";
        }
    }
}
