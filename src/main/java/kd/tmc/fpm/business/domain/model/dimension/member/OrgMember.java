/*
 * A member of the org dimension, valid between its enable and disable dates.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.Date;

/**
 * 组织成员
 */
public class OrgMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private Date enableDate;

    private Date disableDate;

    public Date getEnableDate() {
        return enableDate;
    }

    public void setEnableDate(Date enableDate) {
        this.enableDate = enableDate;
    }

    public Date getDisableDate() {
        return disableDate;
    }

    public void setDisableDate(Date disableDate) {
        this.disableDate = disableDate;
    }
}
