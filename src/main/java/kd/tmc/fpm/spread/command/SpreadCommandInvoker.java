/*
 * Collects the commands meant for the client spreadsheet. Each call records one command, its
 * method name and arguments, in call order; the page sends getCommandList to the sheet. Nothing
 * is drawn here.
 */
package kd.tmc.fpm.spread.command;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.ToolBarItemsEnum;
import kd.tmc.fpm.spread.widget.style.ContextMenuWorkArea;

public class SpreadCommandInvoker implements Serializable {

    private final List<Map<String, Object>> commandList = new ArrayList<>(16);

    /**
     * Records one command; the arguments are kept by name in the order given.
     */
    private void record(String method, Object... nameValues) {
        Map<String, Object> args = new LinkedHashMap<>(nameValues.length);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            args.put((String) nameValues[i], nameValues[i + 1]);
        }
        Map<String, Object> command = new LinkedHashMap<>(2);
        command.put("method", method);
        command.put("args", args);
        commandList.add(command);
    }

    public List<Map<String, Object>> getCommandList() {
        return commandList;
    }

    public void addContextMenuItems(String number, String name, ContextMenuWorkArea workArea) {
        record("addContextMenuItems", "number", number, "name", name, "workArea", workArea);
    }

    /**
     * Either list may be null, meaning no change for that side.
     */
    public void hideContextSubMenuItems(List<String[]> hiddenItems, List<String[]> showItems) {
        record("hideContextSubMenuItems", "hidden", hiddenItems, "show", showItems);
    }

    /**
     * Either list may be null, meaning no change for that side.
     */
    public void lockToolbarItems(List<ToolBarItemsEnum> lockItems, List<ToolBarItemsEnum> releaseItems) {
        record("lockToolbarItems", "lock", lockItems, "release", releaseItems);
    }

    public void setToolbarVisible(boolean toolbarVisible, boolean formulaBarVisible) {
        record("setToolbarVisible", "toolbar", toolbarVisible, "formulaBar", formulaBarVisible);
    }

    public void clearSheet(int rowCount, int colCount) {
        record("clearSheet", "rowCount", rowCount, "colCount", colCount);
    }

    public void setSheetSize(int rowCount, int colCount) {
        record("setSheetSize", "rowCount", rowCount, "colCount", colCount);
    }

    /**
     * Each entry holds r (row), c (column), v (value) and, for widget cells, w (widget data).
     */
    public void updateCellValues(String type, List<Map<String, Object>> values) {
        record("updateCellValues", "type", type, "values", values);
    }

    public void lockSheets(List<String> sheetNames, boolean lock) {
        record("lockSheets", "sheets", sheetNames, "lock", lock);
    }

    /**
     * Each entry holds r, c, the style fields and l (lock).
     */
    public void setCellStyles(List<Map<String, Object>> styles) {
        record("setCellStyles", "styles", styles);
    }

    /**
     * Each entry holds r, c, rs (row span) and cs (column span).
     */
    public void setCellSpans(List<Map<String, Object>> spans) {
        record("setCellSpans", "spans", spans);
    }

    /**
     * Each entry holds r, c and f (formula text).
     */
    public void setCellFormulas(List<Map<String, Object>> formulas) {
        record("setCellFormulas", "formulas", formulas);
    }

    public void autoFitRows(List<Integer> rows, int height) {
        record("autoFitRows", "rows", rows, "height", height);
    }

    /**
     * A width of 0 fits each column to its content; otherwise each column gets that width.
     */
    public void autoFitCols(List<Integer> cols, int width) {
        record("autoFitCols", "cols", cols, "width", width);
    }

    public void frozenRowAndCol(String sheetName, int row, int col, String lineColor) {
        record("frozenRowAndCol", "sheet", sheetName, "row", row, "col", col, "lineColor", lineColor);
    }

    /**
     * Groups count rows from startRow at the given outline level.
     */
    public void setRowOutline(int startRow, int count, int level) {
        record("setRowOutline", "startRow", startRow, "count", count, "level", level);
    }
}
