/*
 * A node of a report header tree. It wraps one header cell (its ReportCalcVal) and links to its
 * parent and children; the position, value and summary flags are read from the cell. The root of
 * a tree holds no cell. A skip-value node is a header that carries no dimension member of its
 * own, such as a metric caption, and adds nothing to a cell's dimension combination.
 */
package kd.tmc.fpm.business.spread.datamanager.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;

import com.alibaba.fastjson.annotation.JSONField;

public class ReportCalcValTreeNode implements Serializable {

    private ReportCalcVal calcVal;

    private transient ReportCalcValTreeNode parent;

    private List<ReportCalcValTreeNode> children = new ArrayList<>(4);

    private boolean skipVal;

    public ReportCalcValTreeNode() {
    }

    public ReportCalcValTreeNode(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    public ReportCalcVal getCalcVal() {
        return calcVal;
    }

    public void setCalcVal(ReportCalcVal calcVal) {
        this.calcVal = calcVal;
    }

    @JSONField(serialize = false)
    public ReportCalcValTreeNode getParent() {
        return parent;
    }

    public void setParent(ReportCalcValTreeNode parent) {
        this.parent = parent;
    }

    public List<ReportCalcValTreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<ReportCalcValTreeNode> children) {
        this.children = children;
        children.forEach(child -> child.parent = this);
    }

    public void addChild(ReportCalcValTreeNode child) {
        child.parent = this;
        children.add(child);
    }

    /**
     * Every node below this one, parents before their children, in left-to-right order.
     */
    @JSONField(serialize = false)
    public List<ReportCalcValTreeNode> getAllChildren() {
        List<ReportCalcValTreeNode> all = new ArrayList<>(16);
        for (ReportCalcValTreeNode child : children) {
            all.add(child);
            all.addAll(child.getAllChildren());
        }
        return all;
    }

    @JSONField(serialize = false)
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isSkipVal() {
        return skipVal;
    }

    public void setSkipVal(boolean skipVal) {
        this.skipVal = skipVal;
    }

    @JSONField(serialize = false)
    public int getCol() {
        return calcVal.getCol();
    }

    @JSONField(serialize = false)
    public int getRow() {
        return calcVal.getRow();
    }

    @JSONField(serialize = false)
    public int getColSpan() {
        return calcVal.getColSpan();
    }

    @JSONField(serialize = false)
    public Object getValue() {
        return calcVal.getValue();
    }

    @JSONField(serialize = false)
    public boolean isSummary() {
        return calcVal.isSummary();
    }

    @JSONField(serialize = false)
    public boolean isTotalSummary() {
        return calcVal.isTotalSummary();
    }

    @JSONField(serialize = false)
    public boolean isTotalSummaryOfLittleSummary() {
        return calcVal.isTotalSummaryOfLittleSummary();
    }

    @JSONField(serialize = false)
    public boolean isRemark() {
        return calcVal.isRemarkCell();
    }
}
