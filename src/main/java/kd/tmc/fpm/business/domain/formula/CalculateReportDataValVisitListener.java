/*
 * A DAG visit listener that recomputes the amounts of report data records from their formulas and
 * writes the results back into the shared record map. The constructor reads two FpmContext
 * entries, "dimMetric" and "dimMetricOther", which choose between recomputing selected metrics,
 * one extra attribute, or all six stored amounts. Each visit evaluates the node's formula against
 * the current amounts of the records it references, converted into the node's own amount unit.
 * Operands are read from the shared map at visit time, so the results depend on the order in which
 * the traversal calls visit. Every record handled is collected so the caller can read them through
 * getReCalcValSet once the traversal is over.
 */
package kd.tmc.fpm.business.domain.formula;

import java.math.BigDecimal;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.TemplateMetricType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.IFormulaOperator;
import kd.tmc.fpm.business.spread.formula.impl.DAGNode;
import kd.tmc.fpm.business.spread.formula.impl.DAGNodeVisitListener;
import kd.tmc.fpm.business.utils.MetricValueUtils;
import kd.tmc.fpm.common.bean.FpmContext;
import kd.tmc.fpm.common.helper.AmountCurrencyRateHelper;

/**
 * 重计算指标数据
 */
public class CalculateReportDataValVisitListener implements DAGNodeVisitListener<Long> {

    private static final Log logger = LogFactory.getLog(CalculateReportDataValVisitListener.class);

    private CalculateReportDataValVisitListener() {
    }

    /**
     *  重新计算过的指标数据
     */
    private Set<ReportData> reCalcValSet = new HashSet<>(16);

    /**
     * Passed in by the caller and not copied; setters called in visit change the caller's
     * ReportData objects directly.
     */
    private Map<Long, ReportData> reportDataMap;

    /**
     * Keyed by the id of the record a formula computes; a record without an entry here is never
     * recalculated.
     */
    private Map<Long,Formula> formulaMap;

    /**
     * Stays null when the context has no "dimMetric" entry; when non-empty it limits recalculation
     * to the listed metrics.
     */
    private EnumSet<TemplateMetricType> metricSet;

    /**
     * Becomes the empty string when the context entry is absent or empty; it is consulted only
     * when metricSet is empty.
     */
    private String otherMetricStr;

    public CalculateReportDataValVisitListener(Map<Long, ReportData> reportDataMap, Map<Long, Formula> formulaMap) {
        this();
        this.reportDataMap = reportDataMap;
        this.formulaMap = formulaMap;
        // Unchecked cast: a "dimMetric" context value of any other type fails here with
        // ClassCastException when the listener is built.
        metricSet = Objects.isNull(FpmContext.get().get("dimMetric"))? null: (EnumSet<TemplateMetricType>) FpmContext.get().get("dimMetric");
        otherMetricStr = EmptyUtil.isEmpty(FpmContext.get().get("dimMetricOther"))? "": (String)FpmContext.get().get("dimMetricOther");
    }

