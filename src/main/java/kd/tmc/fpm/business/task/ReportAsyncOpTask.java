/*
 * Runs a named operation asynchronously over a batch of records. execute takes the id list, entity
 * number and operation key from the task parameters, and doExecute runs the operation once for all
 * ids through OperationServiceHelper. Failures reported in the operation's validation result and
 * exceptions thrown during the run both end up in a list of readable messages under
 * "errorMessages", with success set to false. Every path through doExecute feeds back the result
 * map and then reports 100% progress, including the shortcut for an empty id list.
 */
package kd.tmc.fpm.business.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.AbstractOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 *  @Description: 报表异步操作任务
 */

public class ReportAsyncOpTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(ReportAsyncOpTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map returns without any progress or result feedback.
        if (map == null) {
            return;
        }
        // The list is taken as given; its elements are only turned into an array for the operation
        // call.
        List<Long> ids = (List<Long>) map.get("ids");
        String entityNumber = (String) map.get("entityNumber");
        String opKey = (String) map.get("opKey");

        this.doExecute(ids,entityNumber,opKey);
    }

    private void doExecute(List<Long> ids, String entityNumber, String opKey) {

        Map<String, Object> returnDataMap = new HashMap<>(8);
        // The flag stays true unless the operation fails or an exception is caught.
        returnDataMap.put("success", true);
        try {
            updatePercent(
                    0,
                    ResManager.loadKDString("任务执行中，请耐心等待。",
                            "SystemBackupsTask_0",
                            "tmc-fpm-business",
                            new Object[0]),
                    null);
            // A null or empty id list skips the operation but still reports completion with
            // success true, so the caller sees a normal finish.
            if (CollectionUtils.isEmpty(ids)) {
                // 反馈异步任务执行完成结果
                feedbackCustomdata(returnDataMap);
                updatePercent(
                        100,
                        ResManager.loadKDString("执行完成",
                                "SystemBackupsTask_2",
                                "tmc-fpm-business",
                                new Object[0]),
                        null);
                return;
            }

            // All ids go in a single call with default options, so success or failure is judged
            // for the batch as a whole.
            OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, entityNumber, ids.toArray(), OperateOption.create());
            if (!operationResult.isSuccess()) {
                returnDataMap.put("success", false);
                ValidateResultCollection tValidateResult = operationResult.getValidateResult();

                // Gathers every error of every validation entry into one flat list.
                List<String> errorMsgList = new ArrayList<>(10);
                tValidateResult.getValidateErrors()
                        .stream()
                        .map(AbstractOperationResult::getAllErrorInfo)
                        .flatMap(Collection::stream)
                        .forEach(operateErrorInfo -> {
                            // The message is split at its first colon. When there are two parts,
                            // the first becomes a bracketed prefix and the trimmed second part the
                            // text, so "A001: name empty" becomes 【A001】name empty. Any further
                            // colons stay in the second part.
                            String[] errMsg1 = operateErrorInfo.getMessage().split(":", 2);
                            if (errMsg1.length > 1) {
                                errorMsgList.add(
                                        String.format(ResManager.loadKDString("【%1$s】%2$s",
                                                        "DimensionManagerList_28",
                                                        "tmc-fpm-formplugin",
                                                        new Object[0]),
                                                errMsg1[0],
                                                errMsg1[1].trim()));
                            } else {
                                // A message without a colon is kept unchanged.
                                errorMsgList.add(operateErrorInfo.getMessage());
                            }
                        });

                returnDataMap.put("errorMessages", errorMsgList);
            }

        } catch (Exception e) {
            // Any exception, including one from the operation call, is caught so that the feedback
            // below still runs.
            logger.error("导入失败", e);
            returnDataMap.put("success", false);
            String errMsg;
            // The exception's own message is used when present, otherwise a fixed localized text.
            // Either way it is wrapped as a one-element list, so "errorMessages" keeps the same
            // shape as on the validation path.
            if (EmptyUtil.isEmpty(e.getMessage())) {
                errMsg = ResManager.loadKDString("维度成员导入失败，请稍后再试或联系管理员。",
                        "DimMemberImportTask_0",
                        "tmc-fpm-business",
                        new Object[0]);
            } else {
                errMsg = e.getMessage();
            }
            returnDataMap.put("errorMessages", Collections.singletonList(errMsg));

        }

        // 反馈异步任务执行完成结果
        feedbackCustomdata(returnDataMap);
        // Both the success and the failure paths reach this point, so the result map is always
        // sent before the task is marked 100% complete.
        updatePercent(
                100,
                ResManager.loadKDString("执行完成",
                        "SystemBackupsTask_2",
                        "tmc-fpm-business",
                        new Object[0]),
                null);
    }



    /**
     * Sends the message and custom data only when the message is non-empty; otherwise only the
     * percentage is reported.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (EmptyUtil.isNotEmpty(message)) {
            feedbackProgress(process, message, customData);
        } else {
            feedbackProgress(process);
        }
    }
}
