/*
 * Builds an Excel workbook from plan-adjustment (change) reports. getOriginalData loads, for each
 * report id, the change record and the source report, merges them, fixes detail-report rows, and
 * runs the adjust-bill executor to get one calc model per page. exportParamsPrepare turns into a
 * sheet only those calc models whose adjust-amount column holds a non-zero value, colouring
 * changed cells along the way. renderCellStyle records rows to hide in hideRowMap, keyed by the
 * sheet name without its number prefix, and afterCreateRow reads that map as rows are written.
 * getOriginalData must run before exportParamsPrepare because it sets system, hideRowMap and the
 * model list.
 */
package kd.tmc.fpm.business.spread.export.excel.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.IPlanChangeService;
import kd.tmc.fpm.business.domain.service.impl.PlanChangeService;
import kd.tmc.fpm.business.helper.ReportHelper;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.IPlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.spread.export.utils.ReportAdjustHeaderHelper;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.business.spread.generator.SpreadDataGeneratorFactory;
import kd.tmc.fpm.business.spread.generator.executor.IReportDataProcessExecutor;
import kd.tmc.fpm.business.spread.generator.executor.ReportDataProcessExecutorFactory;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;
import kd.tmc.fpm.spread.widget.core.Sheet;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.poi.xssf.usermodel.XSSFRow;

/**
 * @description: 调整报表导出excel
 */
public class ReportAdjustFormsExportImpl extends AbsReportFormsExportExcel {

    /**
     * Repositories and the service are created per exporter instance and are used only inside
     * getOriginalData.
     */
    private IDimensionRepository dimRepo = new DimensionRepository();
    private IReportRepository reportRepository = new ReportRepository();
    private IPlanChangeRepository planChangeRepository = new PlanChangeRepository();

    private IPlanChangeService planChangeService = new PlanChangeService();

    /**
     * Filled by getOriginalData with one entry per report that produced at least one non-null calc
     * model; exportParamsPrepare treats null or empty as an empty export.
     */
    private List<ChangeReportExportModel> changeReportExportModels;
    private List<Long> reportIds;
    /**
     * Loaded once from the first change record's system id; every later report reuses it, and it
     * is never reloaded.
     */
    private FundPlanSystem system;
    private Long adjustId;
    /**
     * 调整导出页头数据
     */
    private PlanChangeHeader header;
    /**
     * 临时存放需要隐藏的行
     */
    private Map<String, Set<Integer>> hideRowMap;

    /**
     * Only stores the arguments; no loading happens until getOriginalData.
     */
    public ReportAdjustFormsExportImpl(List<Long> reportIds, Long adjustId, PlanChangeHeader header) {
        this.reportIds = reportIds;
        this.adjustId = adjustId;
        this.header = header;
    }

