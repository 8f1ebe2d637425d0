/*
 * Which part of a report sheet a cell belongs to; the ordinal is stored in the cached cell.
 */
package kd.tmc.fpm.common.enums;

/**
 * 单元格维度类型
 */
public enum CellDimTypeEnum {

    ROWDIMS,
    COLDIMS,
    DATADIMS;
}
