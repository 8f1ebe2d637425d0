/*
 * Parameters of a report rule check: the reports to verify (or check items already built), where
 * the data come from and whether the check runs on a (batch) submit.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;

/**
 * Holder with no checks: verifyReports and ruleChecks are independent fields, and nothing here
 * requires either or stops both being set.
 */
public class ReportRuleCheckParamDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set; the list is stored by reference, not copied.
     */
    private List<VerifyReport> verifyReports;

    /**
     * 已有的校验项
     */
    private List<ReportRuleCheckDTO> ruleChecks;

    /**
     * Null until set; the enum value is stored as given.
     */
    private ReportDataSourceType dataSourceType;

    /**
     * The report manager carried as JSON text; nothing in this class parses or checks it.
     */
    private String reportManagerJson;

    /**
     * 是否提交时校验
     */
    private boolean fromCommit;

    /**
     * 是否批量提交
     */
    private boolean batchCommit;

    public List<VerifyReport> getVerifyReports() {
        return verifyReports;
    }

    public void setVerifyReports(List<VerifyReport> verifyReports) {
        this.verifyReports = verifyReports;
    }

    public List<ReportRuleCheckDTO> getRuleChecks() {
        return ruleChecks;
    }

    public void setRuleChecks(List<ReportRuleCheckDTO> ruleChecks) {
        this.ruleChecks = ruleChecks;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(ReportDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }

    /**
     * Primitive boolean, so a parameter whose flag was never set reads false, that is, not checked
     * on a commit.
     */
    public boolean isFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    /**
     * Independent of fromCommit here: batchCommit can be true while fromCommit is false, and this
     * class does not reject that.
     */
    public boolean isBatchCommit() {
        return batchCommit;
    }

    public void setBatchCommit(boolean batchCommit) {
        this.batchCommit = batchCommit;
    }
}
