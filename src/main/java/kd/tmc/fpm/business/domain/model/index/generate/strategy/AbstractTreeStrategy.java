/*
 * Base of the strategies that decorate another strategy: by default every call is handed on to the
 * wrapped strategy, and subclasses override what they change.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

public abstract class AbstractTreeStrategy implements IndexTreeGenerateStrategy {

    /**
     * 被装饰的策略
     */
    protected IndexTreeGenerateStrategy strategy;

    protected AbstractTreeStrategy(IndexTreeGenerateStrategy strategy) {
        this.strategy = strategy;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        return strategy.getDimMemberList(dimension);
    }

    @Override
    public boolean buildSummaryReference() {
        return strategy.buildSummaryReference();
    }

    @Override
    public boolean isSummaryNode(MemberInfo member) {
        return strategy.isSummaryNode(member);
    }

    /**
     * Prunes the dimension's member tree in place so that only the scope members and their
     * ancestors remain, and returns the dimension's member list.
     */
    static List<MemberInfo> retainScope(DimensionInfo dimension, Set<Long> scope) {
        Map<Long, MemberInfo> memMap = dimension.getAllDimMemberList().stream()
                .collect(Collectors.toMap(MemberInfo::getMemberId, Function.identity(), (a, b) -> a));
        Set<Long> keep = new HashSet<>(scope.size() * 2);
        for (Long memberId : scope) {
            MemberInfo member = memMap.get(memberId);
            while (member != null) {
                keep.add(member.getMemberId());
                member = member.getParent();
            }
        }
        removeOutOfScope(dimension.getMemberList(), keep);
        return dimension.getMemberList();
    }

    private static void removeOutOfScope(List<MemberInfo> members, Set<Long> keep) {
        if (members == null) {
            return;
        }
        members.removeIf(o -> !keep.contains(o.getMemberId()));
        for (MemberInfo member : members) {
            removeOutOfScope(member.getChildren(), keep);
        }
    }
}
