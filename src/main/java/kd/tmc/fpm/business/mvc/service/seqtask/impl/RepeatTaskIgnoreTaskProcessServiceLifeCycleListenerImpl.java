/*
 * Skips a task whose stored record has already left the waiting state, so a repeated message does
 * not process the same task twice.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskProcessServiceLifeCycleListener;

public class RepeatTaskIgnoreTaskProcessServiceLifeCycleListenerImpl implements TaskProcessServiceLifeCycleListener {

    @Override
    public boolean beforeProcess(TaskRecord taskRecord) {
        DynamicObject stored = QueryServiceHelper.queryOne(TaskHandleServiceImpl.ENTITY, "id,status",
                new QFilter("id", "=", taskRecord.getId()).toArray());
        return stored == null || TaskStatus.WAITING.name().equals(stored.getString("status"));
    }
}
