/*
 * One dimension value of an evaluation combination: the dimension id and type and the member id.
 * Equal when dimension and value are.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 维度值
 */
public class EvalDimensionVal implements Serializable {

    private Long dimensionId;

    /**
     * Not part of equals or hashCode: two values with the same dimension id and value are equal
     * even if their types differ.
     */
    private DimensionType dimensionType;

    /**
     * Compared with Objects.equals, so the class of the value matters, e.g. Long 100 and Integer
     * 100 are not equal.
     */
    private Object value;

    public EvalDimensionVal(Long dimensionId, DimensionType dimensionType, Object value) {
        this.dimensionId = dimensionId;
        this.dimensionType = dimensionType;
        this.value = value;
    }

    /**
     * Shallow copy: the new object shares the same value reference; EvalDimensionCombination.copy
     * relies on it and then calls setValue on the copy only.
     */
    public EvalDimensionVal copy() {
        return new EvalDimensionVal(dimensionId, dimensionType, value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EvalDimensionVal)) {
            return false;
        }
        EvalDimensionVal that = (EvalDimensionVal) o;
        return Objects.equals(dimensionId, that.dimensionId) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dimensionId, value);
    }

    @Override
    public String toString() {
        // Gives "dimensionId:value", e.g. "1:100", or "1:null" when there is no value.
        return dimensionId + ":" + value;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public DimensionType getDimensionType() {
        return dimensionType;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Changes hashCode, so a value must not be changed while its combination is a key in a hash
     * set or map.
     */
    public void setValue(Object value) {
        this.value = value;
    }
}
