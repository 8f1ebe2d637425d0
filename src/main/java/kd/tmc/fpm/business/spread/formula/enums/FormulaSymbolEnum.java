/*
 * The operator symbols a formula may hold, each with the text it is written as.
 */
package kd.tmc.fpm.business.spread.formula.enums;

public enum FormulaSymbolEnum {
    PLUS("+"),
    MINUS("-"),
    MULTI("*"),
    DIVI("/"),
    BRACKET_LEFT("("),
    BRACKET_RIGHT(")");

    private final String symbol;

    FormulaSymbolEnum(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * The constant written as the given text, surrounding blanks ignored; null when none is.
     */
    public static FormulaSymbolEnum getBySymbol(String symbol) {
        if (symbol == null) {
            return null;
        }
        String trimmed = symbol.trim();
        for (FormulaSymbolEnum value : values()) {
            if (value.symbol.equals(trimmed)) {
                return value;
            }
        }
        return null;
    }
}
