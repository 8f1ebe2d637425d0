/*
 * Supplies DimensionIndexTreeGenerator with what to build: the dimensions in groups (one group per
 * axis, in order) and, for each dimension, the member tree to index. It also tells whether summary
 * references are built and which members are summary nodes.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;

import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;

/**
 * @Description 索引树生成策略
 */
public interface IndexTreeGenerateStrategy {

    /**
     * @return 维度组列表
     */
    List<List<DimensionInfo>> getDimensionGroupList();

    /**
     * @return 维度下需要建索引的顶层成员（带子成员）
     */
    List<MemberInfo> getDimMemberList(DimensionInfo dimension);

    /**
     * @return 是否构建汇总引用
     */
    boolean buildSummaryReference();

    /**
     * @return 成员是否汇总节点
     */
    boolean isSummaryNode(MemberInfo member);
}
