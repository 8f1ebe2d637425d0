/*
 * Sets the formulas of the cells that have one. An optional filter narrows the cells; null takes
 * them all.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Sends the formulas of the chosen cells to the invoker as a single batch.
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {

    private List<Cell> cellList;
    private Predicate<Cell> cellFilter;

    public CellFormulaCmdChain(SpreadCommandInvoker commandInvoker, List<Cell> cellList, Predicate<Cell> cellFilter) {
        super(commandInvoker);
        this.cellList = cellList;
        this.cellFilter = cellFilter;
    }

    @Override
    protected void command(SpreadCommandInvoker commandInvoker) {
        // Replacing a null filter with an always-true predicate lets the stream apply it without a
        // check.
        Predicate<Cell> filter = cellFilter == null ? cell -> true : cellFilter;
        // The order of the steps matters. Null cells and cells with a null or empty formula are
        // dropped first, so the caller's filter only ever sees non-null cells that have a formula.
        // A cell at row 2, column 3 becomes {r=2, c=3, f=its formula}.
        List<Map<String, Object>> formulas = cellList.stream().filter(Objects::nonNull)
                .filter(cell -> cell.getFormula() != null && !cell.getFormula().isEmpty())
                .filter(filter)
                .map(cell -> {
                    Map<String, Object> formula = new HashMap<>(4);
                    formula.put("r", cell.getRow());
                    formula.put("c", cell.getCol());
                    formula.put("f", cell.getFormula());
                    return formula;
                }).collect(Collectors.toList());
        // When no cell is left, as with an empty list, no command is issued at all.
        if (!formulas.isEmpty()) {
            commandInvoker.setCellFormulas(formulas);
        }
    }
}
