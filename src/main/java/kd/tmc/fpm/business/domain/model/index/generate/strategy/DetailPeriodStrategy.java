/*
 * Decorates another index-tree strategy so that, for the period dimension only, each leaf period
 * member is expanded into its detail-level periods. getDimMemberList first takes the wrapped
 * strategy's member tree and finds its leaves. It then attaches one level of period children,
 * looked up in the fund plan system's main period dimension, and prunes every branch that never
 * reaches a period of the report's detail type and period-type id. Dimension groups come unchanged
 * from the wrapped strategy, and nodes matching the report's own period type are reported as
 * summary nodes.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.ReportPeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.ReportDataSource;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 处理期间多明细策略
 */
public class DetailPeriodStrategy extends AbstractTreeStrategy {

    private FundPlanSystem system;

    /**
     * Report period type from the data source; supplies the report period id and the summary
     * period type used in the checks below.
     */
    private ReportPeriodType periodType;

    /**
     * Target granularity for the expansion; the factory only builds this strategy when it is
     * non-null.
     */
    private PeriodType detailPeriodType;

    public DetailPeriodStrategy(ReportDataSource reportDataSource, FundPlanSystem system, IndexTreeGenerateStrategy strategy) {
        super(strategy);
        this.system = system;
        this.periodType = reportDataSource.getReportPeriodType();
        this.detailPeriodType = periodType.getDetailPeriodType();
    }

    @Override
    public List<List<DimensionInfo>> getDimensionGroupList() {
        return strategy.getDimensionGroupList();
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        // The wrapped strategy's tree is changed in place and returned, so non-period dimensions
        // pass through untouched.
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);

        if (dimension.getDimType() == DimensionType.PERIOD) {
            Dimension periodDim = system.getMainDimensionByDimType(DimensionType.PERIOD);
            // Indexes every member of the system's period dimension by id, so the real children of
            // a leaf can be found; Collectors.toMap throws if two members share an id.
            Map<Long, PeriodMember> periodMemberMap = periodDim.getAllDimMemberList().stream().map(o -> (PeriodMember) o)
                    .collect(Collectors.toMap(DimMember::getId, Function.identity()));

            List<MemberInfo> leafMemList = new LinkedList<>();

            // Gathers the deepest nodes under each top-level member: descendants without children,
            // or the member itself when it has none.
            for (MemberInfo memberInfo : memberList) {
                List<MemberInfo> curLeafMemList = memberInfo.getAllChildMember().stream()
                        .filter(o -> CollectionUtils.isEmpty(o.getChildren())).collect(Collectors.toList());

                if (curLeafMemList.size() > 0) {
                    leafMemList.addAll(curLeafMemList);
                } else {
                    leafMemList.add(memberInfo);
                }
            }

            //将段期间叶子节点下展开一层所有的期间维度成员
            for (MemberInfo leafMember : leafMemList) {
                // Leaves already at the detail period type of this report's period id are the
                // target level and are not expanded.
                if (leafMember.getPeriodType() == detailPeriodType && periodType.getReportPeriodId().equals(leafMember.getPeriodTypeId())) {
                    continue;
                }
                PeriodMember dimMember = periodMemberMap.get(leafMember.getMemberId());
                List<DimMember> periodChildren = dimMember.getChildren();
                // Leaves were collected before this loop, so the children added here are not
                // expanded again; clip then drops children whose subtrees hold no detail-period
                // node.
                List<MemberInfo> childInfoList = periodChildren.stream().map(o -> MemberInfo.buildMember(o, leafMember)).collect(Collectors.toList());

                List<MemberInfo> waitRemoveList = new LinkedList<>();

                for (MemberInfo child : childInfoList) {
                    if (clip(child)) {
                        waitRemoveList.add(child);
                    } else {
                        child.setParent(leafMember);
                    }
                }
                // The leaf's children are replaced by the survivors; if all were clipped it gets
                // an empty list.
                childInfoList.removeAll(waitRemoveList);
                leafMember.setChildren(childInfoList);
            }
        }
        return memberList;
    }

    @Override
    public boolean buildSummaryReference() {
        return true;
    }

    @Override
    public boolean isSummaryNode(MemberInfo memberInfo) {
        PeriodType periodType = memberInfo.getPeriodType();

        // For a month-week report, both month-week and year-week members count as summary nodes;
        // otherwise only members of the report's own period type do.
        if (this.periodType.getPeriodType() == PeriodType.MONTH_WEEK) {
            return periodType == PeriodType.MONTH_WEEK || periodType == PeriodType.YEAR_WEEK;
        }

        return periodType == this.periodType.getPeriodType();
    }

    /**
     * 裁剪掉期间维度下不需要的段期间节点
     * @param memberInfo 当前判断的期间成员
     * @return true-需要裁剪掉 false-保留
     */
    private boolean clip(MemberInfo memberInfo) {
        // A detail-period node of this report is kept as a leaf: its children are detached and
        // cleared so the tree stops here.
        if (memberInfo.getPeriodType() == detailPeriodType && periodType.getReportPeriodId().equals(memberInfo.getPeriodTypeId())) {
            for (MemberInfo child : memberInfo.getChildren()) {
                child.setParent(null);
            }
            memberInfo.getChildren().clear();
            return false;
        }

        List<MemberInfo> waitRemoveList = new LinkedList<>();
        // Stays true only if every child is clipped, so a node with no children and no detail
        // match is clipped too, while one surviving child keeps the whole path to it.
        boolean clipFlag = true;

        for (MemberInfo child : memberInfo.getChildren()) {
            //返回true表示需要裁剪掉
            if (clip(child)) {
                waitRemoveList.add(child);
            } else {
                clipFlag = false;
            }
        }

        //剔除需要裁剪掉的期间
        memberInfo.getChildren().removeAll(waitRemoveList);
        return clipFlag;
    }
}
