/*
 * The control trace of one business bill: the bill and the plan execute records made for it.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.List;

/**
 * Plain holder with no logic of its own: the bill id, entity type and record list all start null
 * and are filled only through their setters, so readers must handle any of them never being set.
 */
public class ControlTraceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long billId;

    private String entityType;

    private List<PlanExecuteRecord> executeRecordList;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public List<PlanExecuteRecord> getExecuteRecordList() {
        return executeRecordList;
    }

    /**
     * The list is stored as given, not copied, so records the caller adds or removes later also
     * show through getExecuteRecordList.
     */
    public void setExecuteRecordList(List<PlanExecuteRecord> executeRecordList) {
        this.executeRecordList = executeRecordList;
    }
}
