/*
 * The parts of the sheet where a right-click menu item is offered: the cell area, the column
 * header, the row header, the corner and the blank area beyond the cells.
 */
package kd.tmc.fpm.spread.widget.style;

import java.io.Serializable;

public class ContextMenuWorkArea implements Serializable {

    private boolean viewport;
    private boolean colHeader;
    private boolean rowHeader;
    private boolean corner;
    private boolean blank;

    /**
     * Offers the item in every part of the sheet.
     */
    public void setAllTrue() {
        this.viewport = true;
        this.colHeader = true;
        this.rowHeader = true;
        this.corner = true;
        this.blank = true;
    }

    public boolean isViewport() {
        return viewport;
    }

    public boolean isColHeader() {
        return colHeader;
    }

    public boolean isRowHeader() {
        return rowHeader;
    }

    public boolean isCorner() {
        return corner;
    }

    public boolean isBlank() {
        return blank;
    }
}
