/*
 * A dimension of a cube (Shrek) with the members a query asks for; a list of these is the
 * filter of a cube query.
 */
package kd.tmc.fpm.olap.model;

import java.io.Serializable;
import java.util.List;

public class ShrekDimension implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cubeNumber;
    private String number;
    private List<ShrekMember> dimMembers;

    public String getCubeNumber() {
        return cubeNumber;
    }

    public void setCubeNumber(String cubeNumber) {
        this.cubeNumber = cubeNumber;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public List<ShrekMember> getDimMembers() {
        return dimMembers;
    }

    public void setDimMembers(List<ShrekMember> dimMembers) {
        this.dimMembers = dimMembers;
    }

    @Override
    public String toString() {
        return number + "=" + dimMembers;
    }
}
