/*
 * A data manager kept in the page cache between requests. After it is read back it is given the
 * page's cache service again; it hands the page's edited cells to a receiver that writes them
 * into report data.
 */
package kd.tmc.fpm.business.spread.datamanager;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public interface IReportDataManagerV2 extends IReportDataManager {

    void setCacheService(IFpmPageCacheService cacheService);

    void reverseDataToReportDataReceiver(CellDataSource cellDataSource, ISpreadDataReceiver receiver);

    Long getReportId();

    /**
     * Writes typed values into the calc model and recomputes the formulas that read them; returns
     * the changed and recomputed cells.
     */
    List<Cell> update(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource);

    /**
     * Like update, with the pasted display values.
     */
    List<Cell> copy(List<CopyDataInfo> copyDataInfoList, CellDataSource dataSource);

    /**
     * Clears the rows the sheet asks to delete and recomputes what depends on them.
     */
    List<Cell> deleteRows(CellDataSource dataSource, AskExecuteEvent event);

    /**
     * Filters for the base-data choices of a column's cells.
     */
    List<QFilter> getF7Filter(int col, String name, CellDataSource dataSource);
}
