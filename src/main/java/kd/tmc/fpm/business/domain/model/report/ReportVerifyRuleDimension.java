/*
 * One dimension of a verification rule's range and the members it takes.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;

/**
 * 校验规则维度
 */
public class ReportVerifyRuleDimension implements Serializable {

    /**
     * Id of the dimension this rule range covers; each entry in memberParams carries its own
     * dimensionId as well.
     */
    private Long dimensionId;

    private String dimensionName;

    /**
     * Type of the dimension as a DimensionType constant, stored next to the id and name so the
     * type can be read without looking the dimension up.
     */
    private DimensionType dimsionEnums;

    /**
     * Members the rule takes for this dimension; stays null until setMemberParams is called, and
     * the getter hands back the stored list itself, so a caller's changes to it show here.
     */
    private List<ReportVerifyRuleDimensionMember> memberParams;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public DimensionType getDimsionEnums() {
        return dimsionEnums;
    }

    public void setDimsionEnums(DimensionType dimsionEnums) {
        this.dimsionEnums = dimsionEnums;
    }

    public List<ReportVerifyRuleDimensionMember> getMemberParams() {
        return memberParams;
    }

    public void setMemberParams(List<ReportVerifyRuleDimensionMember> memberParams) {
        this.memberParams = memberParams;
    }
}
