/*
 * Hands out the receivers that write a page's edited cells back into report data: one for a plan
 * report and one for a plan change report.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.spread.datamanager.impl.PlanChangeReportDataReceiver;
import kd.tmc.fpm.business.spread.datamanager.impl.SpreadReportDataReceiver;

public class ReportDataReceiverFactory {

    private ReportDataReceiverFactory() {
    }

    public static ISpreadDataReceiver createReportDataReceiver(Report report) {
        return new SpreadReportDataReceiver(report);
    }

    public static ISpreadDataReceiver createPlanChangeDataReceiver(PlanChangeReport planChangeReport) {
        return new PlanChangeReportDataReceiver(planChangeReport);
    }
}
