/*
 * Input for a report query: it names the report and body system and may narrow the query by
 * period, org, plan type, process and report status, and by per-dimension value filters. The
 * no-argument constructor leaves every field null or false. The three-argument one sets only the
 * report id, the body system id and the smart-version flag, so the other filters must come through
 * the setters. isFilterByDimVal tells callers whether the dimension filter map holds any entries.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.enums.ReportPlanType;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.enums.ReportStatus;

/**
 * 查询报表对象的入参
 */
public class BizReportQueryParam implements Serializable{

    private Long reportId;
    private Long bodySysId;
    private Long reportPeriodId;
    private Long reportOrgId;
    /**
     * Maps a dimension id to the values allowed for it. A null or empty map means no dimension
     * filtering.
     */
    private Map<Long, List<Object>> dimFilterMap;
    private ReportPlanType reportPlanType;
    private ReportProcessStatus processStatus;
    private ReportStatus reportStatus;
    // 是否查询主表
    private boolean mainTable;
    /**
     * Set through the constructor or setSmartVersion, whose name drops the field's "is" prefix.
     */
    private boolean isSmartVersion;

    /**
     * Every field stays null or false until set.
     */
    public BizReportQueryParam(){}

    public BizReportQueryParam(Long reportId, Long bodySysId, boolean isSmartVersion){
        this.reportId = reportId;
        this.bodySysId = bodySysId;
        this.isSmartVersion = isSmartVersion;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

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

    public Long getReportOrgId() {
        return reportOrgId;
    }

    public void setReportOrgId(Long reportOrgId) {
        this.reportOrgId = reportOrgId;
    }

    public ReportPlanType getReportPlanType() {
        return reportPlanType;
    }

    public void setReportPlanType(ReportPlanType reportPlanType) {
        this.reportPlanType = reportPlanType;
    }

    public ReportProcessStatus getProcessStatus() {
        return this.processStatus;
    }

    public void setProcessStatus(ReportProcessStatus processStatus) {
        this.processStatus = processStatus;
    }

    public ReportStatus getReportStatus() {
        return this.reportStatus;
    }

    public void setReportStatus(ReportStatus reportStatus) {
        this.reportStatus = reportStatus;
    }

    public boolean isSmartVersion() {
        return isSmartVersion;
    }

    public void setSmartVersion(boolean smartVersion) {
        isSmartVersion = smartVersion;
    }

    public boolean isMainTable() {
        return mainTable;
    }

    public void setMainTable(boolean mainTable) {
        this.mainTable = mainTable;
    }

    public Map<Long, List<Object>> getDimFilterMap() {
        return dimFilterMap;
    }

    public void setDimFilterMap(Map<Long, List<Object>> dimFilterMap) {
        this.dimFilterMap = dimFilterMap;
    }
    public boolean isFilterByDimVal() {
        // Returns false for both a null map and an empty one, so callers may leave the map unset.
        return this.dimFilterMap != null && !this.dimFilterMap.isEmpty();
    }
}
