/*
 * Holds one row of report data returned by a report data query: the row and report IDs, the
 * dimension IDs with their member values by position, the plan, actual, locked and applied plan
 * amounts, the amount unit and a main table flag. It is a plain carrier; no amount is computed
 * from another and lists are stored as given.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

/**
 * 报表数据查询结果
 */
@ApiModel
public class ReportDataQResult implements Serializable {

    /**
     * 业务ID
     */
    @ApiParam("ID")
    private Long id;

    /**
     * 填报ID
     */
    @ApiParam("reportId")
    private Long reportId;
    /**
     * 维度ID列表
     */
    @ApiParam("维度ID列表")
    private List<Long> dimIdList;
    /**
     * 维度成员值列表（与维度ID列表上下标一一对应）
     */
    @ApiParam("维度成员值列表")
    private List<Object> dimValList;
    /**
     * 计划数
     */
    @ApiParam("计划数")
    private BigDecimal planAmt;
    /**
     * 实际数
     */
    @ApiParam("实际数")
    private BigDecimal actAmt;
    /**
     * 预占数
     */
    @ApiParam("预占数")
    private BigDecimal lockAmt;
    /**
     * 申报计划额度
     */
    @ApiParam("申报计划额度")
    private BigDecimal applyPlanAmt;
    /**
     * 金额单位
     */
    @ApiParam("金额单位")
    private AmountUnit amountUnit;
    /**
     * 主表标识
     */
    @ApiParam("主表标识")
    private boolean mainTable;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * A member value is a plain Object whose type depends on its dimension, and nothing here keeps
     * dimIdList and dimValList the same length.
     */
    public List<Long> getDimIdList() {
        return dimIdList;
    }

    public void setDimIdList(List<Long> dimIdList) {
        this.dimIdList = dimIdList;
    }

    public List<Object> getDimValList() {
        return dimValList;
    }

    public void setDimValList(List<Object> dimValList) {
        this.dimValList = dimValList;
    }

    @SdkDeprecated
    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
    }

    /**
     * Amount fields are BigDecimal references that stay null until set, so a caller adding them
     * should handle null rather than assume zero.
     */
    public BigDecimal getActAmt() {
        return actAmt;
    }

    public void setActAmt(BigDecimal actAmt) {
        this.actAmt = actAmt;
    }

    public BigDecimal getLockAmt() {
        return lockAmt;
    }

    public void setLockAmt(BigDecimal lockAmt) {
        this.lockAmt = lockAmt;
    }

    public BigDecimal getApplyPlanAmt() {
        return applyPlanAmt;
    }

    public void setApplyPlanAmt(BigDecimal applyPlanAmt) {
        this.applyPlanAmt = applyPlanAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    @SdkDeprecated
    public boolean isMainTable() {
        return mainTable;
    }

    /**
     * mainTable is primitive, so a result nobody marked reads false.
     */
    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

}
