/*
 * Rejects a match when any report row it matched uses a dimension that the bill match rule has no
 * mapping for. The set of mapped dimension ids is built once from the rule, and each matched
 * ReportData's template dimensions are compared against it. On the first row with extra
 * dimensions, their names are looked up in the rule's fund plan system. A MATCH_MATCH_RULE
 * MatchException is then set on the ValidateResult, which is returned at once; otherwise the
 * result is returned unchanged.
 */
package kd.tmc.fpm.business.mvc.service.match.validate.impl;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.BillMatchRule;
import kd.tmc.fpm.business.domain.model.control.MatchMapping;
import kd.tmc.fpm.business.domain.model.control.ValidateResult;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.match.MatchResult;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.mvc.exception.match.MatchException;
import kd.tmc.fpm.business.mvc.service.context.ControlContext;

/**
 * 暂时是针对新增进来的情况 需要特殊判断的
 */
public class MatchResultMatchRuleDimValidator extends MatchResultCheckValidator {
    public MatchResultMatchRuleDimValidator(ControlContext controlContext) {
        super(controlContext);
    }

    @Override
    ValidateResult doContinueValidate(ValidateResult validateResult) {
        MatchResult matchResult = validateResult.getMatchResult();
        BillMatchRule matchRule = matchResult.getMatchRule();

        // A set, so several mappings for one dimension collapse into one id and membership checks
        // are cheap.
        Set<Long> matchRuleAllDimIds = matchRule.getMappings().stream().map(MatchMapping::getDimId).collect(Collectors.toSet());
        List<ReportData> reportDataList = matchResult.getMatchedReportDataList();
        // 针对每个计划来源数据 都进行 判断  目前 在体系参照编制类型上是能够新增多个维度的  所以计划实际上可能会多添加维度
        // 计划在预算中编制不到数据 应该是在循环之外进行判断
        for (ReportData reportData : reportDataList) {
            // Example: the rule maps {1, 2, 3}; a row with dims 1, 2, 3, 7 yields {7} and fails,
            // while a row with only 1 and 2 yields an empty set and is skipped. Mapped dimensions
            // that the row lacks are not checked here.
            Set<Long> newAddDimIds = reportData.getDimList().stream().map(TemplateDim::getDimensionId).filter(id -> !matchRuleAllDimIds.contains(id)).collect(Collectors.toSet());
            if (EmptyUtil.isEmpty(newAddDimIds)) {
                continue;
            }

            Long systemId = matchRule.getSystemId();
            FundPlanSystem system = this.controlContext.getSystem(systemId);
            // Each extra id is resolved through the system's main-dimension lookup and the names
            // are joined with commas, in the set's iteration order.
            String dimNames = newAddDimIds.stream().map(system::getMainDimensionByDimensionId).map(Dimension::getName).collect(Collectors.joining(","));

            // 体系“#”业务取数规则“#”计划编制单据的维度比业务取数规则的维度“#”多，请确认。
            String errMsg = String.format(ResManager.loadKDString("体系“%1$s”业务取数规则“%2$s”计划编制单据的维度多于业务取数规则的维度“%3$s”，请确认。",
                    "NewMatchInfoBackFillControlExecuteStrategy_2", "tmc-fpm-business", new Object[0]), system.getName(), matchRule.getNumber(), dimNames);
            validateResult.setMatchException(new MatchException(errMsg, MatchException.MatchErrorType.MATCH_MATCH_RULE));
            // Only the first offending row is reported; later rows are not examined.
            return validateResult;
        }
        return validateResult;
    }
}
