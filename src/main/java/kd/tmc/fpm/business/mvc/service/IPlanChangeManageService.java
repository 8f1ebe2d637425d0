/*
 * Declares the page operations for editing a plan change sheet shown as a spreadsheet. A sheet is
 * opened through one of the load overloads, each of which returns an IReportDataManagerV2. The
 * caller passes that manager back to save, update, copy, deleteRows and getF7Filter, each time
 * together with a CellDataSource. Cell edits come back as lists of Cell or ReportCalcVal.
 * updateCellData and audit take the older IReportDataManager type instead of the V2 manager.
 */
package kd.tmc.fpm.business.mvc.service;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IPlanChangeManageService {

    /**
     * 打开调整表
     *
     * @param planId 方案id
     * @param planChangeId 调整表id
     * @param copyReportId 参照快照id
     * @param planChangeHeader 页面控件状态
     * @return
     */
    FpmOperateResult<IReportDataManagerV2> load(Long planId, Long planChangeId, String copyReportId, PlanChangeHeader planChangeHeader, IFpmPageCacheService pageCacheService);

    /**
     * Opens the sheet from a plan, an organization and a list of period IDs instead of from an
     * existing change sheet ID. The reference snapshot ID, header and page cache are passed in the
     * same way as in the first overload.
     */
    FpmOperateResult<IReportDataManagerV2> load(Long planId, Long orgId, List<Long> periodIds, String copyReportId, PlanChangeHeader planChangeHeader, IFpmPageCacheService pageCacheService);
    /**
     * 保存数据
     * @param dataManager
     * @param planChange
     * @param dataSource
     * @return
     */
    FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 dataManager, PlanChangeRecord planChange, CellDataSource dataSource);

    /**
     * 实时计算
     * @param dataManager
     * @param updateInfoList
     * @return
     */
    FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager dataManager, List<CellDataUpdateInfo> updateInfoList);

    /**
     * 生效
     * @param dataManager
     * @return
     */
    FpmOperateResult<IReportDataManager> audit(IReportDataManager dataManager);

    /**
     * 计算分析
     * @param dataManager
     * @param updateInfoList
     * @param dataSource
     * @return
     */
    FpmOperateResult<List<Cell>> update(IReportDataManagerV2 dataManager, List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource);

    FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 dataManager, List<CopyDataInfo> copyDataInfoList, CellDataSource dataSource);

    /**
     * Takes the AskExecuteEvent raised by the spreadsheet command together with the manager and
     * the data source, and returns the resulting list of Cell.
     */
    FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, AskExecuteEvent event);

    /**
     * Returns QFilter conditions for the given row number and page ID, built from the same manager
     * and data source as the other cell operations.
     */
    FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, int row, String pageId, CellDataSource dataSource);

    /**
     * Takes report IDs, while the method with the same name in IPlanChangeBizService takes
     * adjustment record IDs.
     */
    FpmOperateResult<List<Long>> checkAdjustedAvailableAmt(List<Long> reportIds);

}
