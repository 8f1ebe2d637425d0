/*
 * Template for exporting spread sheets to xlsx. getOriginalData runs first, then
 * exportParamsPrepare fills an ordered map of sheet name to Sheet and returns the workbook name.
 * generateWorkBook turns each Sheet's cells into POI rows and styled cells, then applies merges
 * and column widths, calling protected hooks that subclasses may override. export serialises the
 * workbook in memory and stores it through createTmpfile. uploadFileToCache writes it to a local
 * file and returns an attachment map with a full URL.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.spread.export.IReportFormsExport;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.export.excel.unit.CellStyleUnit;
import kd.tmc.fpm.business.spread.export.excel.unit.IEntityUnit;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public abstract class AbsReportFormsExportExcel implements IReportFormsExport, IExcelExportBasicOp {

	private static Log logger = LogFactory.getLog(AbsReportFormsExportExcel.class);

	/**
	 * 获取原始数据信息
	 */
	protected abstract void getOriginalData();

	/**
	 * 导出原始数据 - 加工成导出需要的数据格式
	 */
	protected abstract String exportParamsPrepare(Map<String, Sheet> sheetMap);

	/**
	* @description 将工作簿的相关数据写入缓存
	* @return Map<String,Object>
	*/
	@Override
	public Map<String,Object> uploadFileToCache(){
		// 1、获取原始数据、封装导出数据
		getOriginalData();
		Map<String, Sheet> sheetMap = new LinkedHashMap<>(16);
		String excelName = exportParamsPrepare(sheetMap);
		// Nothing to export gives null here, whereas export returns a failure tuple instead.
		if (EmptyUtil.isEmpty(sheetMap)) {
			return null;
		}
		XSSFWorkbook xssfWB = generateWorkBook(sheetMap, excelName);
		if (EmptyUtil.isEmpty(xssfWB)) {
			return null;
		}
		// 3、导出输出流 IO操作
		TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
		InputStream in = null;
		String url = null;
		int size = 0;
		Map<String,Object> attachMap = new HashMap<>(16);
		File file = null;
		try {
			/**将工作簿数据写入本地文件，再读取该文件并保存到临时文件缓存*/
			file = File.createTempFile("fpm-export", ".xlsx");
			OutputStream outputStream = new FileOutputStream(file);
			xssfWB.write(outputStream);
			outputStream.close();
			in = new FileInputStream(file);
			// On a freshly opened FileInputStream, available() is the remaining byte count and
			// stands in here for the file size.
			size = in.available();
			url = cache.saveAsUrl(FilenameUtils.getName(excelName), in, 7200);

			String clientFullContextPath = RequestContext.get().getClientFullContextPath();
			// Guarantees a single slash between the context path and the relative URL from the
			// cache when they are joined below.
			if(!clientFullContextPath.endsWith("/")){
				clientFullContextPath+="/";
			}
			url = clientFullContextPath + url;
			String name = FilenameUtils.getName(excelName);
			//文件名称
			attachMap.put("name",name);
			//文件大小
			attachMap.put("size",size);
			//文件类型
			String type = "xlsx";
			attachMap.put("type",type);
			//创建uid + rc-upload-{时间戳}-{随机数}
			StringBuilder uid = new StringBuilder("rc-upload-");
			SecureRandom secureRandom = new SecureRandom();
			int index = secureRandom.nextInt(100);
			uid.append(System.currentTimeMillis())
					.append("-")
					.append(index);
			attachMap.put("uid",uid.toString());
			//文件url
			attachMap.put("url",url);
			//文件上传是否成功
			attachMap.put("status","success");
			//移动端标识
			attachMap.put("client","mobile");
			//文件创建时间
			long time = System.currentTimeMillis();
			attachMap.put("createdate",time);
			attachMap.put("lastModified",time);
		} catch (IOException e) {
			//失败
			logger.error(e);
			return null;
		}finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignore) {
					// Intentionally empty
				}
			}
			if (file != null && !file.delete()) {
				logger.info("Temporary export file was not deleted: " + file.getName());
			}
			try {
				xssfWB.close();
			} catch (IOException e) {
				logger.error(e);
			}
		}
        return attachMap;
	}

	@Override
	public Tuple<Boolean, String> export() {
		String url = null;
		// 1、获取原始数据、封装导出数据
		getOriginalData();
		Map<String, Sheet> sheetMap = new LinkedHashMap<>(16);
		String excelName = exportParamsPrepare(sheetMap);
		if (EmptyUtil.isEmpty(sheetMap)) {
			return Tuple.create(
					Boolean.FALSE,
					ResManager.loadKDString("导出失败，没有导出的数据。",
							"AbsReportFormsExportExcel_0", "tmc-fpm-business"));
		}
		XSSFWorkbook xssfWB = generateWorkBook(sheetMap, excelName);
		if (EmptyUtil.isEmpty(xssfWB)) {
			return Tuple.create(Boolean.FALSE,
					String.format(
							ResManager.loadKDString("当前%1$s没有任何内容导出。",
									"AbsReportFormsExportExcel_1", "tmc-fpm-business"), excelName));
		}
		// 3、导出输出流 IO操作
		ByteArrayOutputStream outStream = null;
		ByteArrayInputStream inStream = null;
		try {
			// The whole workbook is written to memory and copied into an input stream;
			// createTmpfile closes that stream itself.
			outStream = new ByteArrayOutputStream();
			xssfWB.write(outStream);
			outStream.flush();
			inStream = new ByteArrayInputStream(outStream.toByteArray());
			// 5、创建文件到tmp包中
			url = createTmpfile(inStream, excelName);
		} catch (IOException e) {
			logger.error(e);
			return Tuple.create(false,
					String.format(
							ResManager.loadKDString("导出失败: %1$s",
									"AbsReportFormsExportExcel_2", "tmc-fpm-business"),
							e.getMessage()));
		} finally {
			// 6、关闭流
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			// Releases the workbook's POI resources once its bytes have been stored.
			if (xssfWB != null) {
				try {
					xssfWB.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
		}
		return Tuple.create(true, url);
	}

	/**
	 * 组装工作簿
	 *
	 * @param name 名称
	 * @return 工作簿
	 */
	private XSSFWorkbook generateWorkBook(Map<String, Sheet> sheetMap, String name) {
		logger.info(String.format("开始导出 %s 报表: 共 %s Sheet页。", name, sheetMap.size()));
		if (EmptyUtil.isEmpty(sheetMap)) {
			logger.info(String.format("当前 %s 没有任何内容导出。", name));
			return null;
		}
		XSSFWorkbook xssfWB = new XSSFWorkbook();
		// One CellStyleUnit is bound to this workbook, so the styles it produces belong to xssfWB.
		IEntityUnit<XSSFCellStyle, Cell> cellStyleUnit = new CellStyleUnit(xssfWB);
		Set<Map.Entry<String, Sheet>> entries = sheetMap.entrySet();
		for (Map.Entry<String, Sheet> entry : entries) {
			String sheetName = entry.getKey();
			List<Cell> dataSource = entry.getValue().getCellList();
			XSSFSheet sheet = createSheet(xssfWB, sheetName);
			// Runs before any row of the sheet exists and receives the raw cell list, which may
			// still contain nulls.
			hook(dataSource, sheet, xssfWB);
			// groupingBy builds a HashMap, so the sort does not order the row groups; within one
			// row the cells keep their original list order.
			Map<Integer, List<Cell>> cellsByRowMap = dataSource.stream()
					.filter(Objects::nonNull)
					.sorted(Comparator.comparingInt(Cell::getRow))
					.collect(Collectors.groupingBy(Cell::getRow));
			Set<Map.Entry<Integer, List<Cell>>> rowEntrys = cellsByRowMap.entrySet();
			// Merges are collected across all rows and applied only after every row exists,
			// because setMergeCellStyle reads the anchor cell.
			List<Cell> needMergeCells = new ArrayList<>(10);
			Set<Integer> cols = new HashSet<>(10);
			for (Map.Entry<Integer, List<Cell>> rowEntry : rowEntrys) {
				XSSFRow row = sheet.createRow(rowEntry.getKey());
				row.setHeightInPoints((float) 22.0);
				List<Cell> cells = rowEntry.getValue();
				// Called before any cell of this row is created.
				afterCreateRow(sheetName, row, cells);
				for (Cell cell : cells) {
					cols.add(cell.getCol());
					XSSFCell xssfCell = row.createCell(cell.getCol());
					Object value = cell.getDisplayValue();
					String displayVal = Optional.ofNullable(value)
							.map(Object::toString)
							.orElse("");
					// AMOUNT cells are parsed from the display text, so "1234.50" becomes 1234.5;
					// empty text gives an empty string cell, and non-numeric text throws
					// NumberFormatException.
					if(cell.getCellType() == CellTypeEnum.AMOUNT){
						if (EmptyUtil.isNoEmpty(displayVal)) {
							xssfCell.setCellValue(new BigDecimal(displayVal).doubleValue());
						} else {
							xssfCell.setCellValue("");
						}
					} else if(cell.getCellType() == CellTypeEnum.PERCENT){
						// PERCENT cells convert the raw value rather than the display text.
						BigDecimal bigDecimalValue = CommonUtils.getBigDecimalValue(value);
						xssfCell.setCellValue(bigDecimalValue.doubleValue());
					}else {
						xssfCell.setCellValue(displayVal.trim());
					}
					if(EmptyUtil.isNoEmpty(cell.getFormula())){
						// Set after the value, with the first character of the stored formula
						// dropped.
						xssfCell.setCellFormula(cell.getFormula().substring(1));
					}
					// customStyles may adjust the style before it is attached to the cell.
					XSSFCellStyle xssfCellStyle = cellStyleUnit.obtainEntityUnit(cell);
					customStyles(xssfCellStyle, cell, xssfWB);
					xssfCell.setCellStyle(xssfCellStyle);
				}
				List<Cell> spanCells = cells.stream().filter(Objects::nonNull).filter(o ->
						o.getColSpan() != 1 || o.getRowSpan() != 1).collect(Collectors.toList());
				needMergeCells.addAll(spanCells);
			}
			for (Cell mergeCell : needMergeCells) {
				int firstRow = mergeCell.getRow();
				// Example: a cell at row 2, column 3 with rowSpan 2 and colSpan 3 covers rows 2..3
				// and columns 3..5.
				int lastRow = firstRow + mergeCell.getRowSpan() - 1;
				int firstCol = mergeCell.getCol();
				int lastCol = firstCol + mergeCell.getColSpan() - 1;
				mergeCellRegion(sheet, firstRow, lastRow, firstCol, lastCol);
				// Gives the region's missing cells the anchor's style so that the merged area is
				// styled as a whole.
				setMergeCellStyle(sheet, firstRow, lastRow, firstCol, lastCol);
			}
			// Widths are set only for columns that held at least one cell, after all of their rows
			// exist.
			for (Integer col : cols) {
				adaptiveWidth(sheet, col);
			}
		}
		return xssfWB;
	}

	/**
	 * Copies the anchor cell's style only to cells in the region that do not exist yet, creating
	 * rows as needed; existing cells keep their own style. The anchor row and cell must already
	 * exist.
	 */
	protected void setMergeCellStyle(XSSFSheet sheet, int firstRow, int lastRow, int firstCol, int lastCol) {
		XSSFRow row = sheet.getRow(firstRow);
		XSSFCell mergeCell = row.getCell(firstCol);
		XSSFCellStyle cellStyle = mergeCell.getCellStyle();
		for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
			XSSFRow xssfRow = sheet.getRow(rowIndex);
			if(xssfRow == null){
				xssfRow = sheet.createRow(rowIndex);
			}
			for (int colIndex = firstCol; colIndex <= lastCol; colIndex++) {
				XSSFCell xssfCell = xssfRow.getCell(colIndex);
				if(xssfCell == null){
					xssfCell = xssfRow.createCell(colIndex);
					xssfCell.setCellStyle(cellStyle);
				}
			}
		}
	}


	/**
	 * No-op by default; subclasses can prepare the sheet before its rows are built.
	 */
	protected void hook(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB){

	}

	/**
	 * No-op by default; subclasses can adjust a new row before its cells are filled.
	 */
	protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {

	}
}
