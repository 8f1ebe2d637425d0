/* Stand-in for the host platform's formula engine: a small recursive-descent parser and evaluator for
 * Excel-like formulas: numbers, variables, + - * / ^, unary minus, parentheses, comparisons
 * (= <> != < <= > >=), and/or (AND/OR/&&/||, also as functions), and SUM, MIN, MAX, ABS, ROUND, IF, NOT. */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BinaryOperator;

import kd.bos.formula.excel.Expr;
import kd.bos.formula.excel.FormulaException;

public class FormulaEngine {

    private final String text;

    private int pos;

    private FormulaEngine(String text) {
        this.text = text;
    }

    public static Expr parseFormula(String formula) {
        FormulaEngine parser = new FormulaEngine(formula.startsWith("=") ? formula.substring(1) : formula);
        Expr expr = parser.or();
        parser.skipSpaces();
        if (parser.pos < parser.text.length()) {
            throw new FormulaException("unexpected '" + parser.text.substring(parser.pos) + "' in formula " + formula);
        }
        return expr;
    }

    /** Value of the formula: a BigDecimal for arithmetic, a Boolean for comparisons and logic. */
    public static Object execExcelFormula(Expr expr, Map<String, Object> variables) {
        return expr.eval(variables);
    }

    private Expr or() {
        Expr left = and();
        while (eat("||") || eatWord("OR")) {
            Expr l = left, r = and();
            left = v -> bool(l.eval(v)) || bool(r.eval(v));
        }
        return left;
    }

    private Expr and() {
        Expr left = comparison();
        while (eat("&&") || eatWord("AND")) {
            Expr l = left, r = comparison();
            left = v -> bool(l.eval(v)) && bool(r.eval(v));
        }
        return left;
    }

    private Expr comparison() {
        Expr left = additive();
        for (String op : new String[]{"<>", "!=", "<=", ">=", "==", "=", "<", ">"}) {
            if (eat(op)) {
                Expr l = left, r = additive();
                return v -> {
                    int c = num(l.eval(v)).compareTo(num(r.eval(v)));
                    switch (op) {
                        case "<>": case "!=": return c != 0;
                        case "<=": return c <= 0;
                        case ">=": return c >= 0;
                        case "<": return c < 0;
                        case ">": return c > 0;
                        default: return c == 0;
                    }
                };
            }
        }
        return left;
    }

    private Expr additive() {
        Expr left = multiplicative();
        while (true) {
            if (eat("+")) {
                left = arith(left, multiplicative(), BigDecimal::add);
            } else if (eat("-")) {
                left = arith(left, multiplicative(), BigDecimal::subtract);
            } else {
                return left;
            }
        }
    }

    private Expr multiplicative() {
        Expr left = unary();
        while (true) {
            if (eat("*")) {
                left = arith(left, unary(), BigDecimal::multiply);
            } else if (eat("/")) {
                left = arith(left, unary(), (a, b) -> a.divide(b, MathContext.DECIMAL128));
            } else {
                return left;
            }
        }
    }

    private Expr unary() {
        if (eat("-")) {
            Expr e = unary();
            return v -> num(e.eval(v)).negate();
        }
        if (eat("+")) {
            return unary();
        }
        Expr base = primary();
        if (eat("^")) {
            return arith(base, unary(), (a, b) -> a.pow(b.intValueExact(), MathContext.DECIMAL128));
        }
        return base;
    }

    private Expr primary() {
        skipSpaces();
        if (eat("(")) {
            Expr e = or();
            expect(")");
            return e;
        }
        int start = pos;
        if (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            BigDecimal number = new BigDecimal(text.substring(start, pos));
            return v -> number;
        }
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
            pos++;
        }
        if (start == pos) {
            throw new FormulaException("unexpected end or character at " + pos + " in formula " + text);
        }
        String name = text.substring(start, pos);
        if (eat("(")) {
            return function(name.toUpperCase());
        }
        if ("TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name)) {
            Boolean value = Boolean.valueOf(name);
            return v -> value;
        }
        return v -> {
            if (!v.containsKey(name)) {
                throw new FormulaException("unknown variable " + name);
            }
            return value(v.get(name));
        };
    }

    private Expr function(String name) {
        List<Expr> args = new ArrayList<>();
        if (!eat(")")) {
            do {
                args.add(or());
            } while (eat(","));
            expect(")");
        }
        switch (name) {
            case "SUM": return v -> fold(args, v, BigDecimal::add);
            case "MIN": return v -> fold(args, v, BigDecimal::min);
            case "MAX": return v -> fold(args, v, BigDecimal::max);
            case "ABS": return v -> num(args.get(0).eval(v)).abs();
            case "ROUND": return v -> num(args.get(0).eval(v))
                    .setScale(args.size() > 1 ? num(args.get(1).eval(v)).intValue() : 0, RoundingMode.HALF_UP);
            case "IF": return v -> bool(args.get(0).eval(v)) ? args.get(1).eval(v)
                    : args.size() > 2 ? args.get(2).eval(v) : Boolean.FALSE;
            case "AND": return v -> args.stream().allMatch(a -> bool(a.eval(v)));
            case "OR": return v -> args.stream().anyMatch(a -> bool(a.eval(v)));
            case "NOT": return v -> !bool(args.get(0).eval(v));
            default: throw new FormulaException("unknown function " + name);
        }
    }

    private static Object fold(List<Expr> args, Map<String, Object> v, BinaryOperator<BigDecimal> op) {
        BigDecimal result = null;
        for (Expr a : args) {
            BigDecimal n = num(a.eval(v));
            result = result == null ? n : op.apply(result, n);
        }
        return result == null ? BigDecimal.ZERO : result;
    }

    private static Expr arith(Expr l, Expr r, BinaryOperator<BigDecimal> op) {
        return v -> op.apply(num(l.eval(v)), num(r.eval(v)));
    }

    /** A variable's value as the evaluator's types: numbers as BigDecimal, null as zero. */
    private static Object value(Object o) {
        if (o == null) {
            return BigDecimal.ZERO;
        }
        return o instanceof Boolean ? o : num(o);
    }

    private static BigDecimal num(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw new FormulaException("not a number: " + o);
        }
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : num(o).signum() != 0;
    }

    private void skipSpaces() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(String token) {
        skipSpaces();
        if (text.startsWith(token, pos)) {
            pos += token.length();
            return true;
        }
        return false;
    }

    /** Eats a keyword only when it stands as a whole word. */
    private boolean eatWord(String word) {
        skipSpaces();
        int end = pos + word.length();
        if (text.regionMatches(true, pos, word, 0, word.length())
                && (end >= text.length() || !Character.isLetterOrDigit(text.charAt(end)) && text.charAt(end) != '_')
                && !(end < text.length() && text.charAt(end) == '(')) {
            pos = end;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!eat(token)) {
            throw new FormulaException("expected '" + token + "' at " + pos + " in formula " + text);
        }
    }
}
