/*
 * A serializable holder for the layout of a cached report grid: the cached property names, the
 * lengths, offsets and largest indexes of rows and columns, block and total counts, the row and
 * column dimension trees, paged calculated values, a map of integer sets and a set of hidden rows.
 * The getters and setters pass the field objects straight through. Only getDataCnt derives a
 * value.
 */
package kd.tmc.fpm.business.cache.data;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;

public class CacheCellMeta implements Serializable {

	/**
	 * A fixed version id, so instances written before fields were added or removed can still be
	 * read, with any new fields left at their defaults.
	 */
	private static final long serialVersionUID = 1L;
	//缓存列名数列
	private List<String> propList;

	private int colLen;
	private int rowLen;
	private int colOffSet;
	private int rowOffSet;
	//表格最大列
	private int maxCol;
	//表格最大行
	private int maxRow;
	//区块数量
	private int blockCnt;
	private int totalCnt;

	/**
	 * Serialized together with the holder, so a non-null tree must be serializable itself or
	 * writing the holder fails.
	 */
	private ReportCalcTree colDimTree;

	private ReportCalcTree rowDimTree;

	/**
	 * 分页计算值
	 */
	private List<ReportCalcVal> pageCalcValList;

	/**
	 * Maps an integer to a set of integers; this class neither fills nor checks the map.
	 */
	private Map<Integer, Set<Integer>> rowNonEmptyValMap;
	private Set<Integer>               hideRowSet;

	public int getDataCnt() {
		// Multiplies in int, so colLen 20 and rowLen 50 give 1000, while very large lengths
		// overflow without any error.
		return colLen * rowLen;
	}

	public List<String> getPropList() {
		return propList;
	}

	public void setPropList(List<String> propList) {
		this.propList = propList;
	}

	public int getColLen() {
		return colLen;
	}

	public void setColLen(int colLen) {
		this.colLen = colLen;
	}

	public int getRowLen() {
		return rowLen;
	}

	public void setRowLen(int rowLen) {
		this.rowLen = rowLen;
	}

	public int getColOffSet() {
		return colOffSet;
	}

	public void setColOffSet(int colOffSet) {
		this.colOffSet = colOffSet;
	}

	public int getRowOffSet() {
		return rowOffSet;
	}

	public void setRowOffSet(int rowOffSet) {
		this.rowOffSet = rowOffSet;
	}

	public int getBlockCnt() {
		return blockCnt;
	}

	public void setBlockCnt(int blockCnt) {
		this.blockCnt = blockCnt;
	}

	public int getMaxCol() {
		return maxCol;
	}

	public void setMaxCol(int maxCol) {
		this.maxCol = maxCol;
	}

	public int getMaxRow() {
		return maxRow;
	}

	public void setMaxRow(int maxRow) {
		this.maxRow = maxRow;
	}

	public int getTotalCnt() {
		return totalCnt;
	}

	public void setTotalCnt(int totalCnt) {
		this.totalCnt = totalCnt;
	}

	public ReportCalcTree getColDimTree() {
		return colDimTree;
	}

	public void setColDimTree(ReportCalcTree colDimTree) {
		this.colDimTree = colDimTree;
	}

	public ReportCalcTree getRowDimTree() {
		return rowDimTree;
	}

	public void setRowDimTree(ReportCalcTree rowDimTree) {
		this.rowDimTree = rowDimTree;
	}

	public List<ReportCalcVal> getPageCalcValList() {
		return pageCalcValList;
	}

	public void setPageCalcValList(List<ReportCalcVal> pageCalcValList) {
		this.pageCalcValList = pageCalcValList;
	}

	public Map<Integer, Set<Integer>> getRowNonEmptyValMap() {
		return rowNonEmptyValMap;
	}

	public void setRowNonEmptyValMap(Map<Integer, Set<Integer>> rowNonEmptyValMap) {
		this.rowNonEmptyValMap = rowNonEmptyValMap;
	}

	public Set<Integer> getHideRowSet() {
		return hideRowSet;
	}

	public void setHideRowSet(Set<Integer> hideRowSet) {
		this.hideRowSet = hideRowSet;
	}
}
