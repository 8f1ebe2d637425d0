/*
 * Contract for the deprecated report-data queries, either by query object or by one report id with
 * its related reports.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

public interface IControlDataQueryService {

    @Deprecated
    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    @Deprecated
    List<ReportDataQueryResult> queryRelationData(Long reportId);
}
