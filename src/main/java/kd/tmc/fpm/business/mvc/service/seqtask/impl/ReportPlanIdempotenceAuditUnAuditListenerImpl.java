/*
 * Skips a report plan unaudit task whose report is already back in the saved state, so running the
 * task again changes nothing.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;
import kd.tmc.fpm.common.helper.StringHelper;

public class ReportPlanIdempotenceAuditUnAuditListenerImpl implements TaskProcessServiceLifeCycleListener {

    @Override
    public boolean beforeProcess(TaskRecord taskRecord) {
        // Unlike the plan change processor, this parse has no empty-map fallback.
        Map<String, Object> params = SerializationUtils.fromJsonString(taskRecord.getTaskInfo(), HashMap.class);
        // reportPlanId must be a numeric string; Long.parseLong throws on anything else, and that
        // exception escapes beforeProcess instead of returning false.
        String reportId = StringHelper.getStringValue(params.get("reportPlanId"));
        DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "id,billstatus",
                new QFilter("id", "=", Long.parseLong(reportId)).toArray());
        // This returns true, so the task is processed, only when the report exists and its
        // billstatus differs from the SAVE value. A missing report and an already saved report
        // both skip the task.
        return report != null && !ReportProcessStatus.SAVE.getValue().equals(report.getString("billstatus"));
    }
}
