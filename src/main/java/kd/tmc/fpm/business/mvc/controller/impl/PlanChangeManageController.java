/*
 * Drives the plan-change spreadsheet page. Each public action wraps a service call in an
 * AbstractFpmFormOperate, runs it through doFormOperate, and then pushes the returned cells into
 * the page's cell data source and the view. Between requests the report data manager lives only as
 * JSON in the view's page cache, under one key. load writes that key; save, update, copy,
 * deleteRows and getF7Filter read it back, so they depend on an earlier load. An action that
 * changes the manager must serialize it back, or the next request works on the old state.
 * renderCellStyle colours the amount cells in the adjustment and adjusted-available-balance
 * columns after load and update.
 */
package kd.tmc.fpm.business.mvc.controller.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.controller.BaseManageController;
import kd.tmc.fpm.business.mvc.controller.IPlanChangeManageController;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.service.IPlanChangeManageService;
import kd.tmc.fpm.business.mvc.service.impl.PlanChangeManageServiceImpl;
import kd.tmc.fpm.business.mvc.view.IPlanChangeManageView;
import kd.tmc.fpm.business.mvc.view.IReportVerifyView;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportDataManagerV2;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleConvert;
import kd.tmc.fpm.business.spread.generator.AuxiliaryCellStyleInfo;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.report.IReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * @Package: kd.tmc.fpm.business.mvc.controller.impl
 * @ClassName: PlanChangeManageController
 * @Description: 计划调整
 */
public class PlanChangeManageController extends BaseManageController implements IPlanChangeManageController {
    /**
     * Page view that supplies the page id, page cache and refer index, and receives refreshed page
     * dimensions, books and cells.
     */
    private IPlanChangeManageView view;
    /**
     * Built by the constructor. Every call shown here passes the manager and cell data source in
     * explicitly instead of leaving them with the service.
     */
    private IPlanChangeManageService service;
    /**
     * Used only to show the verification dialog when the adjusted-available-balance check fails.
     */
    private IReportVerifyView iVerifyView;
    private static final Log logger = LogFactory.getLog(PlanChangeManageController.class);

    public PlanChangeManageController(IPlanChangeManageView view, IReportVerifyView iVerifyView){
        this.view = view;
        this.iVerifyView = iVerifyView;
        this.service = new PlanChangeManageServiceImpl();
    }

