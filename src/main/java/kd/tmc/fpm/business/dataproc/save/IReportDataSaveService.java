/*
 * Saves plan reports: the head fields and the data rows of one report, or data rows by system.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IReportDataSaveService {

    // 保存报表（表头与数据）
    FpmOperateResult<Boolean> saveReportData(Report report);

    // 保存报表数据
    FpmOperateResult<Boolean> saveReportData(List<ReportData> reportDataList, Long systemId);
}
