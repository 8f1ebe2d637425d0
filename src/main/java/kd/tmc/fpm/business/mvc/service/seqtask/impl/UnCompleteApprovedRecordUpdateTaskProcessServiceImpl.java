/*
 * Runs a queued update of the unfinished approval record of a summary plan record: reads the
 * summary plan record id and the system id from the task's JSON payload, loads the approval
 * record, the summary plan record with its summary reports and the fund plan system, and has every
 * approval row recomputed from the lower plan data. A failed update throws with its messages joined.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountAmtInfo;
import kd.tmc.fpm.business.domain.model.sumplan.ApprovedAmountRecord;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.ISumPlanRepository;
import kd.tmc.fpm.business.mvc.service.IEvaluateAmtBizService;
import kd.tmc.fpm.business.mvc.service.ISumPlanBizService;
import kd.tmc.fpm.business.mvc.service.impl.EvaluateAmtBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.impl.SumPlanBizServiceImpl;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.helper.StringHelper;

public class UnCompleteApprovedRecordUpdateTaskProcessServiceImpl implements TaskProcessService {

    /**
     * The two biz services are created directly, while the two repositories come from
     * FpmServiceFactory. All four are instance fields shared by every doProcess call on this
     * processor.
     */
    private final IEvaluateAmtBizService evaluateAmtBizService = new EvaluateAmtBizServiceImpl();
    private final ISumPlanBizService sumPlanBizService = new SumPlanBizServiceImpl();
    private final ISumPlanRepository sumPlanRepository = FpmServiceFactory.getBizService(ISumPlanRepository.class);
    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    @Override
    public void doProcess(TaskRecord taskRecord) {
        // 解析任务参数
        Map<String, Object> params = SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        // Both ids are required. Long.parseLong throws NumberFormatException on a missing or
        // non-numeric value, so a malformed payload fails the task before anything is loaded.
        Long sumPlanRecordId = Long.parseLong(StringHelper.getStringValue(params.get("sumPlanRecordId")));
        Long systemId = Long.parseLong(StringHelper.getStringValue(params.get("systemId")));
        // 核定记录、汇总单及其汇总报表、体系
        ApprovedAmountRecord approvedAmountRecord = sumPlanRepository.loadApprovedAmtBySumId(sumPlanRecordId);
        SumPlanRecord sumPlanRecord = sumPlanRepository.loadSumPlanRecord(sumPlanRecordId);
        // The return value of getSumPlanReports is ignored, so this call matters only through what
        // it does to sumPlanRecord. Keep it after loadSumPlanRecord and before the update call
        // that receives the record.
        sumPlanBizService.getSumPlanReports(null, sumPlanRecord, null);
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(systemId);
        // approvalIds holds one report data id per approval row, in row order and with duplicates
        // kept, so every row of the record is handed to the update. For example, rows with report
        // data ids 11, 12 and 11 give [11, 12, 11], and a record with no rows gives an empty list.
        List<Long> approvalIds = approvedAmountRecord.getAmountAmtInfoList().stream()
                .map(ApprovedAmountAmtInfo::getReportDataId).collect(Collectors.toList());
        // 更新未完成核定的核定记录
        FpmOperateResult<Void> operateResult = evaluateAmtBizService.updateUnCompleteApprovedRecord(approvedAmountRecord,
                sumPlanRecord, fundPlanSystem, approvalIds);
        // As in the plan change processor, failure is reported only by throwing. Messages ["a",
        // "b"] become "a;b", and a null message list gives an empty message.
        if (!operateResult.isSuccess()) {
            throw new KDBizException(String.join(";", CommonUtils.getOrDefault(operateResult.getMessageList(), new ArrayList<>(1))));
        }
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK;
    }

    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        // The repeat listener skips the task once its stored record has left WAITING, so a
        // repeated message does not recompute the same approval record twice.
        return ListHelper.asList(new RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl());
    }
}
