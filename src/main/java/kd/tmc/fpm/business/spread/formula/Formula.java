/*
 * A formula "left = right": the left value names what is computed, and the operator deque holds
 * the right side in reading order, operands and symbols alike, e.g. [B2, *, 1, +, C2, *, 1]. The
 * left side is either a named operand (leftVal) or an object operand (leftValUp).
 */
package kd.tmc.fpm.business.spread.formula;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.formula.enums.FormulaOperationValType;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;

import com.alibaba.fastjson.annotation.JSONField;

public class Formula implements Serializable {

    private FormulaOperationVal leftVal;

    private FormulaOperationValUp<?> leftValUp;

    private Deque<IFormulaOperator> operator = new LinkedList<>();

    public FormulaOperationVal getLeftVal() {
        return leftVal;
    }

    public void setLeftVal(FormulaOperationVal leftVal) {
        this.leftVal = leftVal;
    }

    @SuppressWarnings("unchecked")
    @JSONField(serialize = false)
    public <T> FormulaOperationValUp<T> getLeftValUp() {
        return (FormulaOperationValUp<T>) leftValUp;
    }

    public void setLeftValUp(FormulaOperationValUp<?> leftValUp) {
        this.leftValUp = leftValUp;
    }

    @JSONField(serialize = false, deserialize = false)
    public Deque<IFormulaOperator> getOperator() {
        return operator;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setOperator(Deque<IFormulaOperator> operator) {
        this.operator = operator;
    }

    /**
     * The right side as text for the JSON page cache, which cannot tell operand and symbol items
     * apart: items are separated by blanks, "v:" marks an operand, "c:" a constant and "s:" a
     * symbol, e.g. "v:B2 s:* c:1". Operand values are not kept.
     */
    public String getExpression() {
        StringBuilder sb = new StringBuilder();
        for (IFormulaOperator op : operator) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            if (op instanceof FormulaOperationVal) {
                FormulaOperationVal val = (FormulaOperationVal) op;
                sb.append(val.isConstant() ? "c:" : "v:").append(val.getName());
            } else if (op instanceof FormulaOperatorSymbol) {
                sb.append("s:").append(((FormulaOperatorSymbol) op).getOpSymbol().getSymbol());
            }
        }
        return sb.toString();
    }

    public void setExpression(String expression) {
        operator = new LinkedList<>();
        if (expression == null || expression.isEmpty()) {
            return;
        }
        for (String item : expression.split(" ")) {
            String text = item.substring(2);
            if (item.startsWith("s:")) {
                operator.add(new FormulaOperatorSymbol(FormulaSymbolEnum.getBySymbol(text)));
            } else {
                FormulaOperationVal val = new FormulaOperationVal();
                val.setName(text);
                if (item.startsWith("c:")) {
                    val.setValue(text);
                    val.setValType(FormulaOperationValType.CONSTANT);
                }
                operator.add(val);
            }
        }
    }

    /**
     * The named operands on the right side that refer to other values; constants are left out.
     */
    @JSONField(serialize = false)
    public List<FormulaOperationVal> getRightValList() {
        return operator.stream().filter(FormulaOperationVal.class::isInstance).map(FormulaOperationVal.class::cast)
                .filter(val -> !val.isConstant()).collect(Collectors.toList());
    }

    /**
     * The right side as Excel formula text with a leading "=", e.g. "=B2*1+C2*1".
     */
    public String toExcelFormula() {
        StringBuilder sb = new StringBuilder("=");
        for (IFormulaOperator op : operator) {
            if (op instanceof FormulaOperationVal) {
                sb.append(((FormulaOperationVal) op).getName());
            } else if (op instanceof FormulaOperatorSymbol) {
                sb.append(((FormulaOperatorSymbol) op).getOpSymbol().getSymbol());
            }
        }
        return sb.toString();
    }

    /**
     * Evaluates the right side. Constants use their own number; other operands take what
     * operandValue gives for their name, zero when that is null. Times and divide bind before plus
     * and minus, and brackets group. Dividing by zero gives zero, and an empty right side gives
     * zero. For example, [B2, *, 1, +, C2, *, 1] with B2 = 10 and C2 = 20 gives 30.
     */
    public BigDecimal calculate(Function<String, BigDecimal> operandValue) {
        Deque<BigDecimal> values = new ArrayDeque<>();
        Deque<FormulaSymbolEnum> ops = new ArrayDeque<>();
        for (IFormulaOperator op : operator) {
            if (op instanceof FormulaOperationVal) {
                FormulaOperationVal val = (FormulaOperationVal) op;
                BigDecimal num = val.isConstant() ? new BigDecimal(val.getName().trim()) : operandValue.apply(val.getName());
                values.push(num == null ? BigDecimal.ZERO : num);
            } else if (op instanceof FormulaOperatorSymbol) {
                FormulaSymbolEnum symbol = ((FormulaOperatorSymbol) op).getOpSymbol();
                if (symbol == FormulaSymbolEnum.BRACKET_LEFT) {
                    ops.push(symbol);
                } else if (symbol == FormulaSymbolEnum.BRACKET_RIGHT) {
                    while (!ops.isEmpty() && ops.peek() != FormulaSymbolEnum.BRACKET_LEFT) {
                        apply(values, ops.pop());
                    }
                    ops.poll();
                } else {
                    while (!ops.isEmpty() && ops.peek() != FormulaSymbolEnum.BRACKET_LEFT && precedence(ops.peek()) >= precedence(symbol)) {
                        apply(values, ops.pop());
                    }
                    ops.push(symbol);
                }
            }
        }
        while (!ops.isEmpty()) {
            FormulaSymbolEnum symbol = ops.pop();
            if (symbol != FormulaSymbolEnum.BRACKET_LEFT) {
                apply(values, symbol);
            }
        }
        return values.isEmpty() ? BigDecimal.ZERO : values.pop();
    }

    private static int precedence(FormulaSymbolEnum symbol) {
        return symbol == FormulaSymbolEnum.MULTI || symbol == FormulaSymbolEnum.DIVI ? 2 : 1;
    }

    private static void apply(Deque<BigDecimal> values, FormulaSymbolEnum symbol) {
        BigDecimal right = values.isEmpty() ? BigDecimal.ZERO : values.pop();
        BigDecimal left = values.isEmpty() ? BigDecimal.ZERO : values.pop();
        BigDecimal result;
        switch (symbol) {
            case PLUS:
                result = left.add(right);
                break;
            case MINUS:
                result = left.subtract(right);
                break;
            case MULTI:
                result = left.multiply(right);
                break;
            case DIVI:
                result = right.signum() == 0 ? BigDecimal.ZERO : left.divide(right, MathContext.DECIMAL64);
                break;
            default:
                result = right;
        }
        values.push(result);
    }
}
