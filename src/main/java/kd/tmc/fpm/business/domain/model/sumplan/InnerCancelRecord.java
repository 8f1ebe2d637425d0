/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class InnerCancelRecord implements Serializable {
    /*GEN*/
    private /*?*/List<Object> cancelDetailList;
    private /*?*/Long sumPlanRecordId;

    public /*?*/List<Object> getCancelDetailList() {
        return cancelDetailList;
    }

    public /*?*/Long getSumPlanRecordId() {
        return sumPlanRecordId;
    }
}
