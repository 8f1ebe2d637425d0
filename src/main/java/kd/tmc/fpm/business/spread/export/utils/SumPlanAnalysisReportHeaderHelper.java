/*
 * Builds a two-row header block, labels on row 0 and values on row 1, for the spreadsheet export
 * of a summary plan analysis report, and moves the existing report content down three rows. The
 * template backup is queried to find which dimensions are marked as filter dimensions, and only
 * those add columns for org, company, settlement type and custom dimensions. The values come from
 * the AnalysisHeader selections, with member ids turned into text through getMemberStr and a map
 * of every member in the system. Both rows are finally appended to the model's extra-value list by
 * addToExtraValueList, which also does the row shift.
 */
package kd.tmc.fpm.business.spread.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportValueType;

/**
 * 汇总计划分析报表表格过滤条件数据填充
 */
public class SumPlanAnalysisReportHeaderHelper extends HeaderCreateHelper {

    /**
     * Fixed labels whose index is their column on row 0; the value cells below are appended in the
     * same order so each one falls under its label.
     */
    private static final String[] HEADER = {
            ResManager.loadKDString("报表名称", "AnalysisReportFormsExportAction_0", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("报表类型", "AnalysisReportFormsExportAction_1", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("体系", "AnalysisReportFormsExportAction_2", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("编报主体", "AnalysisReportFormsExportAction_3", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("币种", "AnalysisReportFormsExportAction_4", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("期间", "AnalysisReportFormsExportAction_5", "tmc-fpm-business", new Object[0]),
            ResManager.loadKDString("计划科目", "AnalysisReportFormsExportAction_6", "tmc-fpm-business", new Object[0])
    };

    /**
     * Changes currReportCalcModel in place through addToExtraValueList, so calling it twice on one
     * model would shift the rows twice and add a second header.
     */
    public static void addExcelReportHeader(Report report,
                                            ReportCalcModel currReportCalcModel,
                                            FundPlanSystem system,
                                            AnalysisHeader header) {

        // There is no merge function here, so a member id that shows up twice across dimensions
        // makes Collectors.toMap throw IllegalStateException.
        Map<Long, DimMember> dimMemberMap = system.getDimList().stream()
                .map(Dimension::getAllDimMemberList)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(DimMember::getId, Function.identity()));

        // 获取模板设置项的维度过滤状态
        String isFilterDimProp = String.join(".", "dimsettingentry", "dimfilterdim");
        String selectedProp = String.join(",", "dimsettingentry.dimbd.number", isFilterDimProp);
        // Reads the dimension number and its filter flag from every setting entry of the report's
        // template in fpm_template_bak.
        DynamicObjectCollection templateBakSettingColl = QueryServiceHelper.query(
                "fpm_template_bak",
                selectedProp, new QFilter[]{new QFilter("id", "=", Long.valueOf(report.getTemplate().getId()))});

        // Maps dimension number to its filter flag, skipping entries with an empty number; a
        // number that appears twice makes toMap throw.
        Map<String, Boolean> filterDimMap = templateBakSettingColl.stream()
                .filter(dy -> EmptyUtil.isNotEmpty(dy.getString("dimsettingentry.dimbd.number")))
                .collect(Collectors.toMap(
                        dy -> dy.getString("dimsettingentry.dimbd.number"),
                        dy -> dy.getBoolean(isFilterDimProp)));


        ReportValueType valType = getValType(ReportCellType.TEXT, null);

        // 首行描述添加
        List<ReportCalcVal> headerDescCalcVals = new ArrayList<>(HEADER.length);
        for (int i = 0; i < HEADER.length; i++) {
            headerDescCalcVals.add(createCalcVal(HEADER[i], valType, 0, i, false));
        }

        int row = 1;
        int col = 0;
        List<ReportCalcVal> headerValCalcVals = new ArrayList<>(HEADER.length);
        // 行数据添加
        ReportCalcVal reportNameCalcVal = createCalcVal(report.getTemplate().getName(), valType, row, col++, true);
        headerValCalcVals.add(reportNameCalcVal);

        ReportCalcVal reportTypeCalcVal = createCalcVal(ResManager.loadKDString("统计表", "AnalysisReportFormsExportAction_12", "tmc-fpm-business", new Object[0]), valType, row, col++, true);
        headerValCalcVals.add(reportTypeCalcVal);

        ReportCalcVal systemCalcVal = createCalcVal(system.getName(), valType, row, col++, true);
        headerValCalcVals.add(systemCalcVal);

        // The org cell shows members only when the header has org ids and the template flags the
        // ORG dimension as a filter; otherwise it shows "-".
        List<Long> orgList = header.getOrg();
        String orgStr = "-";
        if (EmptyUtil.isNoEmpty(orgList) && Boolean.TRUE.equals(filterDimMap.get(DimensionType.ORG.getNumber()))) {
            orgStr = getMemberStr(orgList, dimMemberMap);
        }
        ReportCalcVal orgCalcVal = createCalcVal(orgStr, valType, row, col++, true);
        headerValCalcVals.add(orgCalcVal);

        List<Long> currencyIds = header.getCurrency();
        String currencyStr = "-";
        if (EmptyUtil.isNoEmpty(currencyIds)) {
            currencyStr = getMemberStr(currencyIds, dimMemberMap);
        }
        ReportCalcVal currencyCalcVal = createCalcVal(currencyStr, valType, row, col++, true);
        headerValCalcVals.add(currencyCalcVal);

        List<Long> periodIds = header.getPeriodId();
        String periodStr = "-";
        if (EmptyUtil.isNoEmpty(periodIds)) {
            // Period ids are deduplicated before formatting, so an id selected twice is listed
            // once.
            periodStr = getMemberStr(periodIds.stream().distinct().collect(Collectors.toList()), dimMemberMap);
        }
        ReportCalcVal periodCalcVal = createCalcVal(periodStr, valType, row, col++, true);
        headerValCalcVals.add(periodCalcVal);

        List<Long> subjects = header.getSubjects();
        String subjectsStr = "-";
        if (EmptyUtil.isNoEmpty(subjects)) {
            subjectsStr = getMemberStr(subjects, dimMemberMap);
        }
        ReportCalcVal subjectsCalcVal = createCalcVal(subjectsStr, valType, row, col++, true);
        headerValCalcVals.add(subjectsCalcVal);

        // Company, settlement type and custom dimensions add a column only when the template flags
        // them as filters; a dimension number missing from filterDimMap counts as not flagged.
        Optional<Dimension> companyOP = seekDim(DimensionType.COMPANY, system);
        if (companyOP.isPresent()) {
            Dimension companyDimension = companyOP.get();
            if (filterDimMap.containsKey(companyDimension.getNumber()) && filterDimMap.get(companyDimension.getNumber())) {
                headerDescCalcVals.add(createCalcVal(companyDimension.getName(), valType, 0, col, false));
                String memberStr = "-";
                if (!EmptyUtil.isEmpty(header.getCompany())) {
                    memberStr = getMemberStr(header.getCompany(), dimMemberMap);
                }
                ReportCalcVal companyCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(companyCalcVal);
            }
        }

        Optional<Dimension> settlementOP = seekDim(DimensionType.SETTLEMENT_TYPE, system);
        if (settlementOP.isPresent()) {
            Dimension settlementDimension = settlementOP.get();
            if (filterDimMap.containsKey(settlementDimension.getNumber()) && filterDimMap.get(settlementDimension.getNumber())) {
                headerDescCalcVals.add(createCalcVal(settlementDimension.getName(), valType, 0, col, false));
                String memberStr = "-";
                if (!EmptyUtil.isEmpty(header.getSettlementMethod())) {
                    memberStr = getMemberStr(header.getSettlementMethod(), dimMemberMap);
                }
                ReportCalcVal settlementCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(settlementCalcVal);
            }
        }

        // Custom dimensions keep the order of system.getDimList; null entries are dropped.
        List<Dimension> customDimensionList = system.getDimList().stream()
                .filter(Objects::nonNull)
                .filter(dimension -> dimension.getDimType() == DimensionType.CUSTOM)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(customDimensionList)) {
            for (Dimension dimension : customDimensionList) {
                if (!filterDimMap.containsKey(dimension.getNumber()) || !filterDimMap.get(dimension.getNumber())) {
                    continue;
                }
                // Custom selections are keyed by the dimension id as a string; a flagged dimension
                // with no entry shows "-".
                List<Long> members = header.getCustomDimension().get(dimension.getId().toString());
                headerDescCalcVals.add(createCalcVal(dimension.getName(), valType, 0, col, false));
                String memberStr = "-";
                if (!EmptyUtil.isEmpty(members)) {
                    memberStr = getMemberStr(members, dimMemberMap);
                }
                ReportCalcVal customCalcVal = createCalcVal(memberStr, valType, row, col++, true);
                headerValCalcVals.add(customCalcVal);
            }
        }

        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("抵消状态", "AnalysisReportFormsExportAction_7", "tmc-fpm-business", new Object[0]), valType, 0, col, false));
        String innerOffset = header.getInternalOffsetState();
        // Only the state "2" is shown as after offset; any other value, including null, is shown
        // as before offset.
        String innerOffsetName = "2".equals(innerOffset) ? ResManager.loadKDString("抵消后", "AnalysisReportFormsExportAction_13", "tmc-fpm-business", new Object[0])
                : ResManager.loadKDString("抵消前", "AnalysisReportFormsExportAction_14", "tmc-fpm-business", new Object[0]);
        ReportCalcVal innerOffsetCalcVal = createCalcVal(innerOffsetName, valType, row, col++, true);
        headerValCalcVals.add(innerOffsetCalcVal);

        headerDescCalcVals.add(createCalcVal(ResManager.loadKDString("折算币", "AnalysisReportFormsExportAction_17", "tmc-fpm-business", new Object[0]), valType, 0, col, false));

        String currencyName = system.getCurrencyName();
        // col is not advanced here because this is the last column. Example: with company and one
        // custom dimension flagged, columns 7 and 8 hold them, offset state is 9 and currency is
        // 10.
        ReportCalcVal currencyNameVal = createCalcVal(currencyName, valType, row, col, true);
        headerValCalcVals.add(currencyNameVal);

        addToExtraValueList(currReportCalcModel, headerDescCalcVals, headerValCalcVals);
    }


    /**
     * Reserves three rows, of which the header uses rows 0 and 1 and leaves row 2 empty as a gap
     * before the shifted content.
     */
    private static void addToExtraValueList(ReportCalcModel currReportCalcModel,
                                            List<ReportCalcVal> headerDescCalcVals,
                                            List<ReportCalcVal> headerValCalcVals) {

        // 原有数据整体下移三行，为表头腾出位置
        List<ReportCalcVal> extValList = currReportCalcModel.getExtValList();
        // A missing or empty extra list is replaced by a new list and stored back on the model
        // below.
        if (EmptyUtil.isEmpty(extValList)) {
            extValList = new ArrayList<>(10);
        }
        // Existing extra cells move down before the header cells are added, so the new cells keep
        // rows 0 and 1.
        extValList.forEach(o -> o.setRow(o.getRow() + 3));
        extValList.addAll(headerDescCalcVals);
        extValList.addAll(headerValCalcVals);
        currReportCalcModel.setExtValList(extValList);

        // Data, row-dimension and column-dimension cells are shifted by the same three rows so the
        // whole body stays aligned; these lists are used as returned and are expected to be
        // non-null.
        List<ReportCalcVal> dataValList = currReportCalcModel.getDataValList();
        dataValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> rowDimValList = currReportCalcModel.getRowDimValList();
        rowDimValList.forEach(o -> o.setRow(o.getRow() + 3));

        List<ReportCalcVal> colDimValList = currReportCalcModel.getColDimValList();
        colDimValList.forEach(o -> o.setRow(o.getRow() + 3));
    }
}
