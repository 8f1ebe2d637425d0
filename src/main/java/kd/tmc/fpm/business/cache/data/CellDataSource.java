/*
 * The cells of a report sheet shown on a page, kept in the page's cache: the cached cells, the
 * sheet layout (CacheCellMeta) and the calculation model that maps a cell position to its
 * dimension members. Cells changed through updateCell are marked dirty; data ids cached at first
 * and no longer held by any cell count as deleted.
 */
package kd.tmc.fpm.business.cache.data;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.tmc.fpm.business.cache.IFpmPageCacheService;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * 页面缓存的单元格数据源
 */
public class CellDataSource {

    private static final String KEY_CELLS = "celldatasource_cells";

    private static final String KEY_META = "celldatasource_meta";

    private static final String KEY_MODEL = "celldatasource_calcmodel";

    private static final String KEY_DIRTY = "celldatasource_dirty";

    private static final String KEY_DATA_IDS = "celldatasource_dataids";

    private final IFpmPageCacheService cacheService;

    /**
     * The cached cells once read, so changes made on them (a data id given to a new cell) hold for
     * the rest of this data source's use.
     */
    private List<CacheCell> cells;

    public CellDataSource(IFpmPageCacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * Caches the book's cells (only the properties the template type keeps) and the layout of the
     * calc model; with append, the cells are added to (or replace, by position) those cached.
     */
    public void cacheBookCell(Book book, ReportCalcModel calcModel, TemplateType templateType, boolean append) {
        List<String> propList = templateType.isDetail() ? CacheCell.getDetailReportCachePropList() : CacheCell.getFixReportCachePropList();
        Map<String, CacheCell> cellMap = append ? toMap(getAllCell()) : new LinkedHashMap<>(64);
        for (Cell cell : book.getSheet().getCellList()) {
            CacheCell cacheCell = new CacheCell();
            cacheCell.setRow(cell.getRow());
            cacheCell.setCol(cell.getCol());
            for (String prop : propList) {
                Object value = CacheCell.getCellValue(cell, prop);
                if (value != null) {
                    CacheCell.setCellValue(cacheCell, prop, value);
                }
            }
            cellMap.put(key(cell.getRow(), cell.getCol()), cacheCell);
        }
        cells = new ArrayList<>(cellMap.values());
        CacheCellMeta meta = new CacheCellMeta();
        meta.setPropList(propList);
        meta.setColDimTree(calcModel.getColTree());
        meta.setRowDimTree(calcModel.getRowTree());
        meta.setColOffSet(calcModel.getColOffset());
        meta.setRowOffSet(calcModel.getRowOffset());
        meta.setPageCalcValList(calcModel.getPageDimValList());
        meta.setMaxRow(cells.stream().mapToInt(CacheCell::getRow).max().orElse(0));
        meta.setMaxCol(cells.stream().mapToInt(CacheCell::getCol).max().orElse(0));
        meta.setTotalCnt(cells.size());
        put(KEY_CELLS, new ArrayList<>(cells));
        put(KEY_META, meta);
        put(KEY_MODEL, calcModel);
        if (!append) {
            put(KEY_DIRTY, new HashSet<String>());
            put(KEY_DATA_IDS, new HashSet<>(dataIds(cells)));
        }
    }

    public CacheCellMeta getMeta() {
        return (CacheCellMeta) get(KEY_META);
    }

    @SuppressWarnings("unchecked")
    public List<CacheCell> getAllCell() {
        if (cells == null) {
            Object cached = get(KEY_CELLS);
            cells = cached == null ? new ArrayList<>(0) : (List<CacheCell>) cached;
        }
        return cells;
    }

    /**
     * The cached cell at the position; null when there is none.
     */
    public CacheCell getCell(int row, int col) {
        return getAllCell().stream().filter(c -> c.getRow() == row && c.getCol() == col).findFirst().orElse(null);
    }

    /**
     * Replaces the cached cells at the positions of the given cells (adds new positions) and marks
     * those positions dirty.
     */
    public void updateCell(List<CacheCell> cells) {
        Map<String, CacheCell> cellMap = toMap(getAllCell());
        Set<String> dirtySet = getDirtySet();
        for (CacheCell cell : cells) {
            cellMap.put(key(cell.getRow(), cell.getCol()), cell);
            dirtySet.add(key(cell.getRow(), cell.getCol()));
        }
        this.cells = new ArrayList<>(cellMap.values());
        put(KEY_CELLS, new ArrayList<>(this.cells));
        put(KEY_DIRTY, dirtySet);
    }

    public boolean isDirty(CacheCell cell) {
        return cell != null && getDirtySet().contains(key(cell.getRow(), cell.getCol()));
    }

    /**
     * The dimensions and members of the cell at the position (page dimensions included, virtual
     * cells left out).
     */
    public DimensionInfoBean getDimensionInfo(int col, int row) {
        ReportCalcModel calcModel = (ReportCalcModel) get(KEY_MODEL);
        return calcModel.getDimensionInfo(col, row);
    }

    /**
     * Data ids the cells held when cached that no cell holds any more.
     */
    @SuppressWarnings("unchecked")
    public List<Long> getDeletedDataIdList() {
        Object cachedIds = get(KEY_DATA_IDS);
        if (cachedIds == null) {
            return new ArrayList<>(0);
        }
        Set<Long> currentIds = dataIds(getAllCell());
        return ((Set<Long>) cachedIds).stream().filter(id -> !currentIds.contains(id)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Set<String> getDirtySet() {
        Object dirty = get(KEY_DIRTY);
        return dirty == null ? new HashSet<>(8) : (Set<String>) dirty;
    }

    private Set<Long> dataIds(List<CacheCell> cells) {
        return cells.stream().map(CacheCell::getDataId).filter(Objects::nonNull)
                .map(id -> Long.valueOf(id.toString())).collect(Collectors.toSet());
    }

    private Map<String, CacheCell> toMap(List<CacheCell> cells) {
        Map<String, CacheCell> cellMap = new LinkedHashMap<>(cells.size() * 2 + 1);
        for (CacheCell cell : cells) {
            cellMap.put(key(cell.getRow(), cell.getCol()), cell);
        }
        return cellMap;
    }

    private String key(int row, int col) {
        return row + "#" + col;
    }

    private void put(String key, Object value) {
        cacheService.put(key, SerializationUtils.serializeToBase64(value));
    }

    private Object get(String key) {
        String value = cacheService.get(key);
        return value == null ? null : SerializationUtils.deSerializeFromBase64(value);
    }
}
