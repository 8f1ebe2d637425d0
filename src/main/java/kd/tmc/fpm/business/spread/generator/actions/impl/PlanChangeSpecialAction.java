/*
 * Locks cells of a plan-change report so that only the adjustable parts stay editable. execute
 * finds the adjust-data-type column dimension in the template, resolves its members in the fund
 * plan system, and picks out the members whose numbers match PlanChangeReferIndex values. In every
 * calc model, a column is disabled when its header value is one of the amount members. For detail
 * templates, old data rows below the column header are then disabled too, except the adjust-amount
 * and remark columns. The last old row comes from the report's non-editable data or, when there is
 * none, from the new-data start row held by the PlanChangeReport.
 */
package kd.tmc.fpm.business.spread.generator.actions.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.report.PlanChangeReport;
import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.report.ReportModel;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.generator.actions.IReportDataProcessAction;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 调整申请单专用
 * 1、调整前审批中金额、申请金额、已使用、已实施、调整前可用额度、调整后可用额度所在列都不可编辑
 * 2、明细模板中，旧数据行除调整金额列和备注列外都不可编辑
 */
public class PlanChangeSpecialAction implements IReportDataProcessAction {

    private FundPlanSystem system;
    private ReportDataSource report;

    /**
     * Both arguments are only read. report must be a PlanChangeReport whenever a detail-template
     * page has no non-editable data, because getCurrentPageNewDataStartRow casts it.
     */
    public PlanChangeSpecialAction(FundPlanSystem system, ReportDataSource report) {
        this.system = system;
        this.report = report;
    }

