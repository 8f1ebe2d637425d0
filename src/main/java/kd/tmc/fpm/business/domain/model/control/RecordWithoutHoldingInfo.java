/*
 * One hold entry of a plan execute record: the lock and actual amounts still held on one report
 * data row.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Plain holder with no logic: both amounts are boxed BigDecimal values that start null, so callers
 * adding them up must treat null themselves, and nothing here ties reportDataId to a loaded report
 * data row.
 */
public class RecordWithoutHoldingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long reportDataId;

    /**
     * holdLockAmt and holdActAmt are set independently; neither is derived from or checked against
     * the other here.
     */
    private BigDecimal holdLockAmt;

    private BigDecimal holdActAmt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportDataId() {
        return reportDataId;
    }

    public void setReportDataId(Long reportDataId) {
        this.reportDataId = reportDataId;
    }

    public BigDecimal getHoldLockAmt() {
        return holdLockAmt;
    }

    public void setHoldLockAmt(BigDecimal holdLockAmt) {
        this.holdLockAmt = holdLockAmt;
    }

    public BigDecimal getHoldActAmt() {
        return holdActAmt;
    }

    public void setHoldActAmt(BigDecimal holdActAmt) {
        this.holdActAmt = holdActAmt;
    }
}
