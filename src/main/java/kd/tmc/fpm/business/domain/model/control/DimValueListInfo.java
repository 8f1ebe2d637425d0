/*
 * Dimension values to query report data by: a list of dimensions and, at the same position, the
 * member values allowed for each. A dimension is added once; later values for it join its list,
 * without repeats. Adding a dimension without a value allows all of its members.
 */
package kd.tmc.fpm.business.domain.model.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

/**
 * 维度值列表信息
 */
public class DimValueListInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<Dimension> dimensionList = new ArrayList<>(8);

    /**
     * 与dimensionList按下标对应的成员值列表
     */
    private List<List<Object>> dimValueList = new ArrayList<>(8);

    /**
     * Adds every member of the dimension (all levels) as a value, so the dimension takes part in
     * the query without narrowing it to one member.
     */
    public void addDimensionValue(Dimension dimension) {
        addDimensionListValue(dimension, dimension.getAllDimMemberList().stream().map(DimMember::getId).collect(Collectors.toList()));
    }

    public void addDimensionValue(Dimension dimension, Object value) {
        addDimensionListValue(dimension, Collections.singletonList(value));
    }

    public void addDimensionListValue(Dimension dimension, List<?> valueList) {
        List<Object> values = valuesOf(dimension);
        for (Object value : valueList) {
            if (!values.contains(value)) {
                values.add(value);
            }
        }
    }

    /**
     * Whether the dimension with this id already holds the value.
     */
    public boolean contains(Long dimensionId, Long value) {
        for (int i = 0; i < dimensionList.size(); i++) {
            if (Objects.equals(dimensionList.get(i).getId(), dimensionId)) {
                return dimValueList.get(i).contains(value);
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return dimensionList.isEmpty();
    }

    private List<Object> valuesOf(Dimension dimension) {
        for (int i = 0; i < dimensionList.size(); i++) {
            if (Objects.equals(dimensionList.get(i).getId(), dimension.getId())) {
                return dimValueList.get(i);
            }
        }
        List<Object> values = new ArrayList<>(4);
        dimensionList.add(dimension);
        dimValueList.add(values);
        return values;
    }

    public List<Dimension> getDimensionList() {
        return dimensionList;
    }

    public List<List<Object>> getDimValueList() {
        return dimValueList;
    }
}
