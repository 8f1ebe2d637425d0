/*
 * A report row handed in through the batch-save SDK; summing folds it into the summary report as a
 * difference of amounts.
 */
package kd.tmc.fpm.business.domain.model.report;


/**
 * SDK批量保存的报表数据
 */
public class BatchSaveSDKReportData extends ReportData {

    private static final long serialVersionUID = 1L;
}
