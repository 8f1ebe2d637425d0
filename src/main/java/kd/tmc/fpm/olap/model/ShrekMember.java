/*
 * A member of a cube (Shrek) dimension, known by its member key (number) within a dimension of a
 * cube.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;

public class ShrekMember implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cubeNumber;
    private String dimNumber;
    private String number;

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public void setDimNumber(String dimNumber) {
        this.dimNumber = dimNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
