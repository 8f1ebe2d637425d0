/*
 * Merges the cells that span more than one row or column.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Sends all merges to the invoker in one batch.
 */
public class SetCellSpanCmdChain extends AbsSpreadCommand {

    private List<Cell> cellList;

    public SetCellSpanCmdChain(SpreadCommandInvoker commandInvoker, List<Cell> cellList) {
        super(commandInvoker);
        this.cellList = cellList;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // Only cells spanning more than one row or column are kept. A cell at row 4, column 0 with
        // rowSpan 2 and colSpan 1 becomes {r=4, c=0, rs=2, cs=1}, while 1×1 cells are dropped.
        List<Map<String, Object>> spans = cellList.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getRowSpan() > 1 || cell.getColSpan() > 1)
                .map(cell -> {
                    Map<String, Object> span = new HashMap<>(4);
                    span.put("r", cell.getRow());
                    span.put("c", cell.getCol());
                    span.put("rs", cell.getRowSpan());
                    span.put("cs", cell.getColSpan());
                    return span;
                }).collect(Collectors.toList());
        // When there is no merged cell, no command is issued.
        if (!spans.isEmpty()) {
            commandInvoker.setCellSpans(spans);
        }
    }
}
