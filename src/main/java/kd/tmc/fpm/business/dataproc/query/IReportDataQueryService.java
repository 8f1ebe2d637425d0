/*
 * Contract for reading report data in several forms: by query object for internal, open-API,
 * all-system and customised callers; by a customising consumer returning domain ReportData; and
 * for report adjustment data, by code or through the API.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IReportDataQueryService {

    List<ReportDataQueryResult> queryReportData(ReportDataQueryObject queryObject);

    /**
     * 提供外部的api查询
     */
    List<ReportDataQueryResult> queryReportDataByApi(ReportDataQueryObject queryObject);

    /**
     * 提供其他系统的查询接口
     */
    List<ReportDataQueryResult> queryReportDataForAllSystem(ReportDataQueryObject queryObject);


    /**
     * Returns domain ReportData rather than ReportDataQueryResult; the consumer customises the
     * query object before it runs.
     */
    List<ReportData> queryReportDataForAllSystem(QueryServiceParamConsumer<ReportDataQueryObject> customQuery);

    /**
     * 定制化查询
     */
    List<ReportDataQueryResult> queryReportDataByShrek(ShrekReportDataQueryDTO shrekReportDataQueryDTO);

    // api 查询接口
    FpmOperateResult<List<ReportDataQResult>> queryReportData(ReportDataQParam param);

    List<ReportData> queryReportData(QueryServiceParamConsumer<ReportDataQueryObject> customQuery);


    /**
     * Unlike the other methods, this one wraps its list in an FpmResponse.
     */
    FpmResponse<List<ReportAdjustDataCodeResultDTO>> queryReportAdjustDataByCode(ReportAdjustDataCodeQueryDTO reportAdjustDataCodeQueryDTO);

    List<ReportAdjustDataResultDTO> queryReportAdjustDataByApi(ReportAdjustDataQueryDTO reportAdjustDataQueryDTO);

}
