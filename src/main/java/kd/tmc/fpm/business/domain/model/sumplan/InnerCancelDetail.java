/*
 * One report row offset by an inner-cancel record and the amount offset.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 内部抵消明细
 */
public class InnerCancelDetail implements Serializable {

    private Long reportDataId;

    private BigDecimal cancelAmt;

    public Long getReportDataId() {
        return reportDataId;
    }

    public BigDecimal getCancelAmt() {
        return cancelAmt;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public void setCancelAmt(BigDecimal cancelAmt) {
        this.cancelAmt = cancelAmt;
    }
}
