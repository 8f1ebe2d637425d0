/*
 * Exposes the SDK methods as string-to-string calls. Each decodes a base64 parameter with the
 * platform SerializationUtils, casts it to the expected parameter type, hands it to a service
 * created for that call, and base64-encodes the service result for the caller. The class keeps no
 * state, so its methods can be called in any order. Report queries and saves go to
 * ReportDataQueryService and ReportDataSaveService, balances to BalanceQueryServiceImpl, and
 * adjustment batches to PlanChangeBizServiceImpl.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.login.actions.SerializationUtils;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryParam;
import kd.tmc.fpm.business.dataproc.openapi.model.BalanceQueryResult;
import kd.tmc.fpm.business.dataproc.query.IBalanceQueryService;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeQueryDTO;
import kd.tmc.fpm.business.dataproc.query.ReportAdjustDataCodeResultDTO;
import kd.tmc.fpm.business.dataproc.query.ReportDataQParam;
import kd.tmc.fpm.business.dataproc.query.ReportDataQResult;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryService;
import kd.tmc.fpm.business.dataproc.query.impl.BalanceQueryServiceImpl;
import kd.tmc.fpm.business.dataproc.save.domain.FpmResponse;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportAdjustBillBatchSaveResDTO;
import kd.tmc.fpm.business.dataproc.save.domain.ReportDataBatchSaveParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;

/**
 * SDK接口
 *
 */
public class ReportDataSDKService implements IReportDataSDKService {

    /**
     * 查询报表填报数据
     * @param qParam   qParam为序列化后的查询条件
     * @return 返回值为base64后的查询结果
     */
    @SdkDeprecated
    @Override
    public String queryReportData(String qParam) {
        // The cast fails with a ClassCastException when the decoded object is not a
        // ReportDataQParam; nothing here catches it, so it reaches the SDK caller instead of a
        // failed result.
        ReportDataQParam reportDataQParam = (ReportDataQParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        FpmOperateResult<List<ReportDataQResult>> listFpmOperateResult = reportDataQueryService.queryReportData(reportDataQParam);

        // The whole FpmOperateResult is encoded, failures included, so the caller must decode it
        // and check success itself.
        return SerializationUtils.serializeToBase64(listFpmOperateResult);
    }

    /**
     * 保存报表填报数据
     * @param saveParam 序列化后的ReportDataSaveObject
     * @return 返回值为base64后的保存结果
     */
    @Override
    public String saveReportData(String saveParam) {
        ReportDataSaveObject saveObject = (ReportDataSaveObject) SerializationUtils.deSerializeFromBase64(saveParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        FpmOperateResult<Boolean> booleanFpmOperateResult = saveService.saveReportData(saveObject);
        return SerializationUtils.serializeToBase64(booleanFpmOperateResult);
    }

    /**
     * 批量保存报表数据
     * @param qParam 序列化后的ReportDataBatchSaveParam
     * @return FpmResponse 序列化
     */
    @Override
    public String batchSaveReportData(String qParam) {
        ReportDataBatchSaveParam saveParam = (ReportDataBatchSaveParam) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataSaveService saveService = new ReportDataSaveService();
        // Batch saves answer with an FpmResponse, not the FpmOperateResult that saveReportData
        // returns, so clients decode a different type for each.
        FpmResponse<Void> result = saveService.batchSaveReportData(saveParam);
        return SerializationUtils.serializeToBase64(result);
    }

    @SdkDeprecated
    @Override
    public String queryAvailableBalance(String qParam) {
        IBalanceQueryService balanceQueryService = new BalanceQueryServiceImpl();
        BalanceQueryParam balanceQueryParam = (BalanceQueryParam) SerializationUtils.deSerializeFromBase64(qParam);
        FpmOperateResult<List<BalanceQueryResult>> result = balanceQueryService.queryAvailableBalance(balanceQueryParam);
        CustomApiResult<List<BalanceQueryResult>> customApiResult;
        // Only this method converts to CustomApiResult. Success carries the data, while failure
        // joins all messages with CRLF under the fixed code FPM001, so messages a and b arrive as
        // one text: a, CRLF, b.
        if (result.isSuccess()) {
            customApiResult = CustomApiResult.success(result.getData());
        } else {
            customApiResult = CustomApiResult.fail("FPM001", String.join("\r\n", result.getMessageList()));
        }
        return SerializationUtils.serializeToBase64(customApiResult);
    }

    @Override
    public String queryAdjustReportData(String qParam) {
        ReportAdjustDataCodeQueryDTO reportAdjustDataQParam = (ReportAdjustDataCodeQueryDTO) SerializationUtils.deSerializeFromBase64(qParam);
        ReportDataQueryService reportDataQueryService = new ReportDataQueryService();
        // Adjustment data is looked up by code and returned as an FpmResponse, matching the batch
        // save format rather than queryReportData.
        FpmResponse<List<ReportAdjustDataCodeResultDTO>> listFpmOperateResult = reportDataQueryService.queryReportAdjustDataByCode(reportAdjustDataQParam);
        return SerializationUtils.serializeToBase64(listFpmOperateResult);
    }

    @Override
    public String batchSaveAdjustReport(String qParam) {
        ReportAdjustBillBatchSaveDTO saveParam = (ReportAdjustBillBatchSaveDTO) SerializationUtils.deSerializeFromBase64(qParam);
        // Adjustment batches go through the plan change service, not ReportDataSaveService, so
        // changes to adjustment saving belong there.
        IPlanChangeBizService bizService = new PlanChangeBizServiceImpl();
        FpmResponse<ReportAdjustBillBatchSaveResDTO> result = bizService.batchSaveAdjustReport(saveParam);
        return SerializationUtils.serializeToBase64(result);
    }
}
