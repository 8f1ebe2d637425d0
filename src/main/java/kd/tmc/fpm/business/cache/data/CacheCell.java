/*
 * A spreadsheet cell that stores its cached properties in a map of plain values keyed by the PROP_
 * names, instead of using the superclass fields. Enums are stored as ordinals and the summary flag
 * as 1 or 0, and the getters turn them back into typed values. The static getCellValue and
 * setCellValue copy one named property from any Cell into a CacheCell. The two prop lists name the
 * properties kept for fixed reports and for detail reports. Position, span, display value and
 * style still use the superclass, while level, formula, lock, display type and setRowAndCol throw
 * UnsupportedOperationException.
 */
package kd.tmc.fpm.business.cache.data;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * 以属性Map保存数据的缓存单元格
 */
public class CacheCell extends Cell {

    public static final String PROP_DATA_ID = "dataId";

    public static final String PROP_VALUE = "value";

    public static final String PROP_CELL_TYPE = "cellType";

    public static final String PROP_WIDGET_VALUE = "widgetValue";

    public static final String PROP_SUMMARY = "summary";

    public static final String PROP_CELLDIMTYPE = "cellDimType";

    public static final String PROP_CELLSTYLEMARK = "cellStyleMark";

    public static final String PROP_SOURCEIDLIST = "sourceIdList";

    /**
     * PROP_CELL_TYPE comes before PROP_VALUE here, so when the list is copied with setCellValue in
     * order, setValue can already see the cell type when it turns a null amount into zero.
     */
    public static List<String> getFixReportCachePropList() {
        return Arrays.asList(PROP_DATA_ID, PROP_SOURCEIDLIST, PROP_CELL_TYPE, PROP_VALUE, PROP_SUMMARY, PROP_CELLDIMTYPE, PROP_CELLSTYLEMARK);
    }

    public static List<String> getDetailReportCachePropList() {
        // The same as the fixed list, with widgetValue added.
        return Arrays.asList(PROP_DATA_ID, PROP_SOURCEIDLIST, PROP_CELL_TYPE, PROP_VALUE, PROP_SUMMARY, PROP_WIDGET_VALUE, PROP_CELLDIMTYPE, PROP_CELLSTYLEMARK);
    }

    /**
     * Reads through the Cell getters, so a CacheCell source gives its decoded forms (enum,
     * boolean, Date). Any name not in the PROP_ constants throws IllegalArgumentException.
     */
    public static Object getCellValue(Cell cell,String prop) {
        Object value;
        switch (prop) {
            case PROP_DATA_ID:
                value = cell.getDataId();
                break;
            case PROP_VALUE:
                value = cell.getValue();
                break;
            case PROP_CELL_TYPE:
                value = cell.getCellType();
                break;
            case PROP_WIDGET_VALUE:
                value = cell.getWidgetValue();
                break;
            case PROP_SUMMARY:
                value = cell.isSummary();
                break;
            case PROP_CELLDIMTYPE:
                value = cell.getCellDimType();
                break;
            case PROP_CELLSTYLEMARK:
                value = cell.getCellStyleMark();
                break;
            case PROP_SOURCEIDLIST:
                value = cell.getSourceIdList();
                break;
            default:
                throw new IllegalArgumentException("Property " + prop + " not found");
        }
        return value;
    }

    /**
     * Casts the value to each setter's type, so a value of the wrong type throws
     * ClassCastException. cellType, cellDimType and cellStyleMark need a non-null value, because
     * their setters call ordinal() or toString().
     */
    public static void setCellValue(CacheCell cell,String prop,Object value) {
        switch (prop) {
            case PROP_DATA_ID:
                // A null id is skipped, so the id the cell already has is kept.
                if (value != null) {
                    cell.setDataId(value);
                }
                break;
            case PROP_VALUE:
                cell.setValue(value);
                break;
            case PROP_CELL_TYPE:
                cell.setCellType((CellTypeEnum)value);
                break;
            case PROP_WIDGET_VALUE:
                cell.setWidgetValue(value);
                break;
            case PROP_SUMMARY:
                cell.setSummary((Boolean) value);
                break;
            case PROP_CELLDIMTYPE:
                cell.setCellDimType((CellDimTypeEnum) value);
                break;
            case PROP_CELLSTYLEMARK:
                cell.setCellStyleMark(value.toString());
                break;
            case PROP_SOURCEIDLIST:
                // An unchecked cast: the list elements are not checked to be Long here.
                cell.setSourceIdList((List<Long>) value);
                break;
            default:
                throw new IllegalArgumentException("Property " + prop + " not found");
        }
    }

    /**
     * Holds every cached property keyed by its PROP_ name; setPropValue accepts any key.
     */
    private Map<String,Object> valueMap = new HashMap<>(8);

    public Object getPropValue(String prop) {
        return valueMap.get(prop);
    }

    public void setPropValue(String prop,Object value) {
        valueMap.put(prop,value);
    }

    @Override
    public void setRowAndCol(int row, int col) {
        // Row and column have to be set one at a time through setRow and setCol.
        throw new UnsupportedOperationException();
    }

    @Override
    @SdkDeprecated
    public int getRow() {
        return super.getRow();
    }

    @Override
    public void setRow(int row) {
        super.setRow(row);
    }

    @Override
    @SdkDeprecated
    public int getCol() {
        return super.getCol();
    }

