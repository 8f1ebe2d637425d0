/*
 * Builds the chain that redraws a report sheet from a Book. It clears the sheet within
 * maxRows/maxCols, then writes cell values, applies LockSheetCmdChain to Sheet1, draws styles,
 * sets spans and formulas, sizes rows and columns, freezes panes and sets row outlines. Column
 * sizing is split in two: getAutoFitAndFixedWidthColsPair sorts columns into auto-fit and
 * fixed-width groups. It relies on getAmtColCellWidth to estimate how many characters an amount
 * will show.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.ISpreadCmdChainGenerator;
import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.chain.CellFormulaCmdChain;
import kd.tmc.fpm.business.spread.command.chain.ClearSheetInfoCmdChain;
import kd.tmc.fpm.business.spread.command.chain.DrawCellStyleCmdChain;
import kd.tmc.fpm.business.spread.command.chain.FrozenSheetRowAndColCmdChain;
import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.business.spread.command.chain.MultiTypeCellUpdateValCmdChain;
import kd.tmc.fpm.business.spread.command.chain.RowAndColAutoFitCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetCellSpanCmdChain;
import kd.tmc.fpm.business.spread.command.chain.SetRowOutlineCmdChain;
import kd.tmc.fpm.common.constant.GenericConstant;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.utils.NumberUtils;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

/**
 * 初始化报表 chain
 */
public class ReportInitializationGenerator implements ISpreadCmdChainGenerator{

    /**
     * Used both as the fixed column width and as the estimated length at which an amount column
     * switches to auto-fit.
     */
    private static final int AMT_COL_FIXED_WIDTH = 90;
    /**
     * Both lists are handed unchanged to ClearSheetInfoCmdChain.
     */
    private List<Integer> maxRows;
    private List<Integer> maxCols;

    public ReportInitializationGenerator(List<Integer> maxRows, List<Integer> maxCols) {
        this.maxCols = maxCols;
        this.maxRows = maxRows;
    }

    @Override
    public ISpreadCommand generatorChain(SpreadCommandInvoker commandInvoker, Book book) {
        // 根据 book 中数据生成 chain
        AbsSpreadCommand clearSheetInfoCmdChain = new ClearSheetInfoCmdChain(commandInvoker, maxRows, maxCols, book);

        // Worked out before the chain is built, because both RowAndColAutoFitCmdChain links need
        // one half of the pair.
        List<List<Integer>> pair = getAutoFitAndFixedWidthColsPair(book);
        List<Cell> cellList = book.getSheet().getCellList();
        // The first sizing link gets every sheet row, the auto-fit columns, 25 and 0. The second
        // gets no rows, the fixed-width columns, 0 and AMT_COL_FIXED_WIDTH.
        clearSheetInfoCmdChain.setNextCommand(new MultiTypeCellUpdateValCmdChain(commandInvoker, cellList))
                .setNextCommand(new LockSheetCmdChain(commandInvoker, Collections.singletonList("Sheet1"), false))
                .setNextCommand(new DrawCellStyleCmdChain(commandInvoker, cellList))
                .setNextCommand(new SetCellSpanCmdChain(commandInvoker, cellList))
                .setNextCommand(new CellFormulaCmdChain(commandInvoker, cellList, null))
                .setNextCommand(new RowAndColAutoFitCmdChain(commandInvoker, book.getSheet().getRows(), pair.get(0), 25, 0))
                .setNextCommand(new RowAndColAutoFitCmdChain(commandInvoker, new ArrayList<>(0), pair.get(1), 0, AMT_COL_FIXED_WIDTH))
                .setNextCommand(new FrozenSheetRowAndColCmdChain(commandInvoker, book, "#666666", null))
                .setNextCommand(new SetRowOutlineCmdChain(commandInvoker, book))
        .recordTailCommand(clearSheetInfoCmdChain);
        return clearSheetInfoCmdChain;
    }


