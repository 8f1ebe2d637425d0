/*
 * Context of a data repair run: the plan system, the inspection log being repaired and the
 * execution records to repair.
 */
package kd.tmc.fpm.business.mvc.service.inspection.context;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public class RepairContext {

    private FundPlanSystem system;

    private Long inspectionLogId;

    private List<Long> execRecordIdList;

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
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
