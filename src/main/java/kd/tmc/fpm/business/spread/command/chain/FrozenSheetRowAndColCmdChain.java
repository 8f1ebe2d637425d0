/*
 * Freezes the book sheet's leading rows and columns, as the sheet records them, drawing the freeze
 * line in the given colour. The sheet name defaults to the book sheet's own.
 */
package kd.tmc.fpm.business.spread.command.chain;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Sheet;

public class FrozenSheetRowAndColCmdChain extends AbsSpreadCommand {

    private Book book;
    private String lineColor;
    private String sheetName;

    public FrozenSheetRowAndColCmdChain(SpreadCommandInvoker commandInvoker, Book book, String lineColor, String sheetName) {
        super(commandInvoker);
        this.book = book;
        this.lineColor = lineColor;
        this.sheetName = sheetName;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        Sheet sheet = book.getSheet();
        String name = sheetName == null ? sheet.getName() : sheetName;
        commandInvoker.frozenRowAndCol(name, sheet.getFrozenRow(), sheet.getFrozenCol(), lineColor);
    }
}
