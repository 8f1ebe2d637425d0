/*
 * The adjustment totals of a plan change for one combination of currency and custom page members:
 * the amount unit and the summed inflow, outflow and balance adjustments.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 调整金额信息
 */
public class AdjustAmtInfo implements Serializable {

    private CombinationKey combinationKey;

    private AmountUnit amountUnit;

    //调入合计
    private BigDecimal adjustSumAmtIn;

    //调出合计
    private BigDecimal adjustSumAmtOut;

    //调整差额
    private BigDecimal adjustSumAmtBal;

    public CombinationKey getCombinationKey() {
        return combinationKey;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public BigDecimal getAdjustSumAmtIn() {
        return adjustSumAmtIn;
    }

    public BigDecimal getAdjustSumAmtOut() {
        return adjustSumAmtOut;
    }

    public BigDecimal getAdjustSumAmtBal() {
        return adjustSumAmtBal;
    }

    /**
     * The currency and the members of the two custom page dimensions an adjustment total is for.
     */
    public static class CombinationKey implements Serializable {

        private Long currencyId;

        private Long customPageDimensionMember1;

        private Long customPageDimensionMember2;

        public Long getCurrencyId() {
            return currencyId;
        }

        public Long getCustomPageDimensionMember1() {
            return customPageDimensionMember1;
        }

        public Long getCustomPageDimensionMember2() {
            return customPageDimensionMember2;
        }
    }
}
