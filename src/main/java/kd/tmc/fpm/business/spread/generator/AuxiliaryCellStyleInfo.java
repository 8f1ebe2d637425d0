/*
 * The few facts a report cell's style is worked out from: which part of the sheet it is in, its
 * kind, whether it is a summary, whether it is locked, and a special fill colour if any. A cached
 * cell keeps these as its style mark, so its style can be rebuilt without the calc model.
 */
package kd.tmc.fpm.business.spread.generator;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class AuxiliaryCellStyleInfo implements Serializable {

    private static final String HEADER_BKC = "#F0F2F5";
    private static final String SUMMARY_BKC = "#EBF2FF";
    private static final String LOCK_BKC = "#F5F5F5";
    private static final String AMOUNT_FORMAT = "#,##0.00";
    private static final String PERCENT_FORMAT = "0.00%";

    private CellDimTypeEnum cellDimType;
    private CellTypeEnum cellType;
    private boolean summary;
    private boolean lock;
    private String specialColor;

    /**
     * A new style: headers are bold on a grey fill, column headers centred; summaries are bold on a
     * blue fill; locked data cells get a light grey fill; a special colour replaces the fill.
     * Amounts show with thousands separators and two decimals, percentages as "0.00%", both
     * right-aligned.
     */
    public CellStyleInfo generateStyle() {
        CellStyleInfo style = new CellStyleInfo();
        if (cellDimType == CellDimTypeEnum.ROWDIMS || cellDimType == CellDimTypeEnum.COLDIMS) {
            style.setBkc(HEADER_BKC);
            style.setBold(true);
            style.setHa(cellDimType == CellDimTypeEnum.COLDIMS ? "center" : "left");
        } else if (summary) {
            style.setBkc(SUMMARY_BKC);
            style.setBold(true);
        } else if (lock) {
            style.setBkc(LOCK_BKC);
        }
        if (specialColor != null) {
            style.setBkc(specialColor);
        }
        if (cellType == CellTypeEnum.AMOUNT) {
            style.setFm(AMOUNT_FORMAT);
            style.setHa("right");
        } else if (cellType == CellTypeEnum.PERCENT) {
            style.setFm(PERCENT_FORMAT);
            style.setHa("right");
        }
        return style;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }

    public String getSpecialColor() {
        return specialColor;
    }

    public void setSpecialColor(String specialColor) {
        this.specialColor = specialColor;
    }
}
