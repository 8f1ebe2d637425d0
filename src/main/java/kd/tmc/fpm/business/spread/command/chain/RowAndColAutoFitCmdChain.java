/*
 * Sizes rows and columns: the rows get the given height, and the columns are fitted to their
 * content when colWidth is 0 or get colWidth otherwise. Empty lists send nothing.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

public class RowAndColAutoFitCmdChain extends AbsSpreadCommand {

    private List<Integer> rows;
    private List<Integer> cols;
    private int rowHeight;
    private int colWidth;

    public RowAndColAutoFitCmdChain(SpreadCommandInvoker commandInvoker, List<Integer> rows, List<Integer> cols, int rowHeight, int colWidth) {
        super(commandInvoker);
        this.rows = rows;
        this.cols = cols;
        this.rowHeight = rowHeight;
        this.colWidth = colWidth;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        if (rows != null && !rows.isEmpty()) {
            commandInvoker.autoFitRows(rows, rowHeight);
        }
        if (cols != null && !cols.isEmpty()) {
            commandInvoker.autoFitCols(cols, colWidth);
        }
    }
}
