/*
 * The state of a queued task record; its name is stored on the record.
 */
package kd.tmc.fpm.business.domain.enums;

/**
 * 任务状态
 */
public enum TaskStatus {

    WAITING,
    FINISHED,
    FAILED;
}
