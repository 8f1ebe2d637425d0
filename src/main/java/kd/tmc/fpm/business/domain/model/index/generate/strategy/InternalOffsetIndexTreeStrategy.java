/*
 * Index-tree strategy for internal-offset journal data: the fund plan system's org, period,
 * subjects and currency dimensions form one group, in that order, each with its full member tree.
 * No summary references.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * @Description 检索范围-内部抵消日记账数据生成
 */
public class InternalOffsetIndexTreeStrategy implements IndexTreeGenerateStrategy {

    private FundPlanSystem system;

    public InternalOffsetIndexTreeStrategy(FundPlanSystem system) {
        this.system = system;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<DimensionInfo> group = Stream.of(DimensionType.ORG, DimensionType.PERIOD, DimensionType.SUBJECTS, DimensionType.CURRENCY)
                .map(system::getMainDimensionByDimType)
                .filter(Objects::nonNull)
                .map(DimensionInfo::new)
                .collect(Collectors.toList());
        List<List<DimensionInfo>> groupList = new ArrayList<>(1);
        groupList.add(group);
        return groupList;
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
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
}
