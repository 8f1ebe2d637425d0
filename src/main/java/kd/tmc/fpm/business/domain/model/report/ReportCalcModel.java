/*
 * Holds a report sheet in memory for calculation, with cells split into page, column and row
 * dimension lists, data cells, and extension cells such as formulas and notes. Column and row
 * trees, together with their offsets, map sheet positions to dimension members. getReportCalcVal
 * finds a cell by position. getDimensionInfo and getDimensionInfoWithVirtual build a cell's
 * dimension and member ids from the page dimensions plus the trees, or, when there is only a
 * column tree, from the cells of the requested row. A row-grouped cache of data cells is built
 * lazily from dataValList.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcValTreeNode;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

import org.apache.commons.collections.MapUtils;

/**
 * 报表计算的内存模型
 */
public class ReportCalcModel implements Serializable {
    // 页维度
    private List<ReportCalcVal> pageDimValList;
    // 列维度
    private List<ReportCalcVal> colDimValList;
    // 行维度
    private List<ReportCalcVal> rowDimValList;

    // 数据单元格
    private List<ReportCalcVal> dataValList;

    // 扩展单元格上的值,例如：公式,批注
    private List<ReportCalcVal> extValList;

    /**
     * Transient and only ever set through its setter; this class never builds the tree.
     */
    private transient DimensionIndexTree indexTree;

    /**
     * 以行为key，获取每行对应的ReportCalcVal，用于明细表提高查询效率
     */
    private Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow;

    // 带有维度树结构的行方向
    private ReportCalcTree rowTree;
    // 带有维度树结构的列方向
    private ReportCalcTree colTree;
    /**
     * Sheet column where data cells begin; column tree leaf i sits at colOffset + i.
     */
    private int colOffset;
    /**
     * Sheet row where data cells begin; row tree leaf i sits at rowOffset + i.
     */
    private int rowOffset;

    /**
     * The sizes are only initial capacities; the lists grow as needed.
     */
    public ReportCalcModel() {
        this.pageDimValList = new ArrayList<>(4);
        this.colDimValList = new ArrayList<>(4);
        this.rowDimValList = new ArrayList<>(4);
        this.dataValList = new ArrayList<>(512);
        this.extValList = new ArrayList<>(4);
    }

    /**
     * 已废弃,慎用
     */
    @Deprecated
    public DimensionInfoBean getFixedTemplateDimensionInfo(int col, int row) {
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        for (ReportCalcVal reportCalcVal : pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }

        //行列维度
        DimensionInfoBean colDimList = null;
        DimensionInfoBean rowDimList = null;
        // Works only when both trees are present; otherwise it throws a business exception naming
        // the row and column.
        if (this.colTree != null && this.rowTree != null) {
            colDimList = this.colTree.getDimInfoByLocation(col, this.colOffset);
            rowDimList = this.rowTree.getDimInfoByLocation(row, this.rowOffset);
            return DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        }
        //行或列树为空
        throw new KDBizException(String.format(ResManager.loadKDString("通过行列号获取维度信息失败，对应的行或列树为空。row=%1$s，col=%2$s。",
                "ReportCalcModel_0", "tmc-fpm-business", new Object[0]), row, col));
    }

    /**
     * Leaves out dimensions that come from virtual cells.
     */
    public DimensionInfoBean getDimensionInfo(int col, int row) {
        return getDimensionInfoBean(col, row, true);
    }

    /**
     * Keeps dimensions that come from virtual cells.
     */
    public DimensionInfoBean getDimensionInfoWithVirtual(int col, int row) {
        return getDimensionInfoBean(col, row, false);
    }


