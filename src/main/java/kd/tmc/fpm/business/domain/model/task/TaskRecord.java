/*
 * A queued sequential task: its id, type and status names, the group its tasks run in order within
 * (the fund plan system id) and its parameters as JSON. It travels as JSON in the queue message,
 * so every field has a getter and a setter.
 */
package kd.tmc.fpm.business.domain.model.task;

import java.io.Serializable;

/**
 * 任务记录
 */
public class TaskRecord implements Serializable {

    private Long id;

    private String taskType;

    private String status;

    //分组, 同组任务按顺序执行
    private String groupId;

    //任务参数 (JSON)
    private String taskInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(String taskInfo) {
        this.taskInfo = taskInfo;
    }
}