    @Override
    public void execute(ReportModel reportModel) {
        // The span is closed by try-with-resources even when a lookup throws. The step tags record
        // how far execution got before that happened.
        try (IFpmTraceSpan currentSpan = IFpmTracer.getInstance().createSpan("PlanChangeSpecialAction_Execute")) {
            currentSpan.addTag("PlanChangeSpecialAction_step1");
            ReportTemplate template = report.getTemplate();
            // The template must have an ADJUSTDATATYPE column dimension, and the system must have
            // a dimension with the same id. Otherwise get() throws NoSuchElementException and no
            // cell is changed.
            currentSpan.addTag("PlanChangeSpecialAction_step2");
            // 列维度中的调整数据类型维度
            TemplateDim adJustTemplateDim = report.getTemplate().getColDimList().stream().filter(item -> item.getDimType() == DimensionType.ADJUSTDATATYPE).findFirst().get();
            currentSpan.addTag("PlanChangeSpecialAction_step3");
            Dimension adJustDim = system.getDimList().stream().filter(item -> item.getId().equals(adJustTemplateDim.getDimensionId())).findFirst().get();
            List<DimMember> allDimMemberList = adJustDim.getAllDimMemberList();
            // The CURRENTPLANAMT and ADJUSTAMT members are mandatory, because a missing one makes
            // get() throw. The other amount members are optional Optionals and are simply skipped
            // in the column test when absent.
            currentSpan.addTag("PlanChangeSpecialAction_step4");
            // 调整前审批中金额
            DimMember currPlanAmtMember = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.CURRENTPLANAMT.getValue())).findFirst().get();
            currentSpan.addTag("PlanChangeSpecialAction_step5");
            // 调整金额
            DimMember justMember = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTAMT.getValue())).findFirst().get();

            currentSpan.addTag("PlanChangeSpecialAction_step6");
            Optional<DimMember> applyPlanAmtOp = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.PLANAMT.getValue())).findFirst();

            currentSpan.addTag("PlanChangeSpecialAction_step6");
            Optional<DimMember> lockAmtOp = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.LOCKAMT.getValue())).findFirst();

            currentSpan.addTag("PlanChangeSpecialAction_step7");
            Optional<DimMember> realAmtOp = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.REALAMT.getValue())).findFirst();

            currentSpan.addTag("PlanChangeSpecialAction_step8");
            Optional<DimMember> availableAmtOp = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.AVAILABLEAMT.getValue())).findFirst();

            currentSpan.addTag("PlanChangeSpecialAction_step9");
            Optional<DimMember> afterAvailableAmtOp = allDimMemberList.stream().filter(item -> item.getNumber().equals(PlanChangeReferIndex.ADJUSTEDAVAILABLEAMT.getValue())).findFirst();

            List<ReportCalcModel> reportCalcModelList = reportModel.getReportCalcModelList();
            currentSpan.addTag("PlanChangeSpecialAction_step10");
            // Each calc model gets its own disabled-column set, built from its own column header
            // values.
            for (ReportCalcModel reportCalcModel : reportCalcModelList) {
                List<ReportCalcVal> colDimValList = reportCalcModel.getColDimValList();
                // 金额类成员所在列都不可编辑
                Set<Integer> disableColSet = colDimValList.stream().filter(item -> {
                    // Header cells without a value never disable a column.
                    if (item.getValue() == null) {
                        return false;
                    }
                    // 调整前审批中金额
                    if (item.getValue().equals(currPlanAmtMember.getId())) {
                        return true;
                    }
                    // 申请金额
                    else if (applyPlanAmtOp.isPresent() && item.getValue().equals(applyPlanAmtOp.get().getId())) {
                        return true;
                    }
                    // 已使用
                    else if (lockAmtOp.isPresent() && item.getValue().equals(lockAmtOp.get().getId())) {
                        return true;
                    }
                    // 已实施
                    else if (realAmtOp.isPresent() && item.getValue().equals(realAmtOp.get().getId())) {
                        return true;
                    }
                    // 调整前可用额度
                    else if (availableAmtOp.isPresent() && item.getValue().equals(availableAmtOp.get().getId())) {
                        return true;
                    }
                    // 调整后可用额度
                    else if (afterAvailableAmtOp.isPresent() && item.getValue().equals(afterAvailableAmtOp.get().getId())) {
                        return true;
                    }
                    // Only column indexes are kept, so one matching header cell locks the whole
                    // column. For example, if a header in column 4 holds the LOCKAMT member id,
                    // every data cell in column 4 of this model is disabled, whatever its row.
                    return false;
                }).map(ReportCalcVal::getCol).collect(Collectors.toSet());

                // 将列表中属于禁用列的置为不可编辑
                reportCalcModel.getDataValList().stream().filter(item -> disableColSet.contains(item.getCol())).forEach(item -> item.setEnable(false));

                // Row-level locking applies only to detail templates. Other template types keep
                // just the column locks above.
                if (template.getTemplateType() == TemplateType.DETAIL) {
                    // 明细模板
                    List<ReportCalcVal> pageDimValList = reportCalcModel.getPageDimValList();
                    // The id and value lists stay parallel: position i of one belongs to position
                    // i of the other. Both lookups below rely on that pairing.
                    List<Long> pageDimIdList = pageDimValList.stream().map(ReportCalcVal::getDimensionId).collect(Collectors.toList());
                    List<Object> pageDimVList = pageDimValList.stream().map(ReportCalcVal::getValue).collect(Collectors.toList());
                    // 调整金额列和备注列不受旧数据行禁用影响
                    Predicate<ReportCalcVal> predicate = item -> item.getValue() != null && item.getValue().equals(justMember.getId());
                    // Adjust-amount and remark columns are exempt from the old-row lock. They can
                    // still be disabled by the column rule above, but not by the row rule.
                    Set<Integer> changeColSet = colDimValList.stream().filter(predicate.or(ReportCalcVal::isRemarkCell)).map(ReportCalcVal::getCol).collect(Collectors.toSet());
                    // 列表头的最后一行
                    Integer rowStart = reportCalcModel.getColDimValList().stream().map(ReportCalcVal::getRow).max(Integer::compareTo).get();
                    // The highest column-header row is the start of the data area; get() throws if
                    // the model has no column header values. Report data of this page is selected
                    // by its page dimension ids and values. Its non-editable entries count as old
                    // rows, and the highest such row ends the locked range.
                    List<ReportData> reportDataList = report.getReportDataByDimInfo(pageDimIdList, pageDimVList);
                    OptionalInt maxOptional = reportDataList.stream().filter(item -> !item.isEditable()).mapToInt(ReportData::getRow).max();
                    // 当前页无固定数据时，以新增数据起始行的上一行作为旧数据最大行
                    if (!maxOptional.isPresent()) {
                        // With no old data on the page, the row before the first new-data row is
                        // used. A recorded start row of 8 gives 7. No record gives 0 and so -1,
                        // which leaves no row with a non-negative index in range.
                        int curPageNewDataStartRow = getCurrentPageNewDataStartRow(pageDimIdList, pageDimVList, report);
                        maxOptional = OptionalInt.of(curPageNewDataStartRow - 1);
                    }
                    if (maxOptional.isPresent()) {
                        // Cells after the header and up to the last old row are disabled unless
                        // their column is exempt. With the header ending at row 2, old data up to
                        // row 6 and exempt column 5, rows 3–6 are locked in every column except 5.
                        int oldDataMaxLine = maxOptional.getAsInt();
                        // 表头之后、旧数据最大行以内且不属于可变更列的单元格置为不可编辑
                        reportCalcModel.getDataValList().stream().filter(item -> item.getRow() > rowStart && item.getRow() <= oldDataMaxLine && !changeColSet.contains(item.getCol())).forEach(item -> item.setEnable(false));
                    }
                }
            }
        }
    }

    /**
     * 取当前页新增数据的起始行，没有记录时返回0
     */
    private int getCurrentPageNewDataStartRow(List<Long> curPageDimIdList, List<Object> curPageDimVList, ReportDataSource curReport) {
        // The start rows are read from the action's own report, which is cast to PlanChangeReport.
        // A null or empty map gives 0 at once.
        Map<String, Integer> newDataStartRowMap = ((PlanChangeReport) report).getNewDataStartRowMap();
        if (!Objects.isNull(newDataStartRowMap) && !newDataStartRowMap.isEmpty()) {
            // This maps each dimension id to its position in the current page lists, so the values
            // can be reordered to the template's page dimension order used by the map keys.
            Map<Long, Integer> curPageDimIdIdxMap = new HashMap<>(curPageDimIdList.size());
            for (int i = 0; i < curPageDimIdList.size(); i++) {
                curPageDimIdIdxMap.put(curPageDimIdList.get(i), i);
            }
            Pair<List<Long>, List<List<Long>>> pageDimAndValGroup = curReport.getTemplate().buildPageDimAndValGroup();
            List<Long> pageDimIdList = pageDimAndValGroup.getLeft();
            List<Object> sortedCurPageDimValList = new ArrayList<>(curPageDimVList.size());
            for (Long pageDimId : pageDimIdList) {
                // Every page dimension of the template must appear in the current page list.
                // Otherwise get returns null and unboxing it to int throws NullPointerException.
                int idx = curPageDimIdIdxMap.get(pageDimId);
                sortedCurPageDimValList.add(curPageDimVList.get(idx));
            }
            // The key joins the reordered values with '#', using String.valueOf. For example,
            // values 101 and 202 in template order give "101#202".
            String pageDimValStrKey = sortedCurPageDimValList.stream().map(String::valueOf).collect(Collectors.joining("#"));
            Integer newDataStartRow = ((PlanChangeReport) report).getNewDataStartRowMap().get(pageDimValStrKey);
            // A page with no recorded start row yields 0, the same as an empty map.
            return newDataStartRow == null ? 0 : newDataStartRow;
        }
        return 0;
    }

}
