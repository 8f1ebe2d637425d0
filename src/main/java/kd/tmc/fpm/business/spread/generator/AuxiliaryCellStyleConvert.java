/*
 * Converts a cell's style facts to and from its style mark, a short text kept in the cell cache:
 * "part;kind;summary;lock;colour", e.g. "DATADIMS;AMOUNT;1;0;". Empty fields stand for no value.
 */
package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

public class AuxiliaryCellStyleConvert {

    private static final String SEPARATOR = ";";

    public String toCellStyleMark(AuxiliaryCellStyleInfo info) {
        return String.join(SEPARATOR,
                info.getCellDimType() == null ? "" : info.getCellDimType().name(),
                info.getCellType() == null ? "" : info.getCellType().name(),
                info.isSummary() ? "1" : "0",
                info.isLock() ? "1" : "0",
                info.getSpecialColor() == null ? "" : info.getSpecialColor());
    }

    /**
     * A null or short mark leaves the missing facts unset.
     */
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleMark) {
        AuxiliaryCellStyleInfo info = new AuxiliaryCellStyleInfo();
        if (cellStyleMark == null) {
            return info;
        }
        String[] parts = cellStyleMark.split(SEPARATOR, -1);
        if (parts.length > 0 && !parts[0].isEmpty()) {
            info.setCellDimType(CellDimTypeEnum.valueOf(parts[0]));
        }
        if (parts.length > 1 && !parts[1].isEmpty()) {
            info.setCellType(CellTypeEnum.valueOf(parts[1]));
        }
        info.setSummary(parts.length > 2 && "1".equals(parts[2]));
        info.setLock(parts.length > 3 && "1".equals(parts[3]));
        if (parts.length > 4 && !parts[4].isEmpty()) {
            info.setSpecialColor(parts[4]);
        }
        return info;
    }
}
