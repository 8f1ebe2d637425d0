/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class EvalDimensionCombination implements Serializable {
    /*GEN*/
    private /*?*/Object evalDimensionCombinationByReportData;
    private /*?*/List<EvalDimensionVal> evalDimensionValList;
    private /*?*/String uniqueKey;

    public /*?*/Object getEvalDimensionCombinationByReportData() {
        return evalDimensionCombinationByReportData;
    }

    public /*?*/List<EvalDimensionVal> getEvalDimensionValList() {
        return evalDimensionValList;
    }

    public /*?*/String getUniqueKey() {
        return uniqueKey;
    }
//OTHER method getEvalDimensionCombinationSetByReportDataSet(List<ReportData>,ReportTemplate)  ||  EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, sumReportTemplate); || EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList, template);
//OTHER method getEvalDimensionCombinationByReportData(ReportData,ReportTemplate)  ||  EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, sumReportTemplate); || EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, mainReportTemplate);
//OTHER method getEvalDimensionCombinationByReportData(ReportData,(templateD[...]RENCY)  ||  combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd,
//OTHER method getEvalDimensionCombinationSetByReportDataSet(List<ReportData>)  ||  Set<EvalDimensionCombination> evalDimensionCombinations = EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(reportDataList); || EvalDimensionCombination.getEvalDimensionCombinationSetByReportDataSet(sumReportDataList);
//OTHER method getEvalDimensionCombinationByReportData(ReportData,(t)->t.get[...]JECTS)  ||  rd -> EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd, t -> t.getDimType() != DimensionType.SUBJECTS)
//OTHER method getEvalDimensionCombinationByReportData(ReportData)  ||  EvalDimensionCombination parentCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(parentReportData); || EvalDimensionCombination combination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(rd);
//OTHER method copy((t)->{ if [...]; } })  ||  parentCombination.copy(t -> { || combination = combination.copy(t -> {
//OTHER method copy((t)->{ Dim[...]; } })  ||  evalDimensionCombination.copy(t -> { || evalDimensionCombination.copy(t -> {
//OTHER method getValueByDimType(DimensionType)  ||  Long currencyValue = (Long) evalDimensionCombination.getValueByDimType(DimensionType.CURRENCY);
//OTHER method getEvalDimensionCombinationWithDetailDim(ReportData,(td)->need[...]Id()))  ||  .collect(Collectors.groupingBy(rd -> EvalDimensionCombination.getEvalDimensionCombinationWithDetailDim(rd,
//OTHER method getEvalDimensionCombinationByReportData(ReportData,(templateD[...]Id()))  ||  EvalDimensionCombination evalDimensionCombination = EvalDimensionCombination.getEvalDimensionCombinationByReportData(reportData, templateDim -> dimensionIds.contains(templateDim.getDimensionId()));
}
