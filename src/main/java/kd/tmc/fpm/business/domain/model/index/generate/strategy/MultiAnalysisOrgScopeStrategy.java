/*
 * Decorates the analysis-report strategy for a multi-org analysis report: the org dimension's tree
 * is narrowed to the report's company members and their ancestors. With no company members, or
 * for any other dimension, the wrapped strategy's tree is used as it is.
 */
package kd.tmc.fpm.business.domain.model.index.generate.strategy;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.DimensionInfo;
import kd.tmc.fpm.business.domain.model.index.generate.bean.MemberInfo;
import kd.tmc.fpm.business.domain.model.report.AnalysisReport;

/**
 * @Description 多组织分析表组织范围策略
 */
public class MultiAnalysisOrgScopeStrategy extends AbstractTreeStrategy {

    private AnalysisReport analysisReport;

    public MultiAnalysisOrgScopeStrategy(IndexTreeGenerateStrategy strategy, AnalysisReport analysisReport) {
        super(strategy);
        this.analysisReport = analysisReport;
    }

    @Override
    public List<MemberInfo> getDimMemberList(DimensionInfo dimension) {
        List<MemberInfo> memberList = strategy.getDimMemberList(dimension);
        if (dimension.getDimType() != DimensionType.ORG || EmptyUtil.isEmpty(analysisReport.getCompanyMemberList())) {
            return memberList;
        }
        Set<Long> orgScope = analysisReport.getCompanyMemberList().stream().map(DimMember::getId).collect(Collectors.toSet());
        return retainScope(dimension, orgScope);
    }
}
