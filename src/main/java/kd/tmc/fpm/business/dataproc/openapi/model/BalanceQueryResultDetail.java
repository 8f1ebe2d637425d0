/*
 * One detail row of a balance query. It identifies a system, reporting org, period, subject,
 * currency and report type by code and name, and carries the plan, locked, actual and available
 * amounts for that combination, along with the optional and detail dimension members. The four
 * amounts are stored independently; the class does not compute availableAmt from the others, so
 * keeping them consistent is left to whoever fills the row.
 */
package kd.tmc.fpm.business.dataproc.openapi.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 可用额度
 */
@ApiModel
public class BalanceQueryResultDetail implements Serializable {

    /**
     * Each code field below is paired with a name field; both are filled separately, and nothing
     * checks that they match.
     */
    @ApiParam("体系编码")
    private String bodySysNum;

    @ApiParam("体系名称")
    private String bodySysName;

    /**
     * Code and name of the reporting org the amounts belong to.
     */
    @ApiParam("编报主体编码")
    private String reportOrgNum;

    @ApiParam("编报主体名称")
    private String reportOrgName;

    /**
     * Period of the row, given as code and name.
     */
    @ApiParam("期间编码")
    private String periodNum;

    @ApiParam("期间名称")
    private String periodName;

    /**
     * Subject the amounts are booked against.
     */
    @ApiParam("科目编码")
    private String subjectNum;

    @ApiParam("科目名称")
    private String subjectName;

    @ApiParam("币别编码")
    private String currencyNum;

    @ApiParam("币别名称")
    private String currencyName;

    /**
     * The report type fields sit apart from the other pairs and have their accessors at the end of
     * the class, but they work the same way.
     */
    @ApiParam("编报类型编码")
    private String reportTypeNumber;

    @ApiParam("编报类型名称")
    private String reportTypeName;

    /**
     * Amounts are nullable BigDecimal values with no default, so an unset amount serializes as
     * absent or null rather than zero.
     */
    @ApiParam("计划额度")
    private BigDecimal planAmt;

    @ApiParam("预占额度")
    private BigDecimal lockAmt;

    @ApiParam("实占额度")
    private BigDecimal actAmt;

    /**
     * Stored as given by the caller, not derived here from planAmt, lockAmt or actAmt.
     */
    @ApiParam("可用额度")
    private BigDecimal availableAmt;

    /**
     * Null until set; there is no add method, so callers must build the whole list and pass it in.
     */
    @ApiParam("可选维度")
    private List<OptionDim> optionDimList;

    /**
     * Also null by default and only replaced as a whole through its setter.
     */
    @ApiParam("明细维度")
    private List<DetailFieldDim> detailFieldDimList;

    @SdkDeprecated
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

    @SdkDeprecated
    public String getReportOrgNum() {
        return reportOrgNum;
    }

    public void setReportOrgNum(String reportOrgNum) {
        this.reportOrgNum = reportOrgNum;
    }

    public String getReportOrgName() {
        return reportOrgName;
    }

    public void setReportOrgName(String reportOrgName) {
        this.reportOrgName = reportOrgName;
    }

    @SdkDeprecated
    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    @SdkDeprecated
    public String getSubjectNum() {
        return subjectNum;
    }

    public void setSubjectNum(String subjectNum) {
        this.subjectNum = subjectNum;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    @SdkDeprecated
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

    public BigDecimal getPlanAmt() {
        return planAmt;
    }

    public void setPlanAmt(BigDecimal planAmt) {
        this.planAmt = planAmt;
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

    public BigDecimal getAvailableAmt() {
        return availableAmt;
    }

    public void setAvailableAmt(BigDecimal availableAmt) {
        this.availableAmt = availableAmt;
    }

    @SdkDeprecated
    public List<OptionDim> getOptionDimList() {
        return optionDimList;
    }

    public void setOptionDimList(List<OptionDim> optionDimList) {
        this.optionDimList = optionDimList;
    }

    public List<DetailFieldDim> getDetailFieldDimList() {
        return detailFieldDimList;
    }

    public void setDetailFieldDimList(List<DetailFieldDim> detailFieldDimList) {
        this.detailFieldDimList = detailFieldDimList;
    }

    public String getReportTypeNumber() {
        return reportTypeNumber;
    }

    public void setReportTypeNumber(String reportTypeNumber) {
        this.reportTypeNumber = reportTypeNumber;
    }

    public String getReportTypeName() {
        return reportTypeName;
    }

    public void setReportTypeName(String reportTypeName) {
        this.reportTypeName = reportTypeName;
    }
}
