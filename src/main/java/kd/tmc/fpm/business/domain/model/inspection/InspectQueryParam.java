/*
 * Named parameters of an inspection data query, e.g. "reportDataIdList" for the report rows to
 * read. addParam returns the same object so calls can be chained.
 */
package kd.tmc.fpm.business.domain.model.inspection;

import java.util.HashMap;
import java.util.Map;

/**
 * 巡检查询参数
 */
public class InspectQueryParam {

    private Map<String, Object> params = new HashMap<>(4);

    public InspectQueryParam addParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Object getParam(String name) {
        return params.get(name);
    }
}
