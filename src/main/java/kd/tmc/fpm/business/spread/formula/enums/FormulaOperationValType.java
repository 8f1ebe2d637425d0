/*
 * What a formula operand's name means: a reference to another value (a cell position or a report
 * data id) or a number written into the formula.
 */
package kd.tmc.fpm.business.spread.formula.enums;

public enum FormulaOperationValType {
    VARIABLE,
    CONSTANT;
}