    /**
     * Page dimensions are collected first but are appended after the column and row dimensions in
     * the combined bean.
     */
    private DimensionInfoBean getDimensionInfoBean(int col, int row, boolean filter) {
        DimensionInfoBean rowDimList;
        DimensionInfoBean pageDimInfoBean = new DimensionInfoBean();
        DimensionInfoBean colDimList;
        DimensionInfoBean dimensionInfoBean = null;
        for (ReportCalcVal reportCalcVal : this.pageDimValList) {
            pageDimInfoBean.getDimensionIdList().add(reportCalcVal.getDimensionId());
            pageDimInfoBean.getMemberIdList().add(reportCalcVal.getValue());
        }
        if (this.colTree != null && this.rowTree != null) {
            //1,行列都有维度树
            colDimList = this.colTree.getDimInfoByLocation(col, this.colOffset);
            rowDimList = this.rowTree.getDimInfoByLocation(row, this.rowOffset);
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, rowDimList, pageDimInfoBean);
        } else if (colTree != null) {
            colDimList = new DimensionInfoBean();
            //2,没有行维度树,按行数据取维度
            List<ReportCalcValTreeNode> leafList = this.colTree.getLeafList();
            List<ReportCalcVal> reportCalcValByRow = getReportCalcValByRow(row);
            // Collectors.toMap throws IllegalStateException if two cells in the row share a
            // column.
            Map<Integer, ReportCalcVal> rowDataByColMap = reportCalcValByRow.stream().collect(Collectors.toMap(ReportCalcVal::getCol, Function.identity()));
            for (ReportCalcValTreeNode node : leafList) {
                ReportCalcVal currLeafCalcVal = node.getCalcVal();

                //2-1: 不是根的直接子节点时，只处理列范围包含col的叶子
                if (node.getParent() != null && node.getParent() != colTree.getRoot()) {
                    if (currLeafCalcVal.getCol() > col || currLeafCalcVal.getEndCol() < col) {
                        continue;
                    }
                }

                // 从叶子向上遍历到根
                while (node != null && node != colTree.getRoot()) {
                    // Skip-value and remark nodes add nothing, but the walk still moves on to
                    // their parent.
                    if (node.isSkipVal() || node.isRemark()) {
                        node = node.getParent();
                        continue;
                    }
                    ReportCalcVal calcVal = node.getCalcVal();
                    Long dimensionId = calcVal.getDimensionId();

                    ReportCalcVal cell = rowDataByColMap.get(calcVal.getCol());
                    // If the row has no cell under this node's column, the node adds nothing.
                    if (Objects.isNull(cell)) {
                        node = node.getParent();
                        continue;
                    }

                    Object value = cell.getValue();

                    boolean isDim = true;
                    // If the node's value equals its dimension id, the node is a dimension header
                    // and the member comes from the row's cell. Otherwise the node holds a fixed
                    // member, which is used only when its span covers col and is dropped
                    // otherwise.
                    if (!dimensionId.equals(calcVal.getValue())) {//叶子维度对应单元格的值 不是维度,就是数据
                        //3-1:列范围包含col时取树节点上的值
                        if (calcVal.getCol() <= col && calcVal.getEndCol() >= col) {
                            value = calcVal.getValue();
                        } else {
                            isDim = false;
                        }
                    }
                    //3-2:是否需要过滤掉虚拟单元格
                    if (filter) {
                        // In filtering mode a virtual cell never adds a dimension, even one
                        // accepted above.
                        isDim = (!calcVal.isVirtualCell()) && isDim;
                    }
                    if (isDim) {
                        colDimList.getDimensionIdList().add(dimensionId);
                        colDimList.getMemberIdList().add(value);
                    }
                    node = node.getParent();
                }
            }
            // This branch has no row dimensions, so only column and page dimensions are combined.
            dimensionInfoBean = DimensionInfoBean.concat(colDimList, pageDimInfoBean);
        } else {
            // Thrown when there is no column tree, whether or not a row tree exists.
            throw new KDBizException(ResManager.loadKDString("行列维信息异常", "ReportCalcModel_1", "tmc-fpm-business", new Object[]{}));
        }
        return dimensionInfoBean;
    }


    public ReportCalcVal getReportCalcVal(int col, int row) {
        ReportCalcVal calcVal = null;
        int maxRow = 0;
        if (rowTree != null) {
            // Example: rowOffset 2 with 5 row leaves puts the last data row at 6.
            maxRow = rowOffset + rowTree.getLeafList().size() - 1;
        } else {
            // Without a row tree, the largest row among the data cells is used; Optional.get
            // throws NoSuchElementException when dataValList is empty.
            maxRow = dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getRow)).get().getRow();
        }
        int maxCol = 0;
        if (colTree != null) {
            maxCol = colOffset + colTree.getLeafList().size() - 1;
        } else {
            maxCol = dataValList.stream().max(Comparator.comparingInt(ReportCalcVal::getCol)).get().getCol();
        }
        // The regions are tested in order and the first match wins; the first branch requires
        // row >= rowOffset.
        if (0 <= col && col < colOffset && row >= rowOffset) {
            // col 上面的格子，可以根据col和row去查找
            calcVal = colDimValList.stream().filter(o -> (o.getCol() == col && o.getRow() == row)).findFirst().orElse(null);
        } else if (0 <= row && row < rowOffset) {
            calcVal = rowDimValList.stream().filter(o -> (o.getCol() == col && o.getRow() == row)).findFirst().orElse(null);
        } else if (row >= rowOffset && row <= maxRow && col >= colOffset && col <= maxCol) {
            if (this.colTree != null && this.rowTree != null) {
                int rowIdx = row - rowOffset;
                int colIdx = col - colOffset;
                int colLen = this.colTree.getLeafList().size();
                // Assumes dataValList is stored row by row with one entry per column leaf.
                // Example: rowOffset 2, colOffset 3 and 4 column leaves map (col 5, row 4) to
                // index 2 * 4 + 2 = 10.
                calcVal = dataValList.get(rowIdx * colLen + colIdx);
            } else {
                calcVal = dataValList.stream().filter(o -> (o.getCol() == col && o.getRow() == row)).findFirst().orElse(null);
            }
        } else {
            // Any position outside the regions above, out-of-range data positions included, is
            // looked up among the extension cells; null when none matches.
            calcVal = extValList.stream().filter(o -> (o.getCol() == col && o.getRow() == row)).findFirst().orElse(null);
        }
        return calcVal;
    }

    public List<ReportCalcVal> getReportCalcValByRow(int row) {
        // Built once from dataValList. Later changes or a setDataValList call do not refresh it,
        // and an empty result makes it rebuild on every call.
        if (MapUtils.isEmpty(detailReportCalcValGroupByRow)) {
            detailReportCalcValGroupByRow = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }
        // Rows with no data cells get an immutable empty list.
        return detailReportCalcValGroupByRow.getOrDefault(row, Collections.emptyList());
    }

    /**
     * Fills the same row cache ahead of time, so later getReportCalcValByRow calls skip the
     * grouping.
     */
    public void initDetailReportCalcValGroupMap() {
        if (MapUtils.isEmpty(detailReportCalcValGroupByRow)) {
            detailReportCalcValGroupByRow = dataValList.stream().collect(Collectors.groupingBy(ReportCalcVal::getRow));
        }
    }

    public List<ReportCalcVal> getPageDimValList() {
        return pageDimValList;
    }

    public void setPageDimValList(List<ReportCalcVal> pageDimValList) {
        this.pageDimValList = pageDimValList;
    }

    public List<ReportCalcVal> getColDimValList() {
        return colDimValList;
    }

    public void setColDimValList(List<ReportCalcVal> colDimValList) {
        this.colDimValList = colDimValList;
    }

    public List<ReportCalcVal> getRowDimValList() {
        return rowDimValList;
    }

    public void setRowDimValList(List<ReportCalcVal> rowDimValList) {
        this.rowDimValList = rowDimValList;
    }

    public List<ReportCalcVal> getDataValList() {
        return dataValList;
    }

    /**
     * Replacing the data list leaves any row cache built from the old list in place.
     */
    public void setDataValList(List<ReportCalcVal> dataValList) {
        this.dataValList = dataValList;
    }

    public List<ReportCalcVal> getExtValList() {
        return extValList;
    }

    public void setExtValList(List<ReportCalcVal> extValList) {
        this.extValList = extValList;
    }

    public DimensionIndexTree getIndexTree() {
        return indexTree;
    }

    public void setIndexTree(DimensionIndexTree indexTree) {
        this.indexTree = indexTree;
    }

    public int getColOffset() {
        return colOffset;
    }

    public void setColOffset(int colOffset) {
        this.colOffset = colOffset;
    }

    public int getRowOffset() {
        return rowOffset;
    }

    public void setRowOffset(int rowOffset) {
        this.rowOffset = rowOffset;
    }

    public ReportCalcTree getRowTree() {
        return rowTree;
    }

    public void setRowTree(ReportCalcTree rowTree) {
        this.rowTree = rowTree;
    }

    public ReportCalcTree getColTree() {
        return colTree;
    }

    public void setColTree(ReportCalcTree colTree) {
        this.colTree = colTree;
    }

    public Map<Integer, List<ReportCalcVal>> getDetailReportCalcValGroupByRow() {
        return detailReportCalcValGroupByRow;
    }

    public void setDetailReportCalcValGroupByRow(Map<Integer, List<ReportCalcVal>> detailReportCalcValGroupByRow) {
        this.detailReportCalcValGroupByRow = detailReportCalcValGroupByRow;
    }

}
