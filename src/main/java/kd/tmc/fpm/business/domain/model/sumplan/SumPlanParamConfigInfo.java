/*
 * One org of a summary config's org tree: the org, its parent, its level, whether it is a summary
 * audit node, its currency mapping and its child entries. getAllChildren walks the whole subtree.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 汇总参数配置分录
 */
public class SumPlanParamConfigInfo implements Serializable {

    private Long id;

    private Long orgMemberId;

    private Long parentId;

    private int level;

    //汇总审核节点
    private boolean sumAuditNode;

    private CurrencyMapCase currencyMapCase;

    private List<SumPlanParamConfigInfo> children;

    /**
     * Every entry below this one, depth first, children before their own children.
     */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        List<SumPlanParamConfigInfo> allChildren = new ArrayList<>();
        if (children != null) {
            for (SumPlanParamConfigInfo child : children) {
                allChildren.add(child);
                allChildren.addAll(child.getAllChildren());
            }
        }
        return allChildren;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgMemberId() {
        return orgMemberId;
    }

    public void setOrgMemberId(Long orgMemberId) {
        this.orgMemberId = orgMemberId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }

    public void setSumAuditNode(boolean sumAuditNode) {
        this.sumAuditNode = sumAuditNode;
    }

    public CurrencyMapCase getCurrencyMapCase() {
        return currencyMapCase;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    public void setChildren(List<SumPlanParamConfigInfo> children) {
        this.children = children;
    }

    /**
     * How the lower orgs' report currencies map onto summary currencies.
     */
    public static class CurrencyMapCase implements Serializable {

        private List<CurrencyMapCaseInfo> currencyMapCaseInfoList;

        public List<CurrencyMapCaseInfo> getCurrencyMapCaseInfoList() {
            return currencyMapCaseInfoList;
        }
    }

    /**
     * One summary currency and the lower orgs' report currencies summed into it.
     */
    public static class CurrencyMapCaseInfo implements Serializable {

        private Long sumCurrencyId;

        private List<Long> subOrgReportCurrencyId;

        public Long getSumCurrencyId() {
            return sumCurrencyId;
        }

        public List<Long> getSubOrgReportCurrencyId() {
            return subOrgReportCurrencyId;
        }
    }
}
