/*
 * One cell of a report grid as laid out for the spreadsheet: its position and span, the dimension
 * and value it shows, its value type and formula, and flags telling what kind of cell it is
 * (data, summary, reference, remark, metric, virtual, hidden).
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.common.enums.SpecialColorEnum;

/**
 * 报表单元格
 */
public class ReportCalcVal implements Serializable {

    /**
     * Dimension the cell shows, by id. Its name is kept beside it in dimensionName; the two are
     * set by separate setters and are not checked against each other.
     */
    private Long dimensionId;

    private String dimensionName;

    /**
     * Own row and column of the cell. Together with rowSpan and colSpan they give the covered
     * block, from getStartRow and getStartCol to getEndRow and getEndCol.
     */
    private int row;

    private int col;

    //合并的行数
    private int rowSpan = 1;

    //合并的列数
    private int colSpan = 1;

    /**
     * Raw value of the cell, of any type. displayVal holds the text shown and is set on its own,
     * so changing one leaves the other as it was.
     */
    private Object value;

    private String displayVal;

    //数据id, 汇总表为来源id列表
    private Object dataId;

    /**
     * Kind of value the cell holds; null until setValueType is called.
     */
    private ReportValueType valueType;

    /**
     * Formula of the cell; null until setFormula is called.
     */
    private Formula formula;

    /**
     * Each flag below starts false except enable, which starts true, so a new cell is an enabled
     * plain cell until it is flagged.
     */
    private boolean dataCell;

    private boolean summary;

    private boolean totalSummary;

    private boolean totalSummaryOfLittleSummary;

    private boolean referenceCell;

    private boolean remarkCell;

    private boolean metric;

    private boolean virtualCell;

    private boolean hide;

    /**
     * Starts true; setEnable(false) marks the cell as not enabled.
     */
    private boolean enable = true;

    /**
     * No color by default (null).
     */
    private SpecialColorEnum specialColor;

    /**
     * Ids of the rows the cell draws on, kept as the list passed to setSourceIdList.
     */
    private List<Long> sourceIdList;

    /**
     * First row the cell covers (its own row).
     */
    public int getStartRow() {
        return row;
    }

    /**
     * First column the cell covers (its own column).
     */
    public int getStartCol() {
        return col;
    }

    /**
     * Last column the cell covers (col + colSpan - 1).
     */
    public int getEndCol() {
        // Example: col 2 with colSpan 3 covers columns 2, 3 and 4, so this returns 4. With the
        // default span of 1 it returns col itself.
        return col + colSpan - 1;
    }

    /**
     * Last row the cell covers (row + rowSpan - 1).
     */
    public int getEndRow() {
        // Example: row 5 with rowSpan 2 returns 6.
        return row + rowSpan - 1;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public int getRowSpan() {
        return rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    public void setDataId(Object dataId) {
        this.dataId = dataId;
    }

    public ReportValueType getValueType() {
        return valueType;
    }

    public void setValueType(ReportValueType valueType) {
        this.valueType = valueType;
    }

    public Formula getFormula() {
        return formula;
    }

    public void setFormula(Formula formula) {
        this.formula = formula;
    }

    public boolean isDataCell() {
        return dataCell;
    }

    public void setDataCell(boolean dataCell) {
        this.dataCell = dataCell;
    }

    public boolean isSummary() {
        return summary;
    }

    public boolean isTotalSummary() {
        return totalSummary;
    }

    public boolean isTotalSummaryOfLittleSummary() {
        return totalSummaryOfLittleSummary;
    }

    public boolean isReferenceCell() {
        return referenceCell;
    }

    public boolean isRemarkCell() {
        return remarkCell;
    }

    public boolean isMetric() {
        return metric;
    }

    public boolean isVirtualCell() {
        return virtualCell;
    }

    public boolean isHide() {
        return hide;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public void setCol(int col) {
        this.col = col;
    }

    /**
     * Nothing here rejects a span of 0 or less; a span of 0 makes getEndRow return row - 1.
     */
    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public void setSpecialColor(SpecialColorEnum specialColor) {
        this.specialColor = specialColor;
    }

    public void setSourceIdList(List<Long> sourceIdList) {
        this.sourceIdList = sourceIdList;
    }

    /**
     * Typed Object because it may hold one id or, for a summary table, a list of source ids, so
     * callers check the type before casting.
     */
    public Object getDataId() {
        return dataId;
    }

    public List<Long> getSourceIdList() {
        return sourceIdList;
    }

    public boolean isEnable() {
        return enable;
    }

    public SpecialColorEnum getSpecialColor() {
        return specialColor;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public void setTotalSummary(boolean totalSummary) {
        this.totalSummary = totalSummary;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public void setVirtualCell(boolean virtualCell) {
        this.virtualCell = virtualCell;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }
}
