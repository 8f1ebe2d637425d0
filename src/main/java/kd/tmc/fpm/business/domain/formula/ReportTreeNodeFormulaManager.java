/*
 * Formula manager over the nodes of a report's dimension index tree. Each formula computes the rows
 * on its left node from the rows on its operand nodes; the formulas form a dependency graph, and
 * updateData recomputes, in dependency order, every node that depends on the changed ones.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperationValUp;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

/**
 * 报表树节点公式管理器
 */
public class ReportTreeNodeFormulaManager implements IReportFormulaManager<TreeNode> {

    private final IDAGManager<TreeNode> dagManager = new DAGManager<>();

    /**
     * Left node to its formula, rewritten so that operand i is named "i".
     */
    private final Map<TreeNode, Formula> formulaMap = new HashMap<>(16);

    /**
     * Left node to its operand nodes, in the order of the operand names.
     */
    private final Map<TreeNode, List<TreeNode>> operandMap = new HashMap<>(16);

    /**
     * Formulas whose left side and operands are FormulaOperationValUp values holding tree nodes.
     */
    @SuppressWarnings("unchecked")
    public ReportTreeNodeFormulaManager(List<Formula> formulaList) {
        for (Formula formula : formulaList) {
            FormulaOperationValUp<TreeNode> leftVal = formula.getLeftValUp();
            TreeNode leftNode = leftVal.getName();
            DAGNode<TreeNode> leftDagNode = dagManager.get(leftNode);
            List<TreeNode> operandNodes = new ArrayList<>();
            Deque<IFormulaOperator> operator = new LinkedList<>();
            for (IFormulaOperator op : formula.getOperator()) {
                if (op instanceof FormulaOperationValUp) {
                    TreeNode operandNode = ((FormulaOperationValUp<TreeNode>) op).getName();
                    leftDagNode.addEdge(new DAGEdge<>(dagManager.get(operandNode)));
                    FormulaOperationVal val = new FormulaOperationVal();
                    val.setName(String.valueOf(operandNodes.size()));
                    operandNodes.add(operandNode);
                    operator.add(val);
                } else {
                    operator.add(op);
                }
            }
            Formula namedFormula = new Formula();
            namedFormula.setOperator(operator);
            formulaMap.put(leftNode, namedFormula);
            operandMap.put(leftNode, operandNodes);
        }
    }

    @Override
    public List<TreeNode> updateData(TreeNode updateVal) {
        return updateData(Collections.singletonList(updateVal));
    }

    /**
     * Recomputes every node depending on the given ones (not the given nodes themselves) and
     * returns the recomputed nodes.
     */
    @Override
    public List<TreeNode> updateData(List<TreeNode> updateValList) {
        DAGVisit<TreeNode> dagVisit = new DAGVisit<>(dagManager);
        Set<TreeNode> reCalcNodes = new LinkedHashSet<>();
        dagVisit.addNodeVisitListener(node -> {
            if (calculate(node.getVal())) {
                reCalcNodes.add(node.getVal());
            }
        });
        for (TreeNode changeNode : updateValList) {
            DAGNode<TreeNode> dagNode = dagManager.getVertexMap().get(changeNode);
            if (dagNode != null) {
                dagVisit.orderVisitNode(dagNode);
            }
        }
        return new ArrayList<>(reCalcNodes);
    }

    /**
     * Recomputes each amount of every row on the node; false when the node has no formula. A row
     * becomes dirty when it was dirty or an amount changed.
     */
    private boolean calculate(TreeNode leftNode) {
        Formula formula = formulaMap.get(leftNode);
        if (formula == null) {
            return false;
        }
        List<TreeNode> operandNodes = operandMap.get(leftNode);
        for (Object data : leftNode.getDataList()) {
            if (!(data instanceof ReportData)) {
                continue;
            }
            ReportData reportData = (ReportData) data;
            boolean dirty = Boolean.TRUE.equals(reportData.isDirty());
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getPlanAmt, ReportData::setPlanAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getActAmt, ReportData::setActAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getLockAmt, ReportData::setLockAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getReportPlanAmt, ReportData::setReportPlanAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getOriginalPlanAmt, ReportData::setOriginalPlanAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getPlanReferenceAmt, ReportData::setPlanReferenceAmt);
            dirty |= calculate(formula, operandNodes, reportData, ReportData::getPreCalcActAmt, ReportData::setPreCalcActAmt);
            reportData.setDirty(dirty);
        }
        return true;
    }

    /**
     * Sets one amount from the formula, an operand being the sum of that amount over the rows on
     * its node; true when the amount changed.
     */
    private boolean calculate(Formula formula, List<TreeNode> operandNodes, ReportData reportData,
                              Function<ReportData, BigDecimal> getter, BiConsumer<ReportData, BigDecimal> setter) {
        BigDecimal amt = formula.calculate(name -> sum(operandNodes.get(Integer.parseInt(name)), getter));
        BigDecimal old = getter.apply(reportData);
        setter.accept(reportData, amt);
        return old == null || old.compareTo(amt) != 0;
    }

    private static BigDecimal sum(TreeNode node, Function<ReportData, BigDecimal> getter) {
        return node.getDataList().stream().filter(ReportData.class::isInstance).map(ReportData.class::cast)
                .map(getter).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
