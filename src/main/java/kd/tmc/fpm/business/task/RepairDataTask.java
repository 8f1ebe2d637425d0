/*
 * Runs a scheduled data-repair job. execute reads a JSON-serialized RepairHeader from the task
 * parameters, and doExecute builds a RepairContext from it, asks the factory for the matching
 * repair service and runs that service. Progress is reported at 0 and at 100 through
 * updatePercent. Between the two, a result map holding a success flag, plus a fixed error message
 * on failure, is fed back to the caller.
 */
package kd.tmc.fpm.business.task;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.inspection.header.RepairHeader;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.inspection.context.RepairContext;
import kd.tmc.fpm.business.mvc.service.inspection.factory.DataRepairServiceFactory;
import kd.tmc.fpm.business.mvc.service.inspection.factory.InspectContextFactory;
import kd.tmc.fpm.business.mvc.service.inspection.repair.IInspectDataRepair;

/**
 *  @Description: 数据修复任务  kd.tmc.fpm.business.task.RepairDataTask
 */

public class RepairDataTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(RepairDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null parameter map ends the task at once, without any progress or result feedback.
        if (map == null) {
            return;
        }
        logger.info("traceId:{}", map.get("traceId"));

        // The header must arrive as a JSON string under "repairHeader"; a value of another type
        // makes this cast fail.
        String headerStr = (String) map.get("repairHeader");
        RepairHeader inspectHeader = (RepairHeader) SerializationUtils.fromJsonString(headerStr, RepairHeader.class);

        // 执行修复
        this.doExecute(inspectHeader);

    }

    private void doExecute(RepairHeader repairHeader) {

        Map<String, Object> returnDataMap = new HashMap<>(16);
        // The flag starts true and is cleared only when the repair service reports an unsuccessful
        // result.
        returnDataMap.put("success", true);

        updatePercent(0,
                ResManager.loadKDString("任务执行中，请耐心等待。",
                        "RepairDataTask_0",
                        "tmc-fpm-business",
                        new Object[0]),
                null);

        RepairContext repairContext = InspectContextFactory.getRepairContext(repairHeader);

        // The same context chooses the service and is then passed to it, so the header decides
        // both which repair runs and what it works on.
        IInspectDataRepair inspectDataRepairService = DataRepairServiceFactory.getInspectDataRepairService(repairContext);

        FpmOperateResult<Object> fpmOperateResult = inspectDataRepairService.inspectDataRepair(repairContext);

        if (!fpmOperateResult.isSuccess()) {

            // The detailed messages go only to the log; the caller receives the fixed localized
            // text below.
            logger.error("执行巡检失败 ", fpmOperateResult.getMessageList());
            returnDataMap.put("success", false);
            String errMsg = ResManager.loadKDString("执行数据修复失败，请稍后再试或联系管理员。",
                    "RepairDataTask_1",
                    "tmc-fpm-business",
                    new Object[0]);
            returnDataMap.put("errorMessage", errMsg);

        }

        // The result map is sent before the 100% update, so it is already available when the task
        // shows as complete.
        feedbackCustomdata(returnDataMap);

        updatePercent(
                100,
                ResManager.loadKDString("执行完成",
                        "RepairDataTask_2",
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
