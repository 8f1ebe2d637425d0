/*
 * Base information of one report to update in place: for now its plan change status.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.enums.ReportPlanChangeStatus;

public class ReportUpdateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    /**
     * 变更状态，空则不更新
     */
    private ReportPlanChangeStatus changeStatus;

    public ReportUpdateDTO(Long id, ReportPlanChangeStatus changeStatus) {
        this.id = id;
        this.changeStatus = changeStatus;
    }

    public Long getId() {
        return id;
    }

    public ReportPlanChangeStatus getChangeStatus() {
        return changeStatus;
    }
}
