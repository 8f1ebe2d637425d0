/*
 * What a data-repair task is asked to repair, as sent to it in JSON: the fund plan system, the
 * inspection log and the plan execute records. The setters let the JSON reader fill it.
 */
package kd.tmc.fpm.business.domain.model.inspection.header;

import java.util.List;

/**
 * 数据修复参数
 */
public class RepairHeader {

    private Long systemId;

    //巡检日志id
    private Long inspectionLogId;

    //执行记录id
    private List<Long> execRecordIdList;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getInspectionLogId() {
        return inspectionLogId;
    }

    public void setInspectionLogId(Long inspectionLogId) {
        this.inspectionLogId = inspectionLogId;
    }

    public List<Long> getExecRecordIdList() {
        return execRecordIdList;
    }

    public void setExecRecordIdList(List<Long> execRecordIdList) {
        this.execRecordIdList = execRecordIdList;
    }
}
