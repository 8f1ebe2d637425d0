/*
 * An operand of a formula that refers to an object directly, such as a node of the report's
 * dimension index tree, instead of by name.
 */
package kd.tmc.fpm.business.spread.formula;

public class FormulaOperationValUp<T> implements IFormulaOperator {

    private T name;

    public T getName() {
        return name;
    }

    public void setName(T name) {
        this.name = name;
    }
}
