/*
 * After the base rebuild, fills in parent-member totals on the report's index tree for each
 * dimension registered through addSumDimension, unless the template is a detail template. For one
 * such dimension, the leaves are visited deepest member level first. Each leaf whose member has
 * children and no data yet gets one new ReportData. That row sums every ReportData held by the
 * leaves that carry a child member in its place. Visiting deeper levels first lets an intermediate
 * parent's total exist before its own parent is summed, and all leaf data is then written back as
 * the report's data list.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.DimensionIndexTree;
import kd.tmc.fpm.business.domain.model.index.node.TreeNode;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class AnalysisReportDataDimensionSumService extends AbstractAnalysisReportDataBuildService {

    /**
     * Processed in insertion order and not deduplicated; a repeated id adds nothing, because
     * leaves already totalled now hold data and are skipped.
     */
    private List<Long> sumDimensionIds = new ArrayList<>(4);

    public AnalysisReportDataDimensionSumService(AbstractAnalysisReportDataBuildService abstractAnalysisReportDataBuildService) {
        super(abstractAnalysisReportDataBuildService);
    }

    public AnalysisReportDataDimensionSumService addSumDimension(Long dimensionId) {
        sumDimensionIds.add(dimensionId);
        return this;
    }

    @Override
    protected void rebuildData() {
        super.rebuildData();
        if (EmptyUtil.isEmpty(sumDimensionIds)) {
            return;
        }
        if (analysisTemplate.getTemplateType().isDetail()) {
            return;
        }
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system, Boolean.FALSE);
        List<TreeNode> leafList = indexTree.getLeafList();
        for (Long dimensionId : sumDimensionIds) {
            Dimension orgDimension = system.getMainDimensionByDimensionId(dimensionId);
            List<DimMember> allDimMemberList = orgDimension.getAllDimMemberList();
            // Members keyed by id; on duplicate ids the first member wins.
            Map<Long, DimMember> dimMemberMap = allDimMemberList.stream().collect(Collectors.toMap(DimMember::getId, Function.identity(), (a, b) -> a));
            Consumer<TreeNode> sumAction = getSumAction(orgDimension, dimMemberMap);
            // The sort key is the negated level, so level 3 (key -3) runs before level 1 (key -1);
            // leaves with no member or an unknown member get key 1 and go after every member of
            // level zero or more.
            leafList.stream()
                    .sorted(Comparator.comparing(treeNode -> {
                        Object member = treeNode.getDimInfoBean().getMemberByDimensionId(orgDimension.getId());
                        if (EmptyUtil.isEmpty(member)) {
                            return 1;
                        }
                        DimMember dimMember = dimMemberMap.get(member);
                        if (Objects.isNull(dimMember)) {
                            return 1;
                        }
                        return -dimMember.getLevel();
                    }))
                    .forEach(sumAction);
        }

        // Replaces the report's data list with everything the leaves now hold, new totals
        // included.
        List<ReportData> reportDataList = leafList.stream()
                .map(TreeNode::getDataList)
                .filter(Objects::nonNull)
                .flatMap(Collection::stream)
                .map(ReportData.class::cast)
                .collect(Collectors.toList());
        analysisReport.setReportDataList(reportDataList);
    }

    public Consumer<TreeNode> getSumAction(Dimension orgDimension, Map<Long, DimMember> dimMemberMap) {
        Long orgDimensionId = orgDimension.getId();
        DimensionIndexTree indexTree = analysisReport.getIndexTree(system, Boolean.FALSE);
        // Parent id to child ids for members that have a parent; a member without children is
        // never a key, which is how such leaves are skipped below.
        Map<Long, Set<Long>> parentChildrenMap = dimMemberMap.values().stream()
                .filter(dimMember -> EmptyUtil.isNoEmpty(dimMember.getParentId()))
                .collect(Collectors.groupingBy(DimMember::getParentId,
                        Collectors.mapping(DimMember::getId, Collectors.<Long>toSet())));
        return treeNode -> {
            DimensionInfoBean dimInfoBean = treeNode.getDimInfoBean();
            Object memberId = dimInfoBean.getMemberByDimensionId(orgDimensionId);
            if (EmptyUtil.isEmpty(memberId)) {
                return;
            }
            DimMember dimMember = dimMemberMap.get(memberId);
            if (Objects.isNull(dimMember)) {
                return;
            }
            if (!parentChildrenMap.containsKey(memberId)) {
                return;
            }
            Set<Long> childrenId = parentChildrenMap.get(memberId);
            if (EmptyUtil.isEmpty(childrenId)) {
                return;
            }
            List<Object> currentNodeDataList = treeNode.getDataList();
            if (Objects.isNull(currentNodeDataList)) {
                currentNodeDataList = new ArrayList<>(2);
                treeNode.setDataList(currentNodeDataList);
            }
            // A leaf that already holds data keeps it, so existing values are never overwritten by
            // a computed total.
            ReportData sumRd = EmptyUtil.isEmpty(currentNodeDataList) ? null : (ReportData) currentNodeDataList.get(0);
            if (sumRd != null) {
                return;
            }

            // One copy of the dimension info is reused: each loop puts the next child id in this
            // dimension's slot and looks up that leaf.
            DimensionInfoBean copy = dimInfoBean.copy();
            for (Long childId : childrenId) {
                copy.replaceValueIfContains(orgDimensionId, childId);
                TreeNode orgLeafNode = indexTree.find(copy);
                if (Objects.isNull(orgLeafNode)) {
                    continue;
                }

                List<Object> dataList = orgLeafNode.getDataList();
                if (EmptyUtil.isEmpty(dataList)) {
                    continue;
                }
                for (Object data : dataList) {
                    if (!(data instanceof ReportData)) {
                        continue;
                    }
                    ReportData rd = (ReportData) data;
                    // The first usable child row decides the total's other dimension values; a row
                    // whose dimension values lack the child id gives null and is skipped.
                    sumRd = createIfNeed(sumRd,rd,childId,memberId);
                    if(sumRd==null){
                        continue;
                    }
                    // Children C1 with plan 100 and C2 with plan 50 give the parent a total row
                    // with plan 150; the other five amounts add up the same way.
                    addAmount2ReportCurrency(sumRd, rd);
                }
            }

            // If no child leaf held a usable row, nothing is added and the leaf keeps an empty
            // data list.
            if (sumRd != null ) {
                currentNodeDataList.add(sumRd);
            }
        };
    }

    private void addAmount2ReportCurrency(ReportData sumRd, ReportData childRd) {
        sumRd.addPlanAmt(childRd.getPlanAmt());
        sumRd.addLockAmt(childRd.getLockAmt());
        sumRd.addActAmt(childRd.getActAmt());
        sumRd.addReportPlanAmt(childRd.getReportPlanAmt());
        sumRd.addOriginalPlanAmt(childRd.getOriginalPlanAmt());
        sumRd.addPlanReferenceAmt(childRd.getPlanReferenceAmt());
    }

    /**
     * Builds a new ReportData from rd and swaps the first occurrence of the child id in its
     * dimension values for the parent id. It then clears the amounts so the sum starts from zero.
     */
    private ReportData createIfNeed(ReportData sumRd, ReportData rd,Long orgId,Object parentId) {
        if(sumRd != null){
            return sumRd;
        }
        sumRd = new ReportData(rd);
        // 将下级成员替换为上级成员，并清空金额
        int index = rd.getDimValList().indexOf(orgId);
        if (index == -1) {
           return null;
        }
        sumRd.getDimValList().set(index,parentId);
        sumRd.clearAmt();
        return sumRd;
    }
}
