/* Stand-in for the host platform's CRCondition: a saved condition (JSON) holding a filter condition. */
package kd.bos.entity.botp;

import java.io.Serializable;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition implements Serializable {

    private static final long serialVersionUID = 1L;

    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
