/*
 * A dimension index over a set of data together with the map from index key to data, so a lookup
 * by dimension info returns the data itself. updateIndex adds one more item: it goes in the data
 * map and is indexed under the members (Long ids) of the indexed dimensions, or of every dimension
 * when no dimension set was given.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfo<K, V> implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataIndexQueryMap<K> indexQueryMap;

    private Map<K, V> dataMap;

    /**
     * 参与索引的维度id，为空则全部维度
     */
    private Set<Long> indexDimIds;

    public QueryIndexInfo(ReportDataIndexQueryMap<K> indexQueryMap, Map<K, V> dataMap, Set<Long> indexDimIds) {
        this.indexQueryMap = indexQueryMap;
        this.dataMap = dataMap;
        this.indexDimIds = indexDimIds;
    }

    public static <K, V> QueryIndexInfo<K, V> buildEmptyIndexInfo(int initialCapacity) {
        return new QueryIndexInfo<>(new ReportDataIndexQueryMap<>(initialCapacity), new HashMap<>(initialCapacity), null);
    }

    /**
     * Puts the item in the data map, unless an item of its key is there already (the copies a
     * report split by metric makes of one row share its id, and the first keeps the row's
     * amounts), and indexes it under its dimension members.
     */
    public void updateIndex(WarpBean<K, V> warpBean) {
        K key = warpBean.getKey();
        dataMap.putIfAbsent(key, warpBean.getData());
        DimensionInfoBean bean = warpBean.getDimensionInfoBean();
        List<Long> dimensionIdList = bean.getDimensionIdList();
        List<Object> memberIdList = bean.getMemberIdList();
        int size = Math.min(dimensionIdList.size(), memberIdList.size());
        for (int i = 0; i < size; i++) {
            Long dimensionId = dimensionIdList.get(i);
            Object memberId = memberIdList.get(i);
            if ((indexDimIds == null || indexDimIds.contains(dimensionId)) && memberId instanceof Long) {
                indexQueryMap.addData(dimensionId, (Long) memberId, key);
            }
        }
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
