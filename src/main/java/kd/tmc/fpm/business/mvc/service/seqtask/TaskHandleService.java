/*
 * Queues sequential tasks: a task record is stored (fpm_taskrecord) before the message that asks
 * for its processing is published; once processed, the record takes its new status.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import kd.tmc.fpm.business.domain.enums.TaskStatus;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskHandleService {

    void saveTask(TaskRecord taskRecord);

    void updateTaskStatus(Long taskId, TaskStatus status);
}
