/*
 * Deprecated report-data query service that keeps no state and hands every actual query to a new
 * ReportDataQueryService. queryRelationData first gathers report ids from ReportRepository, then
 * sends them through queryReportData as one ReportDataQueryObject.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;

public class ControlDataQueryService implements IControlDataQueryService {

    private static Log logger = LogFactory.getLog(ReportDataQueryService.class);

    @Override
    @Deprecated
    public List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject){
        return new ReportDataQueryService().queryReportData(queryObject);
    }

    /**
     * 查询关联的报表数据
     * @param reportId 报表id
     * @return 本表、子表及父表的报表数据
     */
    @Override
    @Deprecated
    public List<ReportDataQueryResult> queryRelationData(Long reportId) {
        // 查找子表id
        ReportRepository reportRepository = new ReportRepository();
        List<Long> subReportIdS =  reportRepository.querySubReportId(reportId);
        logger.info("查找关联数据-子表id，{}", subReportIdS);
        // This appends to the list the repository returned, so that list must be mutable; the
        // report itself is always included, e.g. sub-reports [11, 12] of report 10 give [11, 12,
        // 10].
        subReportIdS.add(reportId);

        // 查找父表id
        Long parentId = reportRepository.queryParentReportId(reportId);
        logger.info("查找关联数据-父表id，{}", parentId);

        // A report without a parent contributes only itself and its sub-reports.
        if (parentId != null) {
            subReportIdS.add(parentId);
        }

        ReportDataQueryObject reportDataQueryObject = new ReportDataQueryObject();
        reportDataQueryObject.setReportIdS(subReportIdS);
        return queryReportData(reportDataQueryObject);
    }

}
