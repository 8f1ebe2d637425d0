/*
 * One item on a formula's right side: an operand (FormulaOperationVal, FormulaOperationValUp) or
 * an operator symbol (FormulaOperatorSymbol), kept in reading order.
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;

public interface IFormulaOperator extends Serializable {
}
