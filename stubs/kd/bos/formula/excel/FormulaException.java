/* Stand-in for the host platform's formula error: a formula that cannot be parsed or evaluated. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException(String message) {
        super(message);
    }
}
