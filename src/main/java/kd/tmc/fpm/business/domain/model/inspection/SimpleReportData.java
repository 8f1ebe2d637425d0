/*
 * The stored lock and actual amounts of one report data row, as an inspection reads them back to
 * compare with recalculated ones.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.math.BigDecimal;

/**
 * 简单报表数据
 */
public class SimpleReportData {

    private Long id;

    private BigDecimal lockAmt;

    private BigDecimal actAmt;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }
}
