/*
 * The data manager of a report page. It holds the calc model on show, with the report id, template
 * and fund plan system, and is kept as JSON in the page cache between requests (the cache service
 * is not kept and is set again after reading; the system is kept by id and read again). With calcFormula it keeps the data cells' formulas
 * live: visitAllNode recomputes them all when the manager is built, and every cell change
 * recomputes the cells that read it. Changed cells go back to the page as cached cells.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IReportPlanRepositoryV2;
import kd.tmc.fpm.business.mvc.repository.impl.ReportPlanRepositoryV2;
import kd.tmc.fpm.business.spread.datamanager.CellDataUpdateInfo;
import kd.tmc.fpm.business.spread.datamanager.CopyDataInfo;
import kd.tmc.fpm.business.spread.datamanager.IReportDataManagerV2;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.generator.report.ReportSpreadDataGenerator;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.utils.ExcelUtils;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ReportDataManagerV2 implements IReportDataManagerV2 {

    private Long reportId;

    private ReportCalcModel currCalcModel;

    private ReportTemplate reportTemplate;

    /**
     * Not kept in the page cache: its members link to each other; read again by systemId after reading.
     */
    private transient FundPlanSystem system;

    private Long systemId;

    private boolean visitAllNode;

    private boolean calcFormula;

    private IReportPlanRepositoryV2 repository = new ReportPlanRepositoryV2();

    private transient IFpmPageCacheService cacheService;

    /**
     * For reading the manager back from the page cache.
     */
    public ReportDataManagerV2() {
    }

    public ReportDataManagerV2(Long reportId, IFpmPageCacheService cacheService, ReportCalcModel currCalcModel,
                               ReportTemplate reportTemplate, FundPlanSystem system, boolean visitAllNode, boolean calcFormula) {
        this.reportId = reportId;
        this.cacheService = cacheService;
        this.currCalcModel = currCalcModel;
        this.reportTemplate = reportTemplate;
        this.system = system;
        this.systemId = system.getId();
        this.visitAllNode = visitAllNode;
        this.calcFormula = calcFormula;
        if (calcFormula && visitAllNode) {
            new DAGFormulaManagerV2(currCalcModel, true);
        }
    }

    @Override
    public void reverseDataToReportDataReceiver(CellDataSource cellDataSource, ISpreadDataReceiver receiver) {
        receiver.receiveReportData(getSystem(), cellDataSource);
    }

    @Override
    public List<Cell> update(List<CellDataUpdateInfo> updateInfoList, CellDataSource dataSource) {
        Map<String, ReportCalcVal> changed = new LinkedHashMap<>(updateInfoList.size());
        for (CellDataUpdateInfo info : updateInfoList) {
            setCellValue(info.getRow(), info.getCol(), info.getNewValue(), changed);
        }
        return recalculate(changed);
    }

    @Override
    public List<Cell> copy(List<CopyDataInfo> copyDataInfoList, CellDataSource dataSource) {
        Map<String, ReportCalcVal> changed = new LinkedHashMap<>(copyDataInfoList.size());
        for (CopyDataInfo info : copyDataInfoList) {
            setCellValue(info.getRow(), info.getCol(), info.getValue(), changed);
        }
        return recalculate(changed);
    }

    /**
     * The event's arguments are the first row to delete and, optionally, how many rows (one by
     * default). The editable data cells of those rows are emptied.
     */
    @Override
    public List<Cell> deleteRows(CellDataSource dataSource, AskExecuteEvent event) {
        List<Object> args = event.getArgs();
        if (args == null || args.isEmpty()) {
            return Collections.emptyList();
        }
        int startRow = Integer.parseInt(args.get(0).toString());
        int count = args.size() > 1 ? Integer.parseInt(args.get(1).toString()) : 1;
        Map<String, ReportCalcVal> changed = new LinkedHashMap<>(16);
        for (ReportCalcVal calcVal : currCalcModel.getDataValList()) {
            if (calcVal.getRow() >= startRow && calcVal.getRow() < startRow + count) {
                setCellValue(calcVal.getRow(), calcVal.getCol(), null, changed);
            }
        }
        return recalculate(changed);
    }

    /**
     * The choices of a column are the members of the dimension its leaf header stands for.
     */
    @Override
    public List<QFilter> getF7Filter(int col, String name, CellDataSource dataSource) {
        List<ReportCalcValTreeNode> leaves = currCalcModel.getColTree().getLeafList();
        int idx = col - currCalcModel.getColOffset();
        if (idx < 0 || idx >= leaves.size()) {
            return Collections.emptyList();
        }
        Long dimensionId = leaves.get(idx).getCalcVal().getDimensionId();
        List<QFilter> filters = new ArrayList<>(1);
        filters.add(new QFilter("dimension.id", QCP.equals, dimensionId));
        return filters;
    }

    /**
     * Writes a value into the editable data cell at the position, if there is one, and adds the
     * cell to the changed cells. Amounts and percentages are read as numbers, thousands separators
     * ignored, and empty text clears them. On a plan-change sheet an adjustment moves the adjusted
     * available balance of its column group by as much, which is changed too.
     */
    private void setCellValue(int row, int col, Object newValue, Map<String, ReportCalcVal> changed) {
        ReportCalcVal calcVal = cellAt(row, col);
        if (calcVal == null || !isEditable(calcVal)) {
            return;
        }
        ReportCellType cellType = calcVal.getValueType() == null ? null : calcVal.getValueType().getReportCellType();
        Object value = newValue;
        if ((cellType == ReportCellType.AMOUNT || cellType == ReportCellType.PERCENT) && newValue != null && !(newValue instanceof BigDecimal)) {
            String text = newValue.toString().replace(",", "").trim();
            value = text.isEmpty() ? null : new BigDecimal(text);
        }
        Object oldValue = calcVal.getValue();
        ReportCalcVal adjustedAvailable = adjustedAvailableOf(calcVal);
        calcVal.setValue(value);
        calcVal.setDisplayVal(value == null ? null : value.toString());
        changed.put(ExcelUtils.xy2Pos(col, row), calcVal);
        if (adjustedAvailable != null) {
            BigDecimal shifted = amount(adjustedAvailable.getValue()).add(amount(value)).subtract(amount(oldValue));
            adjustedAvailable.setValue(shifted);
            adjustedAvailable.setDisplayVal(shifted.toString());
            changed.put(ExcelUtils.xy2Pos(adjustedAvailable.getCol(), row), adjustedAvailable);
        }
    }

    private ReportCalcVal cellAt(int row, int col) {
        return currCalcModel.getDataValList().stream().filter(o -> o.getRow() == row && o.getCol() == col).findFirst().orElse(null);
    }

    /**
     * The adjusted available balance cell beside an adjustment cell: its column is the sibling,
     * numbered as the adjusted available balance, of the adjustment's adjust data type column; null
     * for any other cell.
     */
    private ReportCalcVal adjustedAvailableOf(ReportCalcVal calcVal) {
        Dimension adjustDim = getSystem().getMainDimensionByDimType(DimensionType.ADJUSTDATATYPE);
        ReportCalcValTreeNode leaf = currCalcModel.getColTree() == null ? null : currCalcModel.getColTree().getLeafList().stream()
                .filter(node -> node.getCalcVal() != null && node.getCalcVal().getCol() == calcVal.getCol()).findFirst().orElse(null);
        if (adjustDim == null || leaf == null || leaf.getParent() == null || !isNumbered(adjustDim, leaf, PlanChangeReferIndex.ADJUSTAMT)) {
            return null;
        }
        return leaf.getParent().getChildren().stream().filter(node -> isNumbered(adjustDim, node, PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT))
                .map(node -> cellAt(calcVal.getRow(), node.getCalcVal().getCol())).filter(Objects::nonNull).findFirst().orElse(null);
    }

    /**
     * Whether the node's member (a number, of whatever type the page cache gave back) is the adjust
     * data type member of the index.
     */
    private static boolean isNumbered(Dimension adjustDim, ReportCalcValTreeNode node, PlanChangeReferIndex index) {
        return adjustDim.getMemberList().stream().anyMatch(m -> String.valueOf(m.getId()).equals(String.valueOf(node.getCalcVal().getValue()))
                && index.getValue().equals(m.getNumber()));
    }

    private static BigDecimal amount(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()) : BigDecimal.ZERO;
    }

    /**
     * As on the sheet, where summary, disabled and formula cells are locked.
     */
    private boolean isEditable(ReportCalcVal calcVal) {
        return calcVal.isDataCell() && !calcVal.isSummary() && calcVal.isEnable() && calcVal.getFormula() == null;
    }

    /**
     * Recomputes the formulas reading the changed cells and returns the changed cells followed by
     * the recomputed ones, as cached cells.
     */
    private List<Cell> recalculate(Map<String, ReportCalcVal> changed) {
        List<ReportCalcVal> result = new ArrayList<>(changed.values());
        if (calcFormula && !changed.isEmpty()) {
            new DAGFormulaManagerV2(currCalcModel, false).updateCells(changed.keySet()).stream()
                    .filter(calcVal -> !result.contains(calcVal))
                    .forEach(result::add);
        }
        return result.stream().filter(Objects::nonNull)
                .map(calcVal -> (Cell) ReportSpreadDataGenerator.fillCell(calcVal, CellDimTypeEnum.DATADIMS, new CacheCell(), false))
                .collect(Collectors.toList());
    }

    @Override
    public Long getReportId() {
        return reportId;
    }

    public void setReportId(Long reportId) {
        this.reportId = reportId;
    }

    @Override
    public ReportCalcModel getCurrCalcModel() {
        return currCalcModel;
    }

    public void setCurrCalcModel(ReportCalcModel currCalcModel) {
        this.currCalcModel = currCalcModel;
    }

    @Override
    public ReportTemplate getReportTemplate() {
        return reportTemplate;
    }

    public void setReportTemplate(ReportTemplate reportTemplate) {
        this.reportTemplate = reportTemplate;
    }

    @Override
    @JSONField(serialize = false, deserialize = false)
    public FundPlanSystem getSystem() {
        if (system == null && systemId != null) {
            system = FpmServiceFactory.getBizService(IDimensionRepository.class).loadSystem(systemId);
        }
        return system;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setSystem(FundPlanSystem system) {
        this.system = system;
    }

    public Long getSystemId() {
        return systemId;
    }

    public void setSystemId(Long systemId) {
        this.systemId = systemId;
    }

    public boolean isVisitAllNode() {
        return visitAllNode;
    }

    public void setVisitAllNode(boolean visitAllNode) {
        this.visitAllNode = visitAllNode;
    }

    public boolean isCalcFormula() {
        return calcFormula;
    }

    public void setCalcFormula(boolean calcFormula) {
        this.calcFormula = calcFormula;
    }

    public IReportPlanRepositoryV2 getRepository() {
        return repository;
    }

    public void setRepository(IReportPlanRepositoryV2 repository) {
        this.repository = repository;
    }

    @Override
    public void setCacheService(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }
}
