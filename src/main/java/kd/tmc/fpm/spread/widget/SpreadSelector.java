/*
 * A rectangle selected on the spreadsheet, from its start row and column to its end row and
 * column, both ends included.
 */
package kd.tmc.fpm.spread.widget;

import java.io.Serializable;

public class SpreadSelector implements Serializable {

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
