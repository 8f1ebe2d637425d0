/*
 * Processes one kind of queued sequential task; listeners run around the processing.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import java.util.List;

import kd.tmc.fpm.business.domain.enums.TaskType;
import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskProcessService {

    void doProcess(TaskRecord taskRecord);

    TaskType getTaskType();

    List<TaskProcessServiceLifeCycleListener> getTaskProcessServiceListeners();
}
