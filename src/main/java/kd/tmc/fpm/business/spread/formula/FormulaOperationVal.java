/*
 * An operand of a formula. Its name is what it refers to, a cell position such as "B3" or a report
 * data id, or the number itself for a constant. Its value is the operand's current value as text,
 * null when unknown.
 */
package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;

import com.alibaba.fastjson.annotation.JSONField;

public class FormulaOperationVal implements IFormulaOperator {

    private String name;
    private String value;
    private FormulaOperationValType valType = FormulaOperationValType.VARIABLE;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public FormulaOperationValType getValType() {
        return valType;
    }

    public void setValType(FormulaOperationValType valType) {
        this.valType = valType;
    }

    @JSONField(serialize = false)
    public boolean isConstant() {
        return valType == FormulaOperationValType.CONSTANT;
    }
}