    /**
     * Loads the bill by id and report, using the view's refer index. On success it refreshes the
     * page dimensions, builds a Book from the current calc model, caches and styles its cells,
     * shows it, and replaces the cached manager.
     */
    @Override
    public void load(Long id, Long reportId, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_0", "tmc-fpm-business");
        AbstractFpmFormOperate<IReportDataManagerV2> fpmViewOperate = new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();

                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                // The styling call below reads column metadata from this page's cell data source,
                // so the book's cells are cached ahead of it.
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId(), Boolean.FALSE.booleanValue());
                //渲染样式
                renderCellStyle(getCellDataSource(view.getPageId()), manager.getSystem(), book.getSheet().getCellList());
                //显示到页面
                view.refreshBook(book);
                // The old manager JSON is removed before the new one is stored, so the cache holds
                // the manager that produced the displayed book.
                clearManagerCache();
                setManagerCache(manager);
            }
        };
        doFormOperate(fpmViewOperate);
    }

    /**
     * Same flow as the other load, except the service also receives the selected page dimension
     * ids in pageDimS.
     */
    @Override
    public void load(Long id, Long reportId, List<Long> pageDimS, String pageId) {
        String option = ResManager.loadKDString("加载调整单", "PlanChangeManageController_1", "tmc-fpm-business");
        AbstractFpmFormOperate<IReportDataManagerV2> fpmViewOperate = new AbstractFpmFormOperate<IReportDataManagerV2>(view, option, Boolean.FALSE) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                return service.load(id, reportId, pageDimS, pageId, view.getReferIndex(), getCacheService(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
                IReportDataManagerV2 manager = result.getData();
                ReportCalcModel currCalcModel = manager.getCurrCalcModel();
                ReportTemplate reportTemplate = manager.getReportTemplate();

                view.refreshPageDim(currCalcModel.getPageDimValList(), true, reportTemplate);

                IReportSpreadDataGenerator spreadDataGenerator = SpreadDataGeneratorFactory.createReportDataGenerator();
                Book book = spreadDataGenerator.generate(currCalcModel);
                cacheBookCell(book, currCalcModel, reportTemplate.getTemplateType(), view.getPageId(), Boolean.FALSE.booleanValue());
                //渲染样式
                renderCellStyle(getCellDataSource(view.getPageId()), manager.getSystem(), book.getSheet().getCellList());
                //显示到页面
                view.refreshBook(book);
                clearManagerCache();
                setManagerCache(manager);
            }
        };
        doFormOperate(fpmViewOperate);
    }

    /**
     * Sends the cached manager, the change record and the page's cell data source to the service.
     * Success goes only to the base handling, and the manager is not written back to the cache
     * here.
     */
    @Override
    public void save(PlanChangeRecord planChangeRecord) {
        String option = ResManager.loadKDString("保存报表", "PlanChangeManageController_2", "tmc-fpm-business");
        AbstractFpmFormOperate<IReportDataManagerV2> fpmViewOperate = new AbstractFpmFormOperate<IReportDataManagerV2>(view, option) {
            @Override
            public FpmOperateResult<IReportDataManagerV2> doOperate() {
                logger.info(String.format("%s 操作开始执行", option));

                IReportDataManagerV2 manager = getManagerFromCache();

                return service.save(manager, planChangeRecord, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<IReportDataManagerV2> result) {
                super.onOperateSuccess(result);
            }
        };

        doFormOperate(fpmViewOperate);
    }

    @Override
    public void update(List<Cell> cells) {
        String option = ResManager.loadKDString("更新单元格", "PlanChangeManageController_3", "tmc-fpm-business");
        // The manager is deserialized once, when update is called. Both hooks capture it, so the
        // instance the service changes is the same one serialized back on success.
        IReportDataManagerV2 manager = getManagerFromCache();
        AbstractFpmFormOperate<List<Cell>> fpmViewOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {

                // The deserialized manager is given this page's cache service before the service
                // works with it.
                manager.setCacheService(getCacheService(view.getPageId()));
                // Null cells are dropped and each remaining cell becomes row, column and new
                // value. For example, a cell at row 3, column 5 typed as 100 gives
                // CellDataUpdateInfo(3, 5, 100).
                List<CellDataUpdateInfo> updateCells = cells.stream().filter(Objects::nonNull).map(cell -> {
                    return new CellDataUpdateInfo(cell.getRow(), cell.getCol(), cell.getNewValue());
                }).collect(Collectors.toList());

                return service.update(manager, updateCells, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                super.onOperateSuccess(result);

                List<Cell> cells1 = result.getData();
                CellDataSource cellDataSource = getCellDataSource(view.getPageId());
                // The cast assumes every returned Cell is a CacheCell; any other Cell type throws
                // ClassCastException.
                cellDataSource.updateCell(cells1.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                //序列化回缓存
                setManagerCache(manager);
                if (EmptyUtil.isNoEmpty(cells1)) {
                    // Each cell's style is rebuilt from its style mark and its spans are reset to
                    // 1. The cell is therefore drawn as a single unmerged cell, and the amount
                    // colouring below lands on a fresh style.
                    cells1.stream().forEach(cell -> {
                        String cellStyleMark = cell.getCellStyleMark();
                        AuxiliaryCellStyleInfo auxiliaryCellStyleInfo = new AuxiliaryCellStyleConvert().toAuxiliaryCellStyle(cellStyleMark);
                        CellStyleInfo cellStyleInfo = auxiliaryCellStyleInfo.generateStyle();
                        cell.setStyleInfo(cellStyleInfo);
                        cell.setColSpan(1);
                        cell.setRowSpan(1);
                    });
                    //渲染样式
                    renderCellStyle(cellDataSource, manager.getSystem(), cells1);
                    view.updateCell(cells1);
                }
            }
        };

        doFormOperate(fpmViewOperate);
    }

    /**
     * Drops the cached manager, then releases the rest of the page's state through
     * release(pageId).
     */
    @Override
    public void release() {
        clearManagerCache();
        release(view.getPageId());
    }

    /**
     * Works like update, but sends each cell's display value instead of its new value. The
     * returned cells are not restyled.
     */
    @Override
    public void copy(List<Cell> cells) {
        IReportDataManagerV2 manager = getManagerFromCache();

        String option = ResManager.loadKDString("单元格复制", "PlanChangeManageController_4", "tmc-fpm-business");
        AbstractFpmFormOperate<List<Cell>> fpmViewOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                manager.setCacheService(getCacheService(view.getPageId()));
                List<CopyDataInfo> copyDatas = cells.stream().filter(Objects::nonNull).map(cell -> {
                    return new CopyDataInfo(cell.getRow(), cell.getCol(), cell.getDisplayValue());
                }).collect(Collectors.toList());
                return service.copy(manager, copyDatas, getCellDataSource(view.getPageId()));
            }

            @Override
            public void onOperateSuccess(FpmOperateResult<List<Cell>> result) {
                // The manager is written back whatever the result holds, so even when no cells
                // come back the copied state is kept for the next request.
                clearManagerCache();
                setManagerCache(manager);

                List<Cell> upCells = result.getData();
                if (EmptyUtil.isNoEmpty(upCells)) {
                    CellDataSource cellDataSource = getCellDataSource(view.getPageId());
                    cellDataSource.updateCell(upCells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                    view.updateCell(upCells);
                }
            }
        };

        doFormOperate(fpmViewOperate);
    }

    /**
     * The service deletes rows described by the spreadsheet command event, using the cached
     * manager.
     */
    @Override
    public void deleteRows(AskExecuteEvent event) {
        String option = ResManager.loadKDString("删除行", "PlanChangeManageController_5", "tmc-fpm-business");
        AbstractFpmFormOperate<List<Cell>> fpmViewOperate = new AbstractFpmFormOperate<List<Cell>>(view, option) {
            @Override
            public FpmOperateResult<List<Cell>> doOperate() {
                IReportDataManagerV2 manager = getManagerFromCache();
                FpmOperateResult<List<Cell>> delRowResult = service.deleteRows(manager, getCellDataSource(view.getPageId()), event);
                // The cache is rewritten only on success or warning, so a failed deletion leaves
                // the previously cached manager in place.
                if (delRowResult.isSuccess() || delRowResult.isWarning()) {
                    clearManagerCache();
                    setManagerCache(manager);
                }
                return delRowResult;
            }

            @Override
            public void afterDoThings(FpmOperateResult<List<Cell>> result) {
                super.afterDoThings(result);

                List<Cell> cells = result.getData();
                if (EmptyUtil.isNoEmpty(cells)) {
                    CellDataSource cellDataSource = getCellDataSource(view.getPageId());
                    cellDataSource.updateCell(cells.stream().map(o -> (CacheCell) o).collect(Collectors.toList()));
                    view.updateCell(cells);
                }
            }
        };

        doFormOperate(fpmViewOperate);
    }

    /**
     * Asks the service for lookup filters for the given column and name, based on the cached
     * manager, and returns the data carried by the result.
     */
    public List<QFilter> getF7Filter(int row, int col, String name) {
        FpmOperateResult<List<QFilter>> qfilters = service.getF7Filter(getManagerFromCache(), col, name, getCellDataSource(view.getPageId()));
        return qfilters.getData();
    }

    /**
     * Runs the service check on the bill ids. If it fails, the messages are shown in a
     * verification dialog and the triggering operation is cancelled.
     */
    @Override
    public void checkAdjustedAvailableAmt(List<Long> ids, final BeforeDoOperationEventArgs args) {
        AbstractFpmFormOperate<List<Long>> fpmViewOperate = new AbstractFpmFormOperate<List<Long>>(view, ResManager.loadKDString("调整后可用余额校验", "PlanChangeManageController_6", "tmc-fpm-business")) {
            @Override
            public FpmOperateResult<List<Long>> doOperate() {
                return service.checkAdjustedAvailableAmt(ids);
            }

            // The empty override replaces the base success handling, so a passing check shows
            // nothing and leaves the operation to continue.
            @Override
            public void onOperateSuccess(FpmOperateResult<List<Long>> result) {
            }

            @Override
            public void onOperateError(FpmOperateResult<List<Long>> result) {
                // A capacity of 4 with load factor 1 holds the two entries without resizing.
                Map<String, String> customShowParameter = new HashMap<>(4, 1);
                customShowParameter.put("verify_type", "check_adjusted_available_amt");
                // All messages from the result are joined with line breaks into one notification
                // text.
                customShowParameter.put("notify_msg", String.join("\n", result.getMessageList()));
                iVerifyView.showVerifyResultDialog(customShowParameter);
                // Cancelling through args stops the form operation that triggered this check.
                args.setCancel(Boolean.TRUE);
            }
        };

        doFormOperate(fpmViewOperate);
    }

    /**
     * Each call returns a new deserialized instance. Changes to it are lost unless it is passed to
     * setManagerCache.
     */
    private IReportDataManagerV2 getManagerFromCache() {
        String managerJson = view.getCache().get("adjustbill_reportdata_manager_cache");
        return FpmSerializeUtil.deserialize(managerJson, ReportDataManagerV2.class);
    }

    private void setManagerCache(IReportDataManagerV2 manager) {
        String managerJson = FpmSerializeUtil.serialize(manager);
        view.getCache().put("adjustbill_reportdata_manager_cache", managerJson);
    }

    private void clearManagerCache() {
        view.getCache().remove("adjustbill_reportdata_manager_cache");
    }

    /**
     * Finds the leaf column-dimension columns whose calc value is an adjust-data-type member
     * numbered as the adjustment amount or the adjusted available balance. It then colours the
     * amount cells of the given data cells that sit in those columns.
     */
    private void renderCellStyle(CellDataSource cellDataSource, FundPlanSystem fundPlanSystem, List<Cell> cells) {
        //获取列维度值
        List<ReportCalcValTreeNode> leafColDims = cellDataSource.getMeta().getColDimTree().getLeafList();

        //调整额交叉列集合
        Set<Integer> adjustCols = new HashSet<>(10);
        //调整后可用余额交叉列集合
        Set<Integer> adjustedAvaAmtCols = new HashSet<>(10);
        //调整维度中属于调整后可用余额和调整额的维度值
        Map<Long, String> virDimNumberMap = fundPlanSystem.getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE).getMemberList().stream()
                .filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue()) || o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                .collect(Collectors.toMap(o -> o.getId(), o -> o.getNumber()));

        // Example: member 101 is numbered as the adjustment amount, and a leaf whose calc value is
        // 101 sits at column 5, so column 5 goes into adjustCols. Leaves whose value is not a key
        // of the map are skipped.
        leafColDims.stream().filter(o -> virDimNumberMap.containsKey(o.getCalcVal().getValue())).map(o -> o.getCalcVal()).forEach(clac -> {
            String number = virDimNumberMap.get(clac.getValue());
            if(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(number)){
                adjustedAvaAmtCols.add(clac.getCol());
            }else if(PlanChangeReferIndex.ADJUSTAMT.getValue().equals(number)){
                adjustCols.add(clac.getCol());
            }

        });
        //只渲染数据维度单元格
        cells = cells.stream().filter(Objects::nonNull).filter(cell1 -> cell1.getCellDimType() == CellDimTypeEnum.DATADIMS).collect(Collectors.toList());
        for (Cell cell : cells) {
            // Style info is taken from the cell and changed directly, with no copy.
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            //金额类型才渲染
            if(cell.getCellType() != CellTypeEnum.AMOUNT){
                continue;
            }
            Object value = cell.getValue();
            if (adjustCols.contains(col)) {
                //调整列 - 设置底色、字体色
                if(EmptyUtil.isNoEmpty(value)){
                    styleInfo.setBkc("#DFE6FA");
                    styleInfo.setFrc("#000000");
                }else{
                    styleInfo.setFrc("#999999");
                }
            } else if (adjustedAvaAmtCols.contains(col)){
                //调整后可用金额列  - 当金额小于0时候，字体显示红色
                if(EmptyUtil.isNoEmpty(value)){
                    // The value's text is parsed as BigDecimal. For example, "-20.50" compares
                    // below zero and gets the red font, while zero or a positive amount keeps its
                    // colour. Text that is not numeric throws NumberFormatException.
                    BigDecimal val = new BigDecimal(value.toString());
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        styleInfo.setFrc("#ef4136");
                    }
                }
            }
        }
    }
}
