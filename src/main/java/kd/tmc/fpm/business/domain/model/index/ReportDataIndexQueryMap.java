/*
 * Index of data keys by dimension member: for each dimension id and member id it holds the set of
 * data keys (e.g. report data ids) that carry that member. A lookup with a DimensionInfoBean
 * intersects the sets of all its (dimension, member) pairs; dimensions the index never saw (such as
 * detail dimensions) are left out of the match.
 */
package kd.tmc.fpm.business.domain.model.index;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class ReportDataIndexQueryMap<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 维度id -> 成员id -> 数据下标位图
     */
    private Map<Long, Map<Object, BitSet>> dimMemberMap;

    /**
     * 数据键列表，下标即位图中的位
     */
    private List<T> dataList;

    private Map<T, Integer> dataIndexMap;

    public ReportDataIndexQueryMap(int initialCapacity) {
        dimMemberMap = new HashMap<>(16);
        dataList = new ArrayList<>(initialCapacity);
        dataIndexMap = new HashMap<>(initialCapacity);
    }

    public void addData(Long dimensionId, Long memberId, T data) {
        int index = dataIndexMap.computeIfAbsent(data, d -> {
            dataList.add(d);
            return dataList.size() - 1;
        });
        dimMemberMap.computeIfAbsent(dimensionId, k -> new HashMap<>(16))
                .computeIfAbsent(memberId, k -> new BitSet()).set(index);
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
        BitSet result = null;
        int size = Math.min(dimensionIdList.size(), memberIdList.size());
        for (int i = 0; i < size; i++) {
            Map<Object, BitSet> memberMap = dimMemberMap.get(dimensionIdList.get(i));
            if (memberMap == null) {
                continue;
            }
            BitSet bits = memberMap.get(memberIdList.get(i));
            if (bits == null) {
                return new ArrayList<>(0);
            }
            if (result == null) {
                result = (BitSet) bits.clone();
            } else {
                result.and(bits);
            }
        }
        if (result == null) {
            return new ArrayList<>(0);
        }
        List<T> list = new ArrayList<>(result.cardinality());
        for (int i = result.nextSetBit(0); i >= 0; i = result.nextSetBit(i + 1)) {
            list.add(dataList.get(i));
        }
        return list;
    }

    /**
     * The first matching data key, or null.
     */
    public T find(DimensionInfoBean dimensionInfoBean) {
        List<T> list = findList(dimensionInfoBean);
        return list.isEmpty() ? null : list.get(0);
    }
}
