/*
 * Index of data keys by dimension member: a BitMap keyed by (dimension id, member id) holds the
 * data keys (e.g. report data ids) that carry that member. A lookup with a DimensionInfoBean
 * intersects the sets of all its (dimension, member) pairs; dimensions the index never saw (such as
 * detail dimensions) are left out of the match.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ReportDataIndexQueryMap<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * (维度id, 成员id) -> 数据键
     */
    private BitMap<List<Object>, T> bitMap;

    /**
     * 已建索引的维度id
     */
    private Set<Long> dimensionIds = new HashSet<>(16);

    public ReportDataIndexQueryMap(int initialCapacity) {
        bitMap = new BitMap<>(initialCapacity);
    }

    public void addData(Long dimensionId, Long memberId, T data) {
        dimensionIds.add(dimensionId);
        bitMap.addValue(Arrays.asList(dimensionId, memberId), data);
    }

    /** Indexes data under each of its dimensions' values, the two lists read side by side. */
    public void addData(List<TemplateDim> dimList, List<Object> dimValList, T data) {
        for (int i = 0; i < dimList.size(); i++) {
            addData(dimList.get(i).getDimensionId(), (Long) dimValList.get(i), data);
        }
    }

    /**
     * Data keys matching every member of the bean on the indexed dimensions, in the order they were
     * added. A bean with no indexed dimension matches nothing.
     */
    public List<T> findList(DimensionInfoBean dimensionInfoBean) {
        List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        Set<List<Object>> keys = new HashSet<>();
        for (int i = 0; i < Math.min(dimensionIdList.size(), memberIdList.size()); i++) {
            if (dimensionIds.contains(dimensionIdList.get(i))) {
                keys.add(Arrays.asList(dimensionIdList.get(i), memberIdList.get(i)));
            }
        }
        return bitMap.findList(keys);
    }

    /**
     * The first matching data key, or null.
     */
    public T find(DimensionInfoBean dimensionInfoBean) {
        List<T> list = findList(dimensionInfoBean);
        return list.isEmpty() ? null : list.get(0);
    }
}
