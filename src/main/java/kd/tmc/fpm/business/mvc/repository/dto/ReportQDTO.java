/*
 * Query conditions for loading reports: system, report period(s), report org(s), plan type,
 * status, process status and whether only main-table reports are wanted. A condition left null
 * (or an empty list) does not filter.
 */
package kd.tmc.fpm.business.mvc.repository.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 报表查询条件
 */
public class ReportQDTO implements Serializable {

    /**
     * Each condition below is stored exactly as it is passed in, with no checks or conversion, so
     * a zero id stays zero and is not treated as unset.
     */
    private static final long serialVersionUID = 1L;

    private Long bodySysId;

    /**
     * Kept apart from reportPeriodIdList. Setting one leaves the other as it was, so both can be
     * set on the same query.
     */
    private Long reportPeriodId;

    /**
     * The setter stores the caller's list reference without copying it, so changes the caller
     * makes to that list later are seen through this getter.
     */
    private List<Long> reportPeriodIdList;

    private Long reportOrgId;

    /**
     * The same holds as for the period list: the reference is kept as given, and the single org id
     * is independent of it.
     */
    private List<Long> reportOrgIdList;

    private ReportPlanType reportPlanType;

    private ReportStatus reportStatus;

    private ReportProcessStatus processStatus;

    /**
     * 是否主表，空则不限
     */
    private Boolean mainTable;

    /**
     * 是否拆分指标
     */
    private boolean split;

    public Long getBodySysId() {
        return bodySysId;
    }

    public void setBodySysId(Long bodySysId) {
        this.bodySysId = bodySysId;
    }

    public Long getReportPeriodId() {
        return reportPeriodId;
    }

    public void setReportPeriodId(Long reportPeriodId) {
        this.reportPeriodId = reportPeriodId;
    }

    public List<Long> getReportPeriodIdList() {
        return reportPeriodIdList;
    }

    public void setReportPeriodIdList(List<Long> reportPeriodIdList) {
        this.reportPeriodIdList = reportPeriodIdList;
    }

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public List<Long> getReportOrgIdList() {
        return reportOrgIdList;
    }

    public void setReportOrgIdList(List<Long> reportOrgIdList) {
        this.reportOrgIdList = reportOrgIdList;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportStatus getReportStatus() {
        return reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public ReportProcessStatus getProcessStatus() {
        return processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    /**
     * Returns the Boolean wrapper, which is null when the condition was never set. Unboxing it
     * straight into a boolean would then throw NullPointerException.
     */
    public Boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(Boolean mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * split is a primitive, so unlike mainTable it has no unset state and reads false until this
     * is called.
     */
    public void setSplit(boolean split) {
        this.split = split;
    }
}
