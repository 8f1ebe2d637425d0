/*
 * The dimension values of a report row as a key: a list of (dimension, member) pairs ordered by
 * dimension id, equal when the pairs are. Built from a row with all its non-detail dimensions, with
 * those of a template, with those a filter keeps, or with detail dimensions too; copy gives a new
 * key with some values changed.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * 维度组合
 */
public class EvalDimensionCombination implements Serializable {

    private List<EvalDimensionVal> evalDimensionValList;

    private EvalDimensionCombination(List<EvalDimensionVal> evalDimensionValList) {
        evalDimensionValList.sort(Comparator.comparing(EvalDimensionVal::getDimensionId));
        this.evalDimensionValList = evalDimensionValList;
    }

    private static EvalDimensionCombination of(ReportData reportData, Predicate<TemplateDim> filter, boolean withDetailDim) {
        List<TemplateDim> dimList = reportData.getDimList();
        List<Object> dimValList = reportData.getDimValList();
        List<EvalDimensionVal> valList = new ArrayList<>(dimList.size());
        for (int i = 0; i < dimList.size(); i++) {
            TemplateDim templateDim = dimList.get(i);
            if (!withDetailDim && (templateDim.isDetailDim() || templateDim.getDimType() == DimensionType.DETAILDIM)) {
                continue;
            }
            if (filter.test(templateDim)) {
                valList.add(new EvalDimensionVal(templateDim.getDimensionId(), templateDim.getDimType(), dimValList.get(i)));
            }
        }
        return new EvalDimensionCombination(valList);
    }

    /**
     * All non-detail dimensions of the row.
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData) {
        return of(reportData, t -> true, false);
    }

    /**
     * The row's non-detail dimensions that the template has.
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData, ReportTemplate template) {
        Set<Long> dimIds = template.getAllTemplateDim().stream().map(TemplateDim::getDimensionId).collect(Collectors.toSet());
        return of(reportData, t -> dimIds.contains(t.getDimensionId()), false);
    }

    /**
     * The row's non-detail dimensions the filter keeps.
     */
    public static EvalDimensionCombination getEvalDimensionCombinationByReportData(ReportData reportData, Predicate<TemplateDim> filter) {
        return of(reportData, filter, false);
    }

    /**
     * The row's dimensions, detail ones included, that the filter keeps.
     */
    public static EvalDimensionCombination getEvalDimensionCombinationWithDetailDim(ReportData reportData, Predicate<TemplateDim> filter) {
        return of(reportData, filter, true);
    }

    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(List<ReportData> reportDataList) {
        return reportDataList.stream().map(EvalDimensionCombination::getEvalDimensionCombinationByReportData).collect(Collectors.toSet());
    }

    public static Set<EvalDimensionCombination> getEvalDimensionCombinationSetByReportDataSet(List<ReportData> reportDataList, ReportTemplate template) {
        return reportDataList.stream().map(rd -> getEvalDimensionCombinationByReportData(rd, template)).collect(Collectors.toSet());
    }

    /**
     * A new combination of copied values, each handed to the modifier first.
     */
    public EvalDimensionCombination copy(Consumer<EvalDimensionVal> modifier) {
        List<EvalDimensionVal> valList = new ArrayList<>(evalDimensionValList.size());
        for (EvalDimensionVal val : evalDimensionValList) {
            EvalDimensionVal copy = val.copy();
            modifier.accept(copy);
            valList.add(copy);
        }
        return new EvalDimensionCombination(valList);
    }

    /**
     * Value of the first dimension of the type, or null.
     */
    public Object getValueByDimType(DimensionType dimensionType) {
        return evalDimensionValList.stream().filter(val -> val.getDimensionType() == dimensionType)
                .map(EvalDimensionVal::getValue).findFirst().orElse(null);
    }

    /**
     * The pairs as text, e.g. "1:100_2:200".
     */
    public String getUniqueKey() {
        return evalDimensionValList.stream().map(EvalDimensionVal::toString).collect(Collectors.joining("_"));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return o instanceof EvalDimensionCombination && evalDimensionValList.equals(((EvalDimensionCombination) o).evalDimensionValList);
    }

    @Override
    public int hashCode() {
        return evalDimensionValList.hashCode();
    }

    @Override
    public String toString() {
        return getUniqueKey();
    }

    public List<EvalDimensionVal> getEvalDimensionValList() {
        return evalDimensionValList;
    }
}
