/*
 * An operator item of a formula: plus, minus, times, divide or a bracket.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

public class FormulaOperatorSymbol implements IFormulaOperator {

    private FormulaSymbolEnum opSymbol;

    public FormulaOperatorSymbol() {
    }

    public FormulaOperatorSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }

    public FormulaSymbolEnum getOpSymbol() {
        return opSymbol;
    }

    public void setOpSymbol(FormulaSymbolEnum opSymbol) {
        this.opSymbol = opSymbol;
    }
}
