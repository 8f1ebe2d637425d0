/*
 * Declares SDK entry points that each take and return one serialized String for report queries,
 * saves, balances and adjustments.
 */
package kd.tmc.fpm.business.dataproc.save;

/**
 * SDK接口
 *
 */
public interface IReportDataSDKService {

    String queryReportData(String qParam);

    String saveReportData(String saveParam);

    String batchSaveReportData(String qParam);

    String queryAvailableBalance(String qParam);

    String queryAdjustReportData(String qParam);

    String batchSaveAdjustReport(String qParam);
}
