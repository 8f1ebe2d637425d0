/*
 * The header tree of one side of a report sheet, columns or rows. The root holds no cell; each
 * level below it is one header dimension, and the leaves, in order, stand for the sheet's data
 * columns (or rows): leaf i sits at offset + i. Parent links are not serialized; reading the leaves
 * restores them.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

import com.alibaba.fastjson.annotation.JSONField;

public class ReportCalcTree implements Serializable {

    private ReportCalcValTreeNode root = new ReportCalcValTreeNode();

    public ReportCalcValTreeNode getRoot() {
        return root;
    }

    public void setRoot(ReportCalcValTreeNode root) {
        this.root = root;
    }

    /**
     * The leaves from left to right (or top to bottom); an empty tree has none.
     */
    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getLeafList() {
        List<ReportCalcValTreeNode> leaves = new ArrayList<>(16);
        collectLeaves(root, leaves);
        return leaves;
    }

    private void collectLeaves(ReportCalcValTreeNode node, List<ReportCalcValTreeNode> leaves) {
        for (ReportCalcValTreeNode child : node.getChildren()) {
            if (child.getParent() == null) {
                child.setParent(node);
            }
            if (child.isLeaf()) {
                leaves.add(child);
            } else {
                collectLeaves(child, leaves);
            }
        }
    }

    /**
     * The dimensions and members of the headers above the sheet position loc, from the top level
     * down, with leaf loc - offset. Skip-value and remark headers and headers without a member add
     * nothing; when one dimension appears on two levels the lower member wins. A position outside
     * the leaves gives an empty bean.
     */
    public DimensionInfoBean getDimInfoByLocation(int loc, int offset) {
        DimensionInfoBean bean = new DimensionInfoBean();
        List<ReportCalcValTreeNode> leaves = getLeafList();
        int idx = loc - offset;
        if (idx < 0 || idx >= leaves.size()) {
            return bean;
        }
        List<ReportCalcValTreeNode> path = new ArrayList<>(4);
        for (ReportCalcValTreeNode node = leaves.get(idx); node != null && node != root; node = node.getParent()) {
            path.add(0, node);
        }
        for (ReportCalcValTreeNode node : path) {
            if (node.isSkipVal() || node.isRemark() || node.getValue() == null || node.getCalcVal().getDimensionId() == null) {
                continue;
            }
            Long dimensionId = node.getCalcVal().getDimensionId();
            int pos = bean.getDimensionIdList().indexOf(dimensionId);
            if (pos >= 0) {
                bean.getMemberIdList().set(pos, node.getValue());
            } else {
                bean.getDimensionIdList().add(dimensionId);
                bean.getMemberIdList().add(node.getValue());
            }
        }
        return bean;
    }
}
