/*
 * Keeps the formulas of a calc model's data cells live. Cells are graph nodes named by their Excel
 * position ("B3"); each formula cell has an edge to every cell its formula reads. With visitAll
 * the constructor recomputes every formula cell once, operands first; updateCells recomputes only
 * the cells depending on the changed ones, and returns them.
 */
package kd.tmc.fpm.business.spread.formula.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.report.ReportCalcModel;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

public class DAGFormulaManagerV2 extends DAGFormulaManager {

    public DAGFormulaManagerV2(ReportCalcModel calcModel, boolean visitAll) {
        super(calcModel);
        if (visitAll) {
            calculateAll(null);
        }
    }

    /**
     * Recomputes the cells that depend, directly or not, on the cells at the given positions,
     * which keep their own values. Returns the recomputed cells in the order they were computed.
     */
    public List<ReportCalcVal> updateCells(Collection<String> changedPositions) {
        Set<ReportCalcVal> recalculated = new LinkedHashSet<>();
        DAGVisit<String> visit = new DAGVisit<>(getDagManager());
        visit.addNodeVisitListener(node -> {
            ReportCalcVal calcVal = calculate(node.getVal());
            if (calcVal != null) {
                recalculated.add(calcVal);
            }
        });
        for (String position : changedPositions) {
            if (getDagManager().getVertexMap().containsKey(position)) {
                visit.orderVisitNode(getDagManager().get(position));
            }
        }
        return new ArrayList<>(recalculated);
    }
}
