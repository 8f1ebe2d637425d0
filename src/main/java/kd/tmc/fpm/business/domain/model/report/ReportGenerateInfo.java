/*
 * What one report to generate needs: the report org, period and parent template, the templates,
 * and the start, close and exchange rate settings.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

/**
 * 报表生成信息
 */
public class ReportGenerateInfo implements Serializable {

    /**
     * Boxed Long, so it stays null until setReportOrgId is called, and callers of getReportOrgId
     * must allow for null.
     */
    private Long reportOrgId;

    /**
     * Id of a period member. It is held apart from reportPeriodId further down, and nothing in
     * this class links the two values.
     */
    private Long periodMemberId;

    private Long parentTemplateId;

    /**
     * setTemplateList keeps the caller's list and getTemplateList hands back that same list, so
     * later changes to it by either side show up here.
     */
    private List<ReportTemplate> templateList;

    /**
     * java.util.Date is mutable and the setters keep the caller's object, so changing that Date
     * afterwards also changes startDate or closeDate here.
     */
    private Date startDate;

    private Date closeDate;

    /**
     * Both exchange rate fields are null until set, and each has its own setter and getter.
     */
    private Long exchangeRateTableId;

    private Date exchangeRateDate;

    private Long systemId;

    private Long reportPeriodId;

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public Long getPeriodMemberId() {
        return periodMemberId;
    }

    public void setPeriodMemberId(Long periodMemberId) {
        this.periodMemberId = periodMemberId;
    }

    public Long getParentTemplateId() {
        return parentTemplateId;
    }

    public void setParentTemplateId(Long parentTemplateId) {
        this.parentTemplateId = parentTemplateId;
    }

    public List<ReportTemplate> getTemplateList() {
        return templateList;
    }

    public void setTemplateList(List<ReportTemplate> templateList) {
        this.templateList = templateList;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setCloseDate(Date closeDate) {
        this.closeDate = closeDate;
    }

    public void setExchangeRateTableId(Long exchangeRateTableId) {
        this.exchangeRateTableId = exchangeRateTableId;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    /**
     * Returns null when setReportPeriodId was never called, like every other field here, since all
     * of them are object types.
     */
    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getCloseDate() {
        return closeDate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public Long getExchangeRateTableId() {
        return exchangeRateTableId;
    }
}
