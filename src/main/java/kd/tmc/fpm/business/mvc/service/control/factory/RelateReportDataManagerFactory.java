/*
 * Gives relate report data managers built from source report data. Without a given plan system the
 * system of the sources is loaded.
 */
package kd.tmc.fpm.business.mvc.service.control.factory;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.mvc.service.impl.RelateReportDataManager;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class RelateReportDataManagerFactory {

    /**
     * Each call builds a fresh manager over a fresh context; a null system is simply not added, so
     * buildManager then gets a context that holds no system.
     */
    public static IRelateReportDataManager getRelateReportDataManagerInstance(List<ReportData> reportDataList, FundPlanSystem system) {
        RelateReportDataManager manager = new RelateReportDataManager();
        ControlContext controlContext = new ControlContext();
        if (system != null) {
            controlContext.addSystem(system);
        }
        // The system is added before this call so the context handed to buildManager already
        // carries it.
        manager.buildManager(reportDataList, controlContext);
        return manager;
    }

    /**
     * Only the first non-null system id in list order is loaded; the ids of later rows are not
     * compared with it. An empty list, a list with no system id, or a system the repository
     * returns as null all leave system null, and a null list throws at stream().
     */
    public static IRelateReportDataManager getRelateReportDataManager(List<ReportData> reportDataList) {
        FundPlanSystem system = reportDataList.stream()
                .map(ReportData::getSystemId)
                .filter(Objects::nonNull)
                .findFirst()
                .map(systemId -> FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(systemId))
                .orElse(null);
        return getRelateReportDataManagerInstance(reportDataList, system);
    }
}