    /**
     * @param book 报表数据
     * @return List<List<Integer>> 元素含义顺序：
     * 0：需要自动调整列宽的列下标集合
     * 1：金额列固定列宽的列下标集合
     */
    private List<List<Integer>> getAutoFitAndFixedWidthColsPair(Book book) {
        Sheet sheet = book.getSheet();

        // Only non-null cells that are DATADIMS, AMOUNT and have a non-null value mark their
        // column as an amount column. The parallel stream only reads the cells.
        Set<Integer> amtColSet = sheet.getCellList().parallelStream()
                .filter(cell -> cell != null && cell.getCellDimType() == CellDimTypeEnum.DATADIMS && cell.getCellType() == CellTypeEnum.AMOUNT && Objects.nonNull(cell.getValue()))
                .map(Cell::getCol).collect(Collectors.toSet());

        List<Integer> autoFitCols = new LinkedList<>();
        List<Integer> fixedWidthCols = new LinkedList<>();

        // 同一列的元素，需要判断该列是否为金额列，如果是金额类型则需要继续判断金额列元素的最大长度，如果 >= 90 则列宽自适应，否则列宽为固定宽度
        // 如果不是金额类型，则列宽自适应

        Map<Integer, List<Cell>> colGroupCellMap = sheet.getCellList().stream().filter(Objects::nonNull).collect(Collectors.groupingBy(Cell::getCol));
        // groupingBy builds a HashMap, so columns enter both lists in map iteration order, not
        // sheet order.
        for (Map.Entry<Integer, List<Cell>> colGroupEntry : colGroupCellMap.entrySet()) {
            Integer col = colGroupEntry.getKey();
            // Non-amount columns always auto-fit, whatever their content.
            if (!amtColSet.contains(col)) {
                autoFitCols.add(col);
                continue;
            }
            // 是金额列类型，继续判断单元格最大宽度，>= 90 列宽自适应，< 90 固定列宽
            int colMaxWidth = 0;
            // Every cell in the column counts toward the maximum, not just the amount cells, so a
            // long header text can push the column to auto-fit.
            for (Cell cell : colGroupEntry.getValue()) {
                colMaxWidth = Math.max(colMaxWidth, getAmtColCellWidth(cell));
            }
            // Example: an estimated maximum of 95 auto-fits the column, while 12 fixes it at
            // AMT_COL_FIXED_WIDTH.
            if (colMaxWidth >= AMT_COL_FIXED_WIDTH) {
                autoFitCols.add(col);
            } else {
                fixedWidthCols.add(col);
            }
        }

        // Index 0 holds the auto-fit columns and index 1 the fixed-width ones; Arrays.asList gives
        // a fixed-size outer list.
        return Arrays.asList(autoFitCols, fixedWidthCols);
    }

    /**
     * Returns an estimated display length in characters, and 0 for a null cell or a null display
     * value.
     */
    private int getAmtColCellWidth(Cell cell) {
        if (cell == null) {
            return 0;
        }
        Object displayVal = cell.getDisplayValue();
        if (displayVal == null) {
            return 0;
        }

        // Strings count by their character length.
        if (cell.getDisplayValue() instanceof String) {
            return ((String) cell.getDisplayValue()).length();
        }

        // 数字类型，按千分位及百分比格式估算展示长度
        if (cell.getDisplayValue() instanceof BigDecimal) {
            // A cell counts as a percentage only when its style format string contains "%".
            boolean isPercentCell = cell.getStyleInfo() != null
                    && !EmptyUtil.isEmpty(cell.getStyleInfo().getFm())
                    && cell.getStyleInfo().getFm().contains("%");
            BigDecimal amt = (BigDecimal) cell.getDisplayValue();

            // For percentages the value is first multiplied by GenericConstant.ONE_HUNDRED, and
            // the integer part is then taken through NumberUtils.getIntegerPart.
            BigDecimal integerPart = isPercentCell ? NumberUtils.getIntegerPart(amt.multiply(GenericConstant.ONE_HUNDRED)) : NumberUtils.getIntegerPart(amt);
            String integerPartStr = integerPart.toPlainString();

            // 小数部分及符号所占长度：百分比为 4，其他为 3
            int fractionalPartLength = isPercentCell ? 4 : 3;
            // Example: a non-percent value of 1234567.89 has integer text "1234567" of length 7,
            // so splitNum is 7/3 = 2 and the result is 7 + 2 + 3 = 12.
            int splitNum = integerPartStr.length() <= 3 ? 0 : (integerPartStr.length() / 3);
            return integerPartStr.length() + splitNum + fractionalPartLength;
        }

        // Any other type is measured by the length of its String.valueOf form.
        return String.valueOf(cell.getDisplayValue()).length();
    }
}
