/*
 * Decorates another index-tree strategy so that the report's reference period member is indexed
 * too: for the period dimension it appends that member as a top-level leaf when the wrapped tree
 * does not hold it yet. Everything else comes unchanged from the wrapped strategy.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.Report;

/**
 * @Description 参照期间策略
 */
public class ReferencePeriodStrategy extends AbstractTreeStrategy {

    private PeriodMember referencePeriodMember;

    public ReferencePeriodStrategy(Report report, IndexTreeGenerateStrategy strategy) {
        super(strategy);
        this.referencePeriodMember = report.getReferencePeriodMember();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        if (dimension.getDimType() != DimensionType.PERIOD) {
            return memberList;
        }
        Long refId = referencePeriodMember.getId();
        boolean exists = memberList.stream()
                .anyMatch(m -> Objects.equals(m.getMemberId(), refId)
                        || m.getAllChildMember().stream().anyMatch(c -> Objects.equals(c.getMemberId(), refId)));
        if (!exists) {
            MemberInfo refMember = new MemberInfo(dimension.getDimensionId(), refId);
            refMember.setName(referencePeriodMember.getName());
            refMember.setPeriodType(referencePeriodMember.getPeriodType());
            refMember.setPeriodTypeId(referencePeriodMember.getPeriodTypeId());
            refMember.setDimensionType(DimensionType.PERIOD);
            refMember.setChildren(new LinkedList<>());
            memberList.add(refMember);
        }
        return memberList;
    }
}
