/*
 * Index-tree strategy from a list of template dimensions with member scopes: the non-detail ones
 * form one group, in list order, and each dimension's member tree is narrowed to its scope members
 * and their ancestors. No summary references.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * @Description 检索范围-根据多业务场景维度成员范围属性生成
 */
public class DimensionMemberScopeIndexTreeStrategy implements IndexTreeGenerateStrategy {

    /**
     * Template dimensions with their member scopes; list order fixes the order of dimensions in
     * the single group.
     */
    private List<TemplateDim> dimMemberScope;

    /**
     * System dimensions by id; toMap throws IllegalStateException on a repeated id.
     */
    private Map<Long, Dimension> dimensionMap;

    /**
     * Scope per dimension id; if the list holds one dimension twice, the merge function keeps the
     * first entry.
     */
    private Map<Long, TemplateDim> templateDimMap;

    public DimensionMemberScopeIndexTreeStrategy(List<TemplateDim> dimMemberScope, FundPlanSystem system) {
        this.dimMemberScope = dimMemberScope;
        this.dimensionMap = system.getDimList().stream().collect(Collectors.toMap(Dimension::getId, Function.identity()));
        this.templateDimMap = dimMemberScope.stream().collect(Collectors.toMap(TemplateDim::getDimensionId, Function.identity(), (a, b) -> a));
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        // Detail dimensions and ids the system lacks are skipped; the group can end up empty, and
        // that empty group is still returned.
        List<DimensionInfo> group = dimMemberScope.stream()
                .filter(o -> o.getDimType() != DimensionType.DETAILDIM)
                .map(o -> dimensionMap.get(o.getDimensionId()))
                .filter(Objects::nonNull)
                .map(DimensionInfo::new)
                .collect(Collectors.toList());
        List<List<DimensionInfo>> groupList = new ArrayList<>(1);
        groupList.add(group);
        return groupList;
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // Expects a dimension from getDimensionGroupList, so its id is in the map; any other id
        // yields null here and getMemberScope then throws NullPointerException.
        TemplateDim templateDim = templateDimMap.get(dimension.getDimensionId());
        // retainScope prunes this DimensionInfo's tree in place: with scope {C} and C under B
        // under A, A, B and C stay and A's other children go.
        return AbstractTreeStrategy.retainScope(dimension, new HashSet<>(templateDim.getMemberScope()));
    }

    @Override
    public boolean buildSummaryReference() {
        return false;
    }

    @Override
    public boolean isSummaryNode(MemberInfo member) {
        return false;
    }
}
