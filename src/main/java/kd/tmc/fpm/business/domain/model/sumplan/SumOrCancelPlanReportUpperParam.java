/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;
import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

public class SumOrCancelPlanReportUpperParam implements Serializable {
    /*GEN*/
    private String businessType;
    private /*?*/List<MetricMember> needSumMetricS;
    private List<Report> reportPlanList;
    private SumPlanReport sumPlanReport;
    private /*?*/SunReportSumStatus sumStatus;
    private /*?*/FundPlanSystem system;

    private FundPlanSystem system;

    private SunReportSumStatus sumStatus;

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public /*?*/List<MetricMember> getNeedSumMetricS() {
        return needSumMetricS;
    }

    public List<Report> getReportPlanList() {
        return reportPlanList;
    }

    public void setReportPlanList(List<Report> reportPlanList) {
        this.reportPlanList = reportPlanList;
    }

    public SumPlanReport getSumPlanReport() {
        return sumPlanReport;
    }

    public void setSumPlanReport(SumPlanReport sumPlanReport) {
        this.sumPlanReport = sumPlanReport;
    }

    public /*?*/SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public /*?*/FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }
}
