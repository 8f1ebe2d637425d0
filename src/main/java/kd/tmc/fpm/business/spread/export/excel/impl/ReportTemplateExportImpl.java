/*
 * Builds an Excel import template for one or more fund-plan reports, with one worksheet per
 * calculation model. getOriginalData runs first: it loads each report, runs the template export
 * executor, and records which rows must be hidden. exportParamsPrepare then names the workbook and
 * turns each calculation model into a named sheet. While rows and cells are written,
 * afterCreateRow collapses the hidden rows and hook adds dropdown validations to unlocked dropdown
 * cells. Long option lists go to hidden sheets through named ranges.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.mvc.service.impl.ReportBizService;
import kd.tmc.fpm.business.spread.export.excel.IExcelExportBasicOp;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFCreationHelper;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ReportTemplateExportImpl extends AbsReportFormsExportExcel implements IExcelExportBasicOp {

    private IReportBizService reportBizService;
    private IDimensionRepository dimRepo;
    /**
     * One entry per loaded report that produced at least one non-null calculation model.
     */
    private List<PlanReportExportModel> planReportExportModels;
    private Set<String> reportIds;
    /**
     * These hold the last report loaded in getOriginalData and its system, and exportParamsPrepare
     * builds the workbook file name from them.
     */
    private Report report;
    private FundPlanSystem system;
    /**
     * Maps a report number to the row indices flagged as hidden in that report's row dimension
     * values, and is read by afterCreateRow.
     */
    private Map<String, Set<Integer>> hideRowMap;
    /**
     * Maps each generated sheet name to its report id, so that setSelectBox can name the hidden
     * list sheets per report.
     */
    private Map<String, Long> sheetNameReportIdMap = new HashMap<>(16);
    /**
     * The report number last read from a second-row cell, which persists across sheets until
     * another second-row cell replaces it.
     */
    private String reportNumber;

    public ReportTemplateExportImpl(Set<String> reportIds) {
        reportBizService = new ReportBizService();
        dimRepo = new DimensionRepository();
        // Each id must parse as a long, because getOriginalData calls Long.valueOf on it.
        this.reportIds = reportIds;
        this.reportNumber = "";
    }

    @Override
    protected void getOriginalData() {
        List<PlanReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        hideRowMap = new HashMap<>(reportIds.size());
        for (String reportId : reportIds) {
            FpmOperateResult<Report> reportFpmOperateResult = reportBizService.loadReport(Long.valueOf(reportId));
            if (!reportFpmOperateResult.isSuccess()) {
                List<String> messageList = reportFpmOperateResult.getMessageList();
                // All non-null load messages are joined with "、" into a single error text, and the
                // export stops at the first report that fails to load.
                String errMsg = messageList.stream().filter(Objects::nonNull).collect(Collectors.joining("、"));
                throw new KDBizException(String.format(ResManager.loadKDString("查询计划编制模板数据异常：%1$s。", "ReportTemplateExportImpl_0", "tmc-fpm-business", new Object[0]), errMsg));
            }
            Report report = reportFpmOperateResult.getData();
            FundPlanSystem system = dimRepo.loadSystem(report.getSystemId());
            IReportDataProcessExecutor reportExecutor = ReportDataProcessExecutorFactory.getReportTemplExecutorOfExport(system, report);
            ReportModel reportModel = new ReportModel();
            // The executor fills the empty ReportModel in place, and its calculation models are
            // read back from that model.
            reportExecutor.executeAction(reportModel);
            if (EmptyUtil.isNoEmpty(reportModel)) {
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    PlanReportExportModel model = new PlanReportExportModel(reportCalcModelList, report);
                    planReportExportModels.add(model);
                }
                // Hidden rows are recorded even when the report has no calculation models to
                // export. A later report with the same number replaces the earlier entry.
                Set<Integer> hideRows = reportCalcModelList.stream().map(ReportCalcModel::getRowDimValList).flatMap(Collection::stream).filter(ReportCalcVal::isHide).map(ReportCalcVal::getRow).collect(Collectors.toSet());
                hideRowMap.put(report.getNumber(), hideRows);
            }
            this.report = report;
            this.system = system;
        }
        this.planReportExportModels = planReportExportModels;
    }

    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // When nothing was exported, the name becomes a dated empty-template file such as one
        // ending in _20240101.xlsx, and no sheets are added.
        if (EmptyUtil.isEmpty(planReportExportModels)) {
            return String.format(ResManager.loadKDString("空数据模板_%1$s.xlsx", "ReportTemplateExportImpl_1", "tmc-fpm-business", new Object[0]), DateUtils.formatString(new Date(), "yyyyMMdd"));
        }
        int sheetIdx = 1;
        // The name uses the first period member of the last loaded report, so when several reports
        // are exported only that report's period shows.
        String excelName = String.format(ResManager.loadKDString("%1$s_%2$s_导入模板.xlsx", "ReportTemplateExportImpl_2", "tmc-fpm-business", new Object[0]), this.report.getPeriodMemberList().get(0).getName(), system.getName());
        // get() throws NoSuchElementException if the system has no ORG dimension, so such a system
        // is a precondition for a non-empty export.
        Dimension orgDim = system.getDimList().stream().filter(dim -> dim.getDimType() == DimensionType.ORG).findFirst().get();
        for (PlanReportExportModel planReportExportModel : planReportExportModels) {
            Report report = planReportExportModel.getReport();
            List<ReportCalcModel> reportCalcModels = planReportExportModel.getReportCalcModels();
            for (ReportCalcModel calcModel : reportCalcModels) {
                // The org dimension is left out because the company name is already in the sheet
                // name. The other page values are ordered by dimension id so that the suffix stays
                // stable.
                String pageDimStr = calcModel.getPageDimValList().stream().
                        filter(val -> !Objects.equals(val.getDimensionId(), orgDim.getId())).sorted(Comparator.comparing(ReportCalcVal::getDimensionId))
                        .map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                // Example: with sheetIdx 1, report "A", company "B" and page values "X" then "Y",
                // the sheet name becomes "1)A_B_X_Y". The running index keeps names distinct even
                // when reports share a name.
                String sheetName = String.format("%s)%s_%s", sheetIdx++, report.getName(), report.getCompanyMemberList().get(0).getName());
                if (EmptyUtil.isNotEmpty(pageDimStr)) {
                    sheetName = sheetName + "_" + pageDimStr;
                }
                new DAGFormulaManager(calcModel, null);
                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(calcModel);
                // A later model that produced an identical name would overwrite both map entries,
                // but the index prefix prevents this within one export.
                sheetMap.put(sheetName, book.getSheet());
                sheetNameReportIdMap.put(sheetName, report.getId());
            }
        }
        return excelName;
    }

    /**
     * Pairs a report with its non-null calculation models, so that sheet building can reach the
     * report's name, company and id.
     */
    private static class PlanReportExportModel {

        private List<ReportCalcModel> reportCalcModels;
        private Report report;

        public PlanReportExportModel(List<ReportCalcModel> reportCalcModels, Report report) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return reportCalcModels;
        }

        public Report getReport() {
            return report;
        }

    }

    @Override
    public XSSFSheet createSheet(XSSFWorkbook wb, String name) {
        return wb.createSheet(name);
    }

    @Override
    protected void hook(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook xssfWB) {
        // Dropdown validations are the only extra step applied once a sheet's cells exist.
        setSelectBox(dataSource, sheet, xssfWB);
    }

    @Override
    public void customStyles(XSSFCellStyle xssfCellStyle, Cell cell, XSSFWorkbook xssfWB) {
        // The base styling runs first, and the date format is set afterwards, so it replaces any
        // format the base gave date cells.
        super.customStyles(xssfCellStyle, cell, xssfWB);
        if (cell.getCellType() == CellTypeEnum.DATE) {
            XSSFCreationHelper creationHelper = xssfWB.getCreationHelper();
            xssfCellStyle.setDataFormat(creationHelper.createDataFormat().getFormat("yyyy/MM/dd"));
        }
    }

    @Override
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {
        super.afterCreateRow(sheetName, row, cells);
        // Without any hidden-row data, no row is hidden.
        if (MapUtils.isEmpty(hideRowMap)) {
            return;
        }
        // 第二行第三列记录报表编号
        if (row.getRowNum() == 1) {
            // Only the cell in column index 2 of row index 1 is read. Its text becomes the report
            // number used to match the hideRowMap keys on this and later sheets.
            Cell reportNumberCell = cells.stream().filter(item -> item.getCol() == 2).findFirst().orElse(null);
            if (Objects.nonNull(reportNumberCell) && Objects.nonNull(reportNumberCell.getValue())) {
                String number = reportNumberCell.getValue().toString();
                if (!EmptyUtil.equals(number, this.reportNumber)) {
                    this.reportNumber = number;
                }
            }
        }
        for (Map.Entry<String, Set<Integer>> entry : hideRowMap.entrySet()) {
            String number = entry.getKey();
            // An entry applies when its report number equals the captured report number.
            if (!EmptyUtil.equals(number, this.reportNumber)) {
                continue;
            }
            Set<Integer> hideRows = entry.getValue();
            // Row indices in hideRowMap are compared directly with the POI row number, both
            // counting from zero, and the first matching entry hides the row.
            if (hideRows.contains(row.getRowNum())) {
                row.setZeroHeight(true);
                break;
            }
        }
    }

    /**
     * Only unlocked dropdown cells get validation. Every validation spans the rows from the first
     * to the last such cell, in each column used by a dropdown on the first row.
     */
    private void setSelectBox(List<Cell> dataSource, XSSFSheet sheet, XSSFWorkbook workbook) {
        List<Cell> selectBoxList = dataSource.stream().filter(cell -> cell.getCellType() == CellTypeEnum.DOWNBOXWIDGET).filter(cell -> !cell.isLock()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(selectBoxList)) {
            return;
        }
        // Example: with unlocked dropdown cells on rows 4, 7 and 9, minRow is 4 and maxRow is 9,
        // so each validation covers rows 4 to 9.
        int maxRow = selectBoxList.stream().max(Comparator.comparing(Cell::getRow)).map(Cell::getRow).orElse(0);
        int minRow = selectBoxList.stream().min(Comparator.comparing(Cell::getRow)).map(Cell::getRow).orElse(0);
        DataValidationHelper dataValidationHelper = sheet.getDataValidationHelper();
        String tips = ResManager.loadKDString("提示", "ReportTemplateExportImpl_3", "tmc-fpm-business", new Object[0]);
        String warnMsg1 = ResManager.loadKDString("不允许自行输入，请选择下拉框里的数据。", "ReportTemplateExportImpl_4", "tmc-fpm-business", new Object[0]);
        String warnMsg2 = ResManager.loadKDString("请选择下拉框里的数据", "ReportTemplateExportImpl_5", "tmc-fpm-business", new Object[0]);
        // The options of each column come from its cell on minRow. Columns whose dropdowns begin
        // on later rows get no validation.
        List<Cell> minSelectBoxList = selectBoxList.stream().filter(cell -> cell.getRow() == minRow).collect(Collectors.toList());
        int largeCelIdx = 0;
        for (Cell cell : minSelectBoxList) {
            String[] selectData = (String[]) cell.getWidgetValue();
            // Excel limits an explicit list to 255 characters including separators. For example,
            // options "a", "bb" and "ccc" join to "a,bb,ccc", which is 8 characters and fits
            // inline.
            int length = String.join(",", selectData).length();
            CellRangeAddressList addressList = new CellRangeAddressList(minRow, maxRow, cell.getCol(), cell.getCol());
            if (length > 255) {
                // The name combines the sheet's report id with a per-call counter, such as
                // Hidden<id>0 for the first long list and Hidden<id>1 for the second. The counter
                // advances past names already taken by earlier sheets of the same report.
                String hiddenSheetName = "Hidden" + sheetNameReportIdMap.get(sheet.getSheetName()) + (largeCelIdx++);
                while (workbook.getSheetIndex(hiddenSheetName) != -1) {
                    hiddenSheetName = "Hidden" + sheetNameReportIdMap.get(sheet.getSheetName()) + (largeCelIdx++);
                }
                String rangeName = hiddenSheetName + "range";
                // The chosen name is not yet used, so a new list and named range are created.
                if (workbook.getSheetIndex(hiddenSheetName) == -1) {
                    XSSFSheet hiddenSheet = workbook.createSheet(hiddenSheetName);
                    for (int i = 0; i < selectData.length; i++) {
                        // The options go down column A one per row, so the named range below
                        // covers A1 through the row of the last option.
                        XSSFRow row = hiddenSheet.createRow(i);
                        XSSFCell _cell = row.createCell(0);
                        _cell.setCellValue(selectData[i]);
                    }
                    workbook.setSheetHidden(workbook.getSheetIndex(hiddenSheet), true);
                    // 创建命名范围
                    Name namedRange = workbook.createName();
                    namedRange.setNameName(rangeName);
                    namedRange.setRefersToFormula(hiddenSheetName + "!$A$1:$A$" + selectData.length);
                }
                DataValidationHelper validationHelper = sheet.getDataValidationHelper();
                // The constraint refers to the named range rather than listing values, which
                // avoids the 255-character limit.
                DataValidationConstraint constraint = validationHelper.createFormulaListConstraint(rangeName);
                DataValidation dataValidation = validationHelper.createValidation(constraint, addressList);
                dataValidation.setSuppressDropDownArrow(true);
                dataValidation.setShowErrorBox(true);
                // The STOP style rejects typed values not in the list and shows warnMsg1, while
                // the prompt with warnMsg2 shows when a cell is selected.
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);
                sheet.addValidationData(dataValidation);
            } else {
                DataValidationConstraint constraint = dataValidationHelper.createExplicitListConstraint(selectData);
                DataValidation dataValidation = dataValidationHelper.createValidation(constraint, addressList);
                dataValidation.setSuppressDropDownArrow(true);
                dataValidation.setShowErrorBox(true);
                dataValidation.setErrorStyle(DataValidation.ErrorStyle.STOP);
                dataValidation.createErrorBox(tips, warnMsg1);
                dataValidation.createPromptBox(tips, warnMsg2);
                dataValidation.setShowPromptBox(true);
                sheet.addValidationData(dataValidation);
            }
        }
    }


}
