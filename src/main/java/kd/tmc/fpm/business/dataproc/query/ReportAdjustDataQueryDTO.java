/*
 * Query criteria for adjustment (plan change) bill data: the report data criteria plus the system
 * and a range of application dates.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.Date;

/**
 * 调整单数据查询参数
 */
public class ReportAdjustDataQueryDTO extends ReportDataQueryObject {

    private static final long serialVersionUID = 1L;

    // 体系id
    private Long systemId;

    // 申请日期起
    private Date applyDateStart;

    // 申请日期止
    private Date applyDateEnd;

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public Date getApplyDateStart() {
        return applyDateStart;
    }

    public void setApplyDateStart(Date applyDateStart) {
        this.applyDateStart = applyDateStart;
    }

    public Date getApplyDateEnd() {
        return applyDateEnd;
    }

    public void setApplyDateEnd(Date applyDateEnd) {
        this.applyDateEnd = applyDateEnd;
    }
}
