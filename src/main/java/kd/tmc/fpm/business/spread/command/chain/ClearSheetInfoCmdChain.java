/*
 * Clears what the sheet showed before and sizes it for the book. The area cleared is the larger of
 * the previous sizes in maxRows/maxCols and the book's own size; the sheet is then sized to the
 * book's last row and column.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

public class ClearSheetInfoCmdChain extends AbsSpreadCommand {

    private List<Integer> maxRows;
    private List<Integer> maxCols;
    private Book book;

    public ClearSheetInfoCmdChain(SpreadCommandInvoker commandInvoker, List<Integer> maxRows, List<Integer> maxCols, Book book) {
        super(commandInvoker);
        this.maxRows = maxRows;
        this.maxCols = maxCols;
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        List<Cell> cells = book.getSheet().getCellList();
        int rowCount = cells.stream().filter(Objects::nonNull).mapToInt(c -> c.getRow() + c.getRowSpan()).max().orElse(0);
        int colCount = cells.stream().filter(Objects::nonNull).mapToInt(c -> c.getCol() + c.getColSpan()).max().orElse(0);
        int clearRows = Math.max(rowCount, max(maxRows));
        int clearCols = Math.max(colCount, max(maxCols));
        commandInvoker.clearSheet(clearRows, clearCols);
        commandInvoker.setSheetSize(rowCount, colCount);
    }

    private int max(List<Integer> sizes) {
        if (sizes == null) {
            return 0;
        }
        return sizes.stream().filter(Objects::nonNull).mapToInt(Integer::intValue).max().orElse(0);
    }
}
