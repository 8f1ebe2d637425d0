/*
 * Consumes LOCAL_SEQUENT_TASK messages whose content is a TaskRecord as JSON. The processor whose
 * task type is the record's runs the task unless one of its listeners skips it (a task already
 * processed); the stored task then takes the status FINISHED, or FAILED when processing throws.
 * The tracking tmc_mq_record row is set to FIN, or to ERR on any exception; the message is always acked.
 */
package kd.tmc.fpm.business.mq;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.ReportPlanChangeTaskProcessServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.TaskHandleServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.impl.UnCompleteApprovedRecordUpdateTaskProcessServiceImpl;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.MQBusinessTypeEnum;
import kd.tmc.fpm.common.enums.MQMsgStatusEnum;
import kd.tmc.fpm.common.property.TMCMQRecordProp;

/**
 * 本地顺序任务 消费者
 */
public class LocalSequentTaskConsumer extends AbstractMessageConsumer {

    /**
     * Processors are checked in list order, and the first whose task type matches the record's
     * runs the task, so a second processor for the same type would never be chosen.
     */
    private final List<TaskProcessService> taskProcessServices = ListHelper.asList(
            new ReportPlanChangeTaskProcessServiceImpl(),
            new UnCompleteApprovedRecordUpdateTaskProcessServiceImpl());

    /**
     * Stores the outcome status of a task by its id once processing ends.
     */
    private final TaskHandleService taskHandleService = new TaskHandleServiceImpl();

    @Override
    public boolean canApply(String type) {
        return MQBusinessTypeEnum.LOCAL_SEQUENT_TASK.getValue().equals(type);
    }

    @Override
    public void onMessage(Object message, String id, boolean b, MessageAcker messageAcker) {
        TMCMQMessage tmcmqMessage = (TMCMQMessage) message;
        DynamicObject record = BusinessDataServiceHelper.loadSingle(tmcmqMessage.getMqRecordId(), "tmc_mq_record");
        // The tracking row is reloaded from the database, so its current status, not the message,
        // decides whether work is done.
        String msgStatus = record.getString(TMCMQRecordProp.HEAD_MSGSTATUS);
        if (!MQMsgStatusEnum.SEND.getValue().equals(msgStatus) && !MQMsgStatusEnum.REP.getValue().equals(msgStatus)) {
            //重复消息或者被标记处理
            messageAcker.ack(id);
            return;
        }
        try {
            TaskRecord taskRecord = SerializationUtils.fromJsonString((String) tmcmqMessage.getMessageContent(), TaskRecord.class);
            // An unknown task type name makes valueOf throw, which the outer catch turns into an
            // ERR row.
            TaskType taskType = TaskType.valueOf(taskRecord.getTaskType());
            TaskProcessService taskProcessService = taskProcessServices.stream()
                    .filter(service -> service.getTaskType() == taskType).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no task process service of " + taskType));
            // 监听器拦截（如重复任务）时不处理
            if (taskProcessService.getTaskProcessServiceListeners().stream().allMatch(listener -> listener.beforeProcess(taskRecord))) {
                // This point is reached when every listener returns true, and also when the
                // processor has no listeners, since allMatch on an empty stream is true.
                try {
                    taskProcessService.doProcess(taskRecord);
                } catch (Exception e) {
                    // The task is marked FAILED before the rethrow, so the stored task records the
                    // failure and the outer catch still sets the row to ERR.
                    taskHandleService.updateTaskStatus(taskRecord.getId(), TaskStatus.FAILED);
                    throw e;
                }
                // FINISHED is set only after doProcess returns; a task skipped by a listener keeps
                // its stored status.
                taskHandleService.updateTaskStatus(taskRecord.getId(), TaskStatus.FINISHED);
            }
            // FIN is also written when a listener skipped the task.
            updateRecordStatus(record, MQMsgStatusEnum.FIN, null);
        } catch (Exception e) {
            // The stack trace elements, not the exception message, are serialized as the error
            // info.
            updateRecordStatus(record, MQMsgStatusEnum.ERR, e.getStackTrace());
            logger.error("[LocalSequentTaskConsumer] >>>>> MQ消费异常：", e);
        }
        // Acked on success and on failure alike; the outcome is kept only in the tracking row and
        // the task status.
        messageAcker.ack(id);
    }
}
