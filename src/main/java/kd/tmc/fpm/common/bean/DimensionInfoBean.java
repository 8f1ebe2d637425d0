/*
 * A combination of dimension members: parallel lists of dimension ids and member values, where
 * position i gives the member of dimension i. Two beans are equal when they give the same member
 * for the same dimensions, whatever the order, so beans can key maps and index lookups.
 */
package kd.tmc.fpm.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DimensionInfoBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Long> dimensionIdList;
    private List<Object> memberIdList;

    public DimensionInfoBean() {
        this(new ArrayList<>(8), new ArrayList<>(8));
    }

    /**
     * Keeps the given lists themselves, so later changes to them show in the bean.
     */
    public DimensionInfoBean(List<Long> dimensionIdList, List<Object> memberIdList) {
        this.dimensionIdList = dimensionIdList;
        this.memberIdList = memberIdList;
    }

    /**
     * A bean over copies of the two lists.
     */
    public static DimensionInfoBean of(List<Long> dimensionIdList, List<?> memberIdList) {
        return new DimensionInfoBean(new ArrayList<>(dimensionIdList), new ArrayList<>(memberIdList));
    }

    /**
     * A new bean holding the dimensions of all given beans in order; null beans are skipped.
     */
    public static DimensionInfoBean concat(DimensionInfoBean... beans) {
        DimensionInfoBean result = new DimensionInfoBean();
        for (DimensionInfoBean bean : beans) {
            if (bean != null) {
                result.dimensionIdList.addAll(bean.dimensionIdList);
                result.memberIdList.addAll(bean.memberIdList);
            }
        }
        return result;
    }

    public DimensionInfoBean copy() {
        return of(dimensionIdList, memberIdList);
    }

    public void addDimensionInfo(Long dimensionId, Object memberId) {
        dimensionIdList.add(dimensionId);
        memberIdList.add(memberId);
    }

    /**
     * Removes the dimension and its member; an absent dimension changes nothing.
     */
    public void removeDimensionInfo(Long dimensionId) {
        int index = dimensionIdList.indexOf(dimensionId);
        if (index >= 0) {
            dimensionIdList.remove(index);
            memberIdList.remove(index);
        }
    }

    /**
     * The member of the dimension, or null when the bean has no such dimension.
     */
    public Object getMemberByDimensionId(Long dimensionId) {
        int index = dimensionIdList.indexOf(dimensionId);
        return index >= 0 ? memberIdList.get(index) : null;
    }

    /**
     * Replaces the member of the dimension when the bean has it and returns the old member; an
     * absent dimension changes nothing and gives null.
     */
    public Object replaceValueIfContains(Long dimensionId, Object newValue) {
        int index = dimensionIdList.indexOf(dimensionId);
        if (index < 0) {
            return null;
        }
        return memberIdList.set(index, newValue);
    }

    public List<Long> getDimensionIdList() {
        return dimensionIdList;
    }

    public void setDimensionIdList(List<Long> dimensionIdList) {
        this.dimensionIdList = dimensionIdList;
    }

    public List<Object> getMemberIdList() {
        return memberIdList;
    }

    public void setMemberIdList(List<Object> memberIdList) {
        this.memberIdList = memberIdList;
    }

    private Map<Long, Object> toMap() {
        Map<Long, Object> map = new HashMap<>(dimensionIdList.size() * 2);
        for (int i = 0; i < dimensionIdList.size(); i++) {
            map.put(dimensionIdList.get(i), i < memberIdList.size() ? memberIdList.get(i) : null);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DimensionInfoBean)) {
            return false;
        }
        return toMap().equals(((DimensionInfoBean) o).toMap());
    }

    @Override
    public int hashCode() {
        return toMap().hashCode();
    }

    @Override
    public String toString() {
        return "DimensionInfoBean{dimensionIdList=" + dimensionIdList + ", memberIdList=" + memberIdList + '}';
    }
}
