/*
 * TODO
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.List;

public class SumPlanParamConfigInfo implements Serializable {
    /*GEN*/
    private /*?*/List<SumPlanParamConfigInfo> allChildren;
    private List<SumPlanParamConfigInfo> children;
    private /*?*/CurrencyMapCase currencyMapCase;
    private /*?*/Long id;
    private /*?*/Object level;
    private /*?*/Long orgMemberId;
    private /*?*/Long parentId;
    private boolean sumAuditNode;

    public /*?*/List<SumPlanParamConfigInfo> getAllChildren() {
        return allChildren;
    }

    public List<SumPlanParamConfigInfo> getChildren() {
        return children;
    }

    public void setChildren(List<SumPlanParamConfigInfo> children) {
        this.children = children;
    }

    public /*?*/CurrencyMapCase getCurrencyMapCase() {
        return currencyMapCase;
    }

    public /*?*/Long getId() {
        return id;
    }

    public /*?*/Object getLevel() {
        return level;
    }

    public /*?*/Long getOrgMemberId() {
        return orgMemberId;
    }

    public /*?*/Long getParentId() {
        return parentId;
    }

    public boolean isSumAuditNode() {
        return sumAuditNode;
    }
//OTHER variable CurrencyMapCase  ||  .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList) || .map(SumPlanParamConfigInfo.CurrencyMapCase::getCurrencyMapCaseInfoList)
//OTHER variable CurrencyMapCaseInfo  ||  SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSumCurrencyId, || SumPlanParamConfigInfo.CurrencyMapCaseInfo::getSubOrgReportCurrencyId));
//OTHER method isSumAuditNode(T)  ||  .stream().filter(SumPlanParamConfigInfo::isSumAuditNode) || List<Long> sumOrgIds = configInfoList.stream().filter(SumPlanParamConfigInfo::isSumAuditNode)
//OTHER class CurrencyMapCase  ||  SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = configInfo.getCurrencyMapCase(); || SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
//OTHER class CurrencyMapCaseInfo  ||  List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList(); || List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
}
