/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;

public class EvalDimensionVal implements Serializable {
    /*GEN*/
    private /*?*/Long dimensionId;
    private /*?*/Object dimensionType;
    private /*?*/Object value;

    public /*?*/Long getDimensionId() {
        return dimensionId;
    }

    public /*?*/Object getDimensionType() {
        return dimensionType;
    }

    public /*?*/Object getValue() {
        return value;
    }
}
