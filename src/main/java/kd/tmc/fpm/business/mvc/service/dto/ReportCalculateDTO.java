/*
 * Input of a report calculation: the report, its fund plan system and, optionally, the report data
 * to limit the calculation to.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

public class ReportCalculateDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataSource report;

    private FundPlanSystem system;

    /**
     * 计算范围，空则整张报表
     */
    private List<ReportData> scopeData;

    public ReportDataSource getReport() {
        return report;
    }

    public void setReport(ReportDataSource report) {
        this.report = report;
    }

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public List<ReportData> getScopeData() {
        return scopeData;
    }

    public void setScopeData(List<ReportData> scopeData) {
        this.scopeData = scopeData;
    }
}
