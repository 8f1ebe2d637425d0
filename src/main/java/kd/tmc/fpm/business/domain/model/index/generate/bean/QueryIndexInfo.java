/*
 * A dimension index over a set of data together with the map from index key to data, so a lookup
 * by dimension info returns the data itself.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfo<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataIndexQueryMap<K> indexQueryMap;

    private Map<K, V> dataMap;

    public QueryIndexInfo(ReportDataIndexQueryMap<K> indexQueryMap, Map<K, V> dataMap) {
        this.indexQueryMap = indexQueryMap;
        this.dataMap = dataMap;
    }

    public static <K, V> QueryIndexInfo<K, V> buildEmptyIndexInfo(int initialCapacity) {
        return new QueryIndexInfo<>(new ReportDataIndexQueryMap<>(initialCapacity), new HashMap<>(initialCapacity));
    }

    /**
     * The data whose dimension members match the bean, in indexing order.
     */
    public List<V> findList(DimensionInfoBean dimensionInfoBean) {
        return indexQueryMap.findList(dimensionInfoBean).stream().map(dataMap::get)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * The first matching data, or null.
     */
    public V findOne(DimensionInfoBean dimensionInfoBean) {
        List<V> list = findList(dimensionInfoBean);
        return list.isEmpty() ? null : list.get(0);
    }

    public ReportDataIndexQueryMap<K> getIndexQueryMap() {
        return indexQueryMap;
    }

    public Map<K, V> getDataMap() {
        return dataMap;
    }
}
