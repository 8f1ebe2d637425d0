/*
 * Exposes five POST endpoints under /reportData. Each endpoint passes its request body to a query
 * or save service and returns that service's result as a JSON string inside
 * CustomApiResult.success. A new service object is created on every call, so requests and
 * endpoints share no state. Because every reply goes out through success, any outcome the service
 * reports inside its returned object reaches the caller only within the JSON text, not as the API
 * result status.
 */
package kd.tmc.fpm.business.dataproc.openapi.controller;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeQueryDTO;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeResultDTO;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveObject;
import kd.tmc.fpm.business.dataproc.save.ReportDataSaveService;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

@ApiController(value = "/reportData", desc = "报表接口")
public class ReportDataController {

    /**
     * 报表查询
     * @return 查询报表
     */
    @ApiPostMapping(value = "/queryReportData")
    public CustomApiResult<@ApiResponseBody("返回报文") String> queryReportData(@ApiParam("请求报文") ReportDataQParam reportDataModel) {
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        // The parameter object is passed through unchanged; this method does no validation, so all
        // checks on the request body are left to ReportDataQueryService.
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataModel);
        // The whole FpmOperateResult wrapper is serialized, not just its list, so callers must
        // read the list out of the wrapper in the JSON string.
        return CustomApiResult.success(SerializationUtils.toJsonString(listFpmOperateResult));
    }

    /**
     * 报表保存
     * @return 保存报表
     */
    @ApiPostMapping(value = "/saveReportData")
    public CustomApiResult<@ApiResponseBody("返回报文") String> saveReportData(@ApiParam("请求报文") ReportDataSaveObject reportDataModel) {
        ReportDataSaveService saveService = new ReportDataSaveService();
        // Single save returns an FpmOperateResult<Boolean>, while the batch endpoint below returns
        // an FpmResponse<Void>, so the two save endpoints produce JSON of different shapes.
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(reportDataModel);
        return CustomApiResult.success(SerializationUtils.toJsonString(booleanFpmOperateResult));
    }


    /**
     * 报表保存
     * @return 保存报表
     */
    @ApiPostMapping(value = "/batchSaveReportData")
    public CustomApiResult<@ApiResponseBody("返回报文") String> batchSaveReportData(@ApiParam("请求报文") ReportDataBatchSaveParam batchSaveParam) {
        ReportDataSaveService saveService = new ReportDataSaveService();
        // FpmResponse<Void> carries no data payload, so the serialized reply only conveys whatever
        // the response wrapper itself holds.
        FpmResponse<Void> response = saveService.batchSaveReportData(batchSaveParam);
        return CustomApiResult.success(SerializationUtils.toJsonString(response));
    }


    /**
     * 报表查询
     * @return 查询报表
     */
    @ApiPostMapping(value = "/queryAdjustReportData")
    public CustomApiResult<@ApiResponseBody("返回报文") String> queryAdjustReportData(@ApiParam("请求报文") ReportAdjustDataCodeQueryDTO codeQParam) {
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        // Uses the same query service class as /queryReportData but a different method keyed by
        // code, and it answers with an FpmResponse rather than an FpmOperateResult.
        FpmResponse<List<ReportAdjustDataCodeResultDTO>> response = reportDataQueryService.queryReportAdjustDataByCode(codeQParam);
        return CustomApiResult.success(SerializationUtils.toJsonString(response));
    }


    /**
     * 报表调整单批量保存
     * @return 保存报表
     */
    @ApiPostMapping(value = "/batchSaveAdjustReport")
    public CustomApiResult<@ApiResponseBody("返回报文") String> batchSaveAdjustReport(@ApiParam("请求报文")ReportAdjustBillBatchSaveDTO batchSaveParam) {
        // Adjustment bills are saved through the plan-change business service interface, not
        // ReportDataSaveService, and a fresh PlanChangeBizServiceImpl is built for each request.
        IPlanChangeBizService bizService = new PlanChangeBizServiceImpl();
        FpmResponse<ReportAdjustBillBatchSaveResDTO> response = bizService.batchSaveAdjustReport(batchSaveParam);
        return CustomApiResult.success(SerializationUtils.toJsonString(response));
    }

}
