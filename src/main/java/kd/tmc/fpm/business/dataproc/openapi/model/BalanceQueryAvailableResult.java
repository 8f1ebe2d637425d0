/*
 * Holds, for one system and currency, the lowest and highest available amount seen so far,
 * together with display codes and names and an overage flag. Both bounds start as null, and
 * updateAvailableAmt widens them one amount at a time.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.common.utils.NumberUtils;

/**
 * 可用额度
 */
@ApiModel
public class BalanceQueryAvailableResult implements Serializable {

    @ApiParam("体系编码")
    private String bodySysNum;

    @ApiParam("体系名称")
    private String bodySysName;

    @ApiParam("币别编码")
    private String currencyNum;

    @ApiParam("币别名称")
    private String currencyName;

    /**
     * Upper bound of the amounts passed to updateAvailableAmt, or whatever a setter last put here.
     */
    @ApiParam("可用额度（Max）")
    private BigDecimal maxAvailableAmt;

    /**
     * Lower bound of the same amounts; it stays null until the first update or setter call.
     */
    @ApiParam("可用额度（Min）")
    private BigDecimal minAvailableAmt;

    /**
     * Only set from outside through setOverage; nothing in this class derives it from the amounts.
     */
    @ApiParam("是否已超计划可用额度")
    private boolean overage;

    public String getBodySysNum() {
        return bodySysNum;
    }

    public void setBodySysNum(String bodySysNum) {
        this.bodySysNum = bodySysNum;
    }

    public String getBodySysName() {
        return bodySysName;
    }

    public void setBodySysName(String bodySysName) {
        this.bodySysName = bodySysName;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getMaxAvailableAmt() {
        return maxAvailableAmt;
    }

    public void setMaxAvailableAmt(BigDecimal maxAvailableAmt) {
        this.maxAvailableAmt = maxAvailableAmt;
    }

    @SdkDeprecated
    public BigDecimal getMinAvailableAmt() {
        return minAvailableAmt;
    }

    public void setMinAvailableAmt(BigDecimal minAvailableAmt) {
        this.minAvailableAmt = minAvailableAmt;
    }

    @SdkDeprecated
    public boolean isOverage() {
        return overage;
    }

    public void setOverage(boolean overage) {
        this.overage = overage;
    }

    /**
     * Widens the min..max range to include the given amount. For example, starting empty, calls
     * with 100, 40 and 70 leave max 100 and min 40. If either bound is null, both are reset to the
     * new amount, so a minimum set alone by its setter is overwritten on the first call.
     */
    public void updateAvailableAmt(BigDecimal availableAmt) {
        if (Objects.isNull(this.maxAvailableAmt) || Objects.isNull(this.minAvailableAmt)) {
            this.maxAvailableAmt = availableAmt;
            this.minAvailableAmt = availableAmt;
        } else {
            // Because the test is greater-or-equal, an amount equal to the current max is still
            // assigned; the value stays the same.
            if (NumberUtils.greaterEqualsThan(availableAmt, this.maxAvailableAmt)) {
                this.maxAvailableAmt = availableAmt;
            }
            // Strictly less-than, so equal amounts leave min untouched.
            if (NumberUtils.lessThan(availableAmt, this.minAvailableAmt)) {
                this.minAvailableAmt = availableAmt;
            }
        }
    }
}
