/*
 * Checks that formulas evaluate with operator precedence and brackets, that a formula survives the
 * JSON page cache, and that a DAG visit recalculates dependents after their operands.
 */
package kd.tmc.fpm.business.spread.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.spread.formula.impl.DAGEdge;
import kd.tmc.fpm.business.spread.formula.impl.DAGManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGVisit;

class FormulaDagTest {

    private static FormulaOperationVal operand(String name, boolean constant) {
        FormulaOperationVal val = new FormulaOperationVal();
        val.setName(name);
        if (constant) {
            val.setValType(FormulaOperationValType.CONSTANT);
        }
        return val;
    }

    private static FormulaOperatorSymbol symbol(FormulaSymbolEnum symbol) {
        return new FormulaOperatorSymbol(symbol);
    }

    @Test
    void calculatesWithPrecedenceAndBrackets() {
        // (B2*1+C2*1)/2 with B2 = 10 and C2 = 20
        Formula formula = new Formula();
        formula.getOperator().add(symbol(FormulaSymbolEnum.BRACKET_LEFT));
        formula.getOperator().add(operand("B2", false));
        formula.getOperator().add(symbol(FormulaSymbolEnum.MULTI));
        formula.getOperator().add(operand("1", true));
        formula.getOperator().add(symbol(FormulaSymbolEnum.PLUS));
        formula.getOperator().add(operand("C2", false));
        formula.getOperator().add(symbol(FormulaSymbolEnum.MULTI));
        formula.getOperator().add(operand("1", true));
        formula.getOperator().add(symbol(FormulaSymbolEnum.BRACKET_RIGHT));
        formula.getOperator().add(symbol(FormulaSymbolEnum.DIVI));
        formula.getOperator().add(operand("2", true));
        Map<String, BigDecimal> values = new HashMap<>();
        values.put("B2", new BigDecimal("10"));
        values.put("C2", new BigDecimal("20"));

        assertEquals(0, new BigDecimal("15").compareTo(formula.calculate(values::get)));
        assertEquals("=(B2*1+C2*1)/2", formula.toExcelFormula());
        assertEquals(2, formula.getRightValList().size());

        Formula back = JSON.parseObject(JSON.toJSONString(formula), Formula.class);
        assertEquals(formula.toExcelFormula(), back.toExcelFormula());
        assertEquals(0, new BigDecimal("15").compareTo(back.calculate(values::get)));
    }

    @Test
    void visitsDependentsAfterTheirOperands() {
        // 1 = 2 + 3 and 3 = 4 + 5: a change of 4 recomputes 3, then 1.
        DAGManager<Long> manager = new DAGManager<>();
        manager.get(1L).addEdge(new DAGEdge<>(manager.get(2L)));
        manager.get(1L).addEdge(new DAGEdge<>(manager.get(3L)));
        manager.get(3L).addEdge(new DAGEdge<>(manager.get(4L)));
        manager.get(3L).addEdge(new DAGEdge<>(manager.get(5L)));

        List<Long> order = new ArrayList<>();
        DAGVisit<Long> visit = new DAGVisit<>(manager);
        visit.addNodeVisitListener(node -> order.add(node.getVal()));
        visit.orderVisitNode(manager.get(4L));
        assertEquals(List.of(3L, 1L), order);

        order.clear();
        DAGVisit<Long> all = new DAGVisit<>(manager);
        all.addNodeVisitListener(node -> order.add(node.getVal()));
        manager.getVertexMap().values().forEach(node -> all.visitNode(node, false));
        assertEquals(List.of(2L, 4L, 5L, 3L, 1L), order);
    }
}
