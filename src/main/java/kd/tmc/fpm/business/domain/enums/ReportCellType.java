/*
 * The kinds of cells on a report sheet: text, amount, percent or base data.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表单元格类型
 */
public enum ReportCellType {

    TEXT,
    AMOUNT,
    PERCENT,
    BASE_DATA;
}
