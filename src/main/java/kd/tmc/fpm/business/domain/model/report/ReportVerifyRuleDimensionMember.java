/*
 * One member of a verification rule's dimension range.
 */
package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * 校验规则维度成员
 */
public class ReportVerifyRuleDimensionMember implements Serializable {

    /**
     * Id of the dimension this member belongs to, the same value as the owning
     * ReportVerifyRuleDimension's dimensionId.
     */
    private Long dimensionId;

    /**
     * Id of the member itself within that dimension.
     */
    private Long dimensionMemberId;

    private String dimensionMemberName;

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public Long getDimensionMemberId() {
        return dimensionMemberId;
    }

    public void setDimensionMemberId(Long dimensionMemberId) {
        this.dimensionMemberId = dimensionMemberId;
    }

    public void setDimensionMemberName(String dimensionMemberName) {
        this.dimensionMemberName = dimensionMemberName;
    }
}
