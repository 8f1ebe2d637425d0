/*
 * A member of the period dimension: its date range and the period type (and report period type
 * id) it belongs to. getChildMemberByPeriodTypeAndPeriodId finds the members of one period type in
 * this member's subtree.
 */
package kd.tmc.fpm.business.domain.model.dimension.member;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.PeriodType;

/**
 * 期间成员
 */
public class PeriodMember extends DimMember {

    private static final long serialVersionUID = 1L;

    private Date startDate;

    private Date endDate;

    private PeriodType periodType;

    /**
     * 编报类型（期间类型）id
     */
    private Long periodTypeId;

    /**
     * Returns this member and its descendants, in tree order, whose period type and period type id
     * equal the given ones.
     */
    public List<PeriodMember> getChildMemberByPeriodTypeAndPeriodId(PeriodType periodType, Long periodTypeId) {
        List<PeriodMember> result = new ArrayList<>();
        List<DimMember> candidates = new ArrayList<>();
        candidates.add(this);
        candidates.addAll(getAllChildMember());
        for (DimMember member : candidates) {
            PeriodMember periodMember = (PeriodMember) member;
            if (periodMember.getPeriodType() == periodType && Objects.equals(periodMember.getPeriodTypeId(), periodTypeId)) {
                result.add(periodMember);
            }
        }
        return result;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public PeriodType getPeriodType() {
        return periodType;
    }

    public void setPeriodType(PeriodType periodType) {
        this.periodType = periodType;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public void setPeriodTypeId(Long periodTypeId) {
        this.periodTypeId = periodTypeId;
    }
}