    @Override
    public void setCol(int col) {
        super.setCol(col);
    }

    @Override
    public int getRowSpan() {
        return super.getRowSpan();
    }

    @Override
    public void setRowSpan(int rowSpan) {
        super.setRowSpan(rowSpan);
    }

    @Override
    public int getColSpan() {
        return super.getColSpan();
    }

    @Override
    public void setColSpan(int colSpan) {
        super.setColSpan(colSpan);
    }

    @Override
    public Object getDisplayValue() {
        Object displayValue = super.getDisplayValue();

        // An empty display value falls back to getValue, so a date cell shows the converted Date.
        if (EmptyUtil.isEmpty(displayValue)) {
            displayValue = getValue();
        }
        return displayValue;
    }

    @Override
    public void setDisplayValue(Object displayValue) {
        super.setDisplayValue(displayValue);
    }

    @Override
    public Object getNewValue() {
        return super.getNewValue();
    }

    @Override
    public void setNewValue(Object newValue) {
        super.setNewValue(newValue);
    }

    @Override
    public CellTypeEnum getCellType() {
        Object cellType = getPropValue(PROP_CELL_TYPE);
        if (cellType == null) {
            return null;
        }
        // Finds the constant whose ordinal equals the stored value. For example, a stored Integer
        // 2 gives CellTypeEnum.values()[2]. Any stored value of another type gives null.
        for (CellTypeEnum value : CellTypeEnum.values()) {
            if (Objects.equals(cellType, value.ordinal())) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void setCellType(CellTypeEnum cellType) {
        // Only the ordinal is stored, so reordering CellTypeEnum changes what values already
        // cached mean.
        setPropValue(PROP_CELL_TYPE, cellType.ordinal());
    }

    @Override
    public CellStyleInfo getStyleInfo() {
        return super.getStyleInfo();
    }

    @Override
    public void setStyleInfo(CellStyleInfo styleInfo) {
        super.setStyleInfo(styleInfo);
    }

    @Override
    public int getLevel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLevel(int level) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getWidgetValue() {
        return getPropValue(PROP_WIDGET_VALUE);
    }

    @Override
    public void setWidgetValue(Object widgetValue) {
        setPropValue(PROP_WIDGET_VALUE, widgetValue);
    }

    @Override
    public Boolean isLock() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getFormula() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setFormula(String formula) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setLock(Boolean lock) {
        throw new UnsupportedOperationException();
    }

    @Override
    public DisplayTypeEnum getDisplayType() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDisplayType(DisplayTypeEnum displayType) {
        throw new UnsupportedOperationException();
    }


    @Override
    @SdkDeprecated
    public Object getValue() {
        Object propValue = getPropValue(PROP_VALUE);
        // A Long value needs the cell type to be set, or equals is called on null.
        if (propValue instanceof Long
                && getPropValue(PROP_CELL_TYPE).equals(CellTypeEnum.DATE.ordinal())) {
            // A Long stored for a DATE cell is read as epoch milliseconds and returned as a Date.
            propValue = new Date((Long)propValue);
        }
        return propValue;
    }

    @Override
    public void setValue(Object value) {
        // A null amount is stored as BigDecimal.ZERO; this works only if the cell type was set
        // before the value.
        if (value == null && this.getCellType() == CellTypeEnum.AMOUNT) {
            value = BigDecimal.ZERO;
        }
        setPropValue(PROP_VALUE,value);
    }

    @Override
    public boolean isSummary() {
        Object summary = getPropValue(PROP_SUMMARY);
        // True only when the stored value is the Integer 1 written by setSummary; a missing value
        // reads as false.
        return Objects.equals(1,summary);
    }

    @Override
    public void setSummary(boolean summary) {
        setPropValue(PROP_SUMMARY, summary ? 1 : 0);
    }

    @Override
    public CellDimTypeEnum getCellDimType() {
        Object cellDimType = getPropValue(PROP_CELLDIMTYPE);
        if (cellDimType == null) {
            return null;
        }
        // The same ordinal lookup as getCellType; a missing or unmatched value gives null.
        for (CellDimTypeEnum value : CellDimTypeEnum.values()) {
            if (Objects.equals(value.ordinal(), cellDimType)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public void setCellDimType(CellDimTypeEnum cellDimType) {
        setPropValue(PROP_CELLDIMTYPE, cellDimType.ordinal());
    }

    @Override
    public Object getDataId() {
        return getPropValue(PROP_DATA_ID);
    }

    @Override
    public void setDataId(Object dataId) {
        setPropValue(PROP_DATA_ID, dataId);
    }

    @Override
    public String getCellStyleMark() {
        // A missing mark reads as null.
        return Objects.toString(getPropValue(PROP_CELLSTYLEMARK), null);
    }

    @Override
    public void setCellStyleMark(String cellStyleMark) {
        setPropValue(PROP_CELLSTYLEMARK, cellStyleMark);
    }

    @Override
    public List<Long> getSourceIdList() {
        // An unchecked cast of whatever list was stored under sourceIdList.
        return (List<Long>) getPropValue(PROP_SOURCEIDLIST);
    }

    @Override
    public void setSourceIdList(List<Long> sourceIdList) {
        setPropValue(PROP_SOURCEIDLIST, sourceIdList);
    }
}
