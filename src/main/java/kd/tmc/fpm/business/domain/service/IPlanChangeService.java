/*
 * Domain operations on plan change records: building a change report's rows from its original
 * report (with the stored adjustments laid over them) and preparing a record for saving.
 */
package kd.tmc.fpm.business.domain.service;

import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;

public interface IPlanChangeService {

    /**
     * Builds the change report's rows for the sheet described by the header.
     */
    void transfer(Report report, PlanChangeReport changeReport, FundPlanSystem system, PlanChangeHeader header);

    /**
     * Builds the change report's rows from the original report's data.
     */
    void changeDataBuildByRD(PlanChangeReport changeReport, Report report);

    void beforeSave(PlanChangeRecord record, FundPlanSystem system, List<Report> originalReports);
}
