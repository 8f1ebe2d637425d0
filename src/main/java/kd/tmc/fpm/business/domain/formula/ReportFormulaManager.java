/*
 * Builds a dependency graph of report data ids from formulas, where each formula's left-side id
 * gets an edge to each of its operand ids, and drives CalculateReportDataValVisitListener over
 * that graph. Records are first indexed by id; only formulas whose left-side id matches a held
 * record add edges. The graph is then either visited in full, from the constructor or
 * updateAllData, or partly through updateData. updateData first copies new amounts into the held
 * records and then visits from the changed nodes, returning the records that were recalculated.
 * initManager must run before any visit, since the default constructor leaves every field null.
 */
package kd.tmc.fpm.business.domain.formula;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.IDAGManager;
import kd.tmc.fpm.business.spread.formula.IDAGVisit;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;
import kd.tmc.fpm.common.trace.IFpmTraceSpan;
import kd.tmc.fpm.common.trace.IFpmTracer;

/**
 * 上报报表数据公式管理器
 */
public class ReportFormulaManager implements IReportFormulaManager<ReportData> {

    /**
     * Holds one node per id taking part in a formula, as the computed record or as an operand.
     */
    private IDAGManager<Long> dagManager;
    private IDAGVisit<Long> dagVisit;

    private Map<Long, Formula> formulaMap;
    private Map<Long, ReportData> reportDataMap;

    /**
     * Only when true does visitAll recompute; the constructor and updateAllData set it before
     * calling visitAll.
     */
    private boolean visitAll;

    /**
     * Leaves every field null; the instance is usable only after initManager, as done in
     * updateAllData.
     */
    public ReportFormulaManager() {

    }

    public ReportFormulaManager(ReportDataSource report, Map<Long, Formula> formulaMap, boolean isVisitAll) {
        this.initManager(report, formulaMap);
        this.visitAll = isVisitAll;
        this.visitAll();
    }

    private void initManager(ReportDataSource report, Map<Long, Formula> formulaMap) {
        dagManager = new DAGManager<>();
        // Records with a null id are dropped; if two records share an id, the later one in the
        // list is kept.
        reportDataMap = report.getReportDataList()
                .stream().filter(o -> o.getId() != null)
                .collect(Collectors.toMap(ReportData::getId, Function.identity(), (a,b) -> b));
        this.formulaMap = formulaMap;
        // Must follow the assignment of reportDataMap, because initDAGManager filters formulas by
        // its keys.
        initDAGManager(formulaMap);
    }


    private void visitAll() {

        if(visitAll){
            // Attached to the DAGVisit built in initDAGManager, so visitAll must run after
            // initManager.
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);
            // Iterates every vertex, including ids that appear only as operands; for those the
            // listener does nothing because no formula is keyed by them.
            Collection<DAGNode<Long>> nodeList = dagManager.getVertexMap().values();
            for (DAGNode<Long> node : nodeList) {
                dagVisit.visitNode(node,false);
            }
        }
    }

    @Override
    public List<ReportData> updateData(ReportData updateVal) {
        List<ReportData> updateValList = new ArrayList<>(1);
        updateValList.add(updateVal);
        return updateData(updateValList);
    }

    @Override
    public List<ReportData> updateData(List<ReportData> updateValList) {
        try(IFpmTraceSpan span =  IFpmTracer.getInstance().createSpan("reportformulamanager_updatedata_method")) {
            span.addTag("reportformulamanager_updatedata_method_step1");
            // A fresh DAGVisit per call, so listeners attached by visitAll or by earlier updates
            // do not receive these visits.
            dagVisit = new DAGVisit<>(dagManager);
            span.addTag("reportformulamanager_updatedata_method_step2");
            for (ReportData updateVal : updateValList) {
                // Only actual, locked and plan amounts are copied from each update; its other
                // amounts are ignored, and ids that are not held are skipped.
                ReportData reportData = reportDataMap.get(updateVal.getId());
                if (reportData != null) {
                    reportData.setActAmt(updateVal.getActAmt());
                    reportData.setLockAmt(updateVal.getLockAmt());
                    reportData.setPlanAmt(updateVal.getPlanAmt());
                }
            }
            span.addTag("reportformulamanager_updatedata_method_step3");
            CalculateReportDataValVisitListener listener = new CalculateReportDataValVisitListener(reportDataMap, formulaMap);
            dagVisit.addNodeVisitListener(listener);

            // All new values are copied in the earlier loop before any traversal starts, so every
            // formula evaluated here reads the complete set of updates.
            for (ReportData updateVal : updateValList) {
                DAGNode<Long> changeNode = dagManager.get(updateVal.getId());
                // An id that is not in the graph takes part in no formula, so changing it triggers
                // no recalculation.
                if (changeNode == null) {
                    continue;
                }
                dagVisit.orderVisitNode(changeNode);
            }
            // Returns a copy of the listener's set; records without a formula never appear in it.
            return new ArrayList<>(listener.getReCalcValSet());
        }
    }

    private void initDAGManager(Map<Long, Formula> formulaMap) {
        for (Map.Entry<Long, Formula> formulaEntry : formulaMap.entrySet()) {
            // Formulas computing an id with no held record add no edges.
            if (!reportDataMap.containsKey(formulaEntry.getKey())) {
                continue;
            }
            initDAGRelation(formulaEntry.getValue());
        }
        // Rebuilt once all edges exist, so the visitor sees the finished graph.
        dagVisit = new DAGVisit<>(dagManager);
    }

    /**
     * Adds one edge from the formula's left-side node to each operand node; for example, a formula
     * for 101 with operands 102 and 103 adds edges 101→102 and 101→103. Every name must parse as a
     * Long.
     */
    private void initDAGRelation(Formula formula) {
        FormulaOperationVal leftOperation = formula.getLeftVal();
        List<FormulaOperationVal> rightOperationLst = formula.getRightValList();

        String leftOperationName = leftOperation.getName();
        DAGNode<Long> leftNode = dagManager.get(Long.valueOf(leftOperationName));
        for (FormulaOperationVal formulaOperation : rightOperationLst) {
            DAGNode<Long> rightNode = dagManager.get(Long.valueOf(formulaOperation.getName()));
            DAGEdge<Long> nodesEdge = new DAGEdge<>(rightNode);
            leftNode.addEdge(nodesEdge);
        }
    }

    /**
     * Builds a throwaway manager and recomputes every node in the report; results are written into
     * the report's own ReportData objects and nothing is returned.
     */
    public static void updateAllData(ReportDataSource report, Map<Long, Formula> formulaMap){
        ReportFormulaManager manager = new ReportFormulaManager();
        manager.initManager(report, formulaMap);
        manager.setVisitAll(true);
        manager.visitAll();
    }

    public boolean isVisitAll() {
        return visitAll;
    }

    /**
     * Changing the flag recomputes nothing by itself; it only takes effect when visitAll next
     * runs.
     */
    public void setVisitAll(boolean visitAll) {
        this.visitAll = visitAll;
    }
}
