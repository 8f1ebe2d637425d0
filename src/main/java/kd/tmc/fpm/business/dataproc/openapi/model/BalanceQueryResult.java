/*
 * Result for one business-bill entry of a balance query. Each entry has an overage flag, a list of
 * per-system and per-currency available ranges, and a list of detail rows. The detail list is
 * created up front so rows can be appended one by one, while the available-range list has to be
 * supplied through its setter.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询结果
 */
@ApiModel
public class BalanceQueryResult implements Serializable {

    @ApiParam("业务单据分录实体编码")
    private String bizBillEntryName;

    @ApiParam("业务单据分录id")
    private Long entryId;

    /**
     * This flag covers the entry as a whole and is set separately from the flags on each
     * BalanceQueryAvailableResult; nothing here combines them.
     */
    @ApiParam("是否已超计划可用额度")
    private boolean overage;

    @ApiParam("可用额度")
    private List<BalanceQueryAvailableResult> balanceQueryAvailableResultList;

    @ApiParam("可用额度详细信息")
    private List<BalanceQueryResultDetail> balanceQueryResultDetailList;

    /**
     * Creates only the detail list, so addBalanceQueryResultDetail works on a new object;
     * balanceQueryAvailableResultList stays null until it is set.
     */
    public BalanceQueryResult() {
        this.balanceQueryResultDetailList = new ArrayList<>(16);
    }

    public String getBizBillEntryName() {
        return bizBillEntryName;
    }

    public void setBizBillEntryName(String bizBillEntryName) {
        this.bizBillEntryName = bizBillEntryName;
    }

    @SdkDeprecated
    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    @SdkDeprecated
    public List<BalanceQueryResultDetail> getBalanceQueryResultDetailList() {
        return balanceQueryResultDetailList;
    }

    /**
     * The given list replaces the pre-created one. Passing null makes any later
     * addBalanceQueryResultDetail call throw a NullPointerException.
     */
    public void setBalanceQueryResultDetailList(List<BalanceQueryResultDetail> balanceQueryResultDetailList) {
        this.balanceQueryResultDetailList = balanceQueryResultDetailList;
    }

    /**
     * Appends to whatever list is currently held, including one the caller passed in through the
     * setter, so that caller's list is changed as well.
     */
    public void addBalanceQueryResultDetail(BalanceQueryResultDetail balanceQueryResultDetail) {
        this.balanceQueryResultDetailList.add(balanceQueryResultDetail);
    }

    public boolean isOverage() {
        return overage;
    }

    public void setOverage(boolean overage) {
        this.overage = overage;
    }

    public List<BalanceQueryAvailableResult> getBalanceQueryAvailableResultList() {
        return balanceQueryAvailableResultList;
    }

    public void setBalanceQueryAvailableResultList(List<BalanceQueryAvailableResult> balanceQueryAvailableResultList) {
        this.balanceQueryAvailableResultList = balanceQueryAvailableResultList;
    }
}
