/*
 * One cell pasted on the sheet: its row, its column and the value shown in it.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.io.Serializable;

public class CopyDataInfo implements Serializable {

    private int row;
    private int col;
    private Object value;

    public CopyDataInfo(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }
}
