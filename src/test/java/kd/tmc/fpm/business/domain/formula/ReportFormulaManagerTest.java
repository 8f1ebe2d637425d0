/*
 * Checks how ReportFormulaManager recalculates report rows from formulas whose operands name other
 * rows by id. The helpers build rows that differ only in id, plan amount and unit, formulas of the
 * form left = operand symbol operand, and a report over a modifiable row list. One test
 * recalculates every formula at once. The other changes one operand through a manager instance and
 * checks which dependent rows are returned and in which unit their results appear.
 */
package kd.tmc.fpm.business.domain.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.report.Report;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.spread.formula.Formula;
import kd.tmc.fpm.business.spread.formula.FormulaOperationVal;
import kd.tmc.fpm.business.spread.formula.FormulaOperatorSymbol;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

class ReportFormulaManagerTest {

    /**
     * Every amount except the plan amount is set to zero, so the rows differ only in id, plan
     * amount and unit.
     */
    private static ReportData data(long id, String planAmt, AmountUnit unit) {
        ReportData data = new ReportData();
        data.setId(id);
        data.setPlanAmt(new BigDecimal(planAmt));
        data.setActAmt(BigDecimal.ZERO);
        data.setLockAmt(BigDecimal.ZERO);
        data.setReportPlanAmt(BigDecimal.ZERO);
        data.setOriginalPlanAmt(BigDecimal.ZERO);
        data.setPlanReferenceAmt(BigDecimal.ZERO);
        data.setAmountUnit(unit);
        return data;
    }

    private static FormulaOperationVal val(long id) {
        FormulaOperationVal val = new FormulaOperationVal();
        // The operand's name is the row id as a decimal string, which is how a formula points at a
        // row.
        val.setName(String.valueOf(id));
        return val;
    }

    /** left = a (symbol) b */
    private static Formula formula(long left, long a, FormulaSymbolEnum symbol, long b) {
        Formula formula = new Formula();
        formula.setLeftVal(val(left));
        formula.getOperator().add(val(a));
        formula.getOperator().add(new FormulaOperatorSymbol(symbol));
        formula.getOperator().add(val(b));
        return formula;
    }

    private static Report report(ReportData... rows) {
        Report report = new Report();
        // List.of gives an immutable list, so the rows are copied into an ArrayList before the
        // report holds them.
        report.setReportDataList(new ArrayList<>(List.of(rows)));
        return report;
    }

    private static Map<Long, Formula> formulas() {
        // 1 = 2 + 3, 3 = 4 - 5
        Map<Long, Formula> formulas = new HashMap<>();
        // Row 1 uses row 3, which is itself a formula result, so row 3 has to be computed before
        // row 1 can come out right.
        formulas.put(1L, formula(1, 2, FormulaSymbolEnum.PLUS, 3));
        formulas.put(3L, formula(3, 4, FormulaSymbolEnum.MINUS, 5));
        return formulas;
    }

    /** Job 114: every formula is recalculated, operands before the rows that use them; a formula kept in the JSON
        page cache calculates times and divide before plus and minus, brackets first. */
    @Test
    void updateAllDataFollowsTheGraph() {
        Report report = report(data(1, "0", AmountUnit.ONE), data(2, "10", AmountUnit.ONE), data(3, "0", AmountUnit.ONE),
                data(4, "50", AmountUnit.ONE), data(5, "8", AmountUnit.ONE), data(6, "0", AmountUnit.ONE));
        Map<Long, Formula> formulas = formulas();
        // 6 = 5 + 2 * (4 - 2) / 2
        Formula cached = JSON.parseObject("{\"leftVal\": {\"name\": \"6\"}, \"expression\": \"v:5 s:+ v:2 s:* s:( v:4 s:- v:2 s:) s:/ v:2\"}", Formula.class);
        // The parsed formula is written back to JSON and parsed again, so the test uses a formula
        // that has been through a round trip.
        formulas.put(6L, JSON.parseObject(JSON.toJSONString(cached), Formula.class));
        ReportFormulaManager.updateAllData(report, formulas);
        Map<Long, BigDecimal> plan = report.getReportDataList().stream()
                .collect(Collectors.toMap(ReportData::getId, ReportData::getPlanAmt));
        // Row 3 is 50 − 8 = 42, and row 1 then uses that result: 10 + 42 = 52.
        assertEquals(0, new BigDecimal("42").compareTo(plan.get(3L)));
        assertEquals(0, new BigDecimal("52").compareTo(plan.get(1L)));
        // Each v: operand is a row id, so the final divisor is row 2's 10 and not the literal 2: 8
        // + 10 × (50 − 10) ÷ 10 = 8 + 40 = 48.
        assertEquals(0, new BigDecimal("48").compareTo(plan.get(6L)));
        // Row 1 was recalculated, so it is expected to be flagged dirty.
        assertEquals(Boolean.TRUE, report.getReportDataList().get(0).isDirty());
    }

    /** A changed operand recalculates only the rows that depend on it, in the row's own amount unit. */
    @Test
    void updateDataRecalculatesDependents() {
        Report report = report(data(1, "0", AmountUnit.THOUSAND), data(2, "10", AmountUnit.ONE), data(3, "0", AmountUnit.ONE),
                data(4, "50", AmountUnit.ONE), data(5, "8", AmountUnit.ONE));
        ReportFormulaManager manager = new ReportFormulaManager(report, formulas(), false);
        // Building the manager with this flag leaves row 1 at its stored 0, so the later values
        // come only from updateData.
        assertEquals(0, BigDecimal.ZERO.compareTo(report.getReportDataList().get(0).getPlanAmt()));

        // With row 5 at 2000, row 3 becomes 50 − 2000 = −1950, and row 1, which depends on row 3,
        // is recalculated as well; the ids are sorted because their order is not part of the
        // check.
        List<ReportData> changed = manager.updateData(data(5, "2000", AmountUnit.ONE));
        assertEquals(List.of(1L, 3L), changed.stream().map(ReportData::getId).sorted().collect(Collectors.toList()));
        assertEquals(0, new BigDecimal("-1950").compareTo(report.getReportDataList().get(2).getPlanAmt()));
        // Row 1 is 10 + (−1950) = −1940 in units of one, which row 1's THOUSAND unit holds as
        // −1.94.
        assertEquals(0, new BigDecimal("-1.94").compareTo(report.getReportDataList().get(0).getPlanAmt()));
        // No formula uses row 9, so nothing is recalculated and an empty list comes back.
        assertEquals(List.of(), manager.updateData(data(9, "1", AmountUnit.ONE)));
    }
}
