/*
 * An inner-cancel (internal offset) record of a summary plan record and its details.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

/**
 * 内部抵消记录
 */
public class InnerCancelRecord implements Serializable {

    /**
     * Id of the summary plan record these details belong to. It is null until setSumPlanRecordId
     * is called, because no constructor takes it.
     */
    private Long sumPlanRecordId;

    /**
     * The list passed to the setter is held and returned as it is, so changes made through the
     * getter show up in this record.
     */
    private List<InnerCancelDetail> cancelDetailList;

    public Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }

    public List<InnerCancelDetail> getCancelDetailList() {
        return cancelDetailList;
    }

    public void setSumPlanRecordId(Long sumPlanRecordId) {
        this.sumPlanRecordId = sumPlanRecordId;
    }

    public void setCancelDetailList(List<InnerCancelDetail> cancelDetailList) {
        this.cancelDetailList = cancelDetailList;
    }
}
