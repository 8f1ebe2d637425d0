/*
 * Builds a two-row header block, labels on row 0 and values on row 1, for the spreadsheet export
 * of a plan change (adjustment) report, and pushes the existing report content down to make room
 * for it. Seven fixed columns come first, then one column per page dimension other than the org,
 * then currency, reason and apply date. Member names are resolved from a map of every member in
 * the system, keyed by id. The label cells end up in the model's extra-value list and the value
 * cells in its data-value list, while every cell already in the model has its row shifted by
 * HEADER_OFFSET_NUM.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.common.enums.AdjustTypeEnum;

/**
 * 预算调整表格过滤条件数据填充
 */
public class ReportAdjustHeaderHelper extends HeaderCreateHelper {

    /**
     * Fixed labels whose array index is their column on row 0; the value code below must append
     * its cells in this same order so each value sits under its label.
     */
    private static final String[] REPORT_PLAN_HEADER = {
            ResManager.loadKDString("体系", "ReportAdjustHeaderHelper_0", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("编报主体", "ReportAdjustHeaderHelper_1", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("编报期间", "ReportAdjustHeaderHelper_2", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("调整类型", "ReportAdjustHeaderHelper_3", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("调整滚动期数据", "ReportAdjustHeaderHelper_4", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("制单人", "ReportAdjustHeaderHelper_5", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("金额单位", "ReportAdjustHeaderHelper_6", "tmc-fpm-business", new Object[0])};

    /**
     * Changes currReportCalcModel in place: its extra, data, row-dimension and column-dimension
     * lists are all changed or replaced, so it should run once per model.
     */
    public static void addExcelReportHeader(PlanChangeRecord planChangeRecord,
                                            PlanChangeReport planChangeReport,
                                            FundPlanSystem system,
                                            ReportCalcModel currReportCalcModel) {

        // If two dimensions share a member id, the merge function keeps the first member met.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));

        ReportTemplate template = planChangeReport.getTemplate();


        // All header cells, labels and values alike, share this one text value type.
        ReportValueType valType = getValType(ReportCellType.TEXT, null);

        // 首行描述添加
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        for (int i = 0; i < REPORT_PLAN_HEADER.length; i++) {
            headerDescCalcVals.add(createCalcVal(REPORT_PLAN_HEADER[i], valType, 0, i, false));
        }

        // col is advanced after each value cell, so after the seven fixed values it is 7 and the
        // dynamic columns continue from there.
        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(REPORT_PLAN_HEADER.length);
        // 行数据添加
        ReportCalcVal systemNameCalcVal = createCalcVal(system.getName(), valType, row, col++, true);
        headerValCalcVals.add(systemNameCalcVal);

        // The report org id is looked up in the member map, so it has to be a member id of one of
        // the system's dimensions.
        ReportCalcVal orgNameCalcVal = createCalcVal(dimMemberMap.get(planChangeRecord.getReportOrg()).getName(), valType, row, col++, true);
        headerValCalcVals.add(orgNameCalcVal);

        List<PeriodMember> periodMemberLst = planChangeReport.getPeriodMemberList();
        String periodStr = "-";
        // Only the first period member is shown; with no periods the cell shows "-".
        if (EmptyUtil.isNoEmpty(periodMemberLst)) {
            periodStr = periodMemberLst.get(0).getName();
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);

        // The adjust type's number is mapped to AdjustTypeEnum to get its localized name.
        AdjustTypeEnum adjustTypeEnum = AdjustTypeEnum.getByValue(planChangeRecord.getAdjustType().getNumber());
        ReportCalcVal adjustTypeCalcVal = createCalcVal(adjustTypeEnum.getName().loadKDString(), valType, row, col++, true);
        headerValCalcVals.add(adjustTypeCalcVal);

        // The roll-period flag becomes a localized yes or no text.
        String adjustRollPeriod = planChangeRecord.getAdjustRollPeriod() ? ResManager.loadKDString("是", "ReportAdjustHeaderHelper_11", "tmc-fpm-business", new Object[0]) : ResManager.loadKDString("否", "ReportAdjustHeaderHelper_12", "tmc-fpm-business", new Object[0]);
        ReportCalcVal adjustRollPeriodCalcVal = createCalcVal(adjustRollPeriod, valType, row, col++, true);
        headerValCalcVals.add(adjustRollPeriodCalcVal);

        ReportCalcVal creatorCalcVal = createCalcVal(planChangeRecord.getCreatorName(), valType, row, col++, true);
        headerValCalcVals.add(creatorCalcVal);

        String amountUnit = template.getAmountUnit().getName();
        ReportCalcVal amountUnitCalcVal = createCalcVal(amountUnit, valType, row, col++, true);
        headerValCalcVals.add(amountUnitCalcVal);

        // The org dimension is looked up so its page dimension can be skipped below, because the
        // reporting org already has column 1.
        Optional<Dimension> orgOP = seekDim(DimensionType.ORG, system);
        List<ReportCalcVal> pageDims = currReportCalcModel.getPageDimValList();
        if (EmptyUtil.isNoEmpty(pageDims)) {
            // Each remaining page dimension adds a label and a value at the same column. Example:
            // page dims (org, X) give X at column 7, then currency at 8, reason at 9 and apply
            // date at 10.
            for (ReportCalcVal pageDim : pageDims) {

                // 去除编报主体维度
                if (orgOP.isPresent() && orgOP.get().getId().equals(pageDim.getDimensionId())) {
                    continue;
                }

                headerDescCalcVals.add(createCalcVal(pageDim.getDimensionName(), valType, 0, col, false));
                headerValCalcVals.add(createCalcVal(pageDim.getDisplayVal(), valType, 1, col, true));
                col++;
            }
        }

        String reportCurrencyName = system.getCurrencyName();
        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("折算币", "ReportAdjustHeaderHelper_8", "tmc-fpm-business", new Object[0]), valType, 0, col, false));
        ReportCalcVal reportCurrencyNameCalcVal = createCalcVal(reportCurrencyName, valType, row, col++, true);
        headerValCalcVals.add(reportCurrencyNameCalcVal);

        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("调整原因", "ReportAdjustHeaderHelper_9", "tmc-fpm-business", new Object[0]), valType, 0, col, false));
        ReportCalcVal reasonCalcVal = createCalcVal(planChangeRecord.getAdjustReason(), valType, row, col++, true);
        headerValCalcVals.add(reasonCalcVal);

        // The apply date is printed as year-month-day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String format = sdf.format(planChangeRecord.getApplyDate());
        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("申请日期", "ReportAdjustHeaderHelper_10", "tmc-fpm-business", new Object[0]), valType, 0, col, false));
        ReportCalcVal applyDateCalcVal = createCalcVal(format, valType, row, col++, true);
        headerValCalcVals.add(applyDateCalcVal);

        // Copies are appended so later changes to the local lists do not reach the model.
        List<ReportCalcVal> tempHeaderDescCalcValLst = new ArrayList<>(headerDescCalcVals);
        List<ReportCalcVal> tempHeaderValCalcValLst = new ArrayList<>(headerValCalcVals);

        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // Cells already in the extra list move down before the new labels, which stay on row 0,
        // are added.
        extValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        extValList.addAll(tempHeaderDescCalcValLst);
        currReportCalcModel.setExtValList(extValList);

        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
        // The header values go into the data list, which was shifted just above, so they keep row
        // 1.
        dataValList.addAll(tempHeaderValCalcValLst);

        // Row and column dimension cells get the same shift so they stay lined up with the shifted
        // data cells.
        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + HEADER_OFFSET_NUM));
    }
}
