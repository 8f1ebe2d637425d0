/*
 * Runs a queued unaudit task for a report plan. It reads the report id and an optional repulseFlag
 * from the task's JSON payload, loads the report with all its dimensions, and asks
 * ReportBizService to unaudit it. A failed unaudit throws before any status column is touched. On
 * success, the t_fpm_report rows are updated through IDataSaveService. Normally only the bill
 * status goes back to save, while a repulse run also marks the plan status as sent back, for the
 * report and for every sub report that ReportRepository finds.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.save.IDataSaveService;
import kd.tmc.fpm.business.dataproc.save.impl.DataSaveServiceImpl;
import kd.tmc.fpm.business.domain.enums.ReportOpType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessService;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.ListHelper;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.utils.FpmAssertUtil;

public class ReportPlanUnAuditTaskProcessServiceImpl implements TaskProcessService {

    /**
     * The three collaborators are built once with the instance and hold no per-task data here;
     * every value doProcess uses comes from the task record.
     */
    private final ReportBizService reportBizService = new ReportBizService();
    private final IDataSaveService dataSaveService = new DataSaveServiceImpl();
    private final ReportRepository repository = new ReportRepository();

    @Override
    public void doProcess(TaskRecord taskRecord) {

        // 获取任务信息
        String taskInfo = taskRecord.getTaskInfo();

        // 解析任务参数
        Map<String, Object> params = SerializationUtils.fromJsonString(taskInfo, HashMap.class);

        // The id must be present and numeric: a blank value fails the assert, and a non-numeric
        // one makes Long.parseLong throw NumberFormatException before anything is loaded.
        String reportIdStr = StringHelper.getStringValue(params.get("reportPlanId"));
        FpmAssertUtil.isNotBlank(reportIdStr, "reportId is empty.");
        long reportId = Long.parseLong(reportIdStr);
        // 获取报表
        Report report = repository.loadReportWithAllDimension(reportId);

        // 执行反审核
        FpmOperateResult<?> operateResult = reportBizService.unAuditReport(report, ReportOpType.OP);
        // 校验
        if (!operateResult.isSuccess()) {
            // All result messages are joined with semicolons, e.g. ["a","b"] becomes "a;b"; a null
            // message list falls back to an empty list, so the exception carries an empty message
            // instead of failing in String.join.
            throw new KDBizException(String.join(";", CommonUtils.getOrDefault(operateResult.getMessageList(), new ArrayList<>(1))));
        }

        Object repulseFlagParam = params.get("repulseFlag");
        if(EmptyUtil.isNoEmpty(repulseFlagParam)){
            // 入参 是否基于打回执行的反审核
            Boolean repulseFlag= StringUtils.isEmpty(repulseFlagParam.toString())?false:Boolean.parseBoolean(repulseFlagParam.toString());
            if(repulseFlag){
                // 基于打回执行：报表单据状态重置为保存，计划状态更新为打回
                List<Long> reportIds = Lists.newArrayList(reportId);
                dataSaveService.updateAndCheckResult(
                        () -> "update t_fpm_report set fbillstatus=?, fplanstatus=? where fid =?",
                        reportIds,
                        (t,d) -> {
                            // Parameters are added per id in placeholder order: bill status, plan
                            // status, then fid.
                            d.add(ReportProcessStatus.SAVE.getValue());
                            d.add(ReportPlanStatusEnum.BEBACK.getValue());
                            d.add(t);
                        }
                );
                List<Long> childReportIds = repository.querySubReportId(reportId);
                // With no sub reports the parent's row is already fully updated, so the task ends
                // here.
                if(EmptyUtil.isEmpty(childReportIds)){
                    return;
                }
                // 报表及子报表仅更新计划状态为打回
                reportIds.addAll(childReportIds);
                dataSaveService.updateAndCheckResult(
                        () -> "update t_fpm_report set fplanstatus=? where fid =?",
                        reportIds,
                        (t,d) -> {
                            d.add(ReportPlanStatusEnum.BEBACK.getValue());
                            d.add(t);
                        }
                );
                // Returning here skips the default reset below, which would only rewrite the bill
                // status already set.
                return;
            }
        }
        // 单据状态重置为保存
        dataSaveService.updateAndCheckResult(
                () -> "update t_fpm_report set fbillstatus=? where fid=?",
                Collections.singletonList(reportId),
                (t,d) -> {
                    // Parameters are bound in placeholder order: bill status first, then the
                    // report id.
                    d.add(ReportProcessStatus.SAVE.getValue());
                    d.add(t);
                }
        );
    }

    @Override
    public TaskType getTaskType() {
        return null;
    }

    @Override
    public List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners() {
        // A new list holding both listener instances, in this order, is built on every call.
        return ListHelper.asList(
                new RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl(),
                new ReportPlanIdempotenceAuditUnAuditListenerImpl()
        );
    }
}
