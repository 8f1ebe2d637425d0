/*
 * Serializable tree of dimension members built from DimMember. buildMember copies ID, name,
 * dimension ID and, for PeriodMember, the period type data, then recursively converts children and
 * links each child back to its parent. getAllChildMember flattens the descendants depth-first, and
 * copy makes a detached single-node clone. Equality and hashing use memberId alone.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

import org.apache.commons.collections.CollectionUtils;

public class MemberInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long memberId;
    private String name;

    /**
     * Set only by buildMember when a parent is passed; copy and the constructors leave it null.
     */
    private MemberInfo parent;
    /**
     * 维度id
     */
    private Long dimensionId;
    /**
     * 维度类型
     */
    private DimensionType dimensionType;


    private PeriodType periodType;

    private Long periodTypeId;

    /**
     * buildMember always assigns a new LinkedList, even when there are no children. Both
     * constructors leave it null, which getChildMember checks for.
     */
    private List<MemberInfo> children;

    public static MemberInfo buildMember(DimMember member) {
        return buildMember(member, null);
    }

    /**
     * Recursion depth equals the DimMember hierarchy depth. dimensionType is not set here, so
     * built members keep it null.
     */
    public static MemberInfo buildMember(DimMember member, MemberInfo pMemberInfo) {
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setMemberId(member.getId());
        memberInfo.setName(member.getName());
        memberInfo.setDimensionId(member.getDimensionId());
        if (member instanceof PeriodMember) {
            memberInfo.setPeriodType(((PeriodMember) member).getPeriodType());
            memberInfo.setPeriodTypeId(((PeriodMember) member).getPeriodTypeId());
        }

        if (pMemberInfo != null) {
            memberInfo.setParent(pMemberInfo);
        }

        List<MemberInfo> children = new LinkedList<>();
        memberInfo.setChildren(children);


        if (CollectionUtils.isNotEmpty(member.getChildren())) {
            for (DimMember childMember : member.getChildren()) {
                MemberInfo child = buildMember(childMember, memberInfo);
                children.add(child);
            }
        }

        return memberInfo;
    }


    /**
     * @return 获取当前成员下全部子成员（不包含自己）
     */
    public List<MemberInfo> getAllChildMember() {
        // Pre-order traversal: for A with children B (which has child D) and C, the result is B,
        // D, C. A member without children yields an empty list.
        List<MemberInfo> allMemberList = new ArrayList<>();
        getChildMember(this, allMemberList);
        return allMemberList;
    }

    private void getChildMember(MemberInfo member, List<MemberInfo> outMemberList) {
        // The identity check excludes only the starting member; every descendant is added.
        if (member != this) {
            outMemberList.add(member);
        }
        if (member.getChildren() == null) {
            return;
        }
        for (MemberInfo child : member.getChildren()) {
            getChildMember(child, outMemberList);
        }
    }

    public MemberInfo() {

    }

    public MemberInfo(Long dimensionId, Long memberId) {
        this.dimensionId = dimensionId;
        this.memberId = memberId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public MemberInfo getParent() {
        return parent;
    }

    public void setParent(MemberInfo parent) {
        this.parent = parent;
    }

    public List<MemberInfo> getChildren() {
        return children;
    }

    public void setChildren(List<MemberInfo> children) {
        this.children = children;
    }

    public DimensionType getDimensionType() {
        return this.dimensionType;
    }

    public void setDimensionType(DimensionType dimensionType) {
        this.dimensionType = dimensionType;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
    }


    /**
     * The clone has no parent and an immutable empty child list, so adding a child to it throws
     * UnsupportedOperationException.
     */
    public MemberInfo copy(){
        MemberInfo memberInfo = new MemberInfo();
        memberInfo.setMemberId(this.memberId);
        memberInfo.setChildren(Collections.<MemberInfo>emptyList());
        memberInfo.setPeriodType(this.periodType);
        memberInfo.setName(this.name);
        memberInfo.setPeriodTypeId(this.periodTypeId);
        memberInfo.setDimensionId(this.dimensionId);
        memberInfo.setDimensionType(this.dimensionType);
        return memberInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain MemberInfo. Members
        // with equal IDs are equal even across dimensions, and two null IDs also compare equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MemberInfo that = (MemberInfo) o;
        return Objects.equals(memberId, that.memberId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(memberId);
    }
}
