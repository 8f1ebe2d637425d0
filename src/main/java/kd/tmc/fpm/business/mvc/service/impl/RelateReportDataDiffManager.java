/*
 * Relate report data manager that carries amount differences: given source rows and their lock
 * and actual differences, it works out the differences of the related (summary) rows above them,
 * each the sum of the differences of the sources it covers.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;

public class RelateReportDataDiffManager extends RelateReportDataManager {

    private final List<ControlAmountCache.AmountInfo> amountInfoList;

    /**
     * system may be null; the sources' system is then loaded.
     */
    public RelateReportDataDiffManager(List<ReportData> sourceReportDataList, List<ControlAmountCache.AmountInfo> amountInfoList,
                                       FundPlanSystem system) {
        this.amountInfoList = amountInfoList;
        ControlContext controlContext = new ControlContext();
        FundPlanSystem fundPlanSystem = system;
        if (fundPlanSystem == null && !sourceReportDataList.isEmpty() && sourceReportDataList.get(0).getSystemId() != null) {
            fundPlanSystem = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(sourceReportDataList.get(0).getSystemId());
        }
        if (fundPlanSystem != null) {
            controlContext.addSystem(fundPlanSystem);
        }
        buildManager(sourceReportDataList, controlContext);
    }

    /**
     * The differences of the related rows (the sources' own differences are not repeated).
     */
    public ControlAmountCache getReCalculateDagControlAmountCache() {
        Map<Long, ControlAmountCache.AmountInfo> diffMap = amountInfoList.stream()
                .collect(Collectors.toMap(ControlAmountCache.AmountInfo::getReportDataId, Function.identity(), (a, b) -> a));
        ControlAmountCache cache = new ControlAmountCache();
        for (ReportData related : getRelateReportDataListBySource(sourceReportDataList)) {
            for (ReportData source : sourceReportDataList) {
                ControlAmountCache.AmountInfo diff = diffMap.get(source.getId());
                if (diff == null || !covers(related, source)) {
                    continue;
                }
                cache.updateLockAmount(related.getId(), diff.getLockDiffAmt());
                cache.updateActAmount(related.getId(), diff.getActDiffAmt());
            }
        }
        return cache;
    }
}
