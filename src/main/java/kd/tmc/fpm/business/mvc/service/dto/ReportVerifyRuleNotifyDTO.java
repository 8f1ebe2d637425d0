/*
 * Serializable result of one verify rule check on one report, used to build a notification. It
 * holds the report name and number, pass state, rule id, chosen check result and its effect, the
 * left and right expression values, and lists of member ids per dimension. It also holds
 * organization and period names, commit flags, the warning flag and the warning message. Every
 * field starts null, including pass, and the JVM derives the serialization identity from the class
 * structure.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportVerifyCheckEffectEnum;

/**
 * 报表定制校验
 */
public class ReportVerifyRuleNotifyDTO implements Serializable {

    /**
     * 报表名称
     */
    private String reportName;

    /**
     * 报表编号
     */
    private String reportNumber;

    /**
     * 是否通过
     */
    private Boolean pass;

    /**
     * 选中的校验结果
     */
    private String checkResult;

    /**
     * 校验规则id
     */
    private Long ruleId;

    /**
     * 选中的校验结果生效方式
     */
    private ReportVerifyCheckEffectEnum checkEffect;

    /**
     * 左边表达式结果
     */
    private BigDecimal leftExpressResult;

    /**
     * 右边表达式结果
     */
    private BigDecimal rightExpressResult;

    /**
     * 组织维度成员
     */
    private List<Long> reportOrgDimensionId;

    /**
     * 币别维度成员
     */
    private List<Long> currencyDimensionId;

    /**
     * 科目维度成员
     */
    private List<Long> subjectDimensionId;

    /**
     * 期间维度成员
     */
    private List<Long> periodDimensionId;

    /**
     * 结算类型维度成员
     */
    private List<Long> settlementTypeDimensionId;

    /**
     * 企业维度成员
     */
    private List<Long> companyDimensionId;

    /**
     * 组织维度成员
     */
    private String orgName;

    /**
     * 期间维度成员
     */
    private String periodName;

    /**
     * 是否提交tab内的报表
     */
    private Boolean fromCommit;

    /**
     * 是否批量提交
     */
    private Boolean batchCommit;

    /**
     * Boolean wrapper, null until set; set alongside warnMsg by callers.
     */
    private Boolean warnNotify;

    /**
     * 警告未通过消息
     */
    private String warnMsg;

    public String getCheckResult() {
        return checkResult;
    }

    public void setCheckResult(String checkResult) {
        this.checkResult = checkResult;
    }

    public ReportVerifyCheckEffectEnum getCheckEffect() {
        return checkEffect;
    }

    public void setCheckEffect(ReportVerifyCheckEffectEnum checkEffect) {
        this.checkEffect = checkEffect;
    }

    public BigDecimal getLeftExpressResult() {
        return leftExpressResult;
    }

    public void setLeftExpressResult(BigDecimal leftExpressResult) {
        this.leftExpressResult = leftExpressResult;
    }

    public BigDecimal getRightExpressResult() {
        return rightExpressResult;
    }

    public void setRightExpressResult(BigDecimal rightExpressResult) {
        this.rightExpressResult = rightExpressResult;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public List<Long> getReportOrgDimensionId() {
        return reportOrgDimensionId;
    }

    public void setReportOrgDimensionId(List<Long> reportOrgDimensionId) {
        this.reportOrgDimensionId = reportOrgDimensionId;
    }

    public List<Long> getCurrencyDimensionId() {
        return currencyDimensionId;
    }

    public void setCurrencyDimensionId(List<Long> currencyDimensionId) {
        this.currencyDimensionId = currencyDimensionId;
    }

    public List<Long> getSubjectDimensionId() {
        return subjectDimensionId;
    }

    public void setSubjectDimensionId(List<Long> subjectDimensionId) {
        this.subjectDimensionId = subjectDimensionId;
    }

    public List<Long> getPeriodDimensionId() {
        return periodDimensionId;
    }

    public void setPeriodDimensionId(List<Long> periodDimensionId) {
        this.periodDimensionId = periodDimensionId;
    }

    public List<Long> getSettlementTypeDimensionId() {
        return settlementTypeDimensionId;
    }

    public void setSettlementTypeDimensionId(List<Long> settlementTypeDimensionId) {
        this.settlementTypeDimensionId = settlementTypeDimensionId;
    }

    public List<Long> getCompanyDimensionId() {
        return companyDimensionId;
    }

    public void setCompanyDimensionId(List<Long> companyDimensionId) {
        this.companyDimensionId = companyDimensionId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getPeriodName() {
        return periodName;
    }

    public void setPeriodName(String periodName) {
        this.periodName = periodName;
    }

    public Boolean getFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(Boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    /**
     * Unboxes the stored Boolean, so setPass must be called before this is read.
     */
    public boolean isPass() {
        return pass;
    }

    /**
     * Takes a primitive, so after this call the field is never null.
     */
    public void setPass(boolean pass) {
        this.pass = pass;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getReportNumber() {
        return reportNumber;
    }

    public void setReportNumber(String reportNumber) {
        this.reportNumber = reportNumber;
    }

    public Boolean getBatchCommit() {
        return batchCommit;
    }

    public void setBatchCommit(Boolean batchCommit) {
        this.batchCommit = batchCommit;
    }

    /**
     * Returns the wrapper, which may be null when never set.
     */
    public Boolean getWarnNotify() {
        return warnNotify;
    }

    public void setWarnNotify(Boolean warnNotify) {
        this.warnNotify = warnNotify;
    }

    public String getWarnMsg() {
        return warnMsg;
    }

    public void setWarnMsg(String warnMsg) {
        this.warnMsg = warnMsg;
    }
}
