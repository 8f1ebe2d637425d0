/*
 * Index-tree strategy over ready-made dimension infos (e.g. gathered from a set of data): all
 * dimensions form one group, in the given order, each with its own member tree. No summary
 * references.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * @Description 检索范围-根据数据集合汇总生成
 */
public class AggregateIndexTreeGenerateStrategy implements IndexTreeGenerateStrategy {

    private List<DimensionInfo> dimensionInfos;

    public AggregateIndexTreeGenerateStrategy(List<DimensionInfo> dimensionInfos) {
        this.dimensionInfos = dimensionInfos;
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        List<List<DimensionInfo>> groupList = new ArrayList<>(1);
        groupList.add(dimensionInfos);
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
