/*
 * Records on income/expense collection bills (fpm_inoutcollect) which plan report their amounts
 * were fetched into: one entry row per report with the report, system, org, period and report
 * type.
 */
package kd.tmc.fpm.business.dataproc.save.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.dataproc.save.IInOutCollectSaveService;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public class InOutCollectSaveServiceImpl implements IInOutCollectSaveService {

    /**
     * Keys of the map are bill ids; only those that are collection bills are touched. A bill that
     * already has a row for the report gets it rewritten, otherwise a row is added.
     */
    @Override
    public void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> bizBillAndRDMap) {
        if (bizBillAndRDMap == null || bizBillAndRDMap.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("fpm_inoutcollect", "id,entryentity",
                new QFilter[]{new QFilter("id", "in", bizBillAndRDMap.keySet())});
        if (bills.length == 0) {
            return;
        }
        Long orgId = report.getCompanyMemberList() == null || report.getCompanyMemberList().isEmpty()
                ? null : report.getCompanyMemberList().get(0).getId();
        for (DynamicObject bill : bills) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").stream()
                    .filter(entry -> Objects.equals(entry.get("entry_relateplanreportid"), report.getId()))
                    .findFirst()
                    .orElseGet(() -> bill.getDynamicObjectCollection("entryentity").addNew());
            row.set("entry_relateplanreport", report.getId());
            row.set("entry_relateplanreportid", report.getId());
            row.set("entry_bodysys", report.getSystemId());
            row.set("entry_reportorg", orgId);
            row.set("entry_reportperiod", report.getCurrentReportPeriod().getId());
            row.set("entry_reporttype", report.getReportPeriodType() == null ? null : report.getReportPeriodType().getReportPeriodId());
        }
        SaveServiceHelper.save(bills);
    }
}
