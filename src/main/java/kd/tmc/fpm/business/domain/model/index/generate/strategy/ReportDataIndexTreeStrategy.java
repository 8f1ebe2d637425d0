/*
 * Builds the index tree from the dimensions a report template places on its page, row and column
 * axes, restricted to each template dimension's member scope. getDimensionGroupList yields one
 * group per non-empty axis. getDimMemberList prunes a dimension's member tree so that only scope
 * members and their ancestors remain, optionally narrowed to a single page member. The
 * memberScopeWithParent field is shared between getDimMemberList and its recursive helper, so the
 * helper only sees the set filled by the latest call. No node is treated as a summary node.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import com.google.common.base.Functions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.helper.TemplateInfoHelper;

/**
 * @Description 检索范围-报表主维度下所有维度-数据生成
 */
public class ReportDataIndexTreeStrategy implements IndexTreeGenerateStrategy {

    private ReportDataSource report;

    private Map<Long, Dimension> dimensionMap;

    private Map<Long, TemplateDim> templateDimMap;

    /**
     * Optional page members; when one belongs to the dimension being processed, that dimension's
     * scope shrinks to that member.
     */
    private List<MemberInfo> filterPageMember;

    /**
     * Scope members plus all their ancestors, rebuilt on every getDimMemberList call.
     */
    private Set<Long> memberScopeWithParent;

    public ReportDataIndexTreeStrategy(ReportDataSource report, FundPlanSystem system) {
        this(report, system, null);
    }

    public ReportDataIndexTreeStrategy(ReportDataSource report, FundPlanSystem system,List<MemberInfo> filterPageMember) {
        this.report = report;
        // Dimensions and template dimensions are indexed by id; Collectors.toMap throws on a
        // duplicate id.
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        this.templateDimMap = report.getTemplate().getAllTemplateDim().stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Functions.identity()));
        this.filterPageMember = filterPageMember;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<Dimension>> groupList = new LinkedList<>();
        ReportTemplate template = report.getTemplate();

        // Axis order is page, row, column, and the returned groups keep that order.
        List<List<TemplateDim>> dimensionGroupList =
                Arrays.asList(template.getPageDimList(), template.getRowDimList(), template.getColDimList());

        for (List<TemplateDim> dimensions : dimensionGroupList) {
            // Detail dimensions and dimensions rejected by
            // TemplateInfoHelper.nonSubjectFlowVirtualDim are left out; a template dimension
            // missing from the system maps to null here.
            List<Dimension> filteredDimList = dimensions.stream()
                    .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                    .filter(o -> TemplateInfoHelper.nonSubjectFlowVirtualDim(template, o.getDimType()))
                    .map(o -> dimensionMap.get(o.getDimensionId())).collect(Collectors.toList());

            if (filteredDimList.size() > 0) {
                groupList.add(filteredDimList);
            }
        }

        // A template with no usable dimension on any axis is rejected.
        if (groupList.size() == 0) {
            throw new IllegalArgumentException("Main dimension not found in report, templateId = " + template.getId());
        }

        // Nulls are dropped only after the emptiness check, so an axis whose dimensions are all
        // unknown to the system yields an empty group.
        return groupList.stream().map(
                o -> o.stream().filter(Objects::nonNull).map(DimensionInfo::new).collect(Collectors.toList())
        ).collect(Collectors.toList());
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        Long dimensionId = dimension.getDimensionId();
        TemplateDim templateDim = templateDimMap.get(dimensionId);

        if (templateDim == null) {
            throw new IllegalArgumentException("TemplateDim not found: dimensionId = " + dimensionId);
        }
        // Copied so that the narrowing below does not alter the template's own scope list.
        List<Long> memberScope = new ArrayList<>(templateDim.getMemberScope());
        //成员范围中的成员全部需要包含所有父节点
        memberScopeWithParent = new HashSet<>(memberScope.size());

        Map<Long, MemberInfo> memMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(MemberInfo::getMemberId, Functions.identity()));

        if(!EmptyUtil.isEmpty(filterPageMember)){
            // Only the first page member of this dimension is used. If its id is outside the
            // scope, the scope becomes empty and every member is removed: for example, scope [10,
            // 20] with page member 20 gives [20], and with page member 30 gives [].
            MemberInfo memberInfo = filterPageMember.stream().filter(d -> dimensionId.equals(d.getDimensionId())).findFirst().orElse(null);
            if(memberInfo != null){
                memberScope = memberScope.stream().filter(d -> d.equals(memberInfo.getMemberId())).collect(Collectors.toList());
            }
        }

        // Walks up from each scope member to the root: scope {C}, where C's parent is B and B's
        // parent is A, gives {C, B, A}. Ids not in the dimension add nothing.
        for (Long memberId : memberScope) {
            MemberInfo dimMember = memMap.get(memberId);
            while (dimMember != null) {
                memberScopeWithParent.add(dimMember.getMemberId());
                dimMember = dimMember.getParent();
            }
        }

        List<MemberInfo> waitRemoveInfo = new LinkedList<>();

        // Top-level members outside the set are collected and removed after the loop so the list
        // is not changed while iterating; the kept ones have their subtrees pruned.
        for (MemberInfo member : dimension.getMemberList()) {
            if (!memberScopeWithParent.contains(member.getMemberId())) {
                waitRemoveInfo.add(member);
            } else {
                removeChildMemberByMemberScope(member);
            }
        }
        dimension.getMemberList().removeAll(waitRemoveInfo);
        // The dimension's own member list is modified and returned, not a copy.
        return dimension.getMemberList();
    }

    @Override
    public boolean buildSummaryReference() {
        return false;
    }

    @Override
    public boolean isSummaryNode(MemberInfo member) {
        return false;
    }

    private void removeChildMemberByMemberScope(MemberInfo member) {
        List<MemberInfo> childMemList = member.getChildren();
        if (childMemList != null) {
            // Children outside the set are dropped in place, so descendants of a scope member are
            // removed unless they are in scope themselves.
            childMemList.removeIf(o -> !memberScopeWithParent.contains(o.getMemberId()));
            if (childMemList.size() > 0) {
                for (MemberInfo childMem : childMemList) {
                    removeChildMemberByMemberScope(childMem);
                }
            }
        }
    }
}
