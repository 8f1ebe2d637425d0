/*
 * What a report data row is keyed by; DIM_MEM rows are keyed by dimension members.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 报表数据类型
 */
public enum ReportDataType {

    DIM_MEM;
}