    @Override
    protected void getOriginalData() {
        List<ChangeReportExportModel> planReportExportModels = new ArrayList<>(reportIds.size());
        // Created here, so renderCellStyle would fail on its put if getOriginalData had not run
        // first; afterCreateRow tolerates null through MapUtils.isEmpty.
        hideRowMap = new HashMap<>(reportIds.size());
        for (Long reportId : reportIds) {
            // 调整记录 change record
            PlanChangeRecord changeRecord = planChangeRepository.load(adjustId, reportId);
            // 新生成的报表默认只带有一个期间维度成员
            removeReportRollPeriodMemberIfNeed(changeRecord);

            // Only the first report's system is loaded, so all reports in one export are read
            // against that single system.
            if (system == null) {
                system = dimRepo.loadSystem(changeRecord.getSystemId());
            }
            // 原报表报表,需要处理表内维 表内行 表内列
            Report report = reportRepository.loadReport(reportId);
            // Picks the change report for this report id by numeric comparison; get() throws
            // NoSuchElementException if the record holds no matching entry.
            PlanChangeReport changeReport = changeRecord.getChangeReportList()
                    .stream()
                    .filter(o -> o.getReportId().compareTo(reportId) == 0)
                    .findAny()
                    .get();
            planChangeService.transfer(report, changeReport, system, header);
            if (report.getTemplate().getTemplateType().isDetail()) {
                resetDetailReportRowIfNoneAdjustRollPeriod(changeRecord, changeReport, report);
                // 去掉合计行后更新行号
                int totalRow = report.getTemplate().getTotalRow();
                // Detail data rows are shifted up by the template's total-row count, e.g. with
                // totalRow 2 a data row at 5 becomes 3, and no total row is regenerated.
                if (totalRow > 0) {
                    changeReport.getReportDataList().forEach(reportData -> reportData.setRow(reportData.getRow() - totalRow));
                    // 不需要生成合计行
                    changeReport.setSourceReportTotalRowSize(0);
                }
            }

            // 生成初始单个计算模型后 进行加工
            IReportDataProcessExecutor reportExecutor =
                    ReportDataProcessExecutorFactory.getAdjustBillReportPlanExecExecutor(system, changeReport, "exportexcel");
            // The executor builds the ReportModel from the merged change report for the
            // "exportexcel" purpose.
            ReportModel reportModel = reportExecutor.executeAction();

            if (EmptyUtil.isNoEmpty(reportModel)) {
                // Null calc models are dropped; if none remain the report is skipped and yields no
                // sheet at all.
                List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList().stream().filter(Objects::nonNull).collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(reportCalcModelList)) {
                    // 取第一个组织的名称
                    String orgName = report.getCompanyMemberList().get(0).getName();
                    String name = report.getName();
                    ChangeReportExportModel model = new ChangeReportExportModel(reportCalcModelList, changeReport, changeRecord, name, orgName);
                    planReportExportModels.add(model);
                }
            }
        }
        // Assigned only after every report is processed, so an exception partway through leaves
        // the field unchanged.
        changeReportExportModels = planReportExportModels;
    }

    /**
     * 导出文件名：期间名_体系名_日期.xlsx
     *
     * @param sheetMap sheet名称与sheet
     * @return 导出文件名
     */
    @Override
    protected String exportParamsPrepare(Map<String, Sheet> sheetMap) {
        // With nothing to export, sheetMap stays untouched and the name is just the localized
        // empty-report text plus today's date.
        if (EmptyUtil.isEmpty(changeReportExportModels)) {
            // 空报表_日期名
            return String.format(ResManager.loadKDString("空报表_%1$s.xlsx", "ReportPlanFormsExportImpl_1", "tmc-fpm-business", new Object[0]),
                    DateUtils.formatString(new Date(), "yyyyMMdd"));
        }

        // 取第一个报表
        PlanChangeReport report = changeReportExportModels.get(0).getReport();

        // 期间名_体系名_日期.xlsx
        String excelName = String.format("%s_%s_%s.xlsx",
                report.getPeriodMemberList().get(0).getName(),
                system.getName(),
                DateUtils.formatString(new Date(), "yyyyMMdd"));

        for (ChangeReportExportModel changeReportExportModel : changeReportExportModels) {
            String orgName = changeReportExportModel.getOrgName();
            String reportName = changeReportExportModel.getReportName();
            // i indexes all calc models, skipped ones included, so sheet numbers can have gaps: if
            // page 2 is unadjusted, sheets are "1)…" and "3)…".
            for (int i = 0; i < changeReportExportModel.getReportCalcModels().size(); i++) {

                ReportCalcModel currReportCalcModel = changeReportExportModel.getReportCalcModels().get(i);

                // 只导出调整过的页维度
                if (!haveBeenAdjusted(currReportCalcModel, changeReportExportModel.getReport())) {
                    continue;
                }

                // 获取页维成员显示文字
                String pageDimStr = currReportCalcModel.getPageDimValList().stream().map(ReportCalcVal::getDisplayVal).collect(Collectors.joining("_"));
                // The "n)" prefix keeps sheet names distinct; afterCreateRow strips everything up
                // to the first ')' to get back the unnumbered name used in hideRowMap.
                String sheetName = String.format("%s)%s", i + 1, getSheetName(orgName, reportName, pageDimStr));

                // The instance is not kept; it is created with the current calc model before the
                // header is added and the sheet generated.
                new DAGFormulaManagerV2(currReportCalcModel, true);

                ReportAdjustHeaderHelper.addExcelReportHeader(changeReportExportModel.getChangeRecord(), changeReportExportModel.getReport(),
                        system, currReportCalcModel);

                Book book = SpreadDataGeneratorFactory.createReportDataGenerator().generate(currReportCalcModel);

                // 标记金额哪些项改变了，需要设置单元格的前景色背景色
                renderCellStyle(currReportCalcModel, changeReportExportModel.getReport(), book.getSheet().getCellList(), getSheetName(orgName, reportName, pageDimStr));

                // A later sheet with the same numbered name would replace the earlier one in the
                // map.
                sheetMap.put(sheetName, book.getSheet());
            }
        }
        return excelName;
    }


    /**
     * 调整金额列中是否存在0以外的值
     *
     * @param currReportCalcModel
     * @param report
     * @return
     */
    private boolean haveBeenAdjusted(ReportCalcModel currReportCalcModel, PlanChangeReport report) {
        // A page counts as adjusted only if some data value in an adjust-amount column is
        // non-zero; e.g. values 0 and 0 give false, 0 and 5 give true.
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();

        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> adjTemplateDimOP = template.getAllTemplateDim().stream().filter(templateDim -> DimensionType.ADJUSTDATATYPE == templateDim.getDimType()).findFirst();
        // Without an adjust data-type dimension in the template, the page is treated as unadjusted
        // and no sheet is exported for it.
        if (!adjTemplateDimOP.isPresent()) {
            return false;
        }
        // 数据类型是调整数列
        Set<Integer> adjustCols = new HashSet<>(10);
        TemplateDim adjTemplateDim = adjTemplateDimOP.get();
        // Maps ids of members whose number is the adjust-amount code; Collectors.toMap throws
        // IllegalStateException if two such members share an id.
        Map<Long, String> virDimNumberMap = system.getMainDimensionByDimensionId(adjTemplateDim.getDimensionId()).getMemberList()
                .stream().filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue())).collect(Collectors.toMap(DimMember::getId, DimMember::getNumber));

        // A column is an adjust column when its column value id is a key of that map.
        for (ReportCalcVal clac : colDimValList) {
            String number = virDimNumberMap.get(clac.getValue());
            if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(number)) {
                adjustCols.add(clac.getCol());
            }
        }
        // 调整过的列中有0以外的值才需要导出
        Optional<ReportCalcVal> any = currReportCalcModel.getDataValList().stream().filter(reportCalcVal -> adjustCols.contains(reportCalcVal.getCol())).filter(reportCalcVal -> CommonUtils.getBigDecimalValue(reportCalcVal.getValue()).compareTo(BigDecimal.ZERO) != 0).findAny();
        return any.isPresent();
    }

    /**
     * 【组织名_表名_页维度】 未加序号前的名字
     *
     * @param orgName
     * @param reportName
     * @param pageDim
     * @return
     */
    private String getSheetName(String orgName, String reportName, String pageDim) {
        // For example, org "A", report "Plan" and page "P1_CNY" give "A_Plan_P1_CNY".
        return String.format("%s_%s_%s", orgName, reportName, pageDim);
    }

    /**
     * Per-report bundle built in getOriginalData: the surviving calc models, the merged change
     * report, its change record, and the names used for sheet titles.
     */
    private static class ChangeReportExportModel {
        private final List<ReportCalcModel> reportCalcModels;

        private final PlanChangeReport report;

        private final String reportName;
        private final PlanChangeRecord changeRecord;

        private final String orgName;

        public ChangeReportExportModel(List<ReportCalcModel> reportCalcModels, PlanChangeReport report, PlanChangeRecord changeRecord, String reportName, String orgName) {
            this.reportCalcModels = reportCalcModels;
            this.report = report;
            this.changeRecord = changeRecord;
            this.reportName = reportName;
            this.orgName = orgName;
        }

        public List<ReportCalcModel> getReportCalcModels() {
            return reportCalcModels;
        }

        public PlanChangeReport getReport() {
            return report;
        }

        public String getReportName() {
            return reportName;
        }

        public PlanChangeRecord getChangeRecord() {
            return changeRecord;
        }

        public String getOrgName() {
            return orgName;
        }
    }

    /**
     * Runs for each written row; a row whose number is in the hide set for this sheet gets zero
     * height, so it stays in the file but is not visible.
     */
    @Override
    protected void afterCreateRow(String sheetName, XSSFRow row, List<Cell> cells) {
        super.afterCreateRow(sheetName, row, cells);

        // With no hide data at all, such as when no sheet has been styled yet, rows are written
        // unchanged.
        if (MapUtils.isEmpty(hideRowMap)) {
            return;
        }
        // 去掉 "序号)" 前缀
        String reportName = sheetName.substring(sheetName.indexOf(')') + 1);
        if (!hideRowMap.containsKey(reportName)) {
            return;
        }
        Set<Integer> hideRows = hideRowMap.get(reportName);
        if (hideRows.contains(row.getRowNum())) {
            row.setZeroHeight(true);
        }

    }

    /**
     * 不选滚动时， 需要传入最外面的期间 会导致重复计算
     * 关闭滚动，此时约束只能有一个期间
     *
     * @param planChangeRecord
     */
    private void removeReportRollPeriodMemberIfNeed(PlanChangeRecord planChangeRecord) {
        // When the adjustment rolls across periods, the report keeps all of its period members.
        if (planChangeRecord.getAdjustRollPeriod()) {
            return;
        }
        for (PlanChangeReport planChangeReport : planChangeRecord.getChangeReportList()) {
            List<PeriodMember> periodMemberList = planChangeReport.getPeriodMemberList();
            // Both the change report's period list and the template's period member scope are cut
            // to their first entry, so values are not summed again over the outer periods.
            if (CollectionUtils.isNotEmpty(periodMemberList) && periodMemberList.size() > 1) {
                planChangeReport.setPeriodMemberList(Collections.singletonList(periodMemberList.get(0)));
            }
            ReportTemplate template = planChangeReport.getTemplate();
            Optional<TemplateDim> first = template.getAllTemplateDim()
                    .stream()
                    .filter(templateDim1 -> templateDim1.getDimType() == DimensionType.PERIOD)
                    .findAny();

            if (first.isPresent()) {
                TemplateDim templateDim = first.get();
                List<Long> memberScope = templateDim.getMemberScope();
                // 原来有多个期间
                if (CollectionUtils.isNotEmpty(memberScope)
                        && memberScope.size() > 1) {

                    templateDim.setMemberScope(Collections.singletonList(memberScope.get(0)));
                }
            }
        }
    }

    /**
     * 未滚动调整时，滚动明细表的期间列未展开，按原始报表重置明细表的行
     *
     * @param originalReport 原始报表
     */
    private void resetDetailReportRowIfNoneAdjustRollPeriod(PlanChangeRecord planChangeRecord,
                                                            PlanChangeReport planChangeReport,
                                                            Report originalReport) {

        // The detail rows are reset only when all of these hold: the adjustment does not roll, the
        // template is DETAIL, the report period type rolls, and no period column dimension is
        // expanded.
        if (planChangeRecord.getAdjustRollPeriod()) {
            return;
        }
        ReportTemplate reportTemplate = originalReport.getTemplate();
        if (reportTemplate.getTemplateType() != TemplateType.DETAIL) {
            return;
        }
        boolean isRoll = originalReport.getReportPeriodType().isRoll();
        if (!isRoll) {
            return;
        }
        // 期间列是否展开
        boolean isPeriodTplExpand = reportTemplate.getColDimList().stream()
                .filter(tpl -> tpl.getDimType().isPeriodDim()).anyMatch(TemplateDim::isExpand);

        // 展开，不需要处理
        if (isPeriodTplExpand) {
            return;
        }

        // Rebuilds the change report's detail rows from the original report, which is why the
        // caller does this before subtracting the total rows.
        ReportHelper.resetAdjustDetailReportRow(planChangeReport, originalReport);
    }


    /**
     * 标记金额哪些项改变了，需要设置单元格的前景色背景色；已调整可用控制余额小于0时展示红色
     */
    private void renderCellStyle(ReportCalcModel currReportCalcModel, PlanChangeReport report, List<Cell> cells, String sheetName) {

        // Works out which columns are adjust-amount columns and which are
        // adjusted-available-balance columns, then styles data cells and collects the rows to
        // hide.
        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();

        ReportTemplate template = report.getTemplate();
        Optional<TemplateDim> adjTemplateDimOP = template.getAllTemplateDim().stream().filter(templateDim -> DimensionType.ADJUSTDATATYPE == templateDim.getDimType()).findFirst();
        if (!adjTemplateDimOP.isPresent()) {
            return;
        }
        TemplateDim adjTemplateDim = adjTemplateDimOP.get();


        // 数据类型是调整数列
        Set<Integer> adjustCols = new HashSet<>(10);
        // 已调整可用控制余额
        Set<Integer> adjustedAvaAmtCols = new HashSet<>(10);

        // 列维度的数据项中的已调整可用控制余额和调整金额
        Map<Long, String> virDimNumberMap = system.getMainDimensionByDimensionId(adjTemplateDim.getDimensionId()).getMemberList()
                .stream().filter(o -> o.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())
                        || o.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue()))
                .collect(Collectors.toMap(DimMember::getId, DimMember::getNumber));


        for (ReportCalcVal clac : colDimValList) {

            String number = virDimNumberMap.get(clac.getValue());
            if (PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue().equals(number)) {
                adjustedAvaAmtCols.add(clac.getCol());
            } else if (PlanChangeReferIndex.ADJUSTAMT.getValue().equals(number)) {
                adjustCols.add(clac.getCol());
            }
        }

        // Only data-dimension cells are styled; this reassigns the local list, and the caller's
        // list is left as it is.
        cells = cells.stream()
                .filter(Objects::nonNull)
                // 数据行
                .filter(cell -> cell.getCellDimType() == CellDimTypeEnum.DATADIMS)
                .collect(Collectors.toList());


        Set<Integer> adjustedRowsSet = new HashSet<>(10);
        Set<Integer> totalHideRowSet = new HashSet<>(10);
        for (Cell cell : cells) {
            // Every data row is recorded before the type check, so rows without amount cells are
            // still candidates for hiding as unadjusted.
            totalHideRowSet.add(cell.getRow());
            CellStyleInfo styleInfo = cell.getStyleInfo();
            int col = cell.getCol();
            if (cell.getCellType() != CellTypeEnum.AMOUNT) {
                continue;
            }
            Object value = cell.getValue();
            // A non-empty adjust amount gets a light background and black text and marks its row
            // as adjusted; an empty one gets grey text.
            if (adjustCols.contains(col)) {
                if (EmptyUtil.isNoEmpty(value)) {
                    styleInfo.setBkc("#DFE6FA");
                    styleInfo.setFrc("#000000");
                    adjustedRowsSet.add(cell.getRow());
                } else {
                    styleInfo.setFrc("#999999");
                }
            } else if (adjustedAvaAmtCols.contains(col)) {
                // 为空时直接 new BigDecimal 会抛异常
                if (EmptyUtil.isNoEmpty(value)) {
                    // Throws NumberFormatException if the value's text is not numeric; negatives,
                    // e.g. -10, turn the font red.
                    BigDecimal val = new BigDecimal(value.toString());
                    // 字体红色
                    if (val.compareTo(BigDecimal.ZERO) < 0) {
                        styleInfo.setFrc("#ef4136");
                    }
                }
            }
        }
        // 需要隐藏的行 从回传的报表中找
        Set<Integer> hideRows = currReportCalcModel.getRowDimValList().stream().filter(ReportCalcVal::isHide)
                .map(ReportCalcVal::getRow).collect(Collectors.toSet());

        // Starts from the rows the calc model already flags as hidden; this replaces any earlier
        // entry under the same unnumbered name.
        hideRowMap.put(sheetName, hideRows);
        // 隐藏未调整的行
        addToHideRowsMap(report, totalHideRowSet, adjustedRowsSet, sheetName);
    }

    /**
     * Adds rows with no non-empty adjust amount to the sheet's hide set when
     * needHideNoneAdjustSubjects says so.
     */
    private void addToHideRowsMap(PlanChangeReport report, Set<Integer> totalHideRowSet, Set<Integer> adjustedRowsSet, String sheetName) {
        if (!needHideNoneAdjustSubjects(report)) {
            return;
        }

        // Adjusted rows and row 1 are always kept visible; e.g. data rows {1,2,3} with {3}
        // adjusted hide only {2}.
        totalHideRowSet.removeAll(adjustedRowsSet);
        totalHideRowSet.remove(1);
        // renderCellStyle has just put this key, so the merge branch is the one taken when called
        // from there.
        if (!hideRowMap.containsKey(sheetName)) {
            hideRowMap.put(sheetName, totalHideRowSet);
        } else {
            hideRowMap.get(sheetName).addAll(totalHideRowSet);
        }
    }

    /**
     * Mobile export and audited bills always hide unadjusted rows; otherwise the result equals the
     * header's getShowAdjustSubjects flag.
     */
    private boolean needHideNoneAdjustSubjects(PlanChangeReport report) {
        // 移动端需要隐藏
        if (header.isMobExport()) {
            return true;
        }
        // 已审核的需要隐藏未调整行
        if (report.getRecordBillStatus() == BillStatus.AUDITED) {
            return true;
        }
        // 是否显示未调整科目
        if (!header.getShowAdjustSubjects()) {
            return false;
        }
        return true;
    }
}
