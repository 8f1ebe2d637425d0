/*
 * One cell change sent from the sheet: its row, its column and the value typed in.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;

public class CellDataUpdateInfo implements Serializable {

    private int row;
    private int col;
    private Object newValue;

    public CellDataUpdateInfo(int row, int col, Object newValue) {
        this.row = row;
        this.col = col;
        this.newValue = newValue;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getNewValue() {
        return newValue;
    }
}
