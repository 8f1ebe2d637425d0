/*
 * Recalculates fund plan report amounts. Fixed sub-reports are loaded in groups, filled with empty
 * data cells and saved without summing upward, and then each successfully saved one is summed into
 * the main report when one is given. The main report can also be rebuilt from its other
 * sub-reports and then saved. Before each sub-report is summed, the main report's amounts for the
 * subjects shared by the two templates are cleared. The detail-report helpers move a data row to a
 * new row number and record the highest row used on each page in a caller-owned map.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.ListUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.domain.service.IReportService;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;
import kd.tmc.fpm.business.mvc.repository.IReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportBizService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.utils.MetricValueUtils;

public class ReportBizService implements IReportBizService {



    private IReportRepository reportRepo = FpmServiceFactory.getBizService(IReportRepository.class);



    private IReportService reportService = FpmServiceFactory.getBizService(IReportService.class);



    private Set<Long> recalculateFixSubReportAmt(List<Long> fixSubReportIds, FundPlanSystem fundPlanSystem, Report mainReport) {


        // Reports are loaded and processed one group at a time rather than all in a single query.
        List<List<Long>> fixSubReportIdGroup = ListUtils.splitList(fixSubReportIds, 2L);
        // The result starts with every id and loses only those whose save fails, so an id that
        // loadReport does not return still counts as successful.
        Set<Long> successFixSubReportIdSet = new HashSet<>(fixSubReportIds);





        for (List<Long> subReportIds : fixSubReportIdGroup) {


            List<Report> fixSubReports = this.reportRepo.loadReport(new HashSet(subReportIds));

            for (Report fixReport : fixSubReports) {


                // Empty data cells are generated before the save, so the saved report has cells
                // for its dimension combinations.
                this.reportService.genEmptyReportData(fixReport, fundPlanSystem, false);

                FpmOperateResult<Void> saveResult = saveReportWithoutSumToParent(fixReport, fundPlanSystem);
                if (!saveResult.isSuccess()) {

                    // A failed sub-report is never summed into the main report.
                    successFixSubReportIdSet.remove(fixReport.getId());





                } else if (mainReport != null) {


                    // When mainReport is null, the fixed sub-reports are only saved.
                    clearMainReportDetailInputSubjectAmt(mainReport, fixReport, fundPlanSystem);

                    this.reportService.sumToParent(mainReport, fixReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }
        }

        return successFixSubReportIdSet;
    }











    private void recalculateMainReportAmt(Report mainReport, FundPlanSystem fundPlanSystem, Set<Long> upperSumSubReportIdSet) {



        List<Long> allSubReportIds = this.reportRepo.querySubReportId(mainReport.getId());
        // Ids in upperSumSubReportIdSet are skipped, and distinct() keeps a repeated id from being
        // summed twice.
        List<Long> noneUpperSumSubReportIds = allSubReportIds.stream().filter(reportId -> !upperSumSubReportIdSet.contains(reportId)).distinct().collect(Collectors.toList());


        if (!EmptyUtil.isEmpty(noneUpperSumSubReportIds)) {


            List<List<Long>> subReportGroup = ListUtils.splitList(noneUpperSumSubReportIds, 2L);


            for (List<Long> subReportIds : subReportGroup) {

                List<Report> subReports = this.reportRepo.loadReport(new HashSet(subReportIds));

                for (Report subReport : subReports) {

                    clearMainReportDetailInputSubjectAmt(mainReport, subReport, fundPlanSystem);

                    this.reportService.sumToParent(mainReport, subReport, fundPlanSystem, MetricValueUtils.listAllBaseMetricMember(fundPlanSystem));
                }
            }


        }


        // Empty cells are generated after summing, just before the save. The save result is not
        // checked.
        this.reportService.genEmptyReportData(mainReport, fundPlanSystem, false);


        saveReportWithoutSumToParent(mainReport, fundPlanSystem);
    }











    private void clearMainReportDetailInputSubjectAmt(Report mainReport, Report subReport, FundPlanSystem fundPlanSystem) {

        ReportTemplate parentTemplate = mainReport.getTemplate();
        ReportTemplate subTemplate = subReport.getTemplate();

        // An empty set means there is nothing to clear for this template pair.
        Set<Long> detailInputSubjectIdSet = TemplateInfoHelper.loadNeedSummaryToMainReportAllSubjectIds(parentTemplate, subTemplate);
        if (detailInputSubjectIdSet.isEmpty()) {

            return;
        }


        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Only non-auxiliary rows are cleared, and only when their subject dimension value equals
        // a member of the set.
        mainReport.getReportDataList()
                .stream()
                .filter(rd -> !rd.isAuxiliaryInfo())
                .filter(rd -> {
                    Object subjectId = rd.getDimValByDimensionId(subjectDim.getId());
                    return detailInputSubjectIdSet.contains(subjectId);
                })
                .forEach(ReportData::clearAmt);
    }















    /**
     * Returns null for a non-detail template, or when the page has no room for a new row.
     * Otherwise it returns the same reportData with the new dimensions and values.
     */
    private ReportData getNewDimensionInfoDataIfDetailReportSmartGetValNeed(ReportTemplate template, Map<Long, Integer> dimIdxMap, Map<String, Integer> maxRowMap, int totalRow, List<Long> pageDimList, ReportData reportData, List<TemplateDim> newDimList, List<Object> newDimValList) {

        if (!template.getTemplateType().isDetail())
            return null;



        // Without a visible main dimension that expands, row numbers never change, so the
        // dimensions are replaced in place.
        boolean existExpandTplDim = (template.getAllTemplateDim().stream().filter(TemplateDim::isVisible).filter(tpl -> tpl.getDimType().isMainDimensionType()).anyMatch(TemplateDim::isExpand));
        if (!existExpandTplDim) {

            reportData.setDimList(newDimList);
            reportData.setDimValList(newDimValList);
            return reportData;
        }


        boolean dimChanged = false;
        // Values are compared by position, up to the shorter of the two lists. The first
        // difference is enough to require a new row.
        for (int i = 0; i < newDimList.size() && i < newDimValList.size(); i++) {

            Long dimId = newDimList.get(i).getDimensionId();
            Object newDimVal = newDimValList.get(i);
            Object oldDimVal = reportData.getDimValByDimensionId(dimId);
            if (!Objects.equals(newDimVal, oldDimVal)) {

                dimChanged = true;
                break;
            }
        }
        if (dimChanged) {

            int newRow = getNewRowIfDetailReportSmartGetValNeed(template, pageDimList, dimIdxMap, maxRowMap, totalRow, newDimValList);

            if (newRow < 0) {

                return null;
            }
            reportData.setRow(newRow);
        }


        reportData.setDimList(newDimList);
        reportData.setDimValList(newDimValList);
        return reportData;
    }











    /**
     * Builds a key by joining the page-dimension values, in pageDimList order, with "#". For
     * example, values 10 and 20 give "10#20".
     */
    private int getNewRowIfDetailReportSmartGetValNeed(ReportTemplate template, List<Long> pageDimList, Map<Long, Integer> dimIdxMap, Map<String, Integer> maxRowMap, int totalRow, List<Object> newDimValList) {

        List<String> dimMemIdStrList = new ArrayList<>(pageDimList.size());
        for (Long pageDimId : pageDimList) {

            dimMemIdStrList.add(newDimValList.get(dimIdxMap.get(pageDimId).intValue()).toString());
        }

        // Rows counted by totalRow are never reused, because the stored maximum is raised to at
        // least totalRow.
        int currMaxRow = Math.max(maxRowMap.getOrDefault(String.join("#", dimMemIdStrList), Integer.valueOf(0)).intValue(), totalRow);
        // Example: with totalRow 5, no stored entry and maxLineCount 3, currMaxRow is 5 and 5 > 8
        // is false, so the method returns 6 and stores 6 for the key.
        if (currMaxRow > template.getMaxLineCount().intValue() + totalRow) {
            return -1;
        }

        currMaxRow++;
        int newRow = currMaxRow;
        // The map is updated in place, so later calls for the same page continue numbering after
        // this row.
        maxRowMap.put(String.join("#", dimMemIdStrList), currMaxRow);
        return newRow;
    }
}
