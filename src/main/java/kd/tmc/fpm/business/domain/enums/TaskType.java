/*
 * The kinds of queued (sequential) tasks; the name is stored on the task record and picks the
 * task processor.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 任务类型
 */
public enum TaskType {

    REPORT_PLAN_CHANGE_TASK,
    UN_COMPLETE_APPROVED_RECORD_UPDATE_TASK;
}
