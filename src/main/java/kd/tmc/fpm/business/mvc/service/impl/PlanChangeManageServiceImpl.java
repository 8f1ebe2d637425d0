/*
 * Service behind the plan change sheet. load reads the change record for one report and builds the
 * sheet's data manager from it; save writes the sheet's adjustment cells back into the change
 * report and saves the record; the cell operations hand on to the data manager; the balance check
 * hands on to the plan change business service.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportChangeData;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.service.IPlanChangeBizService;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManager;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.ReportDataManagerFactoryV2;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

public class PlanChangeManageServiceImpl implements IPlanChangeManageService {

    private final IPlanChangeBizService planChangeBizService = new PlanChangeBizServiceImpl();

    private final IPlanChangeRepository planChangeRepository = new PlanChangeRepository();

    private final IDimensionRepository dimensionRepository = FpmServiceFactory.getBizService(IDimensionRepository.class);

    private final IReportRepository reportRepository = FpmServiceFactory.getBizService(IReportRepository.class);

    /**
     * planId is the change record id, planChangeId the report shown on the sheet.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long planId, Long planChangeId, String copyReportId, PlanChangeHeader planChangeHeader, IFpmPageCacheService pageCacheService) {
        FundPlanSystem system = loadSystem(planId);
        PlanChangeReport changeReport = loadChangeReport(planId, planChangeId, system, planChangeHeader);
        return FpmOperateResult.success(ReportDataManagerFactoryV2.getAdjustReportDataManager(system, changeReport, pageCacheService));
    }

    /**
     * planId is the change record id, orgId the report shown on the sheet and periodIds the
     * selected page dimension member ids.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> load(Long planId, Long orgId, List<Long> periodIds, String copyReportId, PlanChangeHeader planChangeHeader, IFpmPageCacheService pageCacheService) {
        FundPlanSystem system = loadSystem(planId);
        PlanChangeReport changeReport = loadChangeReport(planId, orgId, system, planChangeHeader);
        return FpmOperateResult.success(ReportDataManagerFactoryV2.getAdjustReportDataManagerByPageDim(system, changeReport, pageCacheService, periodIds));
    }

    /**
     * The sheet's adjustment cells are written into the record's change report of the manager's
     * report, then the record is saved against its original reports.
     */
    @Override
    public FpmOperateResult<IReportDataManagerV2> save(IReportDataManagerV2 dataManager, PlanChangeRecord planChange, CellDataSource dataSource) {
        FundPlanSystem system = dataManager.getSystem();
        Long reportId = dataManager.getReportId();
        planChange.getChangeReportList().stream()
                .filter(changeReport -> reportId.equals(changeReport.getReportId()))
                .findFirst()
                .ifPresent(changeReport -> writeAdjustments(dataManager, dataSource, changeReport));
        List<Report> originalReports = reportRepository.loadReport(new HashSet<>(planChange.getOriginalReportIdList()));
        planChangeBizService.save(planChange, system, originalReports);
        return FpmOperateResult.success(dataManager);
    }

    /**
     * Not used by the sheet, which works with the V2 data manager.
     */
    @Override
    public FpmOperateResult<List<ReportCalcVal>> updateCellData(IReportDataManager dataManager, List<CellDataUpdateInfo> updateInfoList) {
        throw new UnsupportedOperationException("updateCellData");
    }

    /**
     * Not used by the sheet, which works with the V2 data manager.
     */
    @Override
    public FpmOperateResult<IReportDataManager> audit(IReportDataManager dataManager) {
        throw new UnsupportedOperationException("audit");
    }

    @Override
    public FpmOperateResult<List<Cell>> update(IReportDataManagerV2 dataManager, List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
        return FpmOperateResult.success(dataManager.update(updateInfoList, dataSource));
    }

    @Override
    public FpmOperateResult<List<Cell>> copy(IReportDataManagerV2 dataManager, List<CopyDataInfo> copyDataInfoList, CellDataSource dataSource) {
        return FpmOperateResult.success(dataManager.copy(copyDataInfoList, dataSource));
    }

    @Override
    public FpmOperateResult<List<Cell>> deleteRows(IReportDataManagerV2 dataManager, CellDataSource cellDataSource, AskExecuteEvent event) {
        return FpmOperateResult.success(dataManager.deleteRows(cellDataSource, event));
    }

    @Override
    public FpmOperateResult<List<QFilter>> getF7Filter(IReportDataManagerV2 dataManager, int row, String pageId, CellDataSource dataSource) {
        return FpmOperateResult.success(dataManager.getF7Filter(row, pageId, dataSource));
    }

    @Override
    public FpmOperateResult<List<Long>> checkAdjustedAvailableAmt(List<Long> reportIds) {
        return planChangeBizService.checkAdjustedAvailableAmt(reportIds);
    }

    /**
     * The cells of the sheet's adjustment column (the adjust data type member numbered as the
     * adjustment) become the current adjustment of the change row of their original data: the
     * sheet lays each adjustment cell out with the original data id.
     */
    private static void writeAdjustments(IReportDataManagerV2 dataManager, CellDataSource dataSource, PlanChangeReport changeReport) {
        // ids are compared as text: the cached manager and cells may give them back as another number type
        Set<String> adjustMemberIds = dataManager.getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE).getMemberList().stream()
                .filter(member -> PlanChangeReferIndex.ADJUSTAMT.getValue().equals(member.getNumber()))
                .map(member -> String.valueOf(member.getId()))
                .collect(Collectors.toSet());
        Set<Integer> adjustCols = dataManager.getCurrCalcModel().getColDimValList().stream()
                .filter(colVal -> adjustMemberIds.contains(String.valueOf(colVal.getValue())))
                .map(ReportCalcVal::getCol)
                .collect(Collectors.toSet());
        Map<Long, ReportChangeData> rows = changeReport.getReportDataList().stream()
                .filter(ReportChangeData.class::isInstance)
                .map(ReportChangeData.class::cast)
                .filter(row -> row.getOriginalReportDataId() != null)
                .collect(Collectors.toMap(ReportChangeData::getOriginalReportDataId, Function.identity(), (a, b) -> a));
        for (CacheCell cell : dataSource.getAllCell()) {
            ReportChangeData row = cell.getCellDimType() == CellDimTypeEnum.DATADIMS && adjustCols.contains(cell.getCol())
                    && cell.getDataId() != null ? rows.get(Long.valueOf(cell.getDataId().toString())) : null;
            if (row != null) {
                Object value = cell.getValue();
                row.setCurrentAdjustAmt(value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim()));
            }
        }
    }

    private FundPlanSystem loadSystem(Long recordId) {
        PlanChangeRecord record = planChangeRepository.load(recordId);
        return dimensionRepository.loadSystem(record.getSystemId());
    }

    private PlanChangeReport loadChangeReport(Long recordId, Long reportId, FundPlanSystem system, PlanChangeHeader header) {
        PlanChangeRecord record = planChangeBizService.load(recordId, reportId, system, header);
        return record.getChangeReportList().stream()
                .filter(changeReport -> reportId.equals(changeReport.getReportId()))
                .findFirst().get();
    }
}
