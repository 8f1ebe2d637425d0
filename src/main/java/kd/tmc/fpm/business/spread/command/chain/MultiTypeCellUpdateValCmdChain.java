/*
 * Writes the cells' values to the sheet, one command per cell type, so the client can treat amounts,
 * percentages, dates and widget cells each in its own way. Widget cells also carry their widget
 * data. Null cells are skipped.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;

public class MultiTypeCellUpdateValCmdChain extends AbsSpreadCommand {

    private List<Cell> cellList;

    public MultiTypeCellUpdateValCmdChain(SpreadCommandInvoker commandInvoker, List<Cell> cellList) {
        super(commandInvoker);
        this.cellList = cellList;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // A cell without a type is written as text.
        Map<CellTypeEnum, List<Cell>> typeCells = cellList.stream().filter(Objects::nonNull)
                .collect(Collectors.groupingBy(c -> c.getCellType() == null ? CellTypeEnum.TEXT : c.getCellType(), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<CellTypeEnum, List<Cell>> entry : typeCells.entrySet()) {
            boolean widget = entry.getKey() == CellTypeEnum.F7WIDGET || entry.getKey() == CellTypeEnum.DOWNBOXWIDGET;
            List<Map<String, Object>> values = entry.getValue().stream().map(cell -> {
                Map<String, Object> val = new HashMap<>(8);
                val.put("r", cell.getRow());
                val.put("c", cell.getCol());
                val.put("v", cell.getValue());
                val.put("dv", cell.getDisplayValue());
                if (widget) {
                    val.put("w", cell.getWidgetValue());
                }
                return val;
            }).collect(Collectors.toList());
            commandInvoker.updateCellValues(entry.getKey().name(), values);
        }
    }
}
