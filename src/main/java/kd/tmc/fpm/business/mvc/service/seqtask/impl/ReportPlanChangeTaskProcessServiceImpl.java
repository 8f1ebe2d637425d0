/*
 * Runs a queued plan change audit task: reads the plan change id from the task's JSON payload and
 * audits that plan change. A failed audit throws with its messages joined.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

/**
 * A new PlanChangeBizServiceImpl is built for each processor instance and is then used by every
 * doProcess call on that instance.
 */
public class ReportPlanChangeTaskProcessServiceImpl implements TaskProcessService {

    private final IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();

    @Override
    public void doProcess(TaskRecord taskRecord) {
        // 解析任务参数
        Map<String, Object> params = CommonUtils.getOrDefault(SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class), new HashMap<>(1));
        String planChangeIdStr = StringHelper.getStringValue(params.get("planChangeId"));
        // The blank check runs before Long.parseLong, so a missing id fails with its own message;
        // a non-numeric id still throws NumberFormatException from the parse.
        FpmAssertUtil.isNotBlank(planChangeIdStr, "planChangeId is empty.");
        // 审核调整单
        FpmOperateResult<?> operateResult = planChangeBizService.audit(Long.parseLong(planChangeIdStr));
        // Failure is reported only by throwing. Messages ["a", "b"] give "a;b", and a null message
        // list gives an empty message.
        if (!operateResult.isSuccess()) {
            throw new KDBizException(String.join(";", CommonUtils.getOrDefault(operateResult.getMessageList(), new ArrayList<>(1))));
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.REPORT_PLAN_CHANGE_TASK;
    }

    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        // The repeat listener lets the audit run only while the stored task record is absent or
        // still WAITING, so a redelivered message does not audit the same plan change twice.
        return ListHelper.asList(new RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl());
    }
}
