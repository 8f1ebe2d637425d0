/*
 * Turns the cells of an edited spreadsheet data source back into the ReportData list of one
 * Report, which it changes in place. receiveReportData first builds lookup structures from the
 * current report data and from the column and row dimension trees: summary, reference and remark
 * columns, summary rows, and the data columns. It then walks every cell, matches or creates a
 * ReportData, gives it an id and writes the cell value through handleSetVal. At the end it drops
 * deleted ids, and for detail templates it rebuilds the row layout. New ids are drawn in one batch
 * up front and handed out through initDataId as cells need them.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.cache.data.CacheCell;
import kd.tmc.fpm.business.cache.data.CacheCellMeta;
import kd.tmc.fpm.business.cache.data.CellDataSource;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimLocation;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.business.domain.model.index.generate.DimensionIndexMapGenerator;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.spread.datamanager.ISpreadDataReceiver;
import kd.tmc.fpm.common.bean.DimensionInfoBean;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;
import kd.tmc.fpm.spread.widget.CellTypeEnum;

public class SpreadReportDataReceiver implements ISpreadDataReceiver {
	private static final Log logger = LogFactory.getLog(SpreadReportDataReceiver.class);

	/**
	 * The caller's report, whose data list, ids, dirty flags and index tree are all changed
	 * directly by receiveReportData.
	 */
	private Report report;

	public SpreadReportDataReceiver(Report report) {
		this.report = report;
	}

	/**
	 * 从cellDS转换出报表数据
	 *
	 * @param cellDS
	 */
	@Override
	public void receiveReportData(FundPlanSystem system, CellDataSource cellDS) {
		// The span closes when the try block ends, so the tags added below mark phases inside one
		// trace.
		try (IFpmTraceSpan span = IFpmTracer.getInstance().createSpan(SpreadReportDataReceiver.class.getSimpleName())) {
			logger.info("cell数据转成report数据,reportId:{},报表数据数量{}", report.getId(), report.getReportDataList().size());
			span.addTag("Pre-work");
			DimensionIndexTree indexTree = report.getIndexTree(system); //已有的数据维度树
			// The index tree and the bitmap are both built from the data that exists before the
			// loop. The loop adds each new ReportData to them, so later cells with the same
			// dimensions find that data instead of creating a duplicate.
			ReportDataIndexQueryMap<Long> bmpMap = DimensionIndexMapGenerator.build(report.getReportDataList()); //创建bitmap

			CacheCellMeta meta = cellDS.getMeta();
			ReportCalcTree colDimTree = meta.getColDimTree();
			ReportCalcTree rowDimTree = meta.getRowDimTree();
			List<ReportCalcVal> colDimList = colDimTree.getRoot().getAllChildren().stream()
					.map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

			// 统计所有合计的列，合计的行，用于跳过数据录入
			Set<Integer> summaryColIndexS = new HashSet<>(16);
			Set<Integer> refColIndexS = new HashSet<>(16); //基础转引用列集合
			Set<Integer> remarkColIndexS = new HashSet<>(16); //备注列集合
			// A merged header cell counts for every column it covers; a remark header with col 3
			// and endCol 5 puts 3, 4 and 5 into remarkColIndexS.
			colDimList.forEach(item -> {
				// cell占用的所有列都要处理
				for (int c = item.getCol(), endCol = item.getEndCol(); c <= endCol; c++) {
					if (item.isSummary()) {
						summaryColIndexS.add(c);
					}
					if (item.isReferenceCell()) {
						refColIndexS.add(c);
					}
					if (item.isRemarkCell()) {
						remarkColIndexS.add(c);
					}
				}
			});
			//查找小计集合
			span.addTag("Subtotal line");
			Set<Integer> summaryRowIndexS = new HashSet<>(16);
			if (rowDimTree != null) {
				// Only summary nodes of the row tree are kept, and each one marks every row from
				// its row to its endRow.
				List<ReportCalcVal> rowDimList = rowDimTree.getRoot().getAllChildren().stream()
						.filter(d -> d.isSummary()).map(ReportCalcValTreeNode::getCalcVal).collect(Collectors.toList());

				rowDimList.forEach(item -> {
					for (int r = item.getRow(); r <= item.getEndRow(); r++) {
						summaryRowIndexS.add(r);
					}
				});
			}

			// 抽出所有备注数据行需要用到的辅助维度
			Map<Integer, Long> colAndAuxiliaryMap = colDimList.stream()
					.filter(ReportCalcVal::isRemarkCell)
					.collect(Collectors.toMap(ReportCalcVal::getCol, ReportCalcVal::getDimensionId));

			// 数据列
			Set<Integer> dataCellColSet = getDataCellColSet(colDimList);

			// Data without an id is left out, and the first entry wins when ids repeat. The loop
			// adds newly assigned ids later, so the remark lookup through bmpMap can resolve them.
			Map<Long, ReportData> reportDataMap = report.getReportDataList().stream()
					.filter(reportData -> reportData.getId() != null)
					.collect(Collectors.toMap(ReportData::getId, a -> a, (a, b) -> a));
			ReportTemplate template = report.getTemplate();
			List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
			// Collectors.toMap with no merge function throws IllegalStateException if two template
			// dims share a dimension id.
			Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
					.collect(Collectors.toMap(TemplateDim::getDimensionId, a -> a));

			span.addTag("data processing");
			List<CacheCell> allCells = cellDS.getAllCell();
			// Only amount or text cells without a data id are counted, and the batch of ids below
			// is sized from this count.
			List<CacheCell> newCells = allCells.stream().filter(o -> (o.getDataId() == null) && (CellTypeEnum.AMOUNT == o.getCellType() || CellTypeEnum.TEXT == o.getCellType())).collect(Collectors.toList());
			Deque<Long> idQueue = new LinkedList<>();
			// 批量从数据库取id
			if (newCells.size() > 0) {
				// Ids are fetched once for all new cells instead of once per cell.
				long[] idArr = DB.genGlobalLongIds(newCells.size());
				for (long id : idArr) {
					idQueue.offer(id);
				}
			}
			// The deepest header row plus the template's total row count gives the last non-data
			// row. For example, header rows ending at 2 plus 3 template rows gives 5, so rows 0 to
			// 5 are skipped. An empty column list gives 0.
			int colRow = colDimList.stream().max(Comparator.comparing(ReportCalcVal::getRow)).map(ReportCalcVal::getRow).orElse(0);
			int totalRow = colRow + template.getTotalRow();
			for (CacheCell cell : allCells) {
				int row = cell.getRow();
				int col = cell.getCol();
				Object value = cell.getValue();
				if (row <= totalRow) {
					continue;
				}
				if (!dataCellColSet.contains(col)) {
					continue;
				}
				// Summary and reference cells hold derived values, so they never become
				// ReportData.
				if (summaryColIndexS.contains(col) || summaryRowIndexS.contains(row)) {
					continue;
				}
				if (refColIndexS.contains(col)) {
					continue;
				}
				boolean isRemark = remarkColIndexS.contains(col);
				DimensionInfoBean currDimInfoBean = cellDS.getDimensionInfo(col, row);
				ReportData reportData = null;
				// 数据Id
				Long dataId = (Long) cell.getDataId();
				// A stale data id that is not in the map falls through to the lookup or create
				// branch below.
				if (dataId != null && reportDataMap.containsKey(dataId)) {
					reportData = reportDataMap.get(dataId);
					// A dirty flag that was already set is kept; only an unset flag is taken from
					// the cell.
					if (reportData.isDirty() == null) {
						reportData.setDirty(cellDS.isDirty(cell));
					}
					// Detail rows can change their dimension values in the sheet, so the dim list
					// and values are rebuilt from the cell's current dimension info.
					if (template.getTemplateType().isDetail()) {
						List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
						for (Long dimId : currDimInfoBean.getDimensionIdList()) {
							targetTplDimList.add(templateDimMap.get(dimId));
						}
						reportData.setDimList(targetTplDimList);
						reportData.setDimValList(currDimInfoBean.getMemberIdList());
					}
				}
				else {
					// 固定模版查找已有的数据
					if (template.getTemplateType().isFixed()) {
						if (!isRemark) {
							// For non-remark cells of a fixed template, the first data on the
							// matching tree node is reused and its id is written back to the cell.
							TreeNode treeNode = indexTree.find(currDimInfoBean);
							if ( treeNode != null && !EmptyUtil.isEmpty(treeNode.getDataList())) {
								reportData = (ReportData) treeNode.getDataList().get(0);
								cell.setDataId(reportData.getId());
							}
						}
						else {
							// Remark cells are matched through the bitmap, which yields an id that
							// is then resolved through reportDataMap.
							Long reportDataId = bmpMap.find(currDimInfoBean);
							reportData = reportDataMap.get(reportDataId);
						}
					}
					if ( reportData == null) {
						//创建新的reportData
						reportData = buildNewReportData(currDimInfoBean, row, col);
						report.getReportDataList().add(reportData);
						// A cell that carried an id which matched nothing takes its dirty state
						// from the data source, overriding the true set by buildNewReportData.
						if (dataId != null) {
							reportData.setDirty(cellDS.isDirty(cell));
						}
						// 更新树索引
						if (template.getTemplateType().isFixed()) {
							if (!isRemark) {
								TreeNode treeNode = indexTree.find(currDimInfoBean);
								if (treeNode != null) {
									treeNode.addData(reportData);
								}
							}
							else {
								// The bitmap stores ids, so a remark data needs its id before it
								// can be indexed.
								dataId = initDataId(dataId, idQueue, cell, reportData);
								bmpMap.addData(reportData.getDimList(), reportData.getDimValList(), reportData.getId());
							}
						}
					}
				}
				if ( reportData == null) {
					continue;
				}

				 // For detail templates, a row counts as changed if any of its column cells is
				 // dirty, even when this cell is not.
				 if (template.getTemplateType().isDetail() &&
						( reportData.isDirty() == null || !reportData.isDirty())) {
						 for (ReportCalcVal reportCalcVal : colDimList) {
							 CacheCell targetCell = cellDS.getCell(row, reportCalcVal.getCol());
							 if (cellDS.isDirty(targetCell)) {
								 reportData.setDirty(true);
								 break;
							 }
						 }
				 }
				// 映射原报表数据的id
				dataId = initDataId(reportData.getId(), idQueue, cell, reportData);
				if (!reportDataMap.containsKey(dataId)) {
					reportDataMap.put(dataId, reportData);
				}

				// Source ids are copied only when the cell has some, so data keeps its earlier
				// sources otherwise.
				if (!EmptyUtil.isEmpty(cell.getSourceIdList())) {
					reportData.setSourceIdList(cell.getSourceIdList());
				}
				// 设置值
				handleSetVal(col, reportData, value, isRemark, colAndAuxiliaryMap, cell);
			}
			// 处理需要删除的数据
			List<Long> deletedDataIdList = cellDS.getDeletedDataIdList();
			if (!EmptyUtil.isEmpty(deletedDataIdList)) {
				// Deletions are applied after the loop, so data matched by a deleted id is still
				// filled before it is removed.
				report.getReportDataList().removeIf(item -> deletedDataIdList.contains(item.getId()));
			}
			// Detail rows may have been removed or added, so the cached index tree is cleared and
			// the row positions are reset.
			if (template.getTemplateType() == TemplateType.DETAIL) {
				// 重置索引树
				report.clearIndexTree();
				ReportHelper.resetDetailReportRow(report, system);
			}
			logger.info("数据转换结束报表数据数量{}", report.getReportDataList().size());
		}
	}

	/**
	 * Creates version-1 data that is marked dirty, with all amounts at zero, for the given cell
	 * position. Its dim list follows the order of the cell's dimension ids. Each id is taken from
	 * the visible template dims that are neither vi dims nor plan-amount dims, and an id not found
	 * there adds a null. If any such dim is not used by the cell, the data is flagged as carrying
	 * auxiliary info. The report period is taken from the first period member, so the report must
	 * have at least one.
	 */
	private ReportData buildNewReportData(DimensionInfoBean currDimInfoBean, int row, int col) {
		ReportData reportData;
		reportData = new ReportData();
		reportData.setVersion(1);
		reportData.setLinkedReportId(report.getId());
		reportData.setDirty(true);
		reportData.setRow(row);
		reportData.setCol(col);
		List<TemplateDim> allTemplateDim = new ArrayList<>(report.getTemplate().getAllTemplateDim());
		Map<Long, TemplateDim> templateDimMap = allTemplateDim.stream()
				.filter(item -> !item.isViDim())
				.filter(item -> item.getDetailDimType() != DetailDimType.PLAN_AMOUNT && item.isVisible())
				.collect(Collectors.toMap(TemplateDim::getDimensionId, a -> a));

		List<TemplateDim> targetTplDimList = new ArrayList<>(allTemplateDim.size());
		for (Long dimId : currDimInfoBean.getDimensionIdList()) {
			// remove, not get, so the dims left in the map afterwards are exactly those the cell
			// does not use.
			targetTplDimList.add(templateDimMap.remove(dimId));
		}
		reportData.setDimList(targetTplDimList);
		reportData.setDimValList(currDimInfoBean.getMemberIdList());

		reportData.setReportPeriodId(report.getPeriodMemberList().get(0).getId());
		reportData.setMainTable(report.getTemplate().isMainTable());
		// 金额单位
		reportData.setAmountUnit(report.getTemplate().getAmountUnit());
		reportData.setPlanAmt(BigDecimal.ZERO);
		reportData.setActAmt(BigDecimal.ZERO);
		reportData.setLockAmt(BigDecimal.ZERO);
		reportData.setOffsetAmt(BigDecimal.ZERO);
		reportData.setReportPlanAmt(BigDecimal.ZERO);
		reportData.setOriginalPlanAmt(BigDecimal.ZERO);
		reportData.setValue(BigDecimal.ZERO);
		if (templateDimMap.size() > 0) {
			reportData.setAuxiliaryInfo(true);
		}
		return reportData;
	}

	/**
	 * Writes the cell value into the data and, for detail templates, removes rows that carry
	 * nothing. For example, a detail row whose non-page dims are all 0, empty or expand dims and
	 * whose plan amount is zero is taken out of the report, and the cell loses its data id and
	 * sources.
	 */
	private void handleSetVal(int col, ReportData reportData, Object value, boolean isRemark, Map<Integer, Long> colAndAuxiliaryMap, CacheCell cell) {
		ReportTemplate template = this.report.getTemplate();
		TemplateType templateType = template.getTemplateType();
		// 判断是否金额列还是备注列
		if (isRemark) {
			// The auxiliary dimension is looked up by the remark column's starting col, as
			// collected into colAndAuxiliaryMap.
			Long dimensionId = colAndAuxiliaryMap.get(col);
			// A null remark is stored as an empty string in both the remark and the auxiliary
			// value.
			String remark = (value == null) ? "" : value.toString();
			reportData.setRemark(remark);
			reportData.putAuxiliaryVal(dimensionId, remark);
		}
		else {
			// A null amount becomes zero. Text that is not a number makes the BigDecimal
			// constructor throw NumberFormatException.
			BigDecimal decimal = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
			reportData.setBigDecimalValueOrDefault(decimal); // 设置金额值
			if (templateType == TemplateType.DETAIL) {
				reportData.setPlanAmt(decimal);
				reportData.setRow(cell.getRow());
				reportData.setCol(cell.getCol());
			}
		}


		if (templateType == TemplateType.DETAIL) {
			// 对于明细表模版，若度量值都是0则应该删除该行
			boolean removeFlag = true;
			List<TemplateDim> dimList = reportData.getDimList();
			List<TemplateDim> noPageDimList = dimList.stream().filter(item -> item.getLocation() != DimLocation.PAGE).collect(Collectors.toList());
			for (TemplateDim templateDim : noPageDimList) {
				Object dimVal = reportData.getDimValByDimensionId(templateDim.getDimensionId());
				// A non-expand dim keeps the row if its value is a non-zero Long, a non-empty
				// String or any Date; page dims are ignored.
				if ((dimVal instanceof Long) &&
						!dimVal.equals(0L)) {
					if (!templateDim.isExpand()) {
						removeFlag = false;
						break;
					}
				}
				if ((dimVal instanceof String) &&
						!EmptyUtil.isEmpty(dimVal.toString())) {
					if (!templateDim.isExpand()) {
						removeFlag = false;
						break;
					}
				}
                if (dimVal instanceof Date) {
                    if (!templateDim.isExpand()) {
                        removeFlag = false;
                        break;
                    }
                }
			}
			// A null or zero plan amount together with no meaningful dim value means the row is
			// removed.
			if (removeFlag && (reportData.getPlanAmt() == null || reportData.getPlanAmt().compareTo(BigDecimal.ZERO) == 0)) {
				this.report.getReportDataList().remove(reportData);
				cell.setDataId(null);
				cell.setSourceIdList(null);
			}
		}
	}

	/**
	 * 获得录入数据列的集合
	 *
	 * @param colDimValList
	 * @return
	 */
	private Set<Integer> getDataCellColSet(List<ReportCalcVal> colDimValList) {
		// Decides which spreadsheet columns take input. A detail template uses only the columns of
		// its first expand dim, or of its first plan-amount dim if none is expand; with neither,
		// findFirst().get() throws NoSuchElementException. Every other template type treats every
		// column covered by a column header as a data column.
		ReportTemplate template = this.report.getTemplate();
		TemplateType templateType = template.getTemplateType();
		List<TemplateDim> allTemplateDim = template.getAllTemplateDim();
		Set<Integer> dataColSet = new HashSet<>(16);
		if (templateType == TemplateType.DETAIL) {
			// 明细表模版，则通过DetailDimType获取数据对应的模版维度
			TemplateDim dataTplDim = null;
			Optional<TemplateDim> expandTplDimList = allTemplateDim.stream().filter(TemplateDim::isExpand).findFirst();
            if (expandTplDimList.isPresent()) {
                dataTplDim = expandTplDimList.get();
            } else {
                // 无展开维度时取计划金额维度
                dataTplDim = allTemplateDim.stream().filter(item -> item.getDetailDimType() != null && item.getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().get();
            }
			TemplateDim finalDataTplDim = dataTplDim;
			// Only headers whose dimension id equals the chosen dim contribute their full col to
			// endCol span.
			colDimValList.stream().filter(item -> item.getDimensionId() != null && item.getDimensionId().equals(finalDataTplDim.getDimensionId())).forEach(item -> {
				for (int col = item.getCol(); col <= item.getEndCol(); col++) {
					dataColSet.add(col);
				}
			});
		}
		else {
			// 自定义模版中，所有列都是数据列
			colDimValList.forEach(item -> {
				for (int col = item.getCol(); col <= item.getEndCol(); col++) {
					dataColSet.add(col);
				}
			});
		}
		return dataColSet;
	}



	/**
	 * Keeps a given id. A null id takes the next pre-fetched id, stores it on the cell so later
	 * saves reuse it, and returns it. Once the queue is empty, poll returns null.
	 */
	private Long initDataId(Long dataId, Deque<Long> idQueue, CacheCell cell, ReportData reportData) {
		if (dataId == null) {
			dataId = idQueue.poll();
			cell.setDataId(dataId);
		}
		reportData.setId(dataId);
		return dataId;
	}
}
