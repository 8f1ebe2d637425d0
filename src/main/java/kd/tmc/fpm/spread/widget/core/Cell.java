/*
 * One cell of a spreadsheet sheet: its position and span, the value it holds and shows, the value
 * typed into it, its kind and style, its lock, formula and outline level, and the report data it
 * stands for (data id, source ids, dimension role and style mark).
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

public class Cell implements Serializable {

    private int row;
    private int col;
    private int rowSpan = 1;
    private int colSpan = 1;
    private Object value;
    private Object displayValue;
    /**
     * The value typed into the cell on the client, before it is written back to the report.
     */
    private Object newValue;
    private CellTypeEnum cellType;
    private CellStyleInfo styleInfo;
    /**
     * Outline level of the cell's row; 0 for rows outside any group.
     */
    private int level;
    /**
     * Widget data: the base-data entity of an F7 cell or the options of a drop-down cell.
     */
    private Object widgetValue;
    private Boolean lock = Boolean.FALSE;
    /**
     * Excel formula text beginning with "=", or null.
     */
    private String formula;
    private DisplayTypeEnum displayType;
    private boolean summary;
    private CellDimTypeEnum cellDimType;
    private Object dataId;
    private String cellStyleMark;
    private List<Long> sourceIdList;

    public Cell() {
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(Object displayValue) {
        this.displayValue = displayValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    public Boolean isLock() {
        return lock;
    }

    public void setLock(Boolean lock) {
        this.lock = lock;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public DisplayTypeEnum getDisplayType() {
        return displayType;
    }

    public void setDisplayType(DisplayTypeEnum displayType) {
        this.displayType = displayType;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public CellDimTypeEnum getCellDimType() {
        return cellDimType;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    public Object getDataId() {
        return dataId;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public String getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(String cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }
}
