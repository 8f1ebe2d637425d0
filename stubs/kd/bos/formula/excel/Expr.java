/* Stand-in for the host platform's parsed formula: evaluates to a BigDecimal or a Boolean from the
 * values of its variables. */
package kd.bos.formula.excel;

import java.util.Map;

@FunctionalInterface
public interface Expr {

    Object eval(Map<String, Object> variables);
}