    @Override
    public void visit(DAGNode<Long> node) {
        Long reportDataId = node.getVal();
        ReportData reportData = reportDataMap.get(reportDataId);
        Formula formula = formulaMap.get(reportDataId);
        // Ids with no formula or no held record are skipped without being added to reCalcValSet.
        if(formula == null || reportData == null){
            return;
        }

        // The three modes are exclusive and checked in order: selected metrics, then the extra
        // attribute, then all amounts.
        if(!EmptyUtil.isEmpty(metricSet)){
            // 根据维度重算指标金额
            AmountUnit amountUnit = reportData.getAmountUnit();
            for(TemplateMetricType templateMetricType : metricSet){
                switch (templateMetricType){
                    case PLANAMT:
                        reportData.setPlanAmt(calculate(formula, ReportData::getPlanAmt, amountUnit));
                        // In this mode the record is marked dirty even when the recomputed amount
                        // equals the old one.
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ACTMAT:
                        reportData.setActAmt(calculate(formula, ReportData::getActAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case LOCKAMT:
                        reportData.setLockAmt(calculate(formula, ReportData::getLockAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case REPORTPLANAMT:
                        reportData.setReportPlanAmt(calculate(formula, ReportData::getReportPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case ORIGINALPLANAMT:
                        reportData.setOriginalPlanAmt(calculate(formula, ReportData::getOriginalPlanAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    case PLANREFERENCEAMT:
                        reportData.setPlanReferenceAmt(calculate(formula, ReportData::getPlanReferenceAmt, amountUnit));
                        reportData.setDirty(Boolean.TRUE);
                        break;
                    // Metrics with no case here, such as AVAILABLEAMT, EXECUTEPERCENT or CUSTOM,
                    // are left untouched, yet the record is still added to reCalcValSet below.
                    default:

                }
            }
        }else if(!EmptyUtil.isEmpty(otherMetricStr)){
            // 其他属性值
            AmountUnit amountUnit = reportData.getAmountUnit();
            // Only "preCalcActAmt" is recognised; any other value recomputes nothing but still
            // records the node as recalculated.
            switch (otherMetricStr){
                case "preCalcActAmt":
                    reportData.setPreCalcActAmt(calculate(formula, ReportData::getPreCalcActAmt, amountUnit));
                    reportData.setDirty(Boolean.TRUE);
                    break;
                default:

            }

        }else{
            calculateAllMetricAmount(formula, reportData);
        }
        // Reached by every node that has both a formula and a record, whether or not any amount
        // actually changed.
        reCalcValSet.add(reportData);
    }

    /**
     * Recomputes all six stored amounts and sets dirty only if the record was already dirty or at
     * least one amount changed.
     */
    private void calculateAllMetricAmount(Formula formula, ReportData reportData){
        // A null dirty flag counts as not dirty.
        boolean isDirty = reportData.isDirty() != null? reportData.isDirty() : false;
        AmountUnit amountUnit = reportData.getAmountUnit();
        // 计算PlanAmt
        BigDecimal planAmt = calculate(formula,ReportData::getPlanAmt, amountUnit);
        // Each old value is read before the setter overwrites it; once isDirty is true,
        // short-circuiting skips the remaining comparisons.
        isDirty = isDirty || isDifferent(reportData.getPlanAmt(), planAmt);
        reportData.setPlanAmt(planAmt);

        // 计算ActAmt
        BigDecimal actAmt = calculate(formula,ReportData::getActAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getActAmt(), actAmt);
        reportData.setActAmt(actAmt);

        // 计算LockAmt
        BigDecimal lockAmt = calculate(formula,ReportData::getLockAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getLockAmt(), lockAmt);
        reportData.setLockAmt(lockAmt);

        // 计算ReportPlanAmt
        BigDecimal reportPlanAmt = calculate(formula,ReportData::getReportPlanAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getReportPlanAmt(), reportPlanAmt);
        reportData.setReportPlanAmt(reportPlanAmt);

        // 计算OriginalPlanAmt
        BigDecimal originalPlanAmt = calculate(formula,ReportData::getOriginalPlanAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getOriginalPlanAmt(), originalPlanAmt);
        reportData.setOriginalPlanAmt(originalPlanAmt);

        // 计算PlanReferenceAmt
        BigDecimal planReferenceAmt = calculate(formula,ReportData::getPlanReferenceAmt, amountUnit);
        isDirty = isDirty || isDifferent(reportData.getPlanReferenceAmt(), planReferenceAmt);
        reportData.setPlanReferenceAmt(planReferenceAmt);

        reportData.setDirty(isDirty);
    }

    private boolean isDifferent(BigDecimal amt1, BigDecimal amt2){
        // A null old amount always counts as changed; compareTo ignores scale, so an old 100 and a
        // recomputed 100.00 count as unchanged.
        return amt1 == null || amt1.compareTo(amt2) != 0;
    }

    /**
     * Returns the live set, not a copy, so later visits keep adding to what the caller holds.
     */
    public Set<ReportData> getReCalcValSet() {
        return reCalcValSet;
    }

    /**
     * Turns the formula's operator sequence into an expression over generated variables x0, x1,
     * ..., binds each variable to the amount that amtFunction reads from the referenced record,
     * and evaluates it with FormulaEngine. For example, the operators [value 102, +, value 103]
     * become "x0+x1" with x0 and x1 bound to the amounts of records 102 and 103.
     */
    private BigDecimal calculate(Formula formula, Function<ReportData, BigDecimal> amtFunction, AmountUnit targetUnit) {
        StringBuilder sb = new StringBuilder();
        Deque<IFormulaOperator> rightOperators = formula.getOperator();
        // Advanced only for value operands, so the variable numbering counts operands and ignores
        // symbols.
        int idx = 0;
        Map<String, Object> variableMap = new HashMap<>(rightOperators.size());
        for (IFormulaOperator rightOperator : rightOperators) {
            if (rightOperator instanceof FormulaOperationVal) {
                String symbol = "x" + idx++;
                sb.append(symbol);
                FormulaOperationVal formulaOp = (FormulaOperationVal) rightOperator;
                String id =  formulaOp.getName();
                // An operand with an empty name contributes zero instead of failing.
                if(EmptyUtil.isEmpty(id)){
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                // The operand name must be a numeric id; a non-numeric name throws
                // NumberFormatException here.
                ReportData reportData = reportDataMap.get(Long.valueOf(id));
                // A referenced id with no held record also contributes zero.
                if(Objects.isNull(reportData)){
                    variableMap.put(symbol, BigDecimal.ZERO);
                    continue;
                }
                BigDecimal amt = amtFunction.apply(reportData);
                // Converting every operand into the target record's unit keeps all variables on
                // one scale before they are combined.
                BigDecimal convertUnitAmt = AmountCurrencyRateHelper.convertAmt(amt, AmountUnit.convert(reportData.getAmountUnit()), AmountUnit.convert(targetUnit));
                variableMap.put(symbol, convertUnitAmt);
            } else if (rightOperator instanceof FormulaOperatorSymbol) {
                FormulaOperatorSymbol formulaOperatorSymbol = (FormulaOperatorSymbol) rightOperator;
                String opSymbol = formulaOperatorSymbol.getOpSymbol().getSymbol();
                sb.append(opSymbol);
            }
        }
        String amtExpressScript = sb.toString().trim().replace(" ", "");
        // A formula with no usable operators evaluates to zero without calling the engine.
        if(EmptyUtil.isEmpty(amtExpressScript)){
            return BigDecimal.ZERO;
        }

        String script = MetricValueUtils.handleNum(amtExpressScript);
        Expr expr = FormulaEngine.parseFormula(script);
        Object result;
        try {
            result = FormulaEngine.execExcelFormula(expr, variableMap);
        } catch (Throwable ex) {
            // ArithmeticException and FormulaException both turn into a zero result; any other
            // throwable is rethrown as KDBizException carrying only its message.
            if(ex instanceof ArithmeticException) {
                result = BigDecimal.ZERO;
            } else if (ex instanceof FormulaException) {
                result = BigDecimal.ZERO;
            }else {
                throw new KDBizException(ex.getMessage());
            }
        }
        // The engine's result is parsed back into a BigDecimal from its string form.
        return new BigDecimal(result.toString());
    }
}
