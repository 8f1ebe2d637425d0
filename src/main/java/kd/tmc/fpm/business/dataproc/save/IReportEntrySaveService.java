/*
 * Writes the entries of a plan report: head fields, main and detail dimension rows, remark
 * (auxiliary) rows and source-document rows, either on a loaded fpm_report DynamicObject or
 * directly through IDataSaveService by report id.
 */
package kd.tmc.fpm.business.dataproc.save;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.dataproc.save.domain.DataSaveResult;
import kd.tmc.fpm.business.dataproc.save.domain.UpdateResult;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataWrapper;
import kd.tmc.fpm.business.mvc.service.DataParamFillBack;

public interface IReportEntrySaveService {

    // 更新报表表头字段
    void updateReportHead(Report report, DynamicObject reportDy);

    // 新增报表数据分录（主分录、明细分录）
    void saveReportData(List<ReportData> reportDataList, Long systemId);

    // 更新报表数据金额
    void updateReportData(List<ReportData> reportDataList, Long systemId);

    // 在报表对象上新增/更新/删除数据分录
    DataSaveResult saveOrUpdateReportData(List<ReportData> reportDataList, DynamicObject reportDy);

    // 同步备注（辅助信息）分录
    void saveOrUpdateRemarkEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy);

    // 同步来源单据分录
    void saveOrUpdateSourceIdEntry(List<ReportData> reportDataList, DataSaveResult dataSaveResult, DynamicObject reportDy);

    // 新增来源单据分录
    void saveSourceIdEntry(List<ReportData> reportDataList);

    // 按SQL更新报表数据
    UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, String sql,
                                  DataParamFillBack<ReportData, List<Object>> biConsumer);

    UpdateResult updateReportData(List<ReportData> reportDataList, Long systemId, IDataSaveService.SqlInfo sqlInfo,
                                  DataParamFillBack<ReportData, List<Object>> biConsumer);

    // 新增或更新辅助信息
    void saveOrUpdateAuxiliaryReportDataForFix(List<ReportDataWrapper> reportDataWrapperList);
}
