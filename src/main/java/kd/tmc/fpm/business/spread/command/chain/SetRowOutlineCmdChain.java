/*
 * Groups the sheet's rows by outline level: each run of consecutive rows whose first cell has a
 * level above 0 becomes one group at that level. For example, rows 5-7 at level 1 give one group
 * of 3 rows starting at row 5.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

public class SetRowOutlineCmdChain extends AbsSpreadCommand {

    private Book book;

    public SetRowOutlineCmdChain(SpreadCommandInvoker commandInvoker, Book book) {
        super(commandInvoker);
        this.book = book;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // Level of each row, taken from its leftmost cell.
        Map<Integer, Integer> rowLevel = new TreeMap<>();
        book.getSheet().getCellList().stream().filter(Objects::nonNull)
                .sorted((a, b) -> Integer.compare(a.getCol(), b.getCol()))
                .forEach(cell -> rowLevel.putIfAbsent(cell.getRow(), cell.getLevel()));
        int start = -1;
        int level = 0;
        int last = -1;
        for (Map.Entry<Integer, Integer> entry : rowLevel.entrySet()) {
            int row = entry.getKey();
            int lv = entry.getValue();
            boolean continues = start >= 0 && lv == level && row == last + 1;
            if (!continues) {
                if (start >= 0) {
                    commandInvoker.setRowOutline(start, last - start + 1, level);
                }
                start = lv > 0 ? row : -1;
                level = lv;
            }
            last = row;
        }
        if (start >= 0) {
            commandInvoker.setRowOutline(start, last - start + 1, level);
        }
    }
}
