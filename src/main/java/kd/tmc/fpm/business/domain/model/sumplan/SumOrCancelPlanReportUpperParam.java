/*
 * What summing plan reports into (or withdrawing them from) a summary report needs: the plan
 * reports, the summary report, the system, the status to reach, the metrics to sum and the business
 * type of the call.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.SunReportSumStatus;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.SumPlanReport;

/**
 * 汇总或撤回编制表参数
 */
public class SumOrCancelPlanReportUpperParam implements Serializable {

    /**
     * Plain holder with no constructor and no checks: every field starts null and the getters
     * return exactly what was set. Callers must fill each field the summing or withdrawing needs.
     * This field holds the plan reports to sum into the summary report, or to withdraw from it.
     */
    private List<Report> reportPlanList;

    /**
     * The summary report that the plan reports are summed into or withdrawn from.
     */
    private SumPlanReport sumPlanReport;

    /**
     * The system these reports belong to.
     */
    private FundPlanSystem system;

    /**
     * The sum status the call is meant to set.
     */
    private SunReportSumStatus sumStatus;

    /**
     * The metrics whose values are to be summed. The list is held as given, not copied.
     */
    private List<MetricMember> needSumMetricS;

    /**
     * Business type of the call as a free string; this class checks no values.
     */
    private String businessType;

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

    public FundPlanSystem getSystem() {
        return system;
    }

    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public SunReportSumStatus getSumStatus() {
        return sumStatus;
    }

    public void setSumStatus(SunReportSumStatus sumStatus) {
        this.sumStatus = sumStatus;
    }

    public List<MetricMember> getNeedSumMetricS() {
        return needSumMetricS;
    }

    public void setNeedSumMetricS(List<MetricMember> needSumMetricS) {
        this.needSumMetricS = needSumMetricS;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
