/*
 * Serializable input for checking a report against its custom verify rules. It carries the
 * organization member, report type, period, report and record ids, the data source type and
 * source, the verify rules and the configured manager report JSON. It also holds template type,
 * number, system and commit flags. All fields are independent: setting the FundPlanSystem does not
 * update systemId, and orgId and orgName are set separately. The JVM derives the serialization
 * identity from the class structure, so changing fields changes it. Every field starts null except
 * emptyReport, which starts false.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportDataSourceType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportVerifyRule;

/**
 * 报表定制校验
 */
public class ReportRuleCheckDTO implements Serializable {

    /**
     * 组织维度成员id
     */
    private Long orgId;

    /**
     * 组织维度成员名称
     */
    private String orgName;

    /**
     * 报表类型
     */
    private Long reportTypeId;

    /**
     * 报表期间
     */
    private Long reportPeriodId;

    /**
     * 报表期间名称
     */
    private String reportPeriodName;

    /**
     * 报表id
     */
    private Long reportId;

    /**
     * Kept apart from reportId; the two ids are set and read separately.
     */
    private Long recordId;

    /**
     * 报表数据来源类型
     */
    private ReportDataSourceType dataSourceType;

    /**
     * 取数来源
     */
    private ReportDataSource dataSource;

    /**
     * 报表校验规则
     */
    private List<ReportVerifyRule> verifyRules;

    /**
     * 子报表配置的管理报表
     */
    private String reportManagerJson;

    /**
     * Free-form string; this class applies no set of allowed values.
     */
    private String templateType;

    /**
     * Stored apart from systemId; the setters do not keep the two consistent.
     */
    private FundPlanSystem system;

    private String number;

    /**
     * Boolean wrapper, so it can be null, true or false; callers that unbox it must check for null
     * first.
     */
    private Boolean fromCommit;

    /**
     * Boolean wrapper like fromCommit, null until set.
     */
    private Boolean batchCommit;

    /**
     * 体系id
     */
    private Long systemId;

    /**
     * 是否为无数据源报表
     */
    private boolean emptyReport = false;

    /**
     * Integer wrapper, null until set.
     */
    private Integer allCommitReport;


    /**
     * The accessors below are plain reads and writes with no checks or defaults.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public ReportDataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(ReportDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public List<ReportVerifyRule> getVerifyRules() {
        return verifyRules;
    }

    public void setVerifyRules(List<ReportVerifyRule> verifyRules) {
        this.verifyRules = verifyRules;
    }

    public String getReportPeriodName() {
        return reportPeriodName;
    }

    public void setReportPeriodName(String reportPeriodName) {
        this.reportPeriodName = reportPeriodName;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    public ReportDataSourceType getDataSourceType() {
        return dataSourceType;
    }

    public void setDataSourceType(ReportDataSourceType dataSourceType) {
        this.dataSourceType = dataSourceType;
    }
    public Long getReportTypeId() {
        return reportTypeId;
    }

    public void setReportTypeId(Long reportTypeId) {
        this.reportTypeId = reportTypeId;
    }

    public String getReportManagerJson() {
        return reportManagerJson;
    }

    public void setReportManagerJson(String reportManagerJson) {
        this.reportManagerJson = reportManagerJson;
    }

    public Long getRecordId() {
        return recordId;
    }

    public void setRecordId(Long recordId) {
        this.recordId = recordId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Boolean getFromCommit() {
        return fromCommit;
    }

    public void setFromCommit(Boolean fromCommit) {
        this.fromCommit = fromCommit;
    }

    public Boolean getBatchCommit() {
        return batchCommit;
    }

    public void setBatchCommit(Boolean batchCommit) {
        this.batchCommit = batchCommit;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    /**
     * Primitive flag, so it reads false when never set, unlike the Boolean commit flags.
     */
    public boolean isEmptyReport() {
        return emptyReport;
    }

    public void setEmptyReport(boolean emptyReport) {
        this.emptyReport = emptyReport;
    }

    public Integer getAllCommitReport() {
        return allCommitReport;
    }

    public void setAllCommitReport(Integer allCommitReport) {
        this.allCommitReport = allCommitReport;
    }
}
