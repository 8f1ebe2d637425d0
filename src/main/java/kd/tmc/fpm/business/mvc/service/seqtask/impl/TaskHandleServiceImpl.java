/*
 * Stores sequential task records in fpm_taskrecord: id, task type, status, group and the JSON task
 * info; the status of a processed task is updated in place.
 */
package kd.tmc.fpm.business.mvc.service.seqtask.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;
import kd.tmc.fpm.business.mvc.service.seqtask.TaskHandleService;

public class TaskHandleServiceImpl implements TaskHandleService {

    static final String ENTITY = "fpm_taskrecord";

    @Override
    public void saveTask(TaskRecord taskRecord) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        task.set("id", taskRecord.getId());
        task.set("tasktype", taskRecord.getTaskType());
        task.set("status", taskRecord.getStatus());
        task.set("groupid", taskRecord.getGroupId());
        task.set("taskinfo", taskRecord.getTaskInfo());
        SaveServiceHelper.save(new DynamicObject[]{task});
    }

    @Override
    public void updateTaskStatus(Long taskId, TaskStatus status) {
        DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, ENTITY);
        task.set("status", status.name());
        SaveServiceHelper.update(task);
    }
}
