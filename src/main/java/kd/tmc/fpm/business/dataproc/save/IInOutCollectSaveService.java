/*
 * Keeps the relation between income/expense collection bills (fpm_inoutcollect) and the report
 * data rows that their amounts were fetched into.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;

public interface IInOutCollectSaveService {

    // 维护单据与报表数据之间的关系
    void saveOrUpdateReportRelation(Report report, Map<Long, List<ReportData>> bizBillAndRDMap);
}
