/*
 * Serializable query parameter for a report: the report id, an optional FundPlanSystem and two
 * Boolean flags for reference data and roll data.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 报表查询类参数
 */
public class ReportQueryParamDTO implements Serializable {
    private FundPlanSystem system;
    private Long reportId;
    private Boolean queryRefData;
    private Boolean queryRollData;

    /**
     * None of the constructors set the two flags, so they stay null rather than false until their
     * setters are called.
     */
    public ReportQueryParamDTO(){

    }
    public ReportQueryParamDTO(Long reportId){
        this.reportId = reportId;
    }

    public ReportQueryParamDTO(Long reportId, FundPlanSystem system) {
        this.reportId = reportId;
        this.system = system;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    /**
     * Returns null when the flag was never set, so callers that unbox it must handle that case.
     */
    public Boolean getQueryRefData() {
        return queryRefData;
    }

    public void setQueryRefData(Boolean queryRefData) {
        this.queryRefData = queryRefData;
    }

    public Boolean getQueryRollData() {
        return queryRollData;
    }

    public void setQueryRollData(Boolean queryRollData) {
        this.queryRollData = queryRollData;
    }
}
