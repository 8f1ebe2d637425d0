/*
 * Serializable input for a report summary rule snapshot, holding a system id and a snapshot id.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

/**
 * 报表汇总规则配置入参DTO
 */
public class ReportSumConfigSnapDTO implements Serializable {

    /**
     * Fixed so serialized forms keep their identity across field edits that stay compatible.
     */
    private static final long serialVersionUID = 8750353975724885108L;

    private Long systemId;

    private Long snapId;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Long getSnapId() {
        return snapId;
    }

    public void setSnapId(Long snapId) {
        this.snapId = snapId;
    }
}
