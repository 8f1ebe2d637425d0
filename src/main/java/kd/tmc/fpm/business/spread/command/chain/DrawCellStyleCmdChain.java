/*
 * Sends each cell's style and lock to the sheet. Cells without a style are sent with their lock
 * only; null cells are skipped.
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
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * Writes one style entry per cell to the invoker in a single batch.
 */
public class DrawCellStyleCmdChain extends AbsSpreadCommand {

    private List<Cell> cellList;

    public DrawCellStyleCmdChain(SpreadCommandInvoker commandInvoker, List<Cell> cellList) {
        super(commandInvoker);
        this.cellList = cellList;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // Every non-null cell yields an entry, even one with no style. This differs from the
        // formula and span links, which keep only some cells.
        List<Map<String, Object>> styles = cellList.stream().filter(Objects::nonNull).map(cell -> {
            Map<String, Object> style = new HashMap<>(10);
            style.put("r", cell.getRow());
            style.put("c", cell.getCol());
            // A null lock flag counts as unlocked, so "l" is always a plain true or false.
            style.put("l", Boolean.TRUE.equals(cell.isLock()));
            CellStyleInfo info = cell.getStyleInfo();
            // Without style info the entry carries only r, c and l, for example {r=0, c=1,
            // l=true}.
            if (info != null) {
                style.put("bkc", info.getBkc());
                style.put("frc", info.getFrc());
                style.put("fm", info.getFm());
                style.put("ha", info.getHa());
                style.put("bold", info.isBold());
            }
            return style;
        }).collect(Collectors.toList());
        // The batch is sent even when it is empty, for example when every cell is null.
        commandInvoker.setCellStyles(styles);
    }
}
