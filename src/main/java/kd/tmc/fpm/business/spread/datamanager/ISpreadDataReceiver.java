/*
 * Takes the cells of an edited sheet, as held in the page's cell data source, back into a report's
 * data.
 */
package kd.tmc.fpm.business.spread.datamanager;

import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

public interface ISpreadDataReceiver {

    void receiveReportData(FundPlanSystem system, CellDataSource cellDS);
}
