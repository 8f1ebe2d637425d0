/*
 * Listener asked before a sequential task is processed; a listener that returns false makes the
 * task be skipped.
 */
package kd.tmc.fpm.business.mvc.service.seqtask;

import kd.tmc.fpm.business.domain.model.task.TaskRecord;

public interface TaskProcessServiceLifeCycleListener {

    boolean beforeProcess(TaskRecord taskRecord);
}
