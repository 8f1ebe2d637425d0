/* Stand-in helper for the host platform's query engine: compares a stored value with a QFilter value. */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class QCompare {

    private QCompare() {
    }

    public static boolean test(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return isEqual(actual, expected);
            case "!=":
            case "<>":
                return !isEqual(actual, expected);
            case ">":
                return compare(actual, expected) > 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<":
                return compare(actual, expected) < 0;
            case "<=":
                return compare(actual, expected) <= 0;
            case "in":
                return contains(expected, actual);
            case "not in":
                return !contains(expected, actual);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "is null":
                return actual == null || "".equals(actual);
            case "is not null":
                return !(actual == null || "".equals(actual));
            default:
                throw new IllegalArgumentException("unknown compare operator: " + cp);
        }
    }

    private static boolean contains(Object values, Object actual) {
        for (Object v : asList(values)) {
            if (isEqual(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> asList(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else {
            list.add(values);
        }
        return list;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toString().toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(actual.toString()).matches();
    }

    public static boolean isEqual(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        return compare(a, b) == 0;
    }

    /** Orders two values: numbers (and booleans as 1/0) by value, dates by time, the rest as text. */
    public static int compare(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            return DynamicObject.toDate(a).compareTo(DynamicObject.toDate(b));
        }
        BigDecimal na = toNumber(a);
        BigDecimal nb = toNumber(b);
        if (na != null && nb != null && (a instanceof BigDecimal || b instanceof BigDecimal)) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
