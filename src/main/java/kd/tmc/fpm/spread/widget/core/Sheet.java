/*
 * One sheet of a spreadsheet book: its name, its cells, and how many leading rows and columns stay
 * frozen. The rows and the cell grid are worked out from the cells' positions.
 */
package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class Sheet implements Serializable {

    private String name;
    private List<Cell> cellList = new ArrayList<>(16);
    private int frozenRow;
    private int frozenCol;

    public Sheet(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    public int getFrozenRow() {
        return frozenRow;
    }

    public void setFrozenRow(int frozenRow) {
        this.frozenRow = frozenRow;
    }

    public int getFrozenCol() {
        return frozenCol;
    }

    public void setFrozenCol(int frozenCol) {
        this.frozenCol = frozenCol;
    }

    /**
     * Every row that holds at least one cell, in ascending order.
     */
    public List<Integer> getRows() {
        return cellList.stream().filter(Objects::nonNull).map(Cell::getRow).distinct().sorted().collect(Collectors.toList());
    }

    /**
     * The cells laid out as grid[row][col], from row and column 0 to the largest ones used; a
     * position without a cell holds null.
     */
    public Cell[][] getTwoDimCoord() {
        int maxRow = cellList.stream().filter(Objects::nonNull).mapToInt(Cell::getRow).max().orElse(-1);
        int maxCol = cellList.stream().filter(Objects::nonNull).mapToInt(Cell::getCol).max().orElse(-1);
        Cell[][] grid = new Cell[maxRow + 1][maxCol + 1];
        for (Cell cell : cellList) {
            if (cell != null) {
                grid[cell.getRow()][cell.getCol()] = cell;
            }
        }
        return grid;
    }
}
