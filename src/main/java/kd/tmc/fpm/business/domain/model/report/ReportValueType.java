/*
 * The type of a report cell's value: its cell type (amount, percent, text, base data...) and, for
 * base-data cells, the base-data entity the cell's id value refers to.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportCellType;

/**
 * 单元格值类型
 */
public class ReportValueType implements Serializable {

    private ReportCellType reportCellType;

    //基础资料类型 (实体标识)
    private Object value;

    public ReportCellType getReportCellType() {
        return reportCellType;
    }

    public void setReportCellType(ReportCellType reportCellType) {
        this.reportCellType = reportCellType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
