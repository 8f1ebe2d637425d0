/*
 * A dimension as the index-tree generator sees it: id, type and a tree of MemberInfo copied from the
 * dimension's members. Strategies prune or extend that tree in place through getMemberList.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class DimensionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long dimensionId;

    private DimensionType dimType;

    /**
     * 顶层成员（带子成员）
     */
    private List<MemberInfo> memberList;

    public DimensionInfo(Long dimensionId, DimensionType dimType, List<MemberInfo> memberList) {
        this.dimensionId = dimensionId;
        this.dimType = dimType;
        this.memberList = memberList;
    }

    /**
     * Copies the dimension's member tree into MemberInfo nodes.
     */
    public DimensionInfo(Dimension dimension) {
        this.dimensionId = dimension.getId();
        this.dimType = dimension.getDimType();
        this.memberList = new LinkedList<>();
        if (dimension.getMemberList() != null) {
            for (DimMember member : dimension.getMemberList()) {
                memberList.add(MemberInfo.buildMember(member));
            }
        }
    }

    /**
     * @return 全部成员：每个顶层成员后跟其全部下级
     */
    public List<MemberInfo> getAllDimMemberList() {
        List<MemberInfo> result = new ArrayList<>();
        for (MemberInfo member : memberList) {
            result.add(member);
            result.addAll(member.getAllChildMember());
        }
        return result;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public DimensionType getDimType() {
        return dimType;
    }

    public List<MemberInfo> getMemberList() {
        return memberList;
    }
}
