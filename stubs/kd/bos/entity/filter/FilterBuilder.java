/* Stand-in for the host platform's FilterBuilder: turns a FilterCondition into one QFilter (null when empty).
   "in"/"not in" take all the row's values, other operators the first (none for "is null"/"is not null"). */
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreInvalid) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (SimpleFilterRow row : condition.getFilterRow()) {
            String cp = row.getCompareType().trim().toLowerCase();
            Object value = cp.endsWith("in") ? row.getValue()
                    : row.getValue().isEmpty() ? null : row.getValue().get(0);
            QFilter next = new QFilter(row.getFieldName(), cp, value);
            if (qFilter == null) {
                qFilter = next;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(next);
            } else {
                qFilter.and(next);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
