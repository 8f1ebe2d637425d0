/*
 * Where a report verification takes its data from: plan reports, summary reports, or plan
 * change (adjust) sheets.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 校验数据来源
 */
public enum ReportDataSourceType {

    REPORT,
    REPORT_SUM,
    REPORT_PLAN_CHANGE;
}
