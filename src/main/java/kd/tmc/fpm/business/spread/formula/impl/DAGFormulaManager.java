/*
 * Computes the formulas of a calc model's data cells. Cells are graph nodes named by their Excel
 * position ("B3"), and each cell with a formula has an edge to every cell its formula reads. The
 * constructor recomputes every formula cell once, operands first, writing the results into the
 * cells' values; a listener, when given, is told about each node after it is computed.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.spread.utils.ExcelUtils;

public class DAGFormulaManager {

    private IDAGManager<String> dagManager = new DAGManager<>();

    /**
     * Data cells by Excel position.
     */
    private Map<String, ReportCalcVal> cellMap = new HashMap<>(256);

    public DAGFormulaManager(ReportCalcModel calcModel, DAGNodeVisitListener<String> listener) {
        this(calcModel);
        calculateAll(listener);
    }

    protected DAGFormulaManager(ReportCalcModel calcModel) {
        for (ReportCalcVal calcVal : calcModel.getDataValList()) {
            cellMap.put(ExcelUtils.xy2Pos(calcVal.getCol(), calcVal.getRow()), calcVal);
        }
        for (Map.Entry<String, ReportCalcVal> entry : cellMap.entrySet()) {
            Formula formula = entry.getValue().getFormula();
            if (formula == null) {
                continue;
            }
            DAGNode<String> node = dagManager.get(entry.getKey());
            for (FormulaOperationVal operand : formula.getRightValList()) {
                node.addEdge(new DAGEdge<>(dagManager.get(operand.getName())));
            }
        }
    }

    protected void calculateAll(DAGNodeVisitListener<String> listener) {
        DAGVisit<String> visit = new DAGVisit<>(dagManager);
        visit.addNodeVisitListener(node -> calculate(node.getVal()));
        if (listener != null) {
            visit.addNodeVisitListener(listener);
        }
        for (DAGNode<String> node : dagManager.getVertexMap().values()) {
            visit.visitNode(node, false);
        }
    }

    /**
     * Recomputes the cell at the position from the current values of its operands and returns it;
     * null when no cell with a formula is there.
     */
    protected ReportCalcVal calculate(String position) {
        ReportCalcVal calcVal = cellMap.get(position);
        if (calcVal == null || calcVal.getFormula() == null) {
            return null;
        }
        BigDecimal result = calcVal.getFormula().calculate(name -> valueOf(cellMap.get(name)));
        calcVal.setValue(result);
        return calcVal;
    }

    private static BigDecimal valueOf(ReportCalcVal calcVal) {
        if (calcVal == null || calcVal.getValue() == null) {
            return null;
        }
        Object value = calcVal.getValue();
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        try {
            return new BigDecimal(value.toString().replace(",", "").trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    protected IDAGManager<String> getDagManager() {
        return dagManager;
    }
}
