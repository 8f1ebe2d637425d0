/*
 * Describes one adjustment line inside a bill. The line is located by template, subject, currency
 * and entry period codes, optionally narrowed by company, settlement type and up to three custom
 * dimension value codes. It then carries the amount to adjust, an optional unit and an optional
 * line-level reason.
 */
package kd.tmc.fpm.business.dataproc.save.domain;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.tmc.fpm.business.domain.enums.AmountUnit;

public class ReportAdjustDataSaveDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * These four codes are annotated as required; the optional ones below may be null or absent in
     * a request.
     */
    @ApiParam(value = "模板编码", required = true)
    private String templateCode;
    @ApiParam(value = "计划科目编码", required = true)
    private String subjectCode;
    @ApiParam(value = "币种编码", required = true)
    private String currencyCode;
    @ApiParam(value = "明细期间编码", required = true)
    private String entryPeriodCode;
    /**
     * Company and settlement type are optional, so code reading them must handle null.
     */
    @ApiParam(value = "公司编码")
    private String companyCode;
    @ApiParam(value = "结算方式编码")
    private String settleTypeCode;
    /**
     * The three custom dimension codes are positional: custom1, custom2 and custom3 are kept apart
     * and are never merged into a list.
     */
    @ApiParam(value = "自定义维度1值code")
    private String custom1Code;
    @ApiParam(value = "自定义维度2值code")
    private String custom2Code;
    @ApiParam(value = "自定义维度3值code")
    private String custom3Code;
    /**
     * BigDecimal keeps its scale, so equals treats 1.0 and 1.00 as different; compareTo treats
     * them as equal.
     */
    @ApiParam(value = "本次调整额度", required = true)
    private BigDecimal currentAdjustAmt;
    /**
     * Optional, so the amount may arrive with no unit attached.
     */
    @ApiParam(value = "金额单位")
    private AmountUnit amountUnit;
    /**
     * Line-level reason, separate from the bill-level adjustReason in ReportAdjustBillSaveDTO.
     */
    @ApiParam(value = "调整原因")
    private String adjustReason;

    public String getSubjectCode() {
        return subjectCode;
    }

    public void setSubjectCode(String subjectCode) {
        this.subjectCode = subjectCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getEntryPeriodCode() {
        return entryPeriodCode;
    }

    public void setEntryPeriodCode(String entryPeriodCode) {
        this.entryPeriodCode = entryPeriodCode;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this.companyCode = companyCode;
    }

    public String getSettleTypeCode() {
        return settleTypeCode;
    }

    public void setSettleTypeCode(String settleTypeCode) {
        this.settleTypeCode = settleTypeCode;
    }

    public String getCustom1Code() {
        return custom1Code;
    }

    public void setCustom1Code(String custom1Code) {
        this.custom1Code = custom1Code;
    }

    public String getCustom2Code() {
        return custom2Code;
    }

    public void setCustom2Code(String custom2Code) {
        this.custom2Code = custom2Code;
    }

    public String getCustom3Code() {
        return custom3Code;
    }

    public void setCustom3Code(String custom3Code) {
        this.custom3Code = custom3Code;
    }

    public BigDecimal getCurrentAdjustAmt() {
        return currentAdjustAmt;
    }

    public void setCurrentAdjustAmt(BigDecimal currentAdjustAmt) {
        this.currentAdjustAmt = currentAdjustAmt;
    }

    public AmountUnit getAmountUnit() {
        return amountUnit;
    }

    public void setAmountUnit(AmountUnit amountUnit) {
        this.amountUnit = amountUnit;
    }

    public String getAdjustReason() {
        return adjustReason;
    }

    public void setAdjustReason(String adjustReason) {
        this.adjustReason = adjustReason;
    }

    /**
     * The accessors for templateCode come last, although the field is declared first; field order,
     * not accessor order, is what the annotations follow.
     */
    public String getTemplateCode() {
        return templateCode;
    }

    public void setTemplateCode(String templateCode) {
        this.templateCode = templateCode;
    }
}
