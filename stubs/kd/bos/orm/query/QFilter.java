/* Stand-in for the host platform's QFilter: a condition "property op value", joined with and/or, that the
   in-memory store (kd.bos.orm.Store) evaluates against its rows. Operators: =, !=, <>, >, >=, <, <=, in,
   not in, like, not like, is null, is not null. */
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    /** Conditions joined to this one, in order: each is {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    /** Every property name this filter and its joined filters read. */
    public List<String> getAllProperties() {
        List<String> result = new ArrayList<>();
        result.add(property);
        for (Object[] nest : nests) {
            result.addAll(((QFilter) nest[1]).getAllProperties());
        }
        return result;
    }

    /** Evaluates the filter; values gives the value of a property name. "and" binds before "or". */
    public boolean test(Function<String, Object> values) {
        boolean result = QCompare.test(values.apply(property), cp, value);
        boolean pendingOr = false;
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            if ("and".equals(nest[0])) {
                result = result && next;
            } else {
                pendingOr = pendingOr || result;
                result = next;
            }
        }
        return pendingOr || result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return sb.append(')').toString();
    }
}
